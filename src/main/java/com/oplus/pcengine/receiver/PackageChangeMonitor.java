/*
 * Listens for package broadcasts and reacts only to the launcher package named below. A
 * data-cleared broadcast becomes onDataCleared, and a removed or fully-removed broadcast becomes
 * onPackageRemoved. Each of these calls goes to every listener registered on this receiver
 * instance. When both removal broadcasts arrive for the same package, listeners are called once
 * for each.
 */
package com.oplus.pcengine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageChangeMonitor extends BroadcastReceiver {

    private static final String TAG = "PackageChangeMonitor";

    private static final String WPS_LAUNCHER_PACKAGE_NAME = "com.oplus.wpslauncher";

    private final List<OnPackageChangeListener> mPackageChangeListeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
            // Package broadcasts carry a package: URI, and its scheme-specific part is the bare
            // package name; the code expects getData() to be present.
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.i(TAG, "App data cleared: " + packageName);
            if (WPS_LAUNCHER_PACKAGE_NAME.equals(packageName)) {
                notifyDataCleared(packageName);
            }
        }

        // A separate if, not else-if, but an intent carries one action, so at most one branch
        // runs.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
            String packageName = intent.getData().getSchemeSpecificPart();
            Log.i(TAG, "App removed: " + packageName);
            if (WPS_LAUNCHER_PACKAGE_NAME.equals(packageName)) {
                notifyPackageRemoved(packageName);
            }
        }
    }

    public void registerPackageChangeListener(OnPackageChangeListener listener) {
        // A null listener is ignored, and a listener that is already registered is not added
        // again, so each one is called at most once per event.
        if (listener != null && !mPackageChangeListeners.contains(listener)) {
            mPackageChangeListeners.add(listener);
            Log.d(TAG, "PackageChange listener registered");
        }
    }

    public void unregisterPackageChangeListener(OnPackageChangeListener listener) {
        if (listener != null && mPackageChangeListeners.contains(listener)) {
            mPackageChangeListeners.remove(listener);
            Log.d(TAG, "DataClear listener unregistered");
        }
    }

    private void notifyDataCleared(String packageName) {
        // The live list is iterated without a copy, so listeners must not register or unregister
        // from inside a callback. The try/catch keeps one failing listener from stopping the rest.
        for (OnPackageChangeListener listener : mPackageChangeListeners) {
            try {
                listener.onDataCleared(packageName);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying data clear listener", e);
            }
        }
    }

    private void notifyPackageRemoved(String packageName) {
        for (OnPackageChangeListener listener : mPackageChangeListeners) {
            try {
                listener.onPackageRemoved(packageName);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying package remove listener", e);
            }
        }
    }

    /**
     * Removes every listener; later broadcasts are still logged but call no one.
     */
    public void clearAllListeners() {
        mPackageChangeListeners.clear();
        Log.d(TAG, "All DataClear listeners cleared");
    }

    public interface OnPackageChangeListener {
        void onDataCleared(String packageName);
        void onPackageRemoved(String packageName);
    }
}
