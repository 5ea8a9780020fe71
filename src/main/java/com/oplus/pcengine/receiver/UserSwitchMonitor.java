/*
 * Turns the platform's user-switched broadcast into calls on the listeners registered with this
 * receiver instance, and ignores every other action. Registration skips nulls and listeners
 * already in the list, so each listener runs at most once per switch. Any exception a listener
 * throws is caught and logged, so one failing listener does not stop the others.
 */
package com.oplus.pcengine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserSwitchMonitor extends BroadcastReceiver {

    private static final String TAG = "UserSwitchMonitor";
    /**
     * The action is matched by its literal string value.
     */
    private static final String ACTION_USER_SWITCHED = "android.intent.action.USER_SWITCHED";
    private final List<OnUserSwitchListener> mUserSwitchListeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_USER_SWITCHED.equals(intent.getAction())) {
            Log.i(TAG, "User switch action trigger");
            notifyUserSwitched();
        }
    }

    public void registerUserSwitchListener(OnUserSwitchListener listener) {
        if (listener != null && !mUserSwitchListeners.contains(listener)) {
            mUserSwitchListeners.add(listener);
            Log.d(TAG, "User switch listener registered");
        }
    }

    public void unregisterUserSwitchListener(OnUserSwitchListener listener) {
        if (listener != null && mUserSwitchListeners.contains(listener)) {
            mUserSwitchListeners.remove(listener);
            Log.d(TAG, "User switch listener unregistered");
        }
    }

    private void notifyUserSwitched() {
        // The list is walked in place without a copy, so a listener that registers or unregisters
        // during onUserSwitched would break the iteration; each call sits in its own try/catch.
        for (OnUserSwitchListener listener : mUserSwitchListeners) {
            try {
                listener.onUserSwitched();
            } catch (Exception e) {
                Log.e(TAG, "Error notifying user switch listener", e);
            }
        }
    }

    public void clearAllListeners() {
        mUserSwitchListeners.clear();
        Log.d(TAG, "All user swithed listeners cleared");
    }

    public interface OnUserSwitchListener {
        void onUserSwitched();
    }
}
