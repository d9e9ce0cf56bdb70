package com.ixnerio.ikikardesh;

final class Audio335567$17 implements InfoCallback{
    
    final Audio335567 this$0;
    final AudioItem val$item;
    
    Audio335567$17(Audio335567 audio335567, AudioItem audioitem){
        
        this$0 = audio335567;
        val$item = audioitem;
        
   }
    
    
    @Override
    public final void onInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio335567.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if(info != null){
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else{
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Shoutcast text is always cleared for a plain item. The title and description come from
        // the item itself.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio335567.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio335567.access$5500(this$0);
        this$0.showDialog(2);
   }
}
