package com.ixnerio.ikikardesh;

import android.widget.Toast;

final class Audio335522$19
implements Runnable {
    final Audio335522 activity;

    Audio335522$19(Audio335522 audio335522) {
        this.activity = audio335522;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
