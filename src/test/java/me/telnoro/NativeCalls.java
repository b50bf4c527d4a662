/*
 * Replaces the app's native methods with Robolectric shadows. Most of them record the call into
 * one shared static list, and tests query that list by method name. record stores the name at slot
 * 0, followed by the arguments, and of, has and last strip the name again. Tests clear calls in
 * their @Before, because the list outlives a single test. The MobileApi shadow also lets a test
 * make the service fail at start and makes the licence check refuse.
 */
package me.telnoro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the app's C++ half: each shadow here replaces a `native` method and records what
 * reached it, by name and arguments.
 */
public class NativeCalls {
    /**
     * Shared by every shadow and every test in the run; entries stay until a test clears them.
     */
    public static final List<Object[]> calls = new ArrayList<>();

    /**
     * Primitive arguments arrive boxed, so a long pointer is stored as a Long:
     * record("onStateChanged", 77L, true) stores {"onStateChanged", 77L, true}.
     */
    public static void record(String name, Object... args) {
        // One slot more than the arguments, for the name at index 0.
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The arguments of each call to the named native, oldest first. */
    public static List<Object[]> of(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                // Drops the name, so callers get only the arguments and index them from 0.
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    /**
     * Compares element by element with equals, so the boxed types must match as well: an int 7
     * does not equal a recorded Long 7L.
     */
    public static boolean has(String name, Object... args) {
        for (Object[] call : of(name)) {
            if (Arrays.equals(call, args)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the native was never called, which lets a test assert that a call did not
     * happen.
     */
    public static Object[] last(String name) {
        List<Object[]> found = of(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Receives the per-permission results that the permission helper builds, as one array of
     * items.
     */
    @Implements(me.telnoro.system.PermissionHelper.class)
    public static class Permissions {
        @Implementation
        protected static void onRequestPermissionsResult(int code, me.telnoro.system.PermissionResultMapItem[] map) {
            record("onRequestPermissionsResult", code, map);
        }
    }

    @Implements(me.telnoro.helper.Helper.class)
    public static class Helper {
        @Implementation
        protected static void reportResult(String requestID, boolean status) {
            record("reportResult", requestID, status);
        }
    }

    /**
     * Named by string, so the test sources compile without referring to the class directly.
     */
    @Implements(className = "me.telnoro.system.LocationHelper")
    public static class Location {
        @Implementation
        protected static void onStateChanged(long nativeObjectPtr, boolean powered) {
            record("onStateChanged", nativeObjectPtr, powered);
        }
    }

    /**
     * Shadows an instance method, so the observer object still exists and only the native hand-off
     * is recorded.
     */
    @Implements(me.telnoro.work.WorkObserver.class)
    public static class Work {
        @Implementation
        protected void sendChange(long nativePtr, androidx.work.WorkInfo info) {
            record("sendChange", nativePtr, info);
        }
    }

    /**
     * Extends ShadowService, so the usual Robolectric service shadowing stays in place beside
     * these overrides.
     */
    @Implements(me.telnoro.sdk.mobileapi.MobileApiService.class)
    public static class MobileApi extends org.robolectric.shadows.ShadowService {
        /** Set by a test to start the service as if the app were not running. */
        public static boolean appMissing = false;

        @Implementation
        protected void onServiceStarted(Object context) {
            // Throws the error that a failed native library load raises; it is reset only by a
            // test that sets the flag back.
            if (appMissing) {
                throw new UnsatisfiedLinkError("no native library");
            }
        }

        /** The licence server's stand-in always refuses. */
        @Implementation
        protected boolean checkLicense() {
            return false;
        }

        @Implementation
        protected int setImageConfig(Object config) {
            record("setImageConfig", config);
            // Records the config and returns 5 on every call, whatever the config holds.
            return 5;
        }

        @Implementation
        protected void getDepth(Object userdata) {
            record("getDepth", userdata);
        }

        @Implementation
        protected int setPatientInfo(String id, String name) {
            record("setPatientInfo", id, name);
            return 0;
        }

        @Implementation
        protected int setSettingsInfo(boolean autoConnect, boolean autoScan, int cineLength, int autoFreeze,
                int keepAwake, int buttonUp, int buttonDown) {
            // All seven settings arrive as separate primitives, in the same order as the
            // SettingsInfo fields.
            record("setSettingsInfo", autoConnect, autoScan, cineLength, autoFreeze, keepAwake, buttonUp, buttonDown);
            return 0;
        }
    }

    /**
     * Each room event shadowed here records the native pointer first and then the event's value.
     */
    @Implements(me.telnoro.live.Twilio.class)
    public static class Live {
        @Implementation
        protected static void onParticipantConnected(long ptr, String identity) {
            record("onParticipantConnected", ptr, identity);
        }

        @Implementation
        protected static void onParticipantDisconnected(long ptr, String identity) {
            record("onParticipantDisconnected", ptr, identity);
        }

        @Implementation
        protected static void onRoomInfoChanged(long ptr, me.telnoro.live.RoomInfo roomInfo) {
            record("onRoomInfoChanged", ptr, roomInfo);
        }

        @Implementation
        protected static void onParticipantListReset(long ptr, Object[] participants) {
            record("onParticipantListReset", ptr, participants);
        }

        @Implementation
        protected static void onRecordingCameraChanged(long ptr, boolean recording) {
            record("onRecordingCameraChanged", ptr, recording);
        }

        @Implementation
        protected static void onRecordingScreenChanged(long ptr, boolean recording) {
            record("onRecordingScreenChanged", ptr, recording);
        }

        @Implementation
        protected static void onConnectedChanged(long ptr, boolean connected) {
            record("onConnectedChanged", ptr, connected);
        }

        @Implementation
        protected static void onStringMessageReceived(long ptr, String message) {
            record("onStringMessageReceived", ptr, message);
        }

        @Implementation
        protected static void onError(long ptr, String message) {
            record("onError", ptr, message);
        }
    }

    /**
     * Extends ShadowBroadcastReceiver so the receiver keeps its normal shadow while onShared is
     * recorded.
     */
    @Implements(me.telnoro.share.SharingReceiver.class)
    public static class Share extends org.robolectric.shadows.ShadowBroadcastReceiver {
        @Implementation
        protected void onShared(long callerPtr, String queryId, String clickedComponent) {
            record("onShared", callerPtr, queryId, clickedComponent);
        }
    }

    @Implements(me.telnoro.mdm.ManagedConfig.class)
    public static class Config {
        @Implementation
        protected void notifyNewConfig(long nativePtr) {
            record("notifyNewConfig", nativePtr);
        }
    }

    /**
     * Extends ShadowActivity, so tests that name this shadow keep the usual activity shadowing
     * around the recorded memory callback.
     */
    @Implements(me.telnoro.helper.TelnoroActivity.class)
    public static class Activity extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected void memoryTrimCallback(long ptr, long totalMem, long usedMem) {
            record("memoryTrimCallback", ptr, totalMem, usedMem);
        }
    }
}
