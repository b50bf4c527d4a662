/*
 * Stream and path helpers. copyStream moves bytes in 4096-byte chunks, reporting progress to an
 * optional callback and stopping early when an optional cancel check says so. toString reads a
 * whole stream into a String, and toUri turns a filesystem path into a file Uri.
 */
package me.telnoro.helper;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOHelper {
    public static Uri toUri(final String path) {
        // Builds a file-scheme Uri from the path without checking that the file exists.
        return Uri.fromFile(new File(path));
    }

    /**
     * Two-argument callback; copyStream uses it to report progress.
     */
    @FunctionalInterface
    public interface BiConsumerCompat<T, U> {
        public void accept(T first, U second);
    }

    @FunctionalInterface
    public interface CancelFn {
        /** Returns true iff caller should abort a long-running operation */
        public boolean abort();
    }

    /**
     * Returns the number of bytes written to dst. The abort check runs after each chunk, so the
     * chunk read just before stopping is still written. Example: with 10000 bytes, available() at
     * 10000 and full reads, the callback receives (4096,10000), (8192,10000) and (10000,10000).
     */
    public static long copyStream(
        final InputStream src,
        final OutputStream dst,
        /**
         * May be null. Callback which is invoked for each nonzero
         * segment of progress with arguments (current bytes processed,
         * total bytes).
         */
        final BiConsumerCompat<Integer, Integer> callback,
        /**
         * May be null.
         */
        final CancelFn callerWantsAbort
    ) throws IOException {
        final byte[] buf = new byte[4096];
        // The total comes from available() before the first read and is passed unchanged to every
        // callback.
        final int total = src.available();
        int nread, n = 0;
        while ( (nread = src.read(buf)) > 0) {
            dst.write(buf, 0, nread);
            n += nread;
            if (null != callback) {
                callback.accept(n, total);
            }
            if (callerWantsAbort != null && callerWantsAbort.abort()) {
                break;
            }
        }
        return n;
    }

    /** Exhausts {@code in} */
    public static String toString(final InputStream in, final Charset charset) throws IOException {
        final byte[] buf = new byte[4096];
        int nread;
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            while ( (nread = in.read(buf)) > 0) {
                os.write(buf, 0, nread);
            }
            return os.toString(charset.name());
        }
    }

    /** Defaults to UTF-8 encoding */
    public static String toString(final InputStream in) throws IOException {
        return IOHelper.toString(in, StandardCharsets.UTF_8);
    }

}
