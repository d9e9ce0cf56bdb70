/*
 * Runnable that opens the track info dialog of an Audio301238 screen for one item, using only the
 * item's own title and description.
 */
package com.ixnerio.ikikardesh;

/**
 * Fills the same fields as Audio301238_TrackInfoCallback with no track info, but clears the
 * pending item before filling them.
 */
final class Audio301238_ShowTrackInfoRunnable implements Runnable {

	final Audio301238 audio;
	final AudioItem item;
	
	Audio301238_ShowTrackInfoRunnable(Audio301238 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
	
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingTrackInfo();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top and is marked as showing before showDialog(2) is
		// called.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
