/*
 * Runnable that ends an Audio301238 track info lookup with an error message instead of showing the
 * track info dialog.
 */
package com.ixnerio.ikikardesh;

import android.widget.Toast;

/**
 * Changes no track info fields; it only removes dialog 3 and shows a long toast.
 */
final class Audio301238_TrackInfoErrorRunnable implements Runnable {

	Audio301238_TrackInfoErrorRunnable(Audio301238 audio) {
		super();
		this.audio = audio;
	}
	
	final Audio301238 audio;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
