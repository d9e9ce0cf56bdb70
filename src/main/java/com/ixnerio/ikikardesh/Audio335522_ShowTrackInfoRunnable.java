/*
 * Runnable that shows the track info dialog of an Audio335522 screen for one item without any
 * lookup result. It first drops the lookup task and the pending item.
 */
package com.ixnerio.ikikardesh;

final class Audio335522_ShowTrackInfoRunnable
implements Runnable {
    final Audio335522 activity;
    final AudioItem item;

    Audio335522_ShowTrackInfoRunnable(Audio335522 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same display as the track-info callback but with no lookup result. Every field except title
     * and description is cleared so no earlier values remain.
     */
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // The pending item is cleared here before the fields are set, whereas the callback clears
        // it just before showing the dialog.
        this.activity.clearPendingTrackInfo();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
