/*
 * Runnable that opens the track info dialog of an Audio335567 screen for one item with no lookup
 * result. It first drops dialog 3, the task and the pending item.
 */
package com.ixnerio.ikikardesh;

final class Audio335567_ShowTrackInfoRunnable implements Runnable
{
    final Audio335567 audio;

    final AudioItem item;

    Audio335567_ShowTrackInfoRunnable(Audio335567 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a successful lookup, but leaves artist, album, year and
        // shoutcast empty, then shows dialog 2.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        // The pending item is cleared before the fields are filled, whereas the callback clears it
        // just before showing the dialog.
        this.audio.clearPendingTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
