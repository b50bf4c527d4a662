// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: the priority a track is
// published with.
package com.twilio.video;

public enum TrackPriority {
    LOW,
    STANDARD,
    HIGH
}
