/*
 * Tests TelnoroActivity launched from the package's launcher intent: its lifecycle, its
 * connectivity receiver, the static SSID and network ID it tracks, the latest intent, permission
 * results and memory trimming. Two shadows record the permission results and the memory callback,
 * and @Before clears the shared call list before each case. launch and wifiNetwork are public and
 * static, so the other helper tests reuse them to start the activity and to set up a Wi-Fi
 * network.
 */
package me.telnoro.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.lifecycle.Lifecycle;

import me.telnoro.NativeCalls;
import me.telnoro.system.PermissionHelper;
import me.telnoro.system.PermissionResultMapItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * These shadows record memoryTrimCallback and onRequestPermissionsResult, which the assertions
 * then read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Activity.class, NativeCalls.Permissions.class})
public class TelnoroActivityTest {
    public static ActivityController<TelnoroActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("me.telnoro.telnoro");
        // setup takes the activity through create, start and resume, so callers get an activity in
        // the RESUMED state.
        return Robolectric.buildActivity(TelnoroActivity.class, launcher).setup();
    }

    /** A Wi-Fi network that the host's ConnectivityManager lists, alone. */
    public static Network wifiNetwork(Context context, int netId) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Clearing first makes the new network the only one listed.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(network, null);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        return network;
    }

    @Before
    public void clearCalls() {
        NativeCalls.calls.clear();
    }

    @Test
    public void startsFromTheLauncherAndFollowsItsLifecycle() {
        ActivityController<TelnoroActivity> controller = launch();
        TelnoroActivity activity = controller.get();
        Intent wifiChange = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        assertSame(activity, QtNative.activity());
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // The connectivity receiver is registered while the activity lives and is gone once it is
        // destroyed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(wifiChange));

        controller.pause().stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(wifiChange));
    }

    @Test
    public void wifiStateFollowsTheSupplicant() {
        TelnoroActivity activity = launch().get();
        Network network = wifiNetwork(activity, 7);
        // A network that drops while the list is walked has no capabilities any more.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(3), null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("lab");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);

        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(activity.getMainLooper()).idle();
        // The SSID keeps the quotes that WifiInfo carries, unlike the plain name set through
        // Helper.configureWifiSettings.
        assertEquals("\"lab\"", TelnoroActivity.currentSSID());
        // The network with id 3 has no capabilities and is passed over, so the ID comes from the
        // Wi-Fi network with id 7.
        assertEquals(network.getNetworkHandle(), TelnoroActivity.currentNetworkID());

        // A disconnected supplicant clears both values, and the STATE_CHANGE broadcast triggers
        // the same update.
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("", TelnoroActivity.currentSSID());
        assertEquals(0, TelnoroActivity.currentNetworkID());
    }

    @Test
    public void knowsPackagesAndTheLatestIntent() {
        ActivityController<TelnoroActivity> controller = launch();
        assertTrue(TelnoroActivity.isPackageInstalled("me.telnoro.telnoro"));
        assertFalse(TelnoroActivity.isPackageInstalled("org.example.absent"));
        // latestIntent starts as the launch intent and follows each new intent delivered to the
        // activity.
        assertSame(controller.get().getIntent(), TelnoroActivity.latestIntent());

        Intent view = new Intent(Intent.ACTION_VIEW);
        controller.newIntent(view);
        assertEquals(Intent.ACTION_VIEW, TelnoroActivity.latestIntent().getAction());

        // IntentTesterActivity keeps its own latest intent in the same way.
        ActivityController<IntentTesterActivity> tester = Robolectric.buildActivity(IntentTesterActivity.class).setup();
        assertSame(tester.get().getIntent(), IntentTesterActivity.latestIntent());
        tester.newIntent(view);
        assertEquals(Intent.ACTION_VIEW, IntentTesterActivity.latestIntent().getAction());
    }

    @Test
    public void permissionResultsReachTheNativeSide() {
        TelnoroActivity activity = launch().get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        PermissionHelper.askPermissions(activity, asked, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Results reach the native side in the order asked, each with its grant and whether a
        // rationale should be shown.
        activity.onRequestPermissionsResult(7, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Object[] call = NativeCalls.last("onRequestPermissionsResult");
        assertEquals(7, call[0]);
        PermissionResultMapItem[] items = (PermissionResultMapItem[]) call[1];
        assertEquals(Manifest.permission.CAMERA, items[0].permission);
        assertTrue(items[0].granted);
        assertFalse(items[0].shouldShowRequestRationale);
        assertFalse(items[1].granted);
        assertTrue(items[1].shouldShowRequestRationale);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionHelper.checkPermission(activity, Manifest.permission.CAMERA));
        assertFalse(PermissionHelper.checkPermission(activity, Manifest.permission.RECORD_AUDIO));
        // WRITE_EXTERNAL_STORAGE is reported as held even though this test never grants it.
        assertTrue(PermissionHelper.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void onlyLowMemoryLevelsReachTheNativeSide() {
        TelnoroActivity activity = launch().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Used memory is total minus available: 4096 - 1024 = 3072.
        memory.totalMem = 4096;
        memory.availMem = 1024;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        TelnoroActivity.setMemoryLoggerPtr(42);

        // TRIM_MEMORY_UI_HIDDEN is not passed on, while TRIM_MEMORY_RUNNING_LOW is.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(NativeCalls.last("memoryTrimCallback"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // The pointer 42 and both sizes arrive as boxed longs.
        assertArrayEquals(new Object[] {42L, 4096L, 3072L}, NativeCalls.last("memoryTrimCallback"));
    }
}
