/*
 * Reports the player type. The context is ignored and the answer is always STREAM.
 */
package com.ixnerio.ikikardesh;

import android.content.Context;

/**
 * Playback preferences. Streaming is the only player the app has.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
