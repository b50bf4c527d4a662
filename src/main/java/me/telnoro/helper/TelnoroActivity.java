/*
 * Serves as the Qt host activity and exposes device state to static callers. A broadcast receiver
 * registered in onCreate and removed in onDestroy keeps the connected Wi-Fi SSID and network
 * handle in static fields guarded by one lock. The activity also records the newest delivered
 * intent, forwards permission results, mirrors its callbacks into an AndroidX lifecycle, and on
 * severe memory trims passes device memory figures to a native callback along with a pointer set
 * earlier through setMemoryLoggerPtr. Static helpers reach the activity through instance(), so
 * they work only while Qt's current activity is this class.
 */
package me.telnoro.helper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import me.telnoro.system.PermissionHelper;
import me.telnoro.system.PermissionResultMapItem;

import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.bindings.QtActivity;

public class TelnoroActivity extends QtActivity implements LifecycleOwner, ComponentCallbacks2
{
    private static String TAG = "Telnoro";

    /**
     * Written by the receiver and readable from any thread; both fields change together under
     * wifiMutex_, so a reader never sees an SSID paired with another network's handle. An empty
     * SSID with 0 means no completed Wi-Fi connection.
     */
    private static String ssid_ = "";
    private static long networkID_ = 0;
    private static Object wifiMutex_ = new Object();

    public static String currentSSID() {
        synchronized(wifiMutex_) {
            return ssid_;
        }
    }

    public static long currentNetworkID() {
        synchronized(wifiMutex_) {
            return networkID_;
        }
    }

    /**
     * Instance method that writes the shared statics, so the most recent receiver call decides
     * what every static reader sees.
     */
    public void setNetworking(String ssid, long nwid) {
        synchronized(wifiMutex_) {
            ssid_ = ssid;
            networkID_ = nwid;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The registry moves after super in the start-up callbacks and before super in the
        // tear-down ones, the usual order for a lifecycle owner.
        lifecycleRegistry_.setCurrentState(Lifecycle.State.CREATED);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // The three actions cover Wi-Fi state, supplicant state and general connectivity changes,
        // so the stored values are refreshed on any of them; the matching unregister happens in
        // onDestroy.
        registerReceiver(receiver_, intentFilter);
    }

    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is turned into false.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(String packagename) {
        return isPackageInstalled(packagename, instance().getPackageManager());
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry_.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry_.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    public void onPause() {
        lifecycleRegistry_.setCurrentState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleRegistry_.setCurrentState(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry_.setCurrentState(Lifecycle.State.DESTROYED);
        unregisterReceiver(receiver_);
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry_;
    }

    private BroadcastReceiver receiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Only a completed supplicant handshake counts as connected; any other state clears
            // the stored SSID and handle.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                long networkHandle = 0;
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
                // Takes the first network that has a Wi-Fi transport; if none is found, the SSID
                // is still stored, with handle 0.
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities nwCap = connectivityManager.getNetworkCapabilities(network);
                    if (nwCap != null && nwCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkHandle = network.getNetworkHandle();
                        break;
                    }
                }

                setNetworking(wifiInfo.getSSID(), networkHandle);
            } else {
                setNetworking("", 0);
            }
        }
    };

    private final LifecycleRegistry lifecycleRegistry_ = new LifecycleRegistry(this);

    /**
     * Holds the last intent from onNewIntent under intentMutex_; while it is null, getLatestIntent
     * falls back to the launching intent from getIntent.
     */
    Intent newIntent_ = null;
    Object intentMutex_ = new Object();

    @Override
    protected void onNewIntent(Intent intent) {
        synchronized (intentMutex_) {
            newIntent_ = intent;
        }

        super.onNewIntent(intent);
    }

    Intent getLatestIntent() {
        synchronized (intentMutex_) {
            if (newIntent_ != null) {
                return newIntent_;
            } else {
                return getIntent();
            }
        }
    }

    public static TelnoroActivity instance() {
        // The cast requires Qt's current activity to be a TelnoroActivity.
        return (TelnoroActivity)QtNative.activity();
    }

    public static Intent latestIntent() { return instance().getLatestIntent(); }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, final String[] permissions, final int[] grantResults)
    {
        PermissionHelper.onRequestPermissionsResult(
                requestCode,
                PermissionResultMapItem.makeResultMap(this, permissions, grantResults));
    }

    /**
     * Value handed back unchanged to memoryTrimCallback; it stays 0 until setMemoryLoggerPtr is
     * called.
     */
    private long memoryLoggerPtr_;

    public static void setMemoryLoggerPtr(long ptr) {
        instance().memoryLoggerPtr_ = ptr;
    }

    /**
     * ActivityManager.getMemoryInfo fills device-wide figures for total and available RAM, not
     * per-app ones.
     */
    private static ActivityManager.MemoryInfo findAppMemoryInfo() {
        ActivityManager activityManager = (ActivityManager)instance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Turns a trim level into its constant name for the log; unrecognised levels fall back to the
     * number, e.g. 42 becomes "42".
     */
    private static String fromMemoryFlag(int trimMemory) {
        switch (trimMemory) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";

            default:
                return String.valueOf(trimMemory);
        }
    }

    @Override
    public void onTrimMemory(int trimMemory) {
        super.onTrimMemory(trimMemory);

        Log.w(TAG, "Received memory trim level: " + fromMemoryFlag(trimMemory));

        // Every level is logged, but only RUNNING_LOW, RUNNING_CRITICAL and COMPLETE reach native
        // code; used memory is total minus available, e.g. 4 GB total with 1 GB available reports
        // 3 GB used.
        switch (trimMemory) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                ActivityManager.MemoryInfo memoryInfo = findAppMemoryInfo();
                memoryTrimCallback(memoryLoggerPtr_, memoryInfo.totalMem, memoryInfo.totalMem - memoryInfo.availMem);
                break;
        }
    }

    /**
     * Native method; receives the stored pointer plus the device's total and used memory in bytes.
     */
    private native void memoryTrimCallback(long ptr, long totalMem, long usedMem);
}
