/*
 * Exercises MobileApiService through its Messenger interface the way a client app would, with
 * native calls captured by the NativeCalls.MobileApi shadow. Every request carries arg1 33 and a
 * replyTo messenger whose handler copies each message into received. After the main looper runs, a
 * reply's what, echoed arg1 and result in arg2 can be checked. Setup binds a new service and sends
 * message 1, which must be answered with 101 and result 0. The tests then cover repeated message
 * 2, the licence gate, forwarding of settings and queries to native code, and events sent to every
 * registered client.
 */
package me.telnoro.sdk.mobileapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.telnoro.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.MobileApi.class})
public class MobileApiServiceTest {
    private final List<Message> received = new ArrayList<>();
    // Handler messages are recycled after dispatch, so each one is copied with Message.obtain
    // before it is kept.
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
    private MobileApiService service;
    private Messenger messenger;

    @Before
    public void bindAndRegister() throws Exception {
        NativeCalls.calls.clear();
        // appMissing is a static shadow flag; it is reset here because
        // clientsRegisterAndUnregister sets it to true.
        NativeCalls.MobileApi.appMissing = false;
        service = Robolectric.buildService(MobileApiService.class).create().get();
        messenger = new Messenger(service.onBind(new Intent()));
        assertReply(send(1, null), 101, 0);
    }

    /** Sends as a client app does: the data crosses the process boundary as a Parcel. */
    private Message send(int what, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.arg1 = 33;
        msg.replyTo = client;
        // The Bundle is written to a Parcel and read back from position 0, so the service receives
        // a freshly unparcelled copy rather than the test's own objects.
        if (data != null) {
            Parcel parcel = Parcel.obtain();
            data.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            msg.setData(Bundle.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        messenger.send(msg);
        return lastReceived();
    }

    // Runs the main looper, then returns the newest received message, or null if none arrived.
    // When no reply is expected this can return an older message, so such callers compare sizes
    // instead.
    private Message lastReceived() {
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private static void assertReply(Message reply, int what, int result) {
        assertEquals(what, reply.what);
        assertEquals(33, reply.arg1);
        assertEquals(result, reply.arg2);
    }

    @Test
    public void clientsRegisterAndUnregister() throws Exception {
        assertReply(send(2, null), 101, 0);
        // The same message 2 sent twice is answered with result 0, then -1.
        assertReply(send(2, null), 101, -1);

        // With the app flag set to missing, a freshly created service refuses binding by returning
        // null.
        NativeCalls.MobileApi.appMissing = true;
        MobileApiService withoutApp = Robolectric.buildService(MobileApiService.class).create().get();
        assertNull(withoutApp.onBind(new Intent()));
    }

    @Test
    public void withoutLicenceGatedMessagesAreRefused() throws Exception {
        // Before any licence update, message 8 is answered with 108 and getDepth is never called.
        assertEquals(108, send(8, null).what);
        assertTrue(NativeCalls.of("getDepth").isEmpty());

        // Granting the licence pushes a 112 message with arg1 1 to the registered client without
        // any request.
        service.updateLicense(true);
        Message changed = lastReceived();
        assertEquals(112, changed.what);
        assertEquals(1, changed.arg1);
    }

    @Test
    public void licensedMessagesReachTheNativeSide() throws Exception {
        service.updateLicense(true);
        Bundle config = new Bundle();
        config.putSize("size", new Size(640, 480));
        // The size alone is enough: type and quality take the defaults "jpeg" and 80, and the
        // reply carries 5 in arg2. A bundle without a size is answered with -1.
        assertReply(send(3, config), 101, 5);
        ImageConfig imageConfig = (ImageConfig) NativeCalls.last("setImageConfig")[0];
        assertEquals(new Size(640, 480), imageConfig.size);
        assertEquals("jpeg", imageConfig.type);
        assertEquals(80, imageConfig.quality);
        assertReply(send(3, new Bundle()), 101, -1);

        Bundle patient = new Bundle();
        patient.putParcelable("patientInfo", new PatientInfo("p1", "Ann"));
        assertReply(send(14, patient), 101, 0);
        assertArrayEquals(new Object[] {"p1", "Ann"}, NativeCalls.last("setPatientInfo"));

        SettingsInfo settingsInfo = new SettingsInfo();
        settingsInfo.autoConnect = true;
        settingsInfo.cineLength = 3;
        settingsInfo.autoFreeze = 4;
        settingsInfo.keepAwake = 5;
        settingsInfo.buttonUp = 6;
        settingsInfo.buttonDown = 7;
        Bundle settings = new Bundle();
        settings.putParcelable("settingsInfo", settingsInfo);
        assertReply(send(15, settings), 101, 0);
        assertArrayEquals(new Object[] {true, false, 3, 4, 5, 6, 7}, NativeCalls.last("setSettingsInfo"));

        // A licensed depth request gets no immediate reply. The native getDepth call receives a
        // UUID, and replyDepth with that UUID sends 114 carrying the client's arg1. A second reply
        // for the same UUID sends nothing, so each query is answered once.
        int before = received.size();
        send(8, null);
        assertEquals(before, received.size());
        UUID query = (UUID) NativeCalls.last("getDepth")[0];
        service.replyDepth(query, 4.5);
        Message depth = lastReceived();
        assertEquals(114, depth.what);
        assertEquals(33, depth.arg1);
        assertEquals(4.5, depth.getData().getDouble("depthCm"), 0);
        service.replyDepth(query, 5.5);
        assertEquals(before + 1, received.size());

        // The writable URI names a provider that does not exist. The reply is still 123 with the
        // capture id, and no pending query is left behind.
        Bundle rawData = new Bundle();
        rawData.putString("captureID", "c1");
        rawData.putParcelable("writableUri", Uri.parse("content://org.example.absent/raw"));
        Message copied = send(17, rawData);
        assertEquals(123, copied.what);
        assertEquals("c1", copied.getData().getString("captureID"));
        assertTrue(service.mPendingQueries.isEmpty());
    }

    @Test
    public void eventsReachEveryClientAndDeadOnesAreDropped() throws Exception {
        // Adds a client whose binder always throws DeadObjectException; after the first broadcast
        // only the client registered in setup remains.
        service.mClients.add(new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));

        service.sendFreezeChanged(true);
        Message frozen = lastReceived();
        assertEquals(102, frozen.what);
        assertTrue(frozen.getData().getBoolean("freeze"));
        assertEquals(1, service.mClients.size());

        // Images and errors reach the live client with their payloads under "data" and
        // "errorMessage".
        service.sendImage(new byte[] {1, 2}, new ProcessedImageInfo(), new PosInfo[] {new PosInfo()});
        Message image = lastReceived();
        assertEquals(103, image.what);
        assertArrayEquals(new byte[] {1, 2}, image.getData().getByteArray("data"));

        service.sendError("probe lost");
        Message error = lastReceived();
        assertEquals(111, error.what);
        assertEquals("probe lost", error.getData().getString("errorMessage"));
    }
}
