/*
 * Runnable that ends an Audio335515 track info lookup with a long error toast and leaves the info
 * fields untouched.
 */
package com.ixnerio.ikikardesh;

import android.widget.Toast;

final class Audio335515_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio335515 outer;

    Audio335515_TrackInfoErrorRunnable(Audio335515 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
