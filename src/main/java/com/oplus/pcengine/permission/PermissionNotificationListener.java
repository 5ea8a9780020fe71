package com.oplus.pcengine.permission;

/**
 * Listener interface for permission notification results
 */
public interface PermissionNotificationListener {
    /**
     * Called when permission notification result is received
     * @param hasPermission the notification result
     */
    void onNotificationResult(boolean hasPermission);
}
