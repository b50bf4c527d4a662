/*
 * Checks Helper's static device calls against the launched TelnoroActivity and against
 * Robolectric's shadows of the system services. The Helper shadow records reportResult, so tests
 * can read which Wi-Fi request succeeded or failed. Each case covers one area: screen flags and
 * brightness, the Wi-Fi radio, Wi-Fi network requests, device facts, the settings dialog and
 * exporting a file to MediaStore.
 */
package me.telnoro.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import me.telnoro.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The Helper shadow records reportResult instead of passing it to the native side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Helper.class})
public class HelperTest {
    private TelnoroActivity activity;

    @Before
    public void launch() {
        NativeCalls.calls.clear();
        // Each test gets a freshly launched activity, whose window and services the assertions
        // read.
        activity = TelnoroActivityTest.launch().get();
    }

    @Test
    public void screenFlagsAndBrightness() {
        Helper.disableSleep();
        // disableSleep sets FLAG_KEEP_SCREEN_ON on the activity window, and enableSleep clears it
        // again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Helper.enableSleep();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Helper.setScreenBrightness(0.3f);
        // The brightness is read back only after work posted to the main looper has run.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0.3f, Helper.getScreenBrightness(), 0f);
    }

    @Test
    public void wifiRadioFollowsTheHost() {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        assertFalse(Helper.isWifiPoweredOn());
        // With the radio off, canToggleWifi reports false, yet powerOnWifi still returns true and
        // turns the radio on.
        assertFalse(Helper.canToggleWifi());
        assertTrue(Helper.powerOnWifi());
        assertTrue(Helper.isWifiPoweredOn());

        shadowOf(wifi).setIs5GHzBandSupported(true);
        assertTrue(Helper.is5GHzBandSupported());
        shadowOf(wifi).setIs5GHzBandSupported(false);
        assertFalse(Helper.is5GHzBandSupported());
    }

    @Test
    public void wifiRequestsReportAndSetTheNetworking() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A second configure call replaces the first request, so only one network callback stays
        // registered.
        Helper.configureWifiSettings("r0", "old", "password0", "");
        Helper.configureWifiSettings("r1", "lab", "password1", "02:00:00:00:00:01");
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        Network network = ShadowNetwork.newInstance(9);
        callback.onAvailable(network);
        callback.onUnavailable();
        // Results name the latest request, r1: true when the network becomes available, then false
        // when it is unavailable.
        assertArrayEquals(new Object[] {"r1", true}, NativeCalls.of("reportResult").get(0));
        assertArrayEquals(new Object[] {"r1", false}, NativeCalls.of("reportResult").get(1));

        NetworkCapabilities capabilities = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // Capabilities with the Wi-Fi transport make the configured name, "lab", the current SSID,
        // and the network's handle the current network ID.
        callback.onCapabilitiesChanged(network, capabilities);
        assertEquals("lab", TelnoroActivity.currentSSID());
        assertEquals(network.getNetworkHandle(), TelnoroActivity.currentNetworkID());

        // An empty name removes nothing; only the configured name unregisters the callback and
        // clears the SSID and network ID.
        Helper.removeWifiSetting("");
        assertEquals("lab", TelnoroActivity.currentSSID());
        Helper.removeWifiSetting("lab");
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals("", TelnoroActivity.currentSSID());
        assertEquals(0, TelnoroActivity.currentNetworkID());
    }

    @Test
    public void deviceFacts() {
        assertEquals("me.telnoro.telnoro", Helper.getPackageId());
        // The method name is kept as it is spelled.
        assertFalse(Helper.canAcessPhotosFolder());

        assertTrue(Helper.supportsVibration());
        Helper.vibrate(50);
        // vibrate passes the duration through, so the vibrator runs for 50 milliseconds.
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(50, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        AccessibilityManager accessibility = activity.getSystemService(AccessibilityManager.class);
        shadowOf(accessibility).setEnabled(true);
        // Enabling accessibility alone is not enough; it counts as active only once at least one
        // installed service is listed, and disabling it turns the answer back to false.
        assertFalse(Helper.isAccessibilityServiceActive());
        shadowOf(accessibility).setInstalledAccessibilityServiceList(
                Collections.singletonList(new AccessibilityServiceInfo()));
        assertTrue(Helper.isAccessibilityServiceActive());
        shadowOf(accessibility).setEnabled(false);
        assertFalse(Helper.isAccessibilityServiceActive());
    }

    @Test
    public void applicationSettingsDialogOpensTheSettings() {
        Helper.askToOpenApplicationSettings("Camera", "Allow the camera", "Open", "Later");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Camera", shadowOf(dialog).getTitle());
        assertEquals("Allow the camera", shadowOf(dialog).getMessage());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // The positive button starts the app details settings for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:me.telnoro.telnoro"), started.getData());
    }

    @Test
    public void exportMediaFileCopiesIntoMediaStore() throws Exception {
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "exam".getBytes());
        // Exporting returns "Success" and writes one row to MediaStore's external files.
        assertEquals("Success", Helper.exportMediaFile("sub", "a.txt", "txt", file.getPath()));

        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor row = activity.getContentResolver().query(files, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("a.txt", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("text/plain", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            // The folder is always Documents/Telnoro Export plus the given sub folder.
            assertEquals("Documents/Telnoro Export/sub", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING is 0 once the copy is done, so other apps can see the file.
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            Uri exported = ContentUris.withAppendedId(files, row.getLong(row.getColumnIndex(MediaStore.MediaColumns._ID)));
            try (InputStream in = activity.getContentResolver().openInputStream(exported)) {
                // The exported content matches the source file.
                assertEquals("exam", new String(in.readAllBytes()));
            }
        }

        // An extension with no MIME type returns an error message and does not throw.
        assertEquals("No MIME type for extension qqq", Helper.exportMediaFile("sub", "a.qqq", "qqq", file.getPath()));
    }
}
