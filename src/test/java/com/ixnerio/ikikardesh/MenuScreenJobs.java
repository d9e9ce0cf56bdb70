/*
 * Holds tests that each concrete screen test inherits, with T as the activity under test. They use
 * ScreenJobs helpers to open the screen, read its track arrays, find rows and settle the playback
 * service. Each test drives the screen through button clicks, options-menu items or context-menu
 * items, then checks toasts, indicator drawables and tints, started intents and the service's
 * state. The ringtone tests work in a fixed order: canWriteSettings sets the grant, mediaStoreFile
 * catches the written audio, the context item is chosen, ringtones.await waits for RINGTONE_SET,
 * and lastInsert reads what was inserted.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the screens with an options menu and the sound and share entries in their context
 * menu: shuffle and repeat, share, refresh, leaving and coming back, and ringtones.
 */
public abstract class MenuScreenJobs<T extends AndromoActivity> extends ScreenJobs<T> {

    @Test
    public void shuffleAndRepeatAreSetByButtonsAndMenuAndKept() {
        // The controller is opened with the number of tracks in the screen's "files" array.
        ActivityController<T> controller = openController(array("files").length);
        T screen = controller.get();
        // Off is dimmed, on is full white.
        ColorFilter off = tint(screen, R.id.indicator_shuffle);
        // The expected "on" filter is built here, and the comparison relies on
        // PorterDuffColorFilter equality of color and mode; "off" is read from the screen before
        // any click.
        ColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        assertNotEquals(on, off);
        assertEquals(off, tint(screen, R.id.indicator_repeat));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, tint(screen, R.id.indicator_shuffle));
        // The repeat button cycles: the first click repeats one track and the second repeats all,
        // each with its own drawable and toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicator(screen, R.id.indicator_repeat));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, indicator(screen, R.id.indicator_repeat));
        assertEquals(on, tint(screen, R.id.indicator_repeat));

        // Menu items set the same state as the buttons, so here single-track repeat and shuffle
        // off override the earlier clicks.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicator(screen, R.id.indicator_repeat));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, tint(screen, R.id.indicator_shuffle));
        // Destroying the screen and clearing the service's playlist means the modes seen after
        // reopening must come from state kept outside both.
        controller.pause().stop().destroy();
        service.setPlaylist(null);

        T again = open();
        TestSupport.row(list(again), 0).performClick();
        settle();
        // ONE_TRACK and SEQUENTIAL are the last menu choices, not the earlier button clicks.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        T screen = open();
        String[] titles = array("titles");
        // With nothing playing, the menu share sends only the generic text.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Ikikardesh", shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(TestSupport.contextMenuItem(TestSupport.row(list(screen), 1), "Share"));
        // A remote track's share text ends with its address.
        String type = array("types")[1];
        // Types "url" and "stream" append a space and the file address; any other type, such as
        // "asset", appends nothing.
        String address = type.equals("url") || type.equals("stream") ? " " + array("files")[1] : "";
        assertEquals("Listening to " + titles[1] + address, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.row(list(screen), 0).performClick();
        settle();
        // Once row 0 is playing, the menu share names the playing track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + titles[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainThroughTheManager() {
        T screen = open();
        if (!fromManager()) {
            // A list built from the arrays needs no refresh, and the menu offers none.
            assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        // Titles are recorded before the refresh so the rebuilt list can be compared against them.
        List<String> before = new java.util.ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            before.add(((PlaylistAdapter) list(screen).getAdapter()).getItem(i).title);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        // The first item is kept by reference: the refresh is seen as done when item 0 is a
        // different object, since its title stays the same.
        AudioItem first = adapter.getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await(() -> adapter.getItem(0) != first);
        settle();
        // The refreshed list has the same length and the same title at row 1 as before.
        assertEquals(before.size(), adapter.getItemCount());
        assertEquals(before.get(1), TestSupport.rowTitle(list(screen), 1));
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackRestoresIt() {
        ActivityController<T> controller = openController(array("files").length);
        // Row 1 is played so that its selection is what gets saved.
        TestSupport.row(list(controller.get()), 1).performClick();
        settle();
        controller.pause().stop().destroy();
        settle();
        if (fromManager()) {
            // The service is gone; the saved file brings the list back.
            service.setPlaylist(null);
        }

        T again = open();
        // After reopening, row 1 is selected and row 0 is not.
        assertTrue(TestSupport.row(list(again), 1).isSelected());
        assertFalse(TestSupport.row(list(again), 0).isSelected());
    }

    private static ColorFilter tint(Activity screen, int id) {
        // ImageView returns null when no color filter is set.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    @Test
    public void trackInfoStillPendingWhenTheScreenIsRecreatedOpensOnTheNewScreen() {
        // The lookup is held back, so the screen is recreated before it reports and asks for its
        // list again. Android then restores the progress dialog; under Robolectric the test does.
        List<Runnable> held = new ArrayList<>();
        // Tasks go into held and never run, so the track-info lookup cannot finish before the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<T> controller = openController(array("files").length);
        controller.get().onContextItemSelected(TestSupport.contextMenuItem(TestSupport.row(list(controller.get()), 0), "Track info"));
        T screen = controller.recreate().get();
        // Restoring the real executor lets the new screen's own request run; the held runnables
        // are never run.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        screen.showDialog(3);
        // The test waits until dialog 2 exists on the new screen, then checks that it shows the
        // first track's title.
        host.await(() -> shadowOf(screen).getDialogById(2) != null);
        assertEquals(array("titles")[0], text(shadowOf(screen).getDialogById(2), R.id.title_text));
    }

    @Test
    public void aFailedTracksMessageStaysInTheTitle() throws Exception {
        // The only track is an asset file that does not exist, so playing it fails.
        T screen = openWith(new String[]{"missing.wav"}, new String[]{"Lost Tone"}, new String[]{"Gone."}, new String[]{"asset"});
        TestSupport.row(list(screen), 0).performClick();
        settle();
        assertTrue(service.isStopped());
        // After the failure the service is stopped, and the title view shows the file name instead
        // of the listed title "Lost Tone".
        assertEquals("missing.wav", text(screen, R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackTheTimeBlinksWhilePausedAndStop() {
        T screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With no track played yet, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        TestSupport.row(list(screen), 0).performClick();
        settle();
        // Two seconds of main-looper time let the playing screen show its current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(screen, R.id.time_current));
        screen.findViewById(R.id.pause).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // While paused, the time view's visibility differs between two reads taken 500 ms apart.
        boolean first = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(first, shown(screen, R.id.time_current));
        // Stop from the menu stops the service and brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertTrue(service.isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    // Ringtone, notification and alarm sound

    /** The system's write-settings grant, as the settings screen leaves it. */
    protected void canWriteSettings(boolean granted) {
        // Denial is modelled as MODE_ERRORED and a grant as MODE_ALLOWED, for this app's own uid
        // and package.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The MediaStore's part: the file of the next audio entry is kept in memory. */
    protected ByteArrayOutputStream mediaStoreFile() {
        // One buffer is registered for audio ids 1 through 9, so whichever of those ids the next
        // insert gets, its written bytes land here; an id of 10 or more would not be caught.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int id = 1; id < 10; id++) {
            shadowOf(context.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), file);
        }
        return file;
    }

    protected ContentValues lastInsert() {
        // The newest insert is at the end of the list; with no insert at all, get(-1) throws.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    protected MenuItem entry(T screen, int row, String title) {
        return TestSupport.contextMenuItem(TestSupport.row(list(screen), row), title);
    }

    @Test
    public void grantedSoundsBecomeTheDefaultOfTheirType() {
        T screen = open();
        canWriteSettings(true);
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each row holds the menu title, the RingtoneManager type, and the directory expected in
        // RELATIVE_PATH.
        Object[][] kinds = {
                {"Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES},
                {"Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS},
                {"Set as alarm sound", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS},
        };
        for (Object[] kind : kinds) {
            // The recorder is cleared and a fresh buffer is registered for every kind, so each
            // check covers only that kind.
            ringtones.intents.clear();
            ByteArrayOutputStream file = mediaStoreFile();
            screen.onContextItemSelected(entry(screen, 0, (String) kind[0]));
            ringtones.await(RINGTONE_SET);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, (Integer) kind[1]);
            // Removing the trailing "/<id>" checks that the new default is an entry of the
            // external audio table.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(uri.toString().replaceFirst("/\\d+$", "")));
            assertEquals(kind[2], lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(array("files")[0], lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Only the number of bytes written is compared, not their content.
            assertEquals(4044, file.size());
        }
    }

    @Test
    public void writeSettingsIsAskedForFirst() {
        T screen = open();
        // With write-settings denied, choosing the entry first shows a dialog that asks for it.
        canWriteSettings(false);
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        screen.onContextItemSelected(entry(screen, 0, "Set as alarm sound"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining starts no activity and sends no ringtone broadcast.
        settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(ringtones.intents.isEmpty());

        screen.onContextItemSelected(entry(screen, 0, "Set as alarm sound"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the system screen for managing write settings.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grant is given before the result comes back, so RESULT_OK makes the screen finish
        // setting the alarm sound.
        canWriteSettings(true);
        ByteArrayOutputStream file = mediaStoreFile();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ringtones.await(RINGTONE_SET);
        assertEquals(Environment.DIRECTORY_ALARMS, lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(array("files")[0], lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(4044, file.size());
    }

    @Test
    public void liveStreamOrNoPhoneGiveAToast() throws Exception {
        // Row 1 of this list is a live stream, and the stream address serves an HTML page.
        T screen = openWithStream("<html><body>Not here</body></html>");
        canWriteSettings(true);
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(entry(screen, 1, "Set as ringtone"));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        // The menu item is built before the phone type changes; only the click comes after.
        MenuItem ringtone = entry(screen, 0, "Set as ringtone");
        phone(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        settle();
        // Neither refusal sends a ringtone broadcast.
        assertTrue(ringtones.intents.isEmpty());
    }
}
