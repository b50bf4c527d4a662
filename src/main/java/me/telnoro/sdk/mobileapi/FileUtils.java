/*
 * Opens a content URI for writing and returns its raw file descriptor.
 */
package me.telnoro.sdk.mobileapi;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class FileUtils {
    public static int getFileDescriptorThrows(Context context, Uri uri) throws FileNotFoundException {
        ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");
        // detachFd gives ownership to the caller, who must close it.
        return fileDescriptor.detachFd();
    }
}
