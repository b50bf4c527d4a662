// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: this client in its room, with
// the tracks it publishes.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocalParticipant {
    final Room room;
    private final String identity;
    private final String sid = "PA" + UUID.randomUUID().toString().replace("-", "");
    final List<LocalVideoTrack> videoTracks = new ArrayList<>();
    final List<LocalDataTrack> dataTracks = new ArrayList<>();

    LocalParticipant(Room room, String identity) {
        this.room = room;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public String getSid() {
        return sid;
    }

    public String getSignalingRegion() {
        return Room.REGION;
    }

    public boolean publishTrack(LocalVideoTrack track, LocalTrackPublicationOptions options) {
        if (track.released || videoTracks.contains(track)) {
            return false;
        }
        return videoTracks.add(track);
    }

    /** The others in the room subscribe to a published data track at once. */
    public boolean publishTrack(LocalDataTrack track) {
        if (track.released || track.participant != null) {
            return false;
        }
        track.participant = this;
        dataTracks.add(track);
        for (RemoteParticipant remoteParticipant : room.seenByOthers()) {
            remoteParticipant.subscribe(track);
        }
        return true;
    }
}
