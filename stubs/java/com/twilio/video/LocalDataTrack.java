// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: a data track; what it sends
// reaches the same track as each other client in the room subscribed to it.
package com.twilio.video;

import android.content.Context;

public class LocalDataTrack extends Track {
    /** Set once the track is published. */
    LocalParticipant participant = null;

    private LocalDataTrack(String name) {
        super(name, true);
    }

    public static LocalDataTrack create(Context context, DataTrackOptions dataTrackOptions) {
        return new LocalDataTrack(dataTrackOptions.name);
    }

    public boolean send(String message) {
        if (released || participant == null || participant.room.getState() != Room.State.CONNECTED) {
            return false;
        }
        for (RemoteParticipant remoteParticipant : participant.room.seenByOthers()) {
            remoteParticipant.dataTrack(this).receive(message);
        }
        return true;
    }
}
