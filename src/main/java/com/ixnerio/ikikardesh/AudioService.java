/*
 * Owns a single MediaPlayer and the current Playlist, driven by start commands and by bound
 * screens through ServiceBinder. A play request starts a track, resumes a paused one, or, when the
 * wanted list is absent, fires the list's load intent and waits for onPlaylistLoaded. Every track
 * start goes through play, which releases the old player and prepares a new one asynchronously,
 * after which onPrepared, onCompletion and onError move the State. setState mirrors the state into
 * the playlist, broadcasts it, and starts or stops the once-per-second position broadcasts.
 */
package com.ixnerio.ikikardesh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, a file by
 * its path, a URL or a live stream by its address. Screens bind it, hand it their list and send
 * it the play, pause, stop, previous and next actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; Stopped also covers failures and the time
     * before any track.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.ixnerio.ikikardesh.audio.action.";
    private static final String BROADCAST = "com.ixnerio.ikikardesh.broadcast.";
    private static final String EXTRA = "com.ixnerio.ikikardesh.extra.";
    private static final int POSITION_INTERVAL_MS = 1000;

    /**
     * The running service, reached by the playlist managers' hooks.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms at which the next track starts; used once.
     */
    int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean resumeOnLoad;
    /**
     * Id of the list a play request waits for, with pendingIndex the track to start; cleared once
     * that list arrives or its load intent is cancelled.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Sends the current position and reschedules itself each second only while Playing; once the
     * state changes the chain ends, and setState also removes any queued run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * A playlist manager loaded a list (called on its worker thread). A play request that waits
     * for this list plays it now; with resume on load, a new copy of the list being played
     * replaces it and resumes where it was playing.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main looper, so playlistLoaded runs on the thread where onStartCommand
            // runs and the player is created.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager expanded a list into the given one (called on its worker thread). The
     * screens hand the expanded list over themselves, so the service keeps playing until then.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    private void playlistLoaded(Playlist loaded) {
        // Only a list whose id equals the pending one answers a play request; other loads fall
        // through to the resume check.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (resumeOnLoad && loaded.isSameAs(playlist) && state == State.Stopped) {
            setPlaylist(loaded);
            if (loaded.playerState == State.Playing) {
                play(loaded.getCurrentIndex());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action leaves the player as it is.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 stands for no track given.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: its manager loads it and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
                resume();
            } else {
                // Without an index it starts the list's current track, clamped to 0. Example: no
                // index and a current index of -1 play track 0.
                play(index != -1 ? index : Math.max(0, playlist != null ? playlist.getCurrentIndex() : 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Nothing happens with no list or an empty one.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Releasing first keeps at most one MediaPlayer; an invalid index or no list leaves the
        // service Stopped with no current item.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            currentItem = null;
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Track and text are broadcast before preparing, so screens update even when preparation
        // fails.
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or
                // empty folder opens the uri as given.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing is allowed once setDataSource has returned; the player does not need the
                // descriptor open afterwards.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state is Preparing until onPrepared switches it to Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers bad paths, missing assets and player state errors; the message falls back to
            // the exception's text when it has none.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: startIndex 30000 seeks 30 s in; resetting it lets the next prepared track start
        // at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the repeat and shuffle modes say: one track plays again, all tracks wrap to the
     * first, and with repeat off playback stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeat = getRepeatMode();
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            // Replays the same index through play, which builds a new player rather than seeking.
            play(playlist.getCurrentIndex());
        } else if (repeat == Playlist.RepeatMode.OFF && playlist.isLastInOrder()) {
            stop();
        } else {
            // Which track follows, including the wrap with repeat all, is decided by
            // playlist.next.
            playlist.next(Playlist.AdvanceType.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Ignored unless Playing, so a pause while Preparing or Stopped has no effect.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Called from the Paused branch of onStartCommand, where the player still holds the paused
        // track.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Kept in the playlist so a reloaded copy can tell whether it was playing, which
            // playlistLoaded checks.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcaster.sendBroadcast(intent);
        // Removing first keeps a single position chain; running it directly sends one position at
        // once and schedules the next.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            positionUpdater.run();
        }
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the default category, so receivers whose filters name that
        // category receive it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public void seekTo(int ms) {
        // Seeks only while a prepared track is Playing or Paused; the broadcast reports the
        // requested ms, not a position read back from the player.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            player.seekTo(ms);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * A remote track is playing from its address.
     */
    public boolean isStreaming() {
        // isRemote covers both URL and STREAM tracks.
        return state != State.Stopped && currentItem != null && currentItem.isRemote();
    }

    public int getPosition() {
        // -1 means no position: no player, or Preparing or Stopped.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if (player == null || state == State.Preparing || state == State.Stopped) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration the player reports as zero or below is returned as -1 as well.
        return duration > 0 ? duration : -1;
    }
}
