/*
 * Callback that receives the tag lookup result for one item and shows it in dialog 2 of an
 * Audio301238 screen. It first removes dialog 3 and forgets the finished task.
 */
package com.ixnerio.ikikardesh;

final class Audio301238_TrackInfoCallback implements InfoCallback {

	Audio301238_TrackInfoCallback(Audio301238 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	final Audio301238 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Title and description always come from the item, and the shoutcast field is always
		// cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();
		// The pending item is cleared only after every field is filled, just before the dialog is
		// shown.
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfo();
		audio.showDialog(2);
	}
}
