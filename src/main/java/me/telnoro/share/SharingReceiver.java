/*
 * Builds the broadcast PendingIntent that the share chooser fires when the user picks a target. On
 * that broadcast it hands the stored caller pointer, the query id and the chosen component (or
 * null) to native onShared.
 */
package me.telnoro.share;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class SharingReceiver extends BroadcastReceiver {
    private static String KEY_CALLER_PTR = "me.telnoro.share.CALLER_PTR";
    private static String KEY_QUERY_ID = "me.telnoro.share.QUERY_ID";

    <T> T getParcelableExtraCompat(Intent i, String name, Class<T> cls) {
        // API 33 and later use the typed getParcelableExtra overload, and older releases fall back
        // to the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return i.getParcelableExtra(name, cls);
        }
        return i.getParcelableExtra(name);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing pointer reads as 0.
        long callerPtr = intent.getLongExtra(KEY_CALLER_PTR, 0);
        String queryId = intent.getStringExtra(KEY_QUERY_ID);

        ComponentName clicked = getParcelableExtraCompat(
                intent,
                Intent.EXTRA_CHOSEN_COMPONENT,
                ComponentName.class);

        onShared(callerPtr, queryId, clicked != null ? clicked.toShortString() :  null);
    }

    /**
     * Request code 0 and the same target make every call match one PendingIntent, so
     * FLAG_UPDATE_CURRENT overwrites its extras with the latest caller. FLAG_MUTABLE lets the
     * system add EXTRA_CHOSEN_COMPONENT when sending it.
     */
    public static PendingIntent makePendingIntent(Context context, long callerPtr, String queryId) {
        Intent intent = new Intent(context, SharingReceiver.class);
        intent.putExtra(KEY_CALLER_PTR, callerPtr);
        intent.putExtra(KEY_QUERY_ID, queryId);

        return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_MUTABLE);
    }

    private native void onShared(long callerPtr, String queryId, String clickedComponent);
}
