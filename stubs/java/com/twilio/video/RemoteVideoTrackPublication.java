// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: another client's published
// video track.
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private final String trackName;

    RemoteVideoTrackPublication(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackName() {
        return trackName;
    }
}
