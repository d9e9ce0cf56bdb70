/*
 * Runs the FileDownloader service under Robolectric against a local HttpServer and checks the
 * broadcasts it sends in reply. Each test builds a request intent, starts the service and waits on
 * a TestSupport.Recorder until a given broadcast arrives, then checks the order of actions, the
 * echoed extras and the file on disk. When one test sends several requests, it clears the recorder
 * between them so each check sees only that request's broadcasts. The cancel test keeps one
 * service instance and sends it further commands through onStartCommand, so requests and cancels
 * reach the same worker.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private HttpServer server;
    private Context context;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        // The recorder listens for all five outcomes, so actions() also shows a broadcast that no
        // test expects, such as an error after a download.
        recorder = new TestSupport.Recorder(context, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges; each test
        // gets a fresh server in setUp.
        server.stop(0);
    }

    private Intent request(String uri, String path) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra("caller.tag", "track-7");
        return intent;
    }

    private FileDownloader start(Intent intent) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, and get() returns
        // the live instance so later commands can reach the same worker.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadsFileAndReportsProgress() throws Exception {
        // 5000 bytes of value 7 arrive as one progress step: the expected sequence holds exactly
        // one PROGRESS, with 5000 of 5000 bytes.
        byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 7);
        TestSupport.serve(server, "/song.mp3", 200, "audio/mpeg", body);
        File target = new File(context.getFilesDir(), "song.mp3");

        start(request(TestSupport.url(server, "/song.mp3"), target.getPath()));

        Intent done = recorder.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), recorder.actions());
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("track-7", done.getStringExtra("caller.tag"));
        // Index 1 is the progress broadcast, because the order was asserted just above.
        Intent progress = recorder.intents.get(1);
        assertEquals(5000, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5000, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failuresBroadcastError() {
        // The charset parameter is on the content type, yet the page is still refused, and the
        // message names text/html.
        TestSupport.serve(server, "/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // No handler is registered for this path, so the server answers 404 and the error message
        // must contain that code.
        String missing = TestSupport.url(server, "/missing.mp3");
        File target = new File(context.getFilesDir(), "x.mp3");

        start(request(missing, target.getPath()));
        Intent notFound = recorder.await(FileDownloader.BROADCAST_ERROR);
        assertTrue(notFound.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(missing, notFound.getStringExtra(FileDownloader.EXTRA_FROM_URI));

        // Clearing the recorder means the next await and checks cannot match the 404 error from
        // the first request.
        recorder.intents.clear();
        start(request(TestSupport.url(server, "/page"), target.getPath()));
        assertTrue(recorder.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // A refused response leaves no file at the target path.
        assertFalse(target.exists());

        recorder.intents.clear();
        // A null target path ends with the localized invalid-parameters message instead of a
        // network error.
        start(request(missing, null));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                recorder.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    /**
     * The cancel is not addressed to a component; the test hands it straight to the running
     * instance through onStartCommand.
     */
    private static Intent cancel(String uri, long timestamp) {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
        return cancel;
    }

    @Test
    public void cancelForTheUriEndsTheDownloadAsCancelledAndAnOlderCancelIsIgnored() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The test waits on requested before it cancels and only then counts down release, so the
        // cancel reaches the service while the response is still open.
        TestSupport.serveSlowly(server, "/first.mp3", requested, release);
        Intent first = request(TestSupport.url(server, "/first.mp3"), new File(context.getFilesDir(), "first.mp3").getPath());
        // The request is stamped 1000; the cancel below is stamped 900 and is older, so the
        // download still completes with DOWNLOADED.
        first.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        FileDownloader downloader = start(first);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(cancel(TestSupport.url(server, "/first.mp3"), 900L), 0, 2);
        release.countDown();
        recorder.await(FileDownloader.BROADCAST_DOWNLOADED);

        CountDownLatch slowRequested = new CountDownLatch(1);
        CountDownLatch slowRelease = new CountDownLatch(1);
        TestSupport.serveSlowly(server, "/slow.mp3", slowRequested, slowRelease);
        String uri = TestSupport.url(server, "/slow.mp3");
        // This request carries no timestamp and goes to the same instance as start id 3.
        downloader.onStartCommand(request(uri, new File(context.getFilesDir(), "slow.mp3").getPath()), 0, 3);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // A cancel stamped 0 for the same URI ends this download as CANCELLED, and the broadcast
        // echoes the URI.
        downloader.onStartCommand(cancel(uri, 0), 0, 4);
        slowRelease.countDown();

        Intent cancelled = recorder.await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(uri, cancelled.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Once the worker has taken every request, no cancel was taken as a download.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        // Idling the main looper delivers any broadcasts still posted before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one DOWNLOADED, from the first file, and no ERROR: neither cancel produced a
        // download or a failure.
        assertEquals(1, Collections.frequency(recorder.actions(), FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(recorder.actions().contains(FileDownloader.BROADCAST_ERROR));
    }
}
