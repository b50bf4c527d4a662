// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: what both camera capturers share, the
// camera that they capture and the switch to another one, reported on the main looper.
package com.twilio.video;

abstract class CameraDevice extends DeviceCapturer {
    private String cameraId;

    CameraDevice(String cameraId) {
        this.cameraId = cameraId;
    }

    abstract void onCameraSwitched(String newCameraId);

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
        post(() -> onCameraSwitched(newCameraId));
    }
}
