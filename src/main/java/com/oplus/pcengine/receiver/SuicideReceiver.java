package com.oplus.pcengine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oplus.pcengine.service.RdpSdkService;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver for handling the suicide alarm.
 *
 * On receipt it notifies all registered OnStopServiceListener instances
 * and then stops the RdpSdkService.
 *
 * Key features:
 * - Immediate service shutdown on alarm trigger
 * - Support for registering multiple OnStopServiceListener
 * - Static listener list for global listener management
 */
public class SuicideReceiver extends BroadcastReceiver {
    private static final String TAG = "SuicideReceiver";

    /**
     * Static, so every receiver instance shares these listeners, and they stay referenced until
     * they are removed or cleared.
     */
    private static final List<OnStopServiceListener> sListeners = new ArrayList<>();

    /**
     * Interface for callback when service should be stopped
     */
    public interface OnStopServiceListener {
        void onStopService();
    }

    /**
     * Add a listener for stop service callback
     * @param listener The listener to add
     */
    public static void addStopServiceListener(OnStopServiceListener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
            Log.d(TAG, "addStopServiceListener: Listener added, total listeners: " + sListeners.size());
        }
    }

    /**
     * Remove a listener for stop service callback
     * @param listener The listener to remove
     */
    public static void removeStopServiceListener(OnStopServiceListener listener) {
        if (listener != null && sListeners.contains(listener)) {
            sListeners.remove(listener);
            Log.d(TAG, "removeStopServiceListener: Listener removed, total listeners: " + sListeners.size());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: Suicide alarm triggered, stopping service");

        // Returning here happens before notifyListeners, so listeners are not called when the
        // service cannot be stopped.
        if (context == null) {
            Log.e(TAG, "onReceive: Context is null, cannot stop service");
            return;
        }

        // Notify all listeners before stopping
        notifyListeners();

        // Listeners have already run at this point, while the service is still up. A failed stop
        // below does not undo their work.
        try {
            Intent stopIntent = new Intent(context, RdpSdkService.class);
            // stopService returns false when the service was not running. That case is logged as a
            // warning, not as an error.
            boolean stopped = context.stopService(stopIntent);

            if (stopped) {
                Log.d(TAG, "onReceive: Service stopped successfully via stopService()");
            } else {
                Log.w(TAG, "onReceive: stopService() returned false, service may not be running");
            }

        } catch (SecurityException e) {
            Log.e(TAG, "onReceive: Security exception when stopping service", e);
        } catch (Exception e) {
            Log.e(TAG, "onReceive: Unexpected error when stopping service", e);
        }
    }

    /**
     * Notify all registered listeners
     */
    private static void notifyListeners() {
        Log.d(TAG, "notifyListeners: Notifying " + sListeners.size() + " listeners");
        // Iterating a copy lets a listener add or remove listeners inside onStopService without
        // breaking this loop.
        List<OnStopServiceListener> listenersCopy = new ArrayList<>(sListeners);
        for (OnStopServiceListener listener : listenersCopy) {
            if (listener != null) {
                // Each listener runs in its own try block, so one exception neither skips the
                // others nor prevents the service stop.
                try {
                    listener.onStopService();
                    Log.d(TAG, "notifyListeners: Listener notified successfully");
                } catch (Exception e) {
                    Log.e(TAG, "notifyListeners: Exception in listener", e);
                }
            }
        }
    }

    /**
     * Clear all listeners (for cleanup)
     */
    public static void clearAllListeners() {
        Log.d(TAG, "clearAllListeners: Clearing all listeners, count: " + sListeners.size());
        sListeners.clear();
    }
}
