/*
 * Runnable that ends an Audio335522 track info lookup by removing dialog 3 and showing a long
 * error toast. The info fields stay as they were.
 */
package com.ixnerio.ikikardesh;

import android.widget.Toast;

final class Audio335522_TrackInfoErrorRunnable
implements Runnable {
    final Audio335522 activity;

    Audio335522_TrackInfoErrorRunnable(Audio335522 activity) {
        this.activity = activity;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
