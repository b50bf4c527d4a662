// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: one client's connection to a
// room kept in this process by name. Connecting completes on the main looper; the others in the
// room see the client come and go as a RemoteParticipant. The access token stands for its holder:
// it is the participant's identity.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Room {
    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantReconnecting(Room room, RemoteParticipant remoteParticipant);

        void onParticipantReconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    static final String REGION = "gll";
    /** The connected clients of each room, by room name. */
    static final Map<String, List<Room>> rooms = new HashMap<>();

    private final String name;
    private final Listener listener;
    private final LocalParticipant localParticipant;
    final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private State state = State.CONNECTING;

    Room(ConnectOptions options, Listener listener) {
        this.name = options.roomName;
        this.listener = listener;
        localParticipant = new LocalParticipant(this, options.accessToken);
        new Handler(Looper.getMainLooper()).post(() -> join(options));
    }

    private void join(ConnectOptions options) {
        if (state != State.CONNECTING) {
            return;
        }
        if (options.accessToken == null || options.accessToken.isEmpty()) {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new TwilioException(20101, "Invalid Access Token",
                    "The access token is missing or empty"));
            return;
        }
        localParticipant.videoTracks.addAll(options.videoTracks);
        for (LocalDataTrack track : options.dataTracks) {
            localParticipant.publishTrack(track);
        }
        List<Room> clients = rooms.computeIfAbsent(name, key -> new ArrayList<>());
        for (Room other : clients) {
            remoteParticipants.add(new RemoteParticipant(other.localParticipant));
        }
        clients.add(this);
        state = State.CONNECTED;
        for (Room other : others()) {
            RemoteParticipant participant = new RemoteParticipant(localParticipant);
            other.remoteParticipants.add(participant);
            other.listener.onParticipantConnected(other, participant);
        }
        listener.onConnected(this);
    }

    /** The other connected clients of this room. */
    List<Room> others() {
        List<Room> others = new ArrayList<>(rooms.getOrDefault(name, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    /** How each other connected client of this room sees this one. */
    List<RemoteParticipant> seenByOthers() {
        List<RemoteParticipant> seen = new ArrayList<>();
        for (Room other : others()) {
            RemoteParticipant remoteParticipant = other.remoteParticipant(localParticipant);
            if (remoteParticipant != null) {
                seen.add(remoteParticipant);
            }
        }
        return seen;
    }

    /** How this room's client sees the given participant, or null if it is not here. */
    RemoteParticipant remoteParticipant(LocalParticipant participant) {
        for (RemoteParticipant remoteParticipant : remoteParticipants) {
            if (remoteParticipant.participant == participant) {
                return remoteParticipant;
            }
        }
        return null;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        boolean connected = state == State.CONNECTED;
        state = State.DISCONNECTED;
        if (connected) {
            List<Room> others = others();
            rooms.get(name).remove(this);
            if (others.isEmpty()) {
                rooms.remove(name);
            }
            for (Room other : others) {
                RemoteParticipant participant = other.remoteParticipant(localParticipant);
                other.remoteParticipants.remove(participant);
                other.listener.onParticipantDisconnected(other, participant);
            }
        }
        listener.onDisconnected(this, null);
    }

    public State getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    /** Every client of a room sees the same sid, made from the room's name. */
    public String getSid() {
        return "RM" + UUID.nameUUIDFromBytes(String.valueOf(name).getBytes()).toString().replace("-", "");
    }

    public String getMediaRegion() {
        return REGION;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }
}
