/*
 * Drives the Twilio wrapper under Robolectric, with native callbacks captured by the
 * NativeCalls.Live shadow. Each Twilio.create call takes a numeric id, and that id comes back as
 * the first argument of each recorded callback, which is how assertions tell instance 1 from
 * instance 2 in the same room. Tests create instances and run the main looper with idle() so
 * queued callbacks are delivered. They then inspect the recorded calls, views in the launched
 * activity, or private fields read by reflection. The @Before step clears the static call record
 * and rebuilds camera info, so each test starts from the same state.
 */
package me.telnoro.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.telnoro.NativeCalls;
import me.telnoro.helper.TelnoroActivity;
import me.telnoro.helper.TelnoroActivityTest;
import me.telnoro.telnoro.FloatingViewLayout;
import me.telnoro.telnoro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Live.class})
public class TwilioTest {
    // The launched activity, recreated before each test; the camera test looks up the preview in
    // it and screen capture is started with it.
    private TelnoroActivity activity;

    @Before
    public void launch() {
        // The call record is static, so it is cleared before each test; otherwise last() and has()
        // could match callbacks left by an earlier test.
        NativeCalls.calls.clear();
        activity = TelnoroActivityTest.launch().get();
        // Grants camera and audio recording permissions on the application before any instance is
        // created.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Clears the shadow camera list, then registers a front camera as id 0 and a back camera
        // as id 1.
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1, info);
        }
    }

    // Builds connection parameters with fixed track names; screenShareIsPublished looks for the
    // "screen" name on the remote side.
    private static ConnectionParams params(String room, String token) {
        ConnectionParams params = new ConnectionParams();
        params.roomName = room;
        params.token = token;
        params.localAudioTrackName = "microphone";
        params.localDataTrackName = "messages";
        params.localScreenTrackName = "screen";
        params.localCameraTrackName = "camera";
        return params;
    }

    // Runs every task queued on the main looper; callbacks asserted after create or enable calls
    // only show up once this has run.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Keeps the last onParticipantListReset recorded for this id, because later matches overwrite
    // earlier ones in the loop. It then returns the video track names of that list's first remote
    // participant. ptr is boxed to a Long for the equals comparison with the recorded id.
    private static List<String> videoTrackNames(long ptr) {
        Object[] participants = null;
        for (Object[] call : NativeCalls.of("onParticipantListReset")) {
            if (call[0].equals(ptr)) {
                participants = (Object[]) call[1];
            }
        }
        List<String> names = new ArrayList<>();
        for (RemoteVideoTrackPublication publication : ((RemoteParticipant) participants[0]).getRemoteVideoTracks()) {
            names.add(publication.getTrackName());
        }
        return names;
    }

    @Test
    public void sessionConnectsMessagesAndLeaves() {
        Twilio alice = Twilio.create(1, params("session", "alice"));
        idle();
        // Connecting is asynchronous: onConnectedChanged(1, true) and the room info appear only
        // after idle(), and the first joiner's participant list is empty.
        assertTrue(NativeCalls.has("onConnectedChanged", 1L, true));
        RoomInfo info = (RoomInfo) NativeCalls.last("onRoomInfoChanged")[1];
        assertEquals("session", info.roomName);
        assertEquals("alice", info.callerIdentity);
        assertNotNull(info.roomSid);
        assertEquals(0, ((Object[]) NativeCalls.last("onParticipantListReset")[1]).length);

        // Bob joins the same room. The latest participant list reset is Bob's and holds Alice,
        // while Alice gets onParticipantConnected for Bob.
        Twilio bob = Twilio.create(2, params("session", "bob"));
        idle();
        assertTrue(NativeCalls.has("onParticipantConnected", 1L, "bob"));
        assertEquals("alice", ((RemoteParticipant) ((Object[]) NativeCalls.last("onParticipantListReset")[1])[0]).getIdentity());

        // Each message reaches the other instance: Bob's "hi" arrives at id 1 and Alice's "hello"
        // at id 2.
        bob.sendStringMessage("hi");
        alice.sendStringMessage("hello");
        idle();
        assertTrue(NativeCalls.has("onStringMessageReceived", 1L, "hi"));
        assertTrue(NativeCalls.has("onStringMessageReceived", 2L, "hello"));

        // The microphone track is read from a private field so the test can check that
        // enableMicrophoneTrack(false) disables the track itself.
        LocalAudioTrack microphone = ReflectionHelpers.getField(alice, "localAudioTrack_");
        alice.enableMicrophoneTrack(false);
        assertFalse(microphone.isEnabled());

        // No idle() follows release, so the disconnect callbacks for Bob and for Alice's view of
        // Bob must already be recorded when release returns.
        bob.release();
        assertTrue(NativeCalls.has("onConnectedChanged", 2L, false));
        assertTrue(NativeCalls.has("onParticipantDisconnected", 1L, "bob"));
        alice.release();

        // An empty token makes the connection fail, and the failure is reported through onError
        // with id 3 as its first argument.
        Twilio.create(3, params("session", ""));
        idle();
        assertNotNull(NativeCalls.last("onError"));
        assertEquals(3L, NativeCalls.last("onError")[0]);
    }

    @Test
    public void cameraPreviewRecordsAndFlips() {
        Twilio alice = Twilio.create(1, params("camera", "alice"));
        idle();
        // The preview sits in the activity layout inside a FloatingViewLayout; it starts invisible
        // and mirrored, with scaleX -1.
        VideoView preview = activity.findViewById(R.id.videoViewTarget);
        FloatingViewLayout overlay = (FloatingViewLayout) preview.getParent();
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(-1f, preview.getScaleX(), 0f);

        // Enabling the camera reports recording and shows the preview; disabling reports it
        // stopped and hides the preview as GONE rather than INVISIBLE.
        alice.enableCameraTrack(true);
        idle();
        assertTrue(NativeCalls.has("onRecordingCameraChanged", 1L, true));
        assertEquals(View.VISIBLE, preview.getVisibility());
        alice.enableCameraTrack(false);
        idle();
        assertTrue(NativeCalls.has("onRecordingCameraChanged", 1L, false));
        assertEquals(View.GONE, preview.getVisibility());

        // The preview is made visible again and the overlay is measured and laid out at 800 by
        // 1200, so the touch events below reach the views.
        preview.setVisibility(View.VISIBLE);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 800, 1200);
        long now = SystemClock.uptimeMillis();
        // A single tap at (10, 10), with down and up 50 ms apart. Looper time is advanced past the
        // double-tap timeout plus 100 ms before checking, so anything waiting out a second tap has
        // run; afterwards scaleX is 1 instead of -1.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        idle();
        assertEquals(1f, preview.getScaleX(), 0f);
        alice.release();
    }

    @Test
    public void screenShareIsPublished() {
        Twilio alice = Twilio.create(1, params("screen", "alice"));
        // A canceled capture result leaves no screen track. The successful capture is started
        // before Bob joins and before the looper runs.
        alice.startScreenCapture(activity, Activity.RESULT_CANCELED, new Intent());
        assertNull(ReflectionHelpers.getField(alice, "localScreenTrack_"));
        alice.startScreenCapture(activity, Activity.RESULT_OK, new Intent());
        Twilio bob = Twilio.create(2, params("screen", "bob"));
        idle();
        // Once connected, Alice reports recording the screen, and Bob's latest participant list
        // shows her track named "screen".
        assertTrue(NativeCalls.has("onRecordingScreenChanged", 1L, true));
        assertTrue(videoTrackNames(2).contains("screen"));

        // Bob's own screen share is then checked from Alice's side, through her recorded
        // participant list.
        bob.startScreenCapture(activity, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(NativeCalls.has("onRecordingScreenChanged", 2L, true));
        assertTrue(videoTrackNames(1).contains("screen"));

        // Disabling keeps the screen track object in its field but marks it disabled.
        bob.enableScreenTrack(false);
        assertFalse(ReflectionHelpers.<LocalVideoTrack>getField(bob, "localScreenTrack_").isEnabled());
        bob.release();
        alice.release();
    }

    @Test
    public void screenCaptureServicePostsTheOngoingNotification() {
        // The service is set up directly. Its binder exposes startForeground, which posts a
        // notification titled with the given text on channel telnoro_live with the ongoing flag
        // set.
        ScreenCapturerService service = Robolectric.setupService(ScreenCapturerService.class);
        ((ScreenCapturerService.LocalBinder) service.onBind(new Intent())).startForeground("Sharing the screen");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sharing the screen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("telnoro_live", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        service.stopForeground();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
