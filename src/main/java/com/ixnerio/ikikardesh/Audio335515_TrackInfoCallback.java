/*
 * Callback that takes the tags read for one item and shows them in the track info dialog of an
 * Audio335515 screen, together with the item's title and description.
 */
package com.ixnerio.ikikardesh;

final class Audio335515_TrackInfoCallback
    implements InfoCallback
{

    final Audio335515 outer;
	final AudioItem item;

    Audio335515_TrackInfoCallback(Audio335515 audio, AudioItem item)
    {
        outer = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog(3);
        // The finished task is forgotten at once, while the pending item is kept until all fields
        // are filled.
        outer.clearTrackInfoTask();
        outer.infoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than staying
        // null.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The shoutcast field is always emptied; only artist, album and year come from the tags.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingTrackInfo();
        outer.showDialog(2);
    }
}
