// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: a video track fed by a
// capturer, which starts at once when the track is created enabled.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends Track {
    private static final VideoFormat DEFAULT_FORMAT = new VideoFormat(new VideoDimensions(640, 480), 30);

    private LocalVideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer capturer, String name) {
        if (enabled) {
            capturer.startCapture(DEFAULT_FORMAT.dimensions.width, DEFAULT_FORMAT.dimensions.height, DEFAULT_FORMAT.framerate);
        }
        return new LocalVideoTrack(name, enabled);
    }

    public VideoFormat getVideoFormat() {
        return DEFAULT_FORMAT;
    }

    /** The renderer is a stand-in (see VideoView): sinks draw no frames. */
    public void addSink(VideoView sink) {
    }
}
