// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: a plain stand-in for a camera
// or screen device: starting capture gives the first frame on the main looper, unless capture
// stopped before it.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import tvi.webrtc.CapturerObserver;
import tvi.webrtc.SurfaceTextureHelper;

abstract class DeviceCapturer implements VideoCapturer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean capturing = false;

    abstract void onFirstFrameAvailable();

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (capturing) {
            return;
        }
        capturing = true;
        post(() -> {
            if (capturing) {
                onFirstFrameAvailable();
            }
        });
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
