// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: another client's data track
// as this client subscribed to it.
package com.twilio.video;

public class RemoteDataTrackPublication {
    private final String trackName;
    private final RemoteDataTrack remoteDataTrack = new RemoteDataTrack();

    RemoteDataTrackPublication(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackName() {
        return trackName;
    }

    public boolean isTrackSubscribed() {
        return true;
    }

    public RemoteDataTrack getRemoteDataTrack() {
        return remoteDataTrack;
    }
}
