package com.ixnerio.ikikardesh;

final class Audio335567$18 implements Runnable
{
    final Audio335567 this$0;

    final AudioItem val$item;

    Audio335567$18(Audio335567 audio335567, AudioItem i)
    {
        super();
        this.this$0 = audio335567;
        this.val$item = i;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as a successful lookup, but leaves artist, album, year and
        // shoutcast empty, then shows dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.cancelHourglass();
        this.this$0.setTrackInfoEnabled();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.cleanTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
