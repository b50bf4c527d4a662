// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: captures one of the host's
// cameras through the camera2 API (as tvi.webrtc.Camera2Enumerator names them). The camera device
// is a stand-in (see DeviceCapturer).
package com.twilio.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Capturer extends CameraDevice {
    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(Camera2Capturer.Exception camera2CapturerException);
    }

    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }
    }

    /** camera2 is usable when the host has cameras and none of them is a legacy one. */
    public static boolean isSupported(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                Integer level = cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return cameraIds.length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    private final Listener listener;

    public Camera2Capturer(Context context, String cameraId, Listener listener) {
        super(cameraId);
        this.listener = listener;
    }

    @Override
    void onCameraSwitched(String newCameraId) {
        listener.onCameraSwitched(newCameraId);
    }

    @Override
    void onFirstFrameAvailable() {
        listener.onFirstFrameAvailable();
    }
}
