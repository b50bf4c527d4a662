// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: a source of video frames.
package com.twilio.video;

import android.content.Context;

import tvi.webrtc.CapturerObserver;
import tvi.webrtc.SurfaceTextureHelper;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    boolean isScreencast();

    void dispose();
}
