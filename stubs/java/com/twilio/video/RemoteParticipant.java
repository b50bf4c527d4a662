// Replacement for Twilio Video (com.twilio:video-android), whose media engine is Android-only
// native code and whose rooms live on Twilio's servers: how one client sees another
// in its room: that client's identity and published tracks, its data tracks subscribed.
package com.twilio.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mirrors another client's LocalParticipant in this process: identity and video tracks are read
 * live from it, and its data tracks are subscribed when this object is made and whenever that
 * client publishes one later. Of the listener's methods, only data track published and subscribed
 * are ever called here.
 */
public class RemoteParticipant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);

        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);

        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);

        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
    }

    final LocalParticipant participant;
    private final Map<LocalDataTrack, RemoteDataTrackPublication> dataTracks = new LinkedHashMap<>();
    private Listener listener = null;

    RemoteParticipant(LocalParticipant participant) {
        this.participant = participant;
        for (LocalDataTrack track : participant.dataTracks) {
            subscribe(track);
        }
    }

    public String getIdentity() {
        return participant.getIdentity();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<RemoteDataTrackPublication> getRemoteDataTracks() {
        return new ArrayList<>(dataTracks.values());
    }

    /** The participant's published video tracks, as they are now. */
    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        List<RemoteVideoTrackPublication> publications = new ArrayList<>();
        for (LocalVideoTrack track : participant.videoTracks) {
            publications.add(new RemoteVideoTrackPublication(track.getName()));
        }
        return publications;
    }

    RemoteDataTrack dataTrack(LocalDataTrack track) {
        return dataTracks.get(track).getRemoteDataTrack();
    }

    /** Subscribes to the track, telling the listener once there is one. */
    void subscribe(LocalDataTrack track) {
        RemoteDataTrackPublication publication = new RemoteDataTrackPublication(track.getName());
        dataTracks.put(track, publication);
        // Tracks subscribed from the constructor come before any listener can be set, so they
        // raise no event; only later publications do.
        if (listener != null) {
            listener.onDataTrackPublished(this, publication);
            listener.onDataTrackSubscribed(this, publication, publication.getRemoteDataTrack());
        }
    }
}
