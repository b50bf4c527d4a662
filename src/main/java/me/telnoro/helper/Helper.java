/*
 * Bridges a native Qt app to Android services through static methods: keeping the screen awake,
 * screen brightness, Wi-Fi power and connection, exporting files through MediaStore, vibration, an
 * app-settings prompt and an accessibility check. Connecting to Wi-Fi is asynchronous, and its
 * outcome goes back through the native reportResult with the caller's requestID. On API 29 and
 * later, configureWifiSettings files a NetworkRequest whose CallbackNetwork is kept in
 * callbackNetwork_ until the next request or removeWifiSetting releases it. On older versions,
 * startWifiScan registers a ScanReceiver, which rescans until configPresent finds the SSID and
 * then hands over to performConnect. UI changes are posted to the activity's UI thread, and most
 * calls do nothing or return a fallback when QtNative.activity() is null.
 */
package me.telnoro.helper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.qtproject.qt.android.QtNative;

public class Helper {
    /**
     * Log tag passed to the native logInfo for every message from this class.
     */
    static private final String TAG = "TelnoroHelper";
    /**
     * Waits for scan-result broadcasts on pre-API-29 devices until the wanted SSID appears, then
     * connects. It gives up when about five seconds have passed since it was built. It unregisters
     * itself on every ending path so that it acts at most once.
     */
    static private final class ScanReceiver extends BroadcastReceiver {
        private final String requestID_;
        private final String ssid_;
        private final String password_;
        /**
         * Taken when the receiver is constructed, just before registration, so the five-second
         * window counts from the start of the first scan.
         */
        private final long startTimeMS_ = SystemClock.elapsedRealtime();

        public ScanReceiver(String requestID, String ssid, String password) {
            requestID_ = requestID;
            ssid_ = ssid;
            password_ = password;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiManager) {
                context.unregisterReceiver(this);
                reportResult(requestID_, false);
                return;
            }

            // Once the SSID is listed, unregister first so that any later broadcast cannot start a
            // second connect for the same request.
            final boolean present = configPresent(ssid_, wifiManager);
            if (present) {
                context.unregisterReceiver(this);
                performConnect(requestID_, ssid_, password_, wifiManager);
                return;
            }

            final long elapsedTimeMS = SystemClock.elapsedRealtime() - startTimeMS_;
            // Example: a broadcast at 1200 ms without the SSID triggers a rescan and the receiver
            // stays registered. A broadcast at 5300 ms without it falls through to the failure
            // report below.
            if (elapsedTimeMS < 5000) {
                logInfo(TAG, String.format("Starting a new scan for %s after %d milliseconds", ssid_, elapsedTimeMS));
                // If the rescan cannot start, no further broadcast is expected, so the request
                // fails right away instead of waiting.
                if (!wifiManager.startScan()) {
                    logInfo(TAG, "Failed to start scan for " + ssid_);
                    context.unregisterReceiver(this);
                    reportResult(requestID_, false);
                }
                return;
            }

            context.unregisterReceiver(this);
            reportResult(requestID_, false);
        }
    }

    /**
     * Receives the ConnectivityManager result for one requestNetwork call. onAvailable reports
     * success and onUnavailable reports failure, both under the stored requestID. Capability
     * updates on a Wi-Fi transport pass the network handle to the activity.
     */
    static private final class CallbackNetwork extends ConnectivityManager.NetworkCallback {
        private final String requestID_;
        private final String ssid_;

        public CallbackNetwork(String requestID, String ssid) {
            requestID_ = requestID;
            ssid_ = ssid;
            logInfo(TAG, "Requesting connection to network: " + ssid_);
        }

        @Override
        public void onAvailable (Network network) {
            logInfo(TAG, "Successfully connected to network: " + ssid_);
            reportResult(requestID_, true);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            logInfo(TAG, "Network " + ssid_ + " capabilities changed to " + networkCapabilities.toString());
            // Only Wi-Fi transports forward the handle. Together with the SSID, the handle goes to
            // the activity's setNetworking, which removeWifiSetting later resets with an empty
            // SSID and 0.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                long networkHandle = network.getNetworkHandle();
                TelnoroActivity.instance().setNetworking(ssid_, networkHandle);
            }
        }

        @Override
        public void onUnavailable () {
            logInfo(TAG, "Network unavailable: " + ssid_);
            reportResult(requestID_, false);
        }

        public String getSsid() {
            return ssid_;
        }
    }
    
    /**
     * The single outstanding API 29+ network request. configureWifiSettings replaces it, and
     * removeWifiSetting unregisters it and sets it to null.
     */
    static private CallbackNetwork callbackNetwork_;

    public static void enableSleep() {
        final Activity activity = QtNative.activity();
        if (activity != null) {
            // Window flags must be changed on the UI thread, so the change is posted there instead
            // of being applied on the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    public static void disableSleep() {
        final Activity activity = QtNative.activity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    /**
     * Android treats values from 0 to 1 as a brightness override for this window and a negative
     * value as following the system setting. The value is applied on the UI thread.
     */
    public static void setScreenBrightness(final float brightness) {
        final Activity activity = QtNative.activity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
                    layout.screenBrightness = brightness;
                    activity.getWindow().setAttributes(layout);
                }
            });
        }
    }

    public static float getScreenBrightness() {
        // Stays -1 when there is no activity, so callers can tell that no value was read.
        float ret = -1f;
        final Activity activity = QtNative.activity();
        if (activity != null) {
            WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
            ret = layout.screenBrightness;
        }
        return ret;
    }

    /**
     * Returns false only when both the public is5GHzBandSupported and isDualBandSupported, looked
     * up by reflection, say no. It returns true when no WifiManager is available.
     */
    public static boolean is5GHzBandSupported() {
        final WifiManager wifiManager = (WifiManager) QtNative.activity().getSystemService(Context.WIFI_SERVICE);
        if (null == wifiManager) {
            return true;
        }
        
        boolean reportedSupported;
        try {
            // Called by reflection so that the lookup failing at run time is caught below and
            // counted as "not supported" instead of throwing.
            reportedSupported = (boolean) Class.forName("android.net.wifi.WifiManager")
                .getMethod("isDualBandSupported")
                .invoke(wifiManager);
        } catch (Exception e) {
            Log.e("me.telnoro.helper.Helper::is5GHzBandSupported", e.getMessage());
            reportedSupported = false;
        }
        // Example: is5GHzBandSupported false and reflection true gives true. Only false and false
        // gives false.
        if (!wifiManager.is5GHzBandSupported() && !reportedSupported) {
            return false;
        }
        return true;
    }

    public static boolean isWifiPoweredOn() {
        final WifiManager wifiManager = (WifiManager) QtNative.activity().getSystemService(Context.WIFI_SERVICE);
        // With no WifiManager, Wi-Fi is reported as on rather than off.
        if (null == wifiManager) {
            return true;
        }
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns true iff the Android API reports that it is safe and/or permitted to toggle WiFi on
     * or off specifically. Android 10 restricted that capability to users.
     */
    public static boolean canToggleWifi() {
        // Q is API level 29.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Returns true if the system accepted our request to turn on WiFi else false. Still, calling
     * code might need to poll {@link #isWifiPoweredOn} if connection start-up semantics warrant
     * awaiting until WiFi is actually powered on.
     */
    public static boolean powerOnWifi() {
        final WifiManager wifiManager = (WifiManager) QtNative.activity().getSystemService(Context.WIFI_SERVICE);
        // With no WifiManager, the request counts as refused.
        if (null == wifiManager) {
            return false;
        }
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * Synchronously checks if {@code ssid} is listed in the list of scanned results. Returns true
     * iff it is found else false.
     */
    private static boolean configPresent(String ssid, WifiManager manager) {
        // Scan results hold plain SSIDs, so the unquoted name is compared directly. The match is
        // exact and case-sensitive, and an empty result list gives false.
        final List<ScanResult> scanResults = manager.getScanResults();
        for (ScanResult result : scanResults) {
             if (ssid.equals(result.SSID)) {
                 return true;
             }
        }
        return false;
    }

    /**
     * Removes every saved configuration whose quoted SSID matches, so duplicate entries for one
     * network all go.
     */
    private static void removeNetworkFrom(String ssid, WifiManager manager) {
        // Configured SSIDs are stored quoted, so quote before comparing.
        ssid = String.format("\"%s\"", ssid);

        final List<WifiConfiguration> preexistingConfigList = manager.getConfiguredNetworks();
        logInfo(TAG, "Attempting to remove " + ssid);
        for (WifiConfiguration existingConfig: preexistingConfigList) {
            if (existingConfig.SSID.equals(ssid)) {
                manager.removeNetwork(existingConfig.networkId);
            }
        }
    }

    /**
     * Replaces any saved configuration for the SSID with a new WPA-PSK one, then enables it and
     * reports the outcome under requestID. Removing first means stale credentials for the same
     * SSID cannot be picked up instead.
     */
    private static void performConnect(String requestID, String ssid, String password, WifiManager manager) {
        removeNetworkFrom(ssid, manager);

        final WifiConfiguration wifiConfig = new WifiConfiguration();
        // Configured SSIDs are stored quoted, so quote to match the existing configurations.
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        // A quoted preSharedKey is read by WifiConfiguration as an ASCII passphrase, not as a raw
        // hex key.
        wifiConfig.preSharedKey = String.format("\"%s\"", password);
        logInfo(TAG, "Attempting to connect to " + wifiConfig.SSID);

        // addNetwork returns -1 on failure and otherwise the new network ID.
        int netId = manager.addNetwork(wifiConfig);
        // In case of failure, search for an existing configuration with the same SSID.
        if (netId == -1) {
            final List<WifiConfiguration> preexistingConfigList = manager.getConfiguredNetworks();
            logInfo(TAG, "wifiManager.addNetwork failed for " + wifiConfig.SSID);
            for (WifiConfiguration existingConfig: preexistingConfigList) {
                if (existingConfig.SSID.equals(wifiConfig.SSID)) {
                    // Example: addNetwork returns -1, but a saved entry for the same SSID has
                    // networkId 7, so the connect goes ahead with 7.
                    netId = existingConfig.networkId;
                    break;
                }
            }
        }
        if (netId == -1) {
            logInfo(TAG, "Failed to enable network: no ID for " + wifiConfig.SSID);
            reportResult(requestID, false);
            return;
        }
      
        // Saves the configured networks before enabling this one.
        manager.saveConfiguration();
        // The second argument, true, asks for the other configured networks to be disabled, so the
        // device prefers this one. The returned flag only says whether the request was accepted.
        final boolean connected = manager.enableNetwork(netId, true);
        if (!connected) {
            logInfo(TAG, "wifiManager.enableNetwork failed for " + wifiConfig.SSID);
        }
        reportResult(requestID, connected);
    }

    /**
     * Registers the receiver before starting the scan so that the results broadcast of this scan
     * cannot be missed. If the scan does not start, the receiver is removed and the request fails
     * at once.
     */
    private static void startWifiScan(String requestID, String ssid, String password, Context context, WifiManager manager) {
        final ScanReceiver receiver = new ScanReceiver(requestID, ssid, password);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(receiver, filter);

        logInfo(TAG, "Starting a scan for " + ssid);
        if (!manager.startScan()) {
            logInfo(TAG, "Failed to start scan for " + ssid);
            context.unregisterReceiver(receiver);
            reportResult(requestID, false);
        }
    }

    /**
     * Always asynchronously configure settings and report when finished.
     */
    public static void configureWifiSettings(String requestID, String ssid, String password, String bssid) {
        final Activity activity = QtNative.activity();
        if (activity == null) {
            reportResult(requestID, false);
            return;
        }

        // From API 29 on, apps connect through a per-app NetworkRequest. Older versions use saved
        // WifiConfigurations after a scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only one request is tracked, so the previous callback is unregistered first. The
            // requestID it held gets no further report.
            if (callbackNetwork_ != null) {
                logInfo(TAG, "Removing existing connection request for " + callbackNetwork_.getSsid());
                manager.unregisterNetworkCallback(callbackNetwork_);
                callbackNetwork_ = null;
            }
            callbackNetwork_ = new CallbackNetwork(requestID, ssid);
            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
            specifierBuilder.setSsid(ssid);
            specifierBuilder.setWpa2Passphrase(password);
            // An empty bssid leaves the access point unrestricted, so any BSSID with this SSID and
            // passphrase can match. Otherwise the string must parse as a MAC address.
            if (!bssid.isEmpty()) {
                specifierBuilder.setBssid(MacAddress.fromString(bssid));
            }
            WifiNetworkSpecifier specifier = specifierBuilder.build();

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            // Dropping the INTERNET capability lets a local network with no internet access
            // satisfy the request.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.setNetworkSpecifier(specifier);
            NetworkRequest request = builder.build();
            
            // The result arrives later through CallbackNetwork, not from this call.
            manager.requestNetwork(request, callbackNetwork_);
        } else {
            final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            startWifiScan(requestID, ssid, password, activity, wifiManager);
        }
    }

    /**
        Must be called if/when we don't need this connection anymore.
        Doing so allows the framework to release the network.
    */
    public static void removeWifiSetting(String ssid) {
        // An empty SSID is ignored, and the activity's networking state is left as it is.
        if (ssid.isEmpty()) {
            return;
        }
        final Activity activity = QtNative.activity();
        if (activity == null) {
            logInfo(TAG, "Cannot remove " + ssid + " as activity is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (callbackNetwork_ == null) {
                logInfo(TAG, "Cannot remove " + ssid + " as network callback is null");
                return;
            }
            // The stored request is released even when its SSID differs from the one asked for;
            // the mismatch is only logged.
            if (!ssid.equals(callbackNetwork_.getSsid())) {
                logInfo(TAG, "Expected to remove " + ssid + " but actually removing " + callbackNetwork_.getSsid());
            } else {
                logInfo(TAG, "Removing connection request for " + callbackNetwork_.getSsid());
            }

            final ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(callbackNetwork_);
            callbackNetwork_ = null;
        } else {
            final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            removeNetworkFrom(ssid, wifiManager);
        }

        // Clears the SSID and handle that CallbackNetwork set. This runs on both paths, but not
        // after the early returns above.
        TelnoroActivity.instance().setNetworking("", 0);
    }

    /** Returns true iff the API reports that clients can access the
     * shared photos folder directly *without* using MediaStore.
     */
    public static boolean canAcessPhotosFolder() {
        // Q is API level 29; from then on, shared folders are reached through MediaStore.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Returns a human readable string describing success or failure.
     *
     * `filePath` must be an absolute path to a readable file. The file is
     * copied through MediaStore into
     * Documents/Telnoro Export/`subfolder`/ under the name `displayName`.
     */
    public static String exportMediaFile(final String subfolder, final String displayName, final String extension, final String filePath) {
        // Returns "Success" unless an early return below gives an error message instead.
        String ret = "Success";
        Uri url_to_insert_as = null;
        OutputStream outstream = null;
        FileInputStream instream = null;

        final ContentResolver resolver = QtNative.activity().getContentResolver();
        try {
            final String mimeType;
            // dcm and dicom map explicitly to application/dicom. Any other extension, given
            // without a dot such as "png", must be known to MimeTypeMap, or the method returns
            // before touching MediaStore.
            if (extension.equals("dcm") || extension.equals("dicom")) {
                mimeType = "application/dicom";
            } else {
                final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                if (!mimeTypeMap.hasExtension(extension)) {
                    return ("No MIME type for extension " + extension);
                }
                mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            }

            ContentValues detailsForURL = new ContentValues();
            detailsForURL.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            detailsForURL.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Example: subfolder "scans" places the file in Documents/<export folder>/scans/ on
            // shared storage.
            detailsForURL.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/Telnoro Export/" + subfolder);
            // Guard against the overhead and possibility of exposing partial changes to the underlying file.
            detailsForURL.put(MediaStore.Files.FileColumns.IS_PENDING, 1);
            // Returns the content URI of the new row, or null when the insert is refused.
            url_to_insert_as = resolver.insert(MediaStore.Files.getContentUri("external"), detailsForURL);
            if (url_to_insert_as == null) {
                return ("Failed to insert into media store");
            }
            outstream = resolver.openOutputStream(url_to_insert_as);

            instream = new FileInputStream(filePath);
            byte[] buf = new byte[4096];
            int nread = 0;
            // Copies in 4096-byte chunks until read reports end of stream.
            while ( (nread = instream.read(buf) ) > 0)
            {
                outstream.write(buf, 0, nread);
            }

            // Publish the file now that it is complete.
            detailsForURL.clear();
            detailsForURL.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
            resolver.update(url_to_insert_as, detailsForURL, null, null);
        } catch (IOException e) {
            // A failed copy deletes the pending row, so no partial entry is left in MediaStore.
            if (url_to_insert_as != null) {
                resolver.delete(url_to_insert_as, null, null);
            }
            return e.getMessage();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close. This also runs after the early returns inside the try block.
            try {
                if (instream != null) {
                    instream.close();
                }
            } catch (IOException e) {
                Log.e("me.telnoro.helper.Helper::exportMediaFile", e.getMessage());
            }
            try {
                if (outstream != null) {
                    outstream.close();
                }
            } catch (IOException e) {
                Log.e("me.telnoro.helper.Helper::exportMediaFile", e.getMessage());
            }
        }
        return ret;
    }

    /**
     Returns the application ID as set e.g. in the android manifest.
   */
    public static String getPackageId() {
        // Stays empty when there is no activity.
        String ret = "";
        final Activity activity = QtNative.activity();
        if (activity != null) {
            ret = activity.getApplicationContext().getPackageName();
        }
        return ret;
    }

    /**
     * Cached on first lookup by supportsVibration and reused after that. It stays null, and is
     * looked up again on the next call, while no activity or service is available.
     */
    static private Vibrator m_vibrator = null;

    /** Returns true iff device can vibrate else false. */
    public static boolean supportsVibration() {
        // Fetches the service lazily and reports false while none can be obtained.
        if (m_vibrator == null) {
            final Activity activity = QtNative.activity();
            if (activity != null) {
                m_vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
            }
            if (m_vibrator == null) {
                return false;
            }
        }
        return m_vibrator.hasVibrator();
    }

    /**
     * Vibrates device for specified duration on "best-effort" basis.
     *
     * The actual duration and pattern (or a lack of vibration) is device
     * specific.
     *
     * Silently does nothing if the device internals do no vibrate.
     *
     * Or check via {@link #supportsVibration()}.
     */
    public static void vibrate(int duration) {
        // supportsVibration also fills m_vibrator, so the calls below never see it null. The
        // duration is in milliseconds.
        if (supportsVibration()) {
            // API 26 and later take a one-shot VibrationEffect at the default amplitude, and older
            // versions use the duration-only call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                m_vibrator.vibrate(duration);
            }
        }
    }

    /**
     * Pops up a dialog box with the title, description, and buttons specified by
     * the input arguments. If the user taps the "positive" button then the user
     * is taken to the core Android application settings panel for this app. If the user taps
     * on the negative "button" then it's just cancelled and a no-op. 
     */
    public static void askToOpenApplicationSettings(String title, String description, String positiveButton, String negativeButton) {
        // The negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(QtNative.activity())
            .setTitle(title)
            .setMessage(description)
            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Builds a "package:<application id>" URI, which is the form the application
                    // details screen expects.
                    intent.setData(Uri.fromParts("package", QtNative.getContext().getApplicationContext().getPackageName(), null));
                    QtNative.activity().startActivity(intent);
                }
            })
            .setNegativeButton(negativeButton, null)
        .show();
    }

    public static boolean isAccessibilityServiceActive() {
        final AccessibilityManager accessibilityManager = (AccessibilityManager) 
            QtNative.activity().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Lists installed services, not only enabled ones; whether accessibility is on is judged
        // by isEnabled below.
        final List<AccessibilityServiceInfo> info = accessibilityManager.getInstalledAccessibilityServiceList();

        // Logs each installed service, with the global enabled flag, for diagnostics.
        for(AccessibilityServiceInfo i: info) {
            Log.i("Telnoro A11Y", "isEnabled() = " + accessibilityManager.isEnabled() +                            
                                  "\ntoString() = " + i.toString() + "\n");              }
        // True only when at least one service is installed and accessibility is enabled.
        return !info.isEmpty() && accessibilityManager.isEnabled();
    }


    /**
     * Implemented in native code through JNI; all logging in this class goes through it.
     */
    static private native void logInfo(String source, String message);
    /**
     * Implemented in native code; it passes the requestID back so the native side can match each
     * Wi-Fi outcome to the call that started it.
     */
    static private native void reportResult(String requestID, boolean status);
}
