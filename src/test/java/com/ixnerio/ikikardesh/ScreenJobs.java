/*
 * Holds the tests every audio screen shares; a subclass names the screen class, its toolbar title
 * and whether its list arrives through the playlist manager, and the string arrays named after the
 * screen give the expected tracks. Before each test a Host creates the AudioService the screen
 * binds, a loopback HTTP server opens for stream status pages, external storage is mounted and a
 * GSM phone is set. Tests open the screen, wait until its list has the expected rows, then act
 * through views, dialogs and the context menu, calling settle after each action so that queued
 * service starts and the main looper run before the service and views are checked.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs every audio screen has (its list, playback and track info), each tested through the
 * screen as Robolectric starts it. A screen's test names the screen.
 */
public abstract class ScreenJobs<T extends AndromoActivity> {

    /**
     * Action of the local broadcast the ringtone recorder listens for, alongside the ERROR action
     * given in setUpScreen.
     */
    protected static final String RINGTONE_SET = "com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET";

    protected abstract Class<T> screenClass();

    /** The toolbar title. */
    protected abstract String title();

    /** Whether the list comes through the screen's playlist manager. */
    protected abstract boolean fromManager();

    protected Application context;
    protected TestSupport.Host host;
    protected AudioService service;
    protected HttpServer server;
    /**
     * Counts requests to the status page served by openWithStream, so a test can check how often
     * the screen fetched it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    protected TestSupport.Recorder ringtones;

    @Before
    public void setUpScreen() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Creating the recorder resets the local broadcast manager, so it comes before the service
        // and the screen register receivers; any registered earlier would sit in the dropped
        // instance. Handing it the host lets its waits run started services too.
        ringtones = new TestSupport.Recorder(context, RINGTONE_SET, "com.ixnerio.ikikardesh.SetRingtoneService.ERROR");
        host = new TestSupport.Host();
        ringtones.host = host;
        service = host.startAudioService();
        // Each test gets a fresh server on a free port, stopped in tearDownScreen.
        server = TestSupport.server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Screens see a GSM phone unless a test switches the type through phone.
        phone(TelephonyManager.PHONE_TYPE_GSM);
    }

    @After
    public void tearDownScreen() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    protected String name() {
        return screenClass().getSimpleName();
    }

    /**
     * Finds the string array named after the screen, e.g. Audio301238_track_files for kind files
     * on Audio301238; an unknown name gives identifier 0, and getStringArray then throws.
     */
    protected String[] array(String kind) {
        return context.getResources().getStringArray(context.getResources().getIdentifier(name() + "_track_" + kind, "array", context.getPackageName()));
    }

    /**
     * Expects as many rows as the screen's files array has entries.
     */
    protected T open() {
        return open(array("files").length);
    }

    protected T open(int rows) {
        return openController(rows).get();
    }

    /**
     * setup runs create, start, postCreate, resume and visible, but the list may fill only after
     * it returns, so this waits, running started services and the looper, until the adapter holds
     * exactly rows items, then idles once more so updates posted meanwhile land.
     */
    protected ActivityController<T> openController(int rows) {
        ActivityController<T> controller = Robolectric.buildActivity(screenClass()).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Hands the start commands the code queued to the running services through the host, then runs
     * the main looper so their broadcasts and callbacks reach the screen; tests call it after each
     * action, before checking.
     */
    protected void settle() {
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the resource id the shadow recorded for the image's drawable, which tells which
     * indicator picture is shown.
     */
    protected static int indicator(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sets the phone type the TelephonyManager shadow reports to the screen.
     */
    protected void phone(int type) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    @Test
    public void openingShowsTitleAndTracks() {
        T screen = open();
        assertEquals(title(), screen.getTitle().toString());
        String[] titles = array("titles");
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], TestSupport.rowTitle(list(screen), i));
        }
        // A list that comes through the manager is saved after the manager expanded it.
        assertEquals(fromManager(), screen.getFileStreamPath(name() + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        T screen = open();
        String[] titles = array("titles");
        // Row 1 is the second track; the host's media info gives every track 10 s, hence the total
        // of 0:10.
        TestSupport.row(list(screen), 1).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("0:10", text(screen, R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        screen.findViewById(R.id.play).performClick();
        settle();
        assertTrue(service.isPlaying());

        screen.findViewById(R.id.next).performClick();
        settle();
        // Next from row 1 goes to row 2, or wraps to row 0 in a two-track list, as the modulo
        // says.
        assertEquals(titles[2 % titles.length], service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals(titles[1], service.getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 4000 is milliseconds, so
        // the service is expected at 4 s and the current time at 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        settle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(screen, R.id.time_current));
    }

    // Track info

    /** Gives the screen a list with a bundled track and a live stream on the local server. */
    protected T openWithStream(String statusPage) throws Exception {
        // Answers every request with the given page and counts it; the stream itself is /live,
        // while the screen is expected to ask /7.html on the same server for the status.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Row 0 reuses the screen's first bundled file; row 1 is a stream on the loopback server.
        return openWith(new String[]{array("files")[0], TestSupport.url(server, "/live")}, new String[]{"Bundled", "Live Radio"},
                new String[]{"Here.", "On air."}, new String[]{"asset", "stream"});
    }

    /** Gives the screen a list of these tracks under its own id. */
    protected T openWith(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // substring(5) drops the name's first five characters, so Audio301238 gets the id
        // Audio301238/playlist_784751_702461_301238.
        Playlist list = new Playlist.PlaylistExpander(name() + "/playlist_784751_702461_" + name().substring(5), null)
                .addTracks(files, titles, descriptions, types).build();
        if (fromManager()) {
            // Saved under the file name the screen reads, before the screen opens, so the screen
            // opened next is expected to show these rows.
            new Playlist.PlaylistFile(list).save(context, name() + "_playlist.json");
        } else {
            // The service still plays this list from an earlier visit; the screen takes it over.
            service.setPlaylist(list);
        }
        // Waits for the count of the tracks given here, not the screen's own array.
        return open(files.length);
    }

    /**
     * Picks Track info from the row's context menu; dialog 3 is the progress shown at once and
     * dialog 2 the info sheet, which may come later, so the wait runs started services and the
     * looper until sheet 2 exists.
     */
    protected Dialog trackInfo(T screen, int row) {
        screen.onContextItemSelected(TestSupport.contextMenuItem(TestSupport.row(list(screen), row), "Track info"));
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.await(() -> shadowOf(screen).getDialogById(2) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is removed once the sheet opens.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /**
     * Dialog forms of text and shown, for views inside the info sheet.
     */
    protected static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Dialog sheet, int id) {
        return sheet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Robolectric's retriever keys metadata by data source; the transform turns the descriptor
        // and offset the screen passes into asset@offset, and the same key is built here from the
        // asset's start offset, so the artist and year added below reach the screen.
        AssetFileDescriptor afd = context.getAssets().openFd(array("files")[0]);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        afd.close();

        Dialog sheet = trackInfo(open(), 0);
        assertEquals(array("titles")[0], text(sheet, R.id.title_text));
        assertEquals("The Tones", text(sheet, R.id.artist_text));
        assertEquals("1999", text(sheet, R.id.year_text));
        assertEquals(array("descriptions")[0], text(sheet, R.id.description_text));
        assertTrue(shown(sheet, R.id.artist_heading));
        // With no album tag the album heading and text stay hidden, and a bundled track shows no
        // stream status.
        assertTrue(!shown(sheet, R.id.album_heading) && !shown(sheet, R.id.album_text) && !shown(sheet, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The status line sits inside HTML, and its seventh field holds a comma itself; the
        // expected title keeps Jazz Hour, Live whole, so all after the sixth comma counts as the
        // title, while 5, 9, 100, 4 and 128 fill listeners, peak, maximum, unique and bitrate.
        Dialog sheet = trackInfo(openWithStream("<html><body>5,1,9,100,4,128,Jazz Hour, Live</body></html>"), 1);
        String nl = System.getProperty("line.separator");
        // The stream title follows the track title after a blank line, joined with the platform's
        // line separator.
        assertEquals("Live Radio" + nl + nl + "Jazz Hour, Live", text(sheet, R.id.title_text));
        String status = text(sheet, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 9"));
        assertTrue(status, status.endsWith("Maximum listeners: 100" + nl + "Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAStreamWithoutStatusIsNotAskedAgain() throws Exception {
        // A page with no status line leaves the title alone and hides the status text.
        T screen = openWithStream("<html><body>Not here</body></html>");
        Dialog sheet = trackInfo(screen, 1);
        assertEquals("Live Radio", text(sheet, R.id.title_text));
        assertFalse(shown(sheet, R.id.shoutcast_text));
        // Removing dialog 2 makes the next showDialog build the sheet anew; without it trackInfo's
        // wait for dialog 2 would pass at once on the old sheet.
        screen.dismissDialog(2);
        screen.removeDialog(2);

        trackInfo(screen, 1);
        // One request in all: the second look at the sheet is expected not to fetch the page
        // again.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void trackInfoWithNoTrackPendingClosesTheProgressWithAToast() {
        T screen = open();
        // Showing the progress dialog directly, with no track picked from the menu, is expected to
        // close it with a toast once the looper runs.
        screen.showDialog(3);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

}
