/*
 * Exercises AudioCacheService against a local HTTP server. Each test starts the service with an
 * action intent and then waits on the local broadcasts a Recorder collects. The tests cover
 * downloading into the audio_cache folder and skipping a second fetch, and a 404 ending as ERROR.
 * They also cover deleting a cached file, cancelling a download mid-transfer, and saving a cache
 * map to a file, loading it in a fresh service and merging it exactly once into another map.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's names: actions are CACHE plus action.X, broadcasts CACHE plus
     * broadcast.X.
     */
    private static final String CACHE = "com.ixnerio.ikikardesh.AudioCache.";
    private static final String FROM_URI = "com.ixnerio.ikikardesh.extra.FROM_URI";
    private static final String TO_PATH = "com.ixnerio.ikikardesh.extra.TO_PATH";
    private HttpServer server;
    private Application context;
    private TestSupport.Host host;
    private TestSupport.Recorder recorder;
    /**
     * Counts requests to /song.mp3 so a repeated download can be shown to come from the cache.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        server.createContext("/song.mp3", exchange -> {
            fetches.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            // Three bytes are sent as audio/mpeg; closing the body completes the response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3});
            }
        });
        host = new TestSupport.Host();
        recorder = new TestSupport.Recorder(context, CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE");
        recorder.host = host;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds, creates and starts the service with start id 1, as a first startService would.
     */
    private AudioCacheService start(String action, String uri) {
        Intent intent = new Intent(CACHE + "action." + action, null, context, AudioCacheService.class);
        intent.putExtra(FROM_URI, uri);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Later commands go straight to onStartCommand on the same instance, with start id 2, so they
     * act on its in-memory map.
     */
    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(CACHE + "action." + action, null, context, AudioCacheService.class);
        intent.putExtra(extra, value);
        service.onStartCommand(intent, 0, 2);
    }

    @Test
    public void downloadLandsInTheCacheAndIsNotFetchedTwice() {
        String uri = TestSupport.url(server, "/song.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        // A download runs in the foreground, so a notification must already be posted.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        recorder.await(CACHE + "broadcast.DOWNLOADING");
        String path = recorder.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(TO_PATH);
        // Whatever name the service picks, the file must sit directly in files/audio_cache.
        assertEquals(new File(context.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertTrue(new File(path).exists());
        assertTrue(service.isAvailable(uri));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, service.getFilePath(item.filename));
        // The foreground state is dropped once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the recorder ensures the ALREADY_IN_CACHE reply comes from the repeated
        // command.
        recorder.intents.clear();
        command(service, "DOWNLOAD", FROM_URI, uri);
        assertEquals(path, recorder.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // The server saw only one request, so the cached copy answered the second.
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadIsMarkedError() {
        String uri = TestSupport.url(server, "/missing.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        Intent error = recorder.await(CACHE + "broadcast.ERROR");
        // The error message carries the HTTP status, and the FILE extra names the failing uri.
        assertTrue(error.getStringExtra("com.ixnerio.ikikardesh.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(uri, error.getStringExtra("com.ixnerio.ikikardesh.extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        // An item in ERROR is known to the map but never reported as available.
        assertFalse(service.isAvailable(uri));
    }

    @Test
    public void deleteRemovesTheFileAndCancelEndsADownload() throws Exception {
        String uri = TestSupport.url(server, "/song.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        String path = recorder.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(TO_PATH);

        command(service, "DELETE", FROM_URI, uri);
        assertEquals(uri, recorder.await(CACHE + "broadcast.DELETED").getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(uri));

        // The two latches let the test wait until the request arrives and then let the response
        // finish, so the cancel lands mid-transfer.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        TestSupport.serveSlowly(server, "/slow.mp3", requested, release);
        String slow = TestSupport.url(server, "/slow.mp3");
        assertTrue(service.downloadFile(slow));
        host.await(() -> requested.getCount() == 0);
        host.await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // Called while the item is DOWNLOADING; any services it starts are run before the transfer
        // is released.
        service.cancelDownload(slow);
        host.runStartedServices();
        release.countDown();
        // The cancel is confirmed by a STATUS_CHANGE broadcast whose STATUS extra is CANCELLED.
        recorder.await(i -> CACHE.concat("broadcast.STATUS_CHANGE").equals(i.getAction())
                && "CANCELLED".equals(i.getStringExtra("com.ixnerio.ikikardesh.extra.STATUS")));
    }

    @Test
    public void mapIsSavedLoadedAndMergedOnce() {
        String uri = TestSupport.url(server, "/song.mp3");
        AudioCacheService first = start("DOWNLOAD", uri);
        recorder.await(CACHE + "broadcast.DOWNLOADED");
        // SAVE_CACHE writes the map to a private file named by the FILENAME extra.
        command(first, "SAVE_CACHE", "com.ixnerio.ikikardesh.extra.FILENAME", "Audio301238_cache.dat");
        recorder.await(CACHE + "broadcast.SAVED");
        assertTrue(context.getFileStreamPath("Audio301238_cache.dat").exists());

        // A new process has no map in memory: switching to the file loads it.
        AudioCacheService.registerMap("Audio301238_cache.dat", null);
        first.onDestroy();
        AudioCacheService second = start("START", null);
        // Switching to a file with no registered map reads it from disk and answers with LOADED.
        second.switchFile("Audio301238_cache.dat");
        recorder.await(CACHE + "broadcast.LOADED");
        assertTrue(second.contains(uri));
        assertTrue(second.isAvailable(uri));

        second.onDestroy();
        AudioCacheService shared = start("START", null);
        // The shared service works on audio_cache.dat, and the per-screen map is merged into it.
        shared.switchFile("audio_cache.dat");
        recorder.intents.clear();
        shared.loadAndMerge("Audio301238_cache.dat");
        // The LOADED reply names the file that was merged.
        assertEquals("Audio301238_cache.dat", recorder.await(CACHE + "broadcast.LOADED").getStringExtra("com.ixnerio.ikikardesh.extra.FILENAME"));
        assertTrue(shared.isAvailable(uri));
        // The merged source file is deleted afterwards, and the test polls until it is gone.
        host.await(() -> !context.getFileStreamPath("Audio301238_cache.dat").exists());

        // Merging the now missing file again must start no service, which is what makes the merge
        // happen only once.
        shared.loadAndMerge("Audio301238_cache.dat");
        host.runStartedServices();
        assertNull(shadowOf(context).getNextStartedService());
    }
}
