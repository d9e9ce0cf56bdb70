package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio301238Test {

    private TestSupport.Host host;
    private AudioService service;

    @Before
    public void setUp() {
        TestSupport.resetLocalBroadcasts();
        host = new TestSupport.Host();
        service = host.startAudioService();
    }

    private ActivityController<Audio301238> open() {
        ActivityController<Audio301238> controller = Robolectric.buildActivity(Audio301238.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void settle() {
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Audio301238 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio301238 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openingShowsTitleAndTracks() {
        Audio301238 screen = open().get();
        assertEquals("Morning Radio", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("Morning Tone", TestSupport.rowTitle(list, 0));
        assertEquals("Live Radio", TestSupport.rowTitle(list, 2));
        // The list came through the manager, which saved it after expanding it.
        assertTrue(screen.getFileStreamPath("Audio301238_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        Audio301238 screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        TestSupport.row(list, 1).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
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
        assertEquals("Live Radio", service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals("Evening Tone", service.getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        settle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertTrue(service.isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreSetByButtonsAndMenuAndKept() {
        ActivityController<Audio301238> controller = open();
        Audio301238 screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();

        Audio301238 again = open().get();
        TestSupport.row(again.findViewById(R.id.recycler), 0).performClick();
        settle();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        Audio301238 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Ikikardesh", shared.getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView list = screen.findViewById(R.id.recycler);
        screen.onContextItemSelected(TestSupport.contextMenuItem(TestSupport.row(list, 2), "Share"));
        assertEquals("Listening to Live Radio http://localhost:8000/live", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.row(list, 0).performClick();
        settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio301238 screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        Playlist before = Audio301238_PlaylistManager.getCurrentPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await(() -> Audio301238_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
                && Audio301238_PlaylistManager.getCurrentPlaylist() != before);
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Evening Tone", TestSupport.rowTitle(list, 1));
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackRestoresIt() {
        ActivityController<Audio301238> controller = open();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        TestSupport.row(list, 1).performClick();
        settle();
        controller.pause().stop().destroy();
        settle();
        service.setPlaylist(null);

        Audio301238 again = open().get();
        RecyclerView restored = again.findViewById(R.id.recycler);
        assertTrue(TestSupport.row(restored, 1).isSelected());
        assertFalse(TestSupport.row(restored, 0).isSelected());
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() {
        Audio301238 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
