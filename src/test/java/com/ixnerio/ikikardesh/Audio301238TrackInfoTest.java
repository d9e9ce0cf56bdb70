package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio301238TrackInfoTest {

    private TestSupport.Host host;
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLocalBroadcasts();
        host = new TestSupport.Host();
        host.startAudioService();
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The screen's saved playlist holds a live stream on the local server. */
    private Audio301238 openWithStream(String statusPage) throws Exception {
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Playlist saved = new Playlist.PlaylistExpander("Audio301238/playlist_784751_702461_301238", null)
                .addTracks(new String[]{"tone_440.wav", TestSupport.url(server, "/live")}, new String[]{"Morning Tone", "Live Radio"},
                        new String[]{"A steady A.", "On air."}, new String[]{"asset", "stream"}).build();
        new Playlist.PlaylistFile(saved).save(RuntimeEnvironment.getApplication(), "Audio301238_playlist.json");
        return open(2);
    }

    private Audio301238 open(int rows) {
        Audio301238 screen = Robolectric.buildActivity(Audio301238.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return screen;
    }

    private Dialog trackInfo(Audio301238 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        screen.onContextItemSelected(TestSupport.contextMenuItem(TestSupport.row(list, row), "Track info"));
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.await(() -> shadowOf(screen).getDialogById(2) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is removed once the sheet opens.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog sheet, int id) {
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_440.wav");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        afd.close();

        Dialog sheet = trackInfo(open(3), 0);
        assertEquals("Morning Tone", text(sheet, R.id.title_text));
        assertEquals("The Tones", text(sheet, R.id.artist_text));
        assertEquals("1999", text(sheet, R.id.year_text));
        assertEquals("A steady A.", text(sheet, R.id.description_text));
        assertTrue(shown(sheet, R.id.artist_heading));
        assertTrue(!shown(sheet, R.id.album_heading) && !shown(sheet, R.id.album_text) && !shown(sheet, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsStatus() throws Exception {
        Dialog sheet = trackInfo(openWithStream("<html><body>5,1,9,100,4,128,Jazz Hour, Live</body></html>"), 1);
        String nl = System.getProperty("line.separator");
        assertEquals("Live Radio" + nl + nl + "Jazz Hour, Live", text(sheet, R.id.title_text));
        String status = text(sheet, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 9"));
        assertTrue(status, status.endsWith("Maximum listeners: 100" + nl + "Bitrate: 128 kbps"));
    }

    @Test
    public void streamWithoutStatusIsNotAskedAgain() throws Exception {
        Audio301238 screen = openWithStream("<html><body>Not here</body></html>");
        Dialog sheet = trackInfo(screen, 1);
        assertEquals("Live Radio", text(sheet, R.id.title_text));
        assertTrue(!shown(sheet, R.id.shoutcast_text));
        screen.dismissDialog(2);
        screen.removeDialog(2);

        trackInfo(screen, 1);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void noTrackPendingClosesTheProgressWithAToast() {
        Audio301238 screen = open(3);
        screen.showDialog(3);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
