// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: captures the screen that the
// user let the app project. The screen device is a stand-in (see DeviceCapturer).
package com.twilio.video;

import android.content.Context;
import android.content.Intent;

public class ScreenCapturer extends DeviceCapturer {
    public interface Listener {
        void onScreenCaptureError(String errorDescription);

        void onFirstFrameAvailable();
    }

    private final Listener listener;

    public ScreenCapturer(Context context, int screenCaptureIntentResult, Intent screenCaptureIntentData, Listener listener) {
        this.listener = listener;
    }

    @Override
    void onFirstFrameAvailable() {
        listener.onFirstFrameAvailable();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
