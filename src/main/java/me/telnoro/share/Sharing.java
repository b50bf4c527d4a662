/*
 * Moves files into an app cache folder and shares them, or shares plain text, through the system
 * chooser opened on the current Qt activity. Both share methods attach a PendingIntent from
 * SharingReceiver, so the chooser later reports the picked target back to native code with the
 * same callerPtr and queryId.
 */
package me.telnoro.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import org.qtproject.qt.android.QtNative;

public class Sharing {
    private static final String MY_EXPORTS = "my_exports";
    private static final String PROVIDER_SUFFIX = ".share.fileprovider";
    private static String TAG = "Share";

    /**
     * Moves, not copies, fromPath into cache/my_exports under the same file name, so "/tmp/a.jpg"
     * becomes "<cache>/my_exports/a.jpg" and no longer exists at its old path. A false renameTo
     * becomes an IOException, and getUriForFile also throws unless a FileProvider with this
     * authority covers that folder.
     */
    private static Uri moveFile(Context context, String fromPath) throws IOException {
        File f = new File(fromPath);
        File dir = new File(context.getCacheDir(), MY_EXPORTS);
        File toFile = new File(dir, f.getName());

        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An older export with the same name is removed first so the newest file takes its place.
        if (toFile.exists()) {
            toFile.delete();
        }
        if (!f.renameTo(toFile)) {
            throw new IOException("Failed to rename file");
        }

        return FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, toFile);
    }

    public static void shareExam(long callerPtr, String queryId, String subject, String[] paths) {
        Activity activity = QtNative.activity();
        if (activity == null) {
            return;
        }
        if (paths.length == 0) {
            return;
        }

        // The subject goes in as the shared text, next to the image streams.
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity)
                .setText(subject)
                .setType("image/*");

        // If any path fails, the error is logged and the whole share is abandoned without opening
        // the chooser, and files moved before it stay in the cache folder.
        for (String path : paths) {
            try {
                final Uri uri = moveFile(activity, path);
                intentBuilder.addStream(uri);
            } catch (Throwable ex) {
                Log.e(TAG, ex.getMessage());
                return;
            }
        }

        // The read grant lets the chosen app open the content URIs.
        Intent share = intentBuilder.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(
                share,
                null,
                SharingReceiver.makePendingIntent(activity, callerPtr, queryId).getIntentSender());
        activity.startActivity(chooser);
    }

    public static void shareText(long callerPtr, String queryId, String title, String text ) {
        Activity activity = QtNative.activity();
        if (activity == null) {
            return;
        }

        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity)
                .setText(text)
                .setType("text/plain");

        if (title != null && !title.isEmpty()) {
            intentBuilder = intentBuilder.setSubject(title);
        }

        Intent chooser = Intent.createChooser(
                intentBuilder.getIntent(),
                null,
                SharingReceiver.makePendingIntent(activity, callerPtr, queryId).getIntentSender());
        activity.startActivity(chooser);
    }
}
