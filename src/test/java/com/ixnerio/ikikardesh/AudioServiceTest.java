/*
 * Drives AudioService directly through onStartCommand, using a playlist built from the Audio335515
 * resource arrays. ShadowMediaPlayer makes every track 10 s long. After each command the main
 * looper is idled so queued player callbacks and broadcasts run. States are read back from the
 * recorded STATE_CHANGED broadcasts in order. The tests cover playing a chosen track, pause,
 * resume, seek, next, previous and stop, end-of-track handling under each repeat mode, and a data
 * source that fails to open.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BROADCAST = "com.ixnerio.ikikardesh.broadcast.";
    private static final String EXTRA = "com.ixnerio.ikikardesh.extra.";
    private Application context;
    private AudioService service;
    private Playlist playlist;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host's media player: every track lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        recorder = new TestSupport.Recorder(context, BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.Builder(context).withResources(context, R.array.Audio335515_track_files,
                R.array.Audio335515_track_titles, R.array.Audio335515_track_descriptions, R.array.Audio335515_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out TRACK_INDEX, so the service keeps its current track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the callbacks queued on the main looper before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private void playToTheEnd() {
        // 10.5 s covers one whole 10 s track plus a margin for the completion handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
    }

    @Test
    public void playsTheChosenTrack() {
        send(service.getPlayAction(), 1);
        // Starting a track always passes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("High Noon", service.getNowPlayingText());
        assertEquals("High Noon", recorder.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(10000, service.getDuration());

        recorder.intents.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2 s the player position is at least 2000 ms, and a POSITION_CHANGED of at least
        // 1000 ms has been sent.
        assertTrue(recorder.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 1000);
        assertTrue(service.getPosition() >= 2000);
    }

    @Test
    public void pauseResumeStopSeekNextAndPrevious() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play on the paused track resumes it, so no second Preparing appears.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        service.seekTo(7000);
        assertEquals(7000, recorder.await(i -> i.getIntExtra(EXTRA + "SEEK_POSITION", 0) == 7000).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(7000, service.getPosition());

        send(service.getNextAction(), -1);
        // The expected titles come from the Audio335515 track arrays.
        assertEquals("High Noon", service.getNowPlayingText());
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals("Dusk", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // ONE_TRACK replays track 2 when it ends.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        // ALL_TRACKS wraps from the last track back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToTheEnd();
        // With OFF, playback steps from 0 to 1 to 2 and stops after the last track ends, keeping
        // index 2.
        assertEquals(1, playlist.getCurrentIndex());
        playToTheEnd();
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void failingDataSourceGivesErrorAndStopped() {
        Playlist.Builder builder = new Playlist.Builder(context);
        Playlist remote = builder.build();
        // ShadowMediaPlayer throws this IOException when the url is set as data source; its
        // message becomes the ERROR_MESSAGE extra.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/none.mp3"), new IOException("unreachable"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", null);
        remote = expander.addTracks(new String[]{"http://127.0.0.1:9/none.mp3"}, new String[]{"Gone"}, new String[]{""},
                new String[]{"url"}).build();
        service.setPlaylist(remote);

        send(service.getPlayAction(), 0);
        assertEquals("unreachable", recorder.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertFalse(service.isStreaming());
        assertEquals("Stopped", states().get(states().size() - 1));
    }
}
