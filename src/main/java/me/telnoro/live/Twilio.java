/*
 * Joins a Twilio Video room for native Qt code and reports room events back through a Callbacks
 * object built from the native pointer. The constructor creates the local data and microphone
 * tracks and a CameraHelper, puts their tracks in the connect options and starts the asynchronous
 * connect. From then on the room, participant and data track listeners report connection state,
 * the participant list and incoming text messages. Screen sharing starts later from a screen
 * capture permission result, and its track is published at once if the room is connected,
 * otherwise in onConnected. release() stops capture, frees the local tracks and helpers and
 * disconnects the room.
 */
package me.telnoro.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.twilio.video.ConnectOptions;
import com.twilio.video.DataTrackOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalTrackPublicationOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.ScreenCapturer;
import com.twilio.video.TrackPriority;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.qtproject.qt.android.QtNative;

public class Twilio
{
    // API

    public static Twilio create(long ptr, ConnectionParams params)
    {
        // All setup happens in the private constructor, including starting the room connection, so
        // the returned object is already connecting when create() returns.
        return new Twilio(ptr, params);
    }

    public void startScreenCapture(Context context, int resultCode, Intent data)
    {
        Log.v(TAG, "startScreenCapture");

        // Any result other than RESULT_OK leaves screenCapturer_ and localScreenTrack_ null, so
        // enableScreenTrack() and onConnected() then do nothing for the screen.
        if (Activity.RESULT_OK == resultCode)
        {
            screenCapturer_ = new ScreenCapturer(context, resultCode, data, screenCapturerListener());
            // The screen track is created enabled and named from params_.localScreenTrackName; it
            // reports frames through the capturer listener built by screenCapturerListener().
            localScreenTrack_ = LocalVideoTrack.create(context, true, screenCapturer_, params_.localScreenTrackName);

            // Before the connect completes, publishing is left to onConnected(), which publishes
            // localScreenTrack_ whenever it is non-null, so the track gets published whichever of
            // the two events comes last.
            if (room_.getState() == Room.State.CONNECTED) {
                // Both publish paths use HIGH priority for the screen track, while the camera and
                // microphone tracks are published through the connect options with no priority
                // set.
                LocalTrackPublicationOptions publicationOptions = new LocalTrackPublicationOptions(TrackPriority.HIGH);
                room_.getLocalParticipant().publishTrack(localScreenTrack_, publicationOptions);
                Log.v(TAG, "startScreenCapture: publishing screen track because room is already connected");
            } else {
                Log.v(TAG, "startScreenCapture: not publishing screen track yet because room is not connected yet");
            }
        }

    }

    public void enableCameraTrack(boolean enable)
    {
        Log.v(TAG, "enableCameraTrack(" + enable + ")");

        // The camera track stays published; only capture is started or stopped, by CameraHelper,
        // which may be null if its construction had no track to offer.
        if (cameraHelper_ != null)
            cameraHelper_.startStopCapture(enable);

        // do not change room_.localParticipant().localVideoTracks() because the local camera track
        // is already published to the room if one was specified during the Room.connect() operation
    }

    public void enableMicrophoneTrack(boolean enable)
    {
        Log.v(TAG, "enableMicrophoneTrack(" + enable + ")");

        // enable(false) keeps the track published but sends no audio; the track is null when
        // microphone permission was denied in startAudioCapture().
        if (localAudioTrack_ != null)
            localAudioTrack_.enable(enable);

        // do not change room_.localParticipant().localAudioTracks() because the local microphone track
        // is already published to the room if one was specified during the Room.connect() operation
    }

    public void enableScreenTrack(boolean enable)
    {
        Log.v(TAG, "enableScreenTrack(" + enable + ")");

        // Null until startScreenCapture() has succeeded, so calls made before that have no effect
        // and are not remembered.
        if (localScreenTrack_ != null)
            localScreenTrack_.enable(enable);

        // do not change room_.localParticipant().localVideoTracks() because the local screen track
        // is already published in startScreenCapture() or when the room connects
    }

    public void release()
    {
        Log.v(TAG, "release");

        // The capturer is stopped before the screen track it feeds is released.
        if (screenCapturer_ != null)
            screenCapturer_.stopCapture();

        if (localAudioTrack_ != null)
            localAudioTrack_.release();
        if (localScreenTrack_ != null)
            localScreenTrack_.release();
        if (localDataTrack_ != null)
            localDataTrack_.release();
        // The room is disconnected after the local tracks are released;
        // Room.Listener.onDisconnected then reports the connected state as false.
        if (room_ != null)
            room_.disconnect();
        if (cameraHelper_ != null)
            cameraHelper_.release();
        if (callbacks_ != null)
            callbacks_.release(); 
    }

    public void sendStringMessage(String message)
    {
        // Sends text to the room's subscribers of this data track; the call is silently skipped if
        // the data track is null.
        if (localDataTrack_ != null)
            localDataTrack_.send(message);
    }

    // End of API

    private static final String TAG = "TelnoroLive";

    // PRIVATE API

    private Twilio(long ptr, ConnectionParams params)
    {
        // The order matters: callbacks_ and params_ must be set before the tracks and the
        // CameraHelper that read them, and every local track must exist before the ConnectOptions
        // that list them are built.
        Log.v(TAG, "Twilio");

        // The Qt activity serves as the Android context for every track, the camera helper and the
        // room connect.
        activity_ = QtNative.activity();
        callbacks_ = new Callbacks(ptr);
        params_ = params;

        // create the data track (synchronous operation)
        DataTrackOptions localDataTrackOptions = new DataTrackOptions.Builder().name(params_.localDataTrackName).build();
        // The data track goes into the connect options unconditionally, unlike the audio and
        // camera tracks below, which are optional.
        localDataTrack_ = LocalDataTrack.create(activity_, localDataTrackOptions);

        // create the audio track (synchronous operation)
        startAudioCapture(activity_);


        // create the camera capturer
        cameraHelper_ = new CameraHelper(activity_, callbacks_, params_);

        // connect to the room (asynchronous operation)
        ConnectOptions.Builder connectOptions = new ConnectOptions.Builder(params_.token)
                .roomName(params_.roomName)
                .enableDominantSpeaker(false)
                .dataTracks(Collections.singletonList(localDataTrack_));

        // With no microphone permission the room is joined without an audio track.
        if (localAudioTrack_ != null)
            connectOptions.audioTracks(Collections.singletonList(localAudioTrack_));

        // The camera track is taken from the helper's track_ field and is only listed when the
        // helper produced one.
        if (cameraHelper_ != null && cameraHelper_.track_ != null)
            connectOptions.videoTracks(Collections.singletonList(cameraHelper_.track_));

        // connect() returns a Room right away, and the outcome arrives later through
        // roomListener(); until then room_.getState() is not CONNECTED.
        room_ = Video.connect(activity_, connectOptions.build(), roomListener());
    }

    private void startAudioCapture(Activity activity)
    {
        Log.v(TAG, "startAudioCapture");

        // Without permission localAudioTrack_ stays null, which every later use of it checks for.
        if (!Permissions.hasMicrophoneAccess(activity))
        {
            Log.w(TAG, "Access to the microphone device was denied, cannot start audio capture");
            return;
        }

        localAudioTrack_ = LocalAudioTrack.create(activity, true, params_.localAudioTrackName);
    }

    private void addRemoteDataTrack(RemoteDataTrack remoteDataTrack)
    {
        // Each remote data track gets its own listener, which forwards string messages to
        // callbacks_.
        remoteDataTrack.setListener(remoteDataTrackListener());
    }

    private void addRemoteParticipant(RemoteParticipant remoteParticipant)
    {
        // The listener catches later subscriptions, and the loop covers data tracks that were
        // already subscribed when the participant was added.
        remoteParticipant.setListener(remoteParticipantListener());
        for (RemoteDataTrackPublication dataTrackPublication : remoteParticipant.getRemoteDataTracks()) {
            if (dataTrackPublication.isTrackSubscribed())
                addRemoteDataTrack(dataTrackPublication.getRemoteDataTrack());
        }
    }

    private ScreenCapturer.Listener screenCapturerListener()
    {
        return new ScreenCapturer.Listener() {
            @Override
            public void onFirstFrameAvailable() {
                Log.v(TAG, "ScreenCapturer.onFirstFrameAvailable");
                // Screen recording is reported as started only once the first frame arrives, not
                // when the capturer is created.
                callbacks_.onRecordingScreenChanged(true);
            }

            @Override
            public void onScreenCaptureError(String errorDescription) {
                Log.e(TAG, "ScreenCapturer.onScreenCaptureError: " + errorDescription);
                // Capture errors go to the native side as plain text through the same onError path
                // as room errors.
                callbacks_.onError(errorDescription);
            }
        };
    }

    private Room.Listener roomListener()
    {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                Log.v(TAG, "onConnected");

                // Connection state is reported first, then room info and the participant list, and
                // only after that are the screen track published and listeners attached to the
                // participants already present.
                callbacks_.onConnectedChanged(true);
                callbacks_.onRoomInfoChanged(new RoomInfo(room));
                onParticipantOrTracksChanged(room);

                // the screen track may have been created before the room was connected
                if (localScreenTrack_ != null) {
                    LocalTrackPublicationOptions publicationOptions = new LocalTrackPublicationOptions(TrackPriority.HIGH);
                    room.getLocalParticipant().publishTrack(localScreenTrack_, publicationOptions);
                    Log.v(TAG, "onConnected: publishing screen track because it is ready");
                }
                // Here the data track is published through the local participant in addition to
                // being listed in the connect options.
                if (localDataTrack_ != null)
                    room.getLocalParticipant().publishTrack(localDataTrack_);
                // Participants already in the room at connect time get their listeners here, and
                // later arrivals get them in onParticipantConnected().
                for (RemoteParticipant remoteParticipant : room.getRemoteParticipants()) {
                    addRemoteParticipant(remoteParticipant);
                }
            }

            // Reconnection events are ignored, so the native side keeps its connected state
            // unchanged while the SDK reconnects.
            @Override
            public void onReconnecting(Room room, TwilioException e) {
            }

            @Override
            public void onReconnected(Room room) {
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                Log.e(TAG, "onConnectFailure: code: " + e.getCode() + " message: " + e.getExplanation());
                // Only an error message is sent; onConnectedChanged is not called on failure,
                // because it was never set to true.
                callbacks_.onError(e.getExplanation());
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                Log.v(TAG, "onDisconnected");
                // The exception passed with a disconnect is not looked at, so an error disconnect
                // and a normal one both just report false.
                callbacks_.onConnectedChanged(false);
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                Log.v(TAG, "onParticipantConnected: identity: " + remoteParticipant.getIdentity());
                // Listeners are attached before the full list is reset, and the single identity
                // notification comes last.
                addRemoteParticipant(remoteParticipant);
                onParticipantOrTracksChanged(room);
                if (remoteParticipant != null)
                    callbacks_.onParticipantConnected(remoteParticipant.getIdentity());
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                Log.v(TAG, "onParticipantDisconnected: identity: " + remoteParticipant.getIdentity());
                // No listener is removed here; only the full participant list and the identity
                // notification are sent.
                onParticipantOrTracksChanged(room);
                if (remoteParticipant != null)
                    callbacks_.onParticipantDisconnected(remoteParticipant.getIdentity());
            }

            // Recording start and stop events are not reported.
            @Override
            public void onRecordingStarted(Room room) {
            }

            @Override
            public void onRecordingStopped(Room room) {
            }


            @Override
            public void onParticipantReconnecting(Room room, RemoteParticipant remoteParticipant) {
                // getIdentityOr() keeps the log line working when the participant is null, logging
                // "none" in its place.
                Log.v(TAG, "onParticipantReconnecting: identity: "+ getIdentityOr(remoteParticipant, "none"));
                if (remoteParticipant != null)
                    callbacks_.onParticipantReconnecting(remoteParticipant.getIdentity());
            }

            @Override
            public void onParticipantReconnected(Room room, RemoteParticipant remoteParticipant) {
                Log.v(TAG, "onParticipantReconnected: identity: "+ getIdentityOr(remoteParticipant, "none"));
                if (remoteParticipant != null)
                    callbacks_.onParticipantReconnected(remoteParticipant.getIdentity());
            }

            // Defined inside the anonymous listener, so it is only reachable from the
            // Room.Listener callbacks.
            private String getIdentityOr(RemoteParticipant remoteParticipant, String defaultIdentity)
            {
                return remoteParticipant != null ? remoteParticipant.getIdentity() : defaultIdentity;
            }
        };
    }

    private RemoteParticipant.Listener remoteParticipantListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
                // An audio subscription refreshes the whole participant list, using the room_
                // field since the callback has no Room argument.
                onParticipantOrTracksChanged(room_);
            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {
                Log.v(TAG, "onAudioTrackSubscriptionFailed: identity: " + participant.getIdentity() + " trackName: " + remoteAudioTrackPublication.getTrackName());
                // Subscription failures reach the native side only as the exception's explanation
                // text.
                callbacks_.onError(twilioException.getExplanation());
            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            // Remote video subscription changes trigger no participant list reset, unlike audio
            // subscriptions.
            @Override
            public void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {

            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {

            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {

            }

            @Override
            public void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
                Log.v(TAG, "onDataTrackSubscribed: identity: " + participant.getIdentity() + " trackName: " + remoteDataTrackPublication.getTrackName());
                // From here on, string messages from this track are forwarded to the native side.
                addRemoteDataTrack(remoteDataTrack);
            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
                Log.v(TAG, "onDataTrackSubscriptionFailed: identity: " + participant.getIdentity() + " trackName: " + remoteDataTrackPublication.getTrackName());
                callbacks_.onError(twilioException.getExplanation());
            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
                // Only logged; the track's listener is left in place.
                Log.v(TAG, "onDataTrackUnsubscribed: identity: " + participant.getIdentity() + " trackName: " + remoteDataTrackPublication.getTrackName());
            }

            // Remote enable and disable changes are not reported for audio or video.
            @Override
            public void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {

            }

            @Override
            public void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {

            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {

            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {

            }
        };
    }

    private RemoteDataTrack.Listener remoteDataTrackListener() {
        return new RemoteDataTrack.Listener() {
            @Override
            public void onMessage(RemoteDataTrack remoteDataTrack, String message) {
                // Only string messages are forwarded; the ByteBuffer overload below discards
                // binary messages.
                callbacks_.onStringMessageReceived(message);
            }

            @Override
            public void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer message) {                }
        };
    }

    /**
     * Sends the room's full participant list as an Object array, so the native side replaces its
     * list rather than applying a change; a null room sends nothing.
     */
    private void onParticipantOrTracksChanged(Room room)
    {
        if (room == null)
        {
            return;
        }

        callbacks_.onParticipantListReset(room.getRemoteParticipants().toArray());
    }

    // Native callbacks


    public static native void onParticipantConnected(long ptr, String identity);

    /**
     * JNI entry points implemented in native code; each takes a long pointer of the same kind that
     * create() receives, so the native side can find its own object.
     */
    public static native void onParticipantDisconnected(long ptr, String identity);

    public static native void onRoomInfoChanged(long ptr, RoomInfo roomInfo);

    public static native void onParticipantListReset(long ptr, Object[] participants);

    public static native void onRecordingCameraChanged(long ptr, boolean recording);

    public static native void onRecordingScreenChanged(long ptr, boolean recording);

    public static native void onConnectedChanged(long ptr, boolean connected);

    public static native void onStringMessageReceived(long ptr, String message);

    public static native void onError(long ptr, String message);

    public static native void onParticipantReconnecting(long ptr, String identity);

    public static native void onParticipantReconnected(long ptr, String identity);

    /**
     * Unlike the other entry points, logInfo takes no pointer and only a tag and a message.
     */
    public static native void logInfo(String tag, String message);

    // Private variables

    private Callbacks callbacks_;
    /**
     * Supplies the token, room name and track names; it is read in the constructor and again in
     * startScreenCapture().
     */
    private ConnectionParams params_;
    /**
     * Null when microphone permission was denied.
     */
    private LocalAudioTrack localAudioTrack_;
    /**
     * Null until startScreenCapture() gets RESULT_OK; it is read by onConnected(),
     * enableScreenTrack() and release().
     */
    private LocalVideoTrack localScreenTrack_;
    private LocalDataTrack localDataTrack_;
    /**
     * Kept so release() can stop capture.
     */
    private ScreenCapturer screenCapturer_;
    /**
     * Assigned at the end of the constructor from Video.connect(), and null until then.
     */
    private Room room_;
    private Activity activity_;

    /**
     * Owns the camera capturer and its track and is released in release().
     */
    private CameraHelper cameraHelper_;
}
