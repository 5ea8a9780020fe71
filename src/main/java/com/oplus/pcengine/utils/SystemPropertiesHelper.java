/*
 * Reads and writes Android system properties by calling the hidden android.os.SystemProperties get
 * and set through reflection, resolved once when the class loads. Keys passed to
 * startWatchingProperty are polled every three seconds on one background thread. A value that
 * differs from the last one seen is stored and then delivered to every registered listener on the
 * main looper. Reflection and access failures are only logged: get falls back to its default value
 * and set does nothing.
 */
package com.oplus.pcengine.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class SystemPropertiesHelper {
    private static final String TAG = "SystemPropertiesHelper";
    /**
     * These stay null if the lookup fails, which makes get return defaultValue and set do nothing.
     */
    private static Class<?> sSystemPropertiesClass;
    private static Method sGetMethod;
    private static Method sSetMethod;

    // Property change listener management
    // Copy-on-write, so a listener may add or remove listeners while they are being notified.
    private static final java.util.List<OnPropertyChangeListener> sListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Maps each watched key to the last value seen. Values start from the same default that get
     * uses for a missing property, so an unset property gives no event until it gets a value.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, String> sWatchedProperties =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A single thread, so two checks never overlap.
     */
    private static final java.util.concurrent.ScheduledExecutorService sExecutor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    /**
     * Set once polling is scheduled and never reset.
     */
    private static volatile boolean sPollingStarted = false;

    static {
        // Runs once at class load, so every get and set reuses the cached Method objects.
        initSystemPropertiesReflection();
    }

    private static void initSystemPropertiesReflection() {
        try {
            sSystemPropertiesClass = Class.forName("android.os.SystemProperties");
            sGetMethod = sSystemPropertiesClass.getMethod("get", String.class, String.class);
            sSetMethod = sSystemPropertiesClass.getMethod("set", String.class, String.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize SystemProperties reflection", e);
        }
    }

    public static String get(String key, String defaultValue) {
        try {
            if (sGetMethod != null && sSystemPropertiesClass != null) {
                // The target is a static method, so the receiver is null.
                return (String) sGetMethod.invoke(null, key, defaultValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting system property: " + key, e);
        }
        return defaultValue;
    }

    public static void set(String key, String value) {
        try {
            if (sSetMethod != null && sSystemPropertiesClass != null) {
                sSetMethod.invoke(null, key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting system property: " + key, e);
        }
    }

    // Property change listener interface
    public interface OnPropertyChangeListener {
        /**
         * Called when system property changes
         * @param key Property key that changed
         * @param value New property value
         */
        void onPropertyChanged(String key, String value);
    }

    // Register property change listener
    public static void addPropertyChangeListener(OnPropertyChangeListener listener) {
        // Duplicate registrations are ignored, so each listener is called once per change.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    // Unregister property change listener
    public static void removePropertyChangeListener(OnPropertyChangeListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    // Start watching a property for changes (starts polling if needed)
    public static void startWatchingProperty(String key) {
        // Resetting the stored value means the next poll reports the current non-empty value, even
        // if the key was already being watched.
        sWatchedProperties.put(key, "");
        startPollingIfNotStarted();
        Log.d(TAG, "Started watching property: " + key);
    }

    // Stop watching properties
    public static void stopWatchingProperty() {
        // There is no per-key removal, and polling keeps running over the empty map.
        sWatchedProperties.clear();
        Log.d(TAG, "Stopped watching properties");
    }

    // Start polling if not already started
    private static void startPollingIfNotStarted() {
        if (!sPollingStarted) {
            sPollingStarted = true;

            // Runs immediately, then three seconds after each check finishes, so slow reads
            // stretch the interval instead of stacking up.
            sExecutor.scheduleWithFixedDelay(() -> {
                checkPropertiesChange();
            }, 0, 3, TimeUnit.SECONDS);
        }
    }

    // Check for property changes
    private static void checkPropertiesChange() {
        for (String key : sWatchedProperties.keySet()) {
            try {
                String newValue = get(key, "");
                String oldValue = sWatchedProperties.get(key);

                if (!newValue.equals(oldValue)) {
                    // The value is stored before posting, so the next poll compares against it
                    // even if listeners have not run yet.
                    sWatchedProperties.put(key, newValue);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (OnPropertyChangeListener listener : sListeners) {
                            try {
                                // A listener that throws is logged and does not stop the remaining
                                // listeners.
                                listener.onPropertyChanged(key, newValue);
                            } catch (Exception e) {
                                Log.e(TAG, "Error notifying property change listener", e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking property change for: " + key, e);
            }
        }
    }
}
