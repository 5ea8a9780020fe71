/*
 * Keeps one process-wide instance that hands a boolean notification-permission result to the
 * listener set most recently. The listener is held only through a WeakReference, so once the
 * listener has been garbage-collected, or if none was ever set, onNotificationResult does nothing.
 */
package com.oplus.pcengine.permission;

import java.lang.ref.WeakReference;

public class PermissionNotifacationManage {
    private static volatile PermissionNotifacationManage instance;
    private WeakReference<PermissionNotificationListener> mListener;

    private PermissionNotifacationManage() {
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two racing callers from each
     * creating one.
     */
    public static PermissionNotifacationManage getInstance() {
        if (instance == null) {
            synchronized (PermissionNotifacationManage.class) {
                if (instance == null) {
                    instance = new PermissionNotifacationManage();
                }
            }
        }
        return instance;
    }

    public void setPermissionListener(PermissionNotificationListener listener) {
        this.mListener = new WeakReference<>(listener);
    }

    public void onNotificationResult(boolean result) {
        // The field is read once into a local, so a concurrent setPermissionListener cannot swap
        // the reference between the null check and get().
        WeakReference<PermissionNotificationListener> reference = mListener;
        PermissionNotificationListener listener = reference != null ? reference.get() : null;
        if (listener != null) {
            listener.onNotificationResult(result);
        }
    }
}
