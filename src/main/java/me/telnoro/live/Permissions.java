/*
 * Static checks of whether the camera and microphone runtime permissions are granted right now;
 * neither method requests them.
 */
package me.telnoro.live;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions {
  public static boolean hasCameraAccess(Activity activity) {
    return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED;
  }
  public static boolean hasMicrophoneAccess(Activity activity) {
    return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
  }
};
