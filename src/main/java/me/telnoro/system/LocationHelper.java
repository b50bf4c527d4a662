/*
 * Tracks whether device location is switched on and pushes each change to a native object. The
 * constructor registers a receiver for location mode changes on the Qt activity and fetches the
 * LocationManager. destruct must be called to clear the pointer and unregister that receiver.
 * isPoweredOn serves both the receiver and direct callers.
 */
package me.telnoro.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.qtproject.qt.android.QtNative;

// helper class to monitor location status
class LocationHelper {
    private static final String TAG = "Loc";
    private long nativeObjectPtr_ = 0;
    private LocationManager manager_ = null;

    private BroadcastReceiver receiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The pointer and manager checks drop broadcasts that arrive before the constructor
            // has set the manager, or after destruct.
            if (action.equals(LocationManager.MODE_CHANGED_ACTION) && 0 != nativeObjectPtr_ && null != manager_) {
                final boolean poweredOn = isPoweredOn();
                Log.d(TAG, "Service state changed: " + poweredOn);
                onStateChanged(nativeObjectPtr_, poweredOn);
            }
        }
    };

    LocationHelper(long nativeObjectPtr) {
        nativeObjectPtr_ = nativeObjectPtr;

        final Context ctx = QtNative.activity();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        ctx.registerReceiver(receiver_, intentFilter);

        manager_ = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (null == manager_) {
            Log.e(TAG, "Cannot get the location service");
        }
    }

    public void destruct() {
        nativeObjectPtr_ = 0;
        manager_ = null;
        QtNative.activity().unregisterReceiver(receiver_);
    }

    public boolean isPoweredOn() {
        // API 28 and later ask LocationManager directly. Older releases read LOCATION_MODE, where
        // a missing setting counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (null == manager_) {
                return false;
            }

            return manager_.isLocationEnabled();
        } else {
            return Settings.Secure.getInt(
                    QtNative.activity().getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * This only opens the location settings screen, and any resulting change arrives later through
     * the receiver.
     */
    public void powerOn() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        QtNative.activity().startActivity(intent);
    }

    /**
     * False when the constructor could not obtain the location service or destruct has run.
     */
    public boolean isValid() {
        return null != manager_;
    }

    static native void onStateChanged(long nativeObjectPtr, boolean powered);
}
