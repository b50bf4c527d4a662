/*
 * Static helpers for checking and requesting runtime permissions, with a native entry point that
 * takes a request code and one result item per permission.
 */
package me.telnoro.system;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// static helper functions for permission checks and requests
public class PermissionHelper {
    private static final String TAG = "Perm";

    public static void askPermissions(Activity activity, String[] permissions, int code) {
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    public static boolean checkPermission(Context context, String permission) {
        // On API 29 and later WRITE_EXTERNAL_STORAGE is reported as granted without asking the
        // system, and every other permission is checked normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }

        return ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static native void onRequestPermissionsResult(int code, PermissionResultMapItem[] map);
}
