/*
 * Runnable that opens the track info dialog of an Audio335515 screen for one item without any
 * lookup result.
 */
package com.ixnerio.ikikardesh;

final class Audio335515_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio335515 outer;
	final AudioItem item;

    Audio335515_ShowTrackInfoRunnable(Audio335515 audio, AudioItem item)
    {
        outer = audio;
		this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the track-info callback, but only title and description are
        // filled; all other fields are empty.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // Unlike the callback, this clears the pending item before the fields are set rather than
        // after.
        outer.clearPendingTrackInfo();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // The sheet is reset so it opens at the top.
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
