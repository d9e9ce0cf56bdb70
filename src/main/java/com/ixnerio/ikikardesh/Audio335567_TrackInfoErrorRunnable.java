/*
 * Runnable that ends an Audio335567 track info lookup with an error message and leaves the
 * trackInfo fields as they were.
 */
package com.ixnerio.ikikardesh;

import android.widget.Toast;

final class Audio335567_TrackInfoErrorRunnable implements Runnable
{
    final Audio335567 audio;

    Audio335567_TrackInfoErrorRunnable(Audio335567 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
