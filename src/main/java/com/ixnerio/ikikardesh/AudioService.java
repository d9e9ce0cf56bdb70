package com.ixnerio.ikikardesh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * A playlist manager loaded a list (called on its worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager replaced the given list with its expansion (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist old) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
