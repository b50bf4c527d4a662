/*
 * Runs a WorkManager job that POSTs the content behind a URI to an HTTP URL. createWorkRequest
 * packs the serialized headers, destination URL and source URI into input data. doWork unpacks
 * them, builds a ConnectionHelper and streams the content while sendProgress publishes byte
 * counts. onStopped sets a flag that the copy checks through AbortFn, and the result carries
 * either the HTTP status and reply body or an exception string.
 */
package me.telnoro.cloud;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.telnoro.helper.IOHelper;
import me.telnoro.work.WorkerCompat;

public class UploadWorker extends WorkerCompat {
    /**
     * Input keys are written by createWorkRequest and read in doWork; the progress and output keys
     * are what observers of the work read back.
     */
    public static final String KEY_INPUT_HEADERS = "HEADERS",
        KEY_INPUT_DEST_URL = "DEST_URL",
        KEY_INPUT_FROM_URI = "FROM_URI",
        KEY_PROGRESS_SENT = "SENT",
        KEY_PROGRESS_TOTAL = "TOTAL",
        KEY_OUTPUT_ERROR = "ERROR",
        KEY_OUTPUT_HTTP_REPLY = "REPLY",
        KEY_OUTPUT_HTTP_STATUS = "STATUS";

    public UploadWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    public static WorkRequest createWorkRequest(Headers hdrs, String destUrl, String fromUri)
        throws IOException {
        // The source is stored as the string form of IOHelper.toUri's result, which uploadFile
        // parses back with Uri.parse.
        String fromUriStr = IOHelper.toUri(fromUri).toString();
        Data input = new Data.Builder()
            .putByteArray(KEY_INPUT_HEADERS, Headers.serialize(hdrs))
            .putString(KEY_INPUT_DEST_URL, destUrl)
            .putString(KEY_INPUT_FROM_URI, fromUriStr)
            .build();
        return new OneTimeWorkRequest.Builder(UploadWorker.class)
            .setInputData(input)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build();
    }

    /**
     * Cancellation check given to IOHelper.copyStream; the atomic flag makes a stop set by
     * onStopped visible to the thread running doWork.
     */
    private static class AbortFn implements IOHelper.CancelFn {
        AtomicBoolean abortFlag = new AtomicBoolean(false);

        @Override
        public boolean abort() {
            return abortFlag.get();
        }

        void setAbortFlag() {
            abortFlag.set(true);
        }
    }

    private final AbortFn abortFn = new AbortFn();

    @Override
    public ListenableWorker.Result doWork() {
        Data input = getInputData();
        String uploadFileUri = input.getString(KEY_INPUT_FROM_URI),
               uploadDestUrl = input.getString(KEY_INPUT_DEST_URL);
        byte[] headers = input.getByteArray(KEY_INPUT_HEADERS);
        // Try-with-resources disconnects after uploadFile returns or throws; the catch turns
        // header deserialization and I/O errors into a failure whose data holds the exception text
        // under KEY_OUTPUT_ERROR.
        try {
            try (ConnectionHelper cxHlp = new ConnectionHelper(uploadDestUrl, headers)) {
                return cxHlp.uploadFile(getApplicationContext(), uploadFileUri);
            }
        } catch(IOException | ClassNotFoundException e) {
            return ListenableWorker.Result.failure(
                new Data.Builder().putString(KEY_OUTPUT_ERROR, e.toString()).build());
        }
    }

    @Override
    public void onStopped() {
        abortFn.setAbortFlag();
    }

    private void sendProgress(int sent, int total) {
        Data progress = new Data.Builder()
            .putInt(KEY_PROGRESS_SENT, sent)
            .putInt(KEY_PROGRESS_TOTAL, total)
            .build();
        setProgressAsync(progress);
    }

    private class ConnectionHelper implements AutoCloseable {

        private final HttpURLConnection httpConn;

        /**
         * Headers are deserialized first, so a bad blob fails before any connection object exists;
         * each entry becomes a request property on an uncached POST.
         */
        ConnectionHelper(String destUrl, byte[] headers) throws IOException, ClassNotFoundException {
            Headers hdrs = Headers.deserialize(headers);
            httpConn = (HttpURLConnection)new URL(destUrl).openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            for(Map.Entry<String, String> h : hdrs.entrySet()) {
                httpConn.setRequestProperty(h.getKey(), h.getValue());
            }
        }

        ListenableWorker.Result uploadFile(Context ctx, String uploadFileUri) throws IOException {
            // IOHelper.copyStream needs an InputStream as argument, so open the URI
            // through the content resolver to get the stream.
            Uri uri = Uri.parse(uploadFileUri);
            // The content resolver opens the parsed URI; copyStream reads it into the request
            // body, reports counts through sendProgress and is given abortFn to check for a stop.
            InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
            // Upload the content from the file stream into the http connection output stream.
            OutputStream os = httpConn.getOutputStream();
            // Byte counts are int, as Data's progress values are, so counts above
            // Integer.MAX_VALUE do not fit.
            IOHelper.copyStream(inputStream, os,
                (sent, total) -> sendProgress(sent, total), abortFn);
            // Get the HTTP response code (sends/flushes request and may block).
            int status = httpConn.getResponseCode();
            // Get the response stream (included with the status code in the reply).
            // Tell the work manager that we are done and report if success or failure.
            if (isHttpSuccess(status)) {
                // 2xx replies are read from getInputStream, others from getErrorStream, which can
                // be null, in which case makeReply stores only the status.
                return ListenableWorker.Result.success(makeReply(status, httpConn.getInputStream()));
            } else {
                return ListenableWorker.Result.failure(makeReply(status, httpConn.getErrorStream()));
            }
        }

        private Data makeReply(int status, InputStream replyIs) throws IOException {
            Data.Builder b = new Data.Builder().putInt(KEY_OUTPUT_HTTP_STATUS, status);
            // If we got a reply with the status, extract as a string and include it in the result.
            if (replyIs != null)
                b.putString(KEY_OUTPUT_HTTP_REPLY, IOHelper.toString(replyIs));
            return b.build();
        }

        @Override
        public void close() {
            // Always close the connection.
            httpConn.disconnect();
        }

        private boolean isHttpSuccess(int status) {
            // E.g. 204 succeeds while 301 or 404 take the failure branch.
            return 200 <= status && status < 300;
        }
    }

    /**
     * Fixed notification channel id and display name handed to WorkerCompat through these
     * overrides.
     */
    @Override
    public String channelId() {
        return "me.telnoro.upload";
    }

    @Override
    public String channelName() {
        return "Telnoro Upload";
    }
}
