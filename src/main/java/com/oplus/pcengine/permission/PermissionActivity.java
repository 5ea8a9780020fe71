/*
 * Requests the notification permission as soon as it is created. When the result for its own
 * request code arrives, it reports granted or denied to a shared manager, shows a toast on denial,
 * and closes.
 */
package com.oplus.pcengine.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.oplus.pcengine.R;

/**
 * Opened by RdpSdkService when it may not post notifications. It asks for POST_NOTIFICATIONS,
 * hands the answer to PermissionNotifacationManage and finishes.
 */
public class PermissionActivity extends Activity {
    private static final int REQUEST_POST_NOTIFICATIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored and the activity stays open.
        if (requestCode != REQUEST_POST_NOTIFICATIONS) {
            return;
        }
        // An empty result array counts as a denial, as when the request is interrupted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PermissionNotifacationManage.getInstance().onNotificationResult(granted);
        if (!granted) {
            Toast.makeText(this, R.string.post_notification_permission_toast, Toast.LENGTH_SHORT).show();
        }
        // Finishes whatever the answer, so the screen never lingers after reporting.
        finish();
    }
}
