// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: another client's video track.
// Frames are not carried between clients, so none is made.
package com.twilio.video;

public class RemoteVideoTrack {
}
