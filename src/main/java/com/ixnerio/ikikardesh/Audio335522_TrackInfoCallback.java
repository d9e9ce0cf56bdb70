/*
 * Callback that receives the tags read for one item and fills the track info fields of an
 * Audio335522 screen. It then swaps dialog 3 for dialog 2.
 */
package com.ixnerio.ikikardesh;

final class Audio335522_TrackInfoCallback
implements InfoCallback {
    final Audio335522 activity;
    final AudioItem item;

    Audio335522_TrackInfoCallback(Audio335522 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null trackInfo blanks artist, album and
     * year so nothing is left over from an earlier track.
     */
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The finished task is forgotten first, and the pending item is cleared only once every
        // field is set.
        this.activity.clearTrackInfoTask();
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The shoutcast field is always emptied; the tags fill only artist, album and year here.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        // The info fields are all set before showDialog(2).
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearPendingTrackInfo();
        this.activity.showDialog(2);
    }
}
