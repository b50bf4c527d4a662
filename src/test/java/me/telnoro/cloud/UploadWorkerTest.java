/*
 * Tests UploadWorker through a real WorkManager whose executor only queues tasks, so a test runs
 * them on its own thread when it chooses. A local HTTP server on a free port takes the upload and
 * captures the body, the Authorization header and the work's progress at the moment the request
 * arrives. Its reply status can be switched to make the upload fail. WorkObserver's native
 * hand-off is shadowed, so the states it forwards can be read from NativeCalls. Other cases check
 * the IOHelper stream helpers, the Headers round trip and the foreground notification.
 */
package me.telnoro.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.telnoro.NativeCalls;
import me.telnoro.helper.IOHelper;
import me.telnoro.helper.TelnoroActivityTest;
import me.telnoro.work.Helper;
import me.telnoro.work.WorkObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Work shadow turns WorkObserver.sendChange into a recorded call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Work.class})
public class UploadWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Runs the work that WorkManager hands on, when the test says so. */
    private final List<Runnable> pending = new ArrayList<>();
    private WorkManager workManager;
    private HttpServer server;
    private int replyStatus = 200;
    // The server handler writes these on its own thread and the test reads them afterwards, hence
    // volatile.
    private volatile byte[] received;
    private volatile String authorization;
    private volatile Data progressSeen;
    // Set by upload before the work runs, so the handler can look up the same request's progress.
    private volatile WorkRequest request;

    @Before
    public void start() throws Exception {
        NativeCalls.calls.clear();
        // The executor only adds each task to pending, so nothing runs until upload drains the
        // list.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(pending::add).build());
        workManager = WorkManager.getInstance(context);
        // Port 0 lets the system choose a free port; url() reads back the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", exchange -> {
            received = exchange.getRequestBody().readAllBytes();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            try {
                // Queried while the worker is still waiting for the reply, so it shows the
                // progress set during the upload, not the final output.
                progressSeen = workManager.getWorkInfoById(request.getId()).get().getProgress();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The reply body is "stored" for status 200 and "broken" for any other status, which
            // the tests read back from the output data.
            byte[] body = (replyStatus == 200 ? "stored" : "broken").getBytes();
            // Declares the exact body length, so the client receives a fixed-length reply.
            exchange.sendResponseHeaders(replyStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // Closes the test WorkManager's database so the next test can initialise a new one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void theManifestStartsWorkManager() {
        // Clears the test instance, so getInstance can only succeed if the startup provider sets
        // WorkManager up again.
        WorkManagerImpl.setDelegate(null);
        // The authority is the package name plus ".androidx-startup", which the
        // InitializationProvider entry in the manifest uses.
        Robolectric.setupContentProvider(InitializationProvider.class, "me.telnoro.telnoro.androidx-startup");
        assertNotNull(WorkManager.getInstance(context));
    }

    // Enqueues an upload with a bearer token, runs every queued task and returns the final
    // WorkInfo.
    private WorkInfo upload(String url, String path) throws Exception {
        Headers headers = new Headers();
        headers.put("Authorization", "Bearer t0k3n");
        request = UploadWorker.createWorkRequest(headers, url, path);
        workManager.enqueue(request).getResult().get();
        // A task may queue more tasks while running, so the loop goes on until the list stays
        // empty.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        return workManager.getWorkInfoById(request.getId()).get();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
    }

    private File exam() throws Exception {
        File file = File.createTempFile("exam", ".bin");
        byte[] bytes = new byte[10000];
        // The cast wraps every 256, so the bytes run 0 to 127, then -128 to -1, and repeat.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void uploadsTheFileThroughWorkManager() throws Exception {
        File file = exam();
        WorkInfo info = upload(url(), file.getPath());
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(200, info.getOutputData().getInt(UploadWorker.KEY_OUTPUT_HTTP_STATUS, 0));
        assertEquals("stored", info.getOutputData().getString(UploadWorker.KEY_OUTPUT_HTTP_REPLY));
        assertArrayEquals(Files.readAllBytes(file.toPath()), received);
        assertEquals("Bearer t0k3n", authorization);
        // Both progress values are 10000 when the server reads the request, so the worker has
        // reported every byte as sent before the reply arrives.
        assertEquals(10000, progressSeen.getInt(UploadWorker.KEY_PROGRESS_SENT, 0));
        assertEquals(10000, progressSeen.getInt(UploadWorker.KEY_PROGRESS_TOTAL, 0));
    }

    @Test
    public void failuresEndTheWork() throws Exception {
        replyStatus = 500;
        WorkInfo refused = upload(url(), exam().getPath());
        assertEquals(WorkInfo.State.FAILED, refused.getState());
        assertEquals(500, refused.getOutputData().getInt(UploadWorker.KEY_OUTPUT_HTTP_STATUS, 0));
        assertEquals("broken", refused.getOutputData().getString(UploadWorker.KEY_OUTPUT_HTTP_REPLY));

        // The port is read before stopping, so the second upload targets an address where nothing
        // listens any more.
        int port = server.getAddress().getPort();
        server.stop(0);
        // A connection failure ends in FAILED with an error message and no HTTP status.
        WorkInfo unreachable = upload("http://127.0.0.1:" + port + "/up", exam().getPath());
        assertEquals(WorkInfo.State.FAILED, unreachable.getState());
        assertNotNull(unreachable.getOutputData().getString(UploadWorker.KEY_OUTPUT_ERROR));

        // A path that does not exist also fails with an error message, before any request is made.
        WorkInfo missing = upload(url(), "/nonexistent/exam.bin");
        assertEquals(WorkInfo.State.FAILED, missing.getState());
        assertNotNull(missing.getOutputData().getString(UploadWorker.KEY_OUTPUT_ERROR));
    }

    @Test
    public void observersFollowTheWorkUntilCancelled() throws Exception {
        TelnoroActivityTest.launch();
        Headers headers = new Headers();
        request = UploadWorker.createWorkRequest(headers, url(), exam().getPath());
        workManager.enqueue(request).getResult().get();
        // 77 is the native pointer that reaches the shadowed sendChange.
        Helper.addObserver(workManager, request, new WorkObserver(77));
        // Running the main looper delivers the pending LiveData changes to the observer.
        shadowOf(Looper.getMainLooper()).idle();

        Object[] change = NativeCalls.last("sendChange");
        // The pointer was recorded as a boxed long, so the expected value must be 77L.
        assertEquals(77L, change[0]);
        WorkInfo info = (WorkInfo) change[1];
        assertEquals(Helper.getStringId(request), Helper.getStringId(info));
        // The last change seen reports RUNNING and not finished.
        assertEquals(WorkInfo.State.RUNNING.ordinal(), Helper.getStateOrdinal(info));
        assertFalse(Helper.isFinished(info));

        // Cancelling through the WorkInfo reaches the same request, and the observer then forwards
        // CANCELLED as a finished state.
        Helper.cancelWorkRequest(workManager, info);
        shadowOf(Looper.getMainLooper()).idle();
        info = (WorkInfo) NativeCalls.last("sendChange")[1];
        assertEquals(WorkInfo.State.CANCELLED.ordinal(), Helper.getStateOrdinal(info));
        assertTrue(Helper.isFinished(info));
    }

    @Test
    public void copyStreamReportsAndAborts() throws Exception {
        List<Integer> sent = new ArrayList<>();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        assertEquals(10000, IOHelper.copyStream(new ByteArrayInputStream(new byte[10000]), copy,
                (done, total) -> sent.add(done * 100000 + total), null));
        // The copy reports after each 4096-byte chunk: 4096, 8192, and then 10000 for the last
        // 1808 bytes.
        assertEquals(List.of(4096 * 100000 + 10000, 8192 * 100000 + 10000, 10000 * 100000 + 10000), sent);

        // An abort check that returns true stops the copy after the first chunk, so 4096 bytes are
        // copied.
        assertEquals(4096, IOHelper.copyStream(new ByteArrayInputStream(new byte[10000]),
                new ByteArrayOutputStream(), null, () -> true));
        // The non-ASCII text checks that toString decodes the stream as UTF-8.
        assertEquals("grüße", IOHelper.toString(new ByteArrayInputStream("grüße".getBytes(StandardCharsets.UTF_8))));

        Headers headers = new Headers();
        headers.put("Authorization", "Bearer t0k3n");
        // Serialising and deserialising the headers gives back an equal Headers.
        assertEquals(headers, Headers.deserialize(Headers.serialize(headers)));
    }

    @Test
    public void foregroundNotificationIsOngoing() {
        // Builds the worker without WorkManager, only to read its foreground notification.
        UploadWorker worker = TestWorkerBuilder.from(context, UploadWorker.class).build();
        Notification notification = worker.getForegroundInfo().getNotification();
        assertEquals("me.telnoro.upload", notification.getChannelId());
        assertEquals("Telnoro Upload", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification must carry the ongoing flag.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
