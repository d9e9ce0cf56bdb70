package com.ixnerio.ikikardesh;

final class Audio335515_TrackInfoCallback
    implements InfoCallback
{

    final Audio335515 outer;
	final AudioItem item;

    Audio335515_TrackInfoCallback(Audio335515 audio, AudioItem audioitem)
    {
        outer = audio;
		item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.infoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than staying
        // null.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingTrackInfo();
        outer.showDialog(2);
    }
}
