// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: a microphone track. The
// microphone itself is a stand-in: no sound is recorded.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends Track {
    private LocalAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        return new LocalAudioTrack(name, enabled);
    }
}
