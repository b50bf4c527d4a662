// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: how a local track is
// published.
package com.twilio.video;

public class LocalTrackPublicationOptions {
    final TrackPriority trackPriority;

    public LocalTrackPublicationOptions(TrackPriority trackPriority) {
        this.trackPriority = trackPriority;
    }
}
