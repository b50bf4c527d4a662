// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: another client's published
// audio track. The in-process rooms carry no sound, so none is made.
package com.twilio.video;

public class RemoteAudioTrackPublication {
    private final String trackName;

    RemoteAudioTrackPublication(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackName() {
        return trackName;
    }
}
