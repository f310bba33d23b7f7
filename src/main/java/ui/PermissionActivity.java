/*
 * An Activity base that asks for runtime permissions with one callback. Permissions already
 * granted are filtered out first, and only the rest go to the system request. The callback waits
 * in a field until onRequestPermissionsResult counts the refusals, so only one request can be
 * pending at a time; a second ask replaces the first callback.
 */
package ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import callback.SingleCallback;

public class PermissionActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;
    private SingleCallback<Integer> permissionCallback;

    /**
     * Asks for the permissions that are not granted yet; the callback gets the number refused, so
     * 0 when all are granted.
     */
    public void askPermissions(String[] permissions, SingleCallback<Integer> callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.invoke(0);
            return;
        }
        permissionCallback = callback;
        // Only the missing permissions are requested, so the refused count covers only those,
        // never the ones already granted.
        requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int refused = 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                refused++;
            }
        }
        permissionCallback.invoke(refused);
    }
}
