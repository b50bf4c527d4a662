// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: captures one of the host's
// cameras (as tvi.webrtc.Camera1Enumerator names them). The camera device is a stand-in (see
// DeviceCapturer).
package com.twilio.video;

import android.content.Context;

public class CameraCapturer extends CameraDevice {
    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(int errorCode);
    }

    private final Listener listener;

    public CameraCapturer(Context context, String cameraId, Listener listener) {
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
