// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: captures one of the host's
// cameras (as tvi.webrtc.Camera1Enumerator names them). The camera device is a stand-in (see
// DeviceCapturer).
package com.twilio.video;

import android.content.Context;

public class CameraCapturer extends DeviceCapturer {
    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(int errorCode);
    }

    private final Listener listener;
    private String cameraId;

    public CameraCapturer(Context context, String cameraId, Listener listener) {
        this.cameraId = cameraId;
        this.listener = listener;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
        post(() -> listener.onCameraSwitched(newCameraId));
    }

    @Override
    void onFirstFrameAvailable() {
        listener.onFirstFrameAvailable();
    }
}
