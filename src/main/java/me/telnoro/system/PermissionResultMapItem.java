package me.telnoro.system;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

// Helper data structure to transfer onRequestPermissionsResult data to the c++ thread
public class PermissionResultMapItem {
    public String permission;
    public boolean granted;
    public boolean shouldShowRequestRationale;

    public PermissionResultMapItem(String permission, boolean granted, boolean shouldShowRequestRationale) {
        this.permission = permission;
        this.granted = granted;
        this.shouldShowRequestRationale = shouldShowRequestRationale;
    }

    private static PermissionResultMapItem makeItem(Activity activity, String permission, int grantResult) {
        // helper function to create each item in the result map
        boolean isGranted = grantResult == PackageManager.PERMISSION_GRANTED;
        boolean shouldShowRequestRationale = !isGranted && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        return new PermissionResultMapItem(permission, isGranted, shouldShowRequestRationale);
    }

    // function can be called by the app code to help with making the map to pass to C++
    public static PermissionResultMapItem[] makeResultMap(Activity activity, String[] permissions, int[] grantResults) {
        // helper function to create the result map in the requested format
        int length = Math.min(permissions.length, grantResults.length);
        PermissionResultMapItem[] result = new PermissionResultMapItem[length];

        for (int i = 0; i < length; ++i)
            result[i] = makeItem(activity, permissions[i], grantResults[i]);

        return result;
    }
}
