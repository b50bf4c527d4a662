// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: the renderer is a stand-in, a
// plain View that draws no frames; mirroring flips it horizontally.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    /** Holds no renderer, so there is nothing to free. */
    public void release() {
    }
}
