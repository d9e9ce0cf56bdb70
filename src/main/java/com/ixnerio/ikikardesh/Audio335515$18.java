package com.ixnerio.ikikardesh;

// Referenced classes of package com.ixnerio.ikikardesh:
//            Audio335515, AudioItem

final class Audio335515_18
    implements Runnable
{

    final Audio335515 outer;
	final AudioItem item;

    Audio335515_18(Audio335515 audio, AudioItem audioitem)
    {
        outer = audio;
		item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the track-info callback, but only title and description are
        // filled; all other fields are empty.
        outer.removeDialog(3);
        Audio335515.resetTrackInfo(outer);
        Audio335515.prepareTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio335515.bindTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
