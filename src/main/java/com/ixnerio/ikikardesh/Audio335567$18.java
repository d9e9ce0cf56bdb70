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
        Audio335567.access$5300(this.this$0);
        Audio335567.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio335567.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
