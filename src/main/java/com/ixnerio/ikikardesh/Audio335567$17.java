package com.ixnerio.ikikardesh;

final class Audio335567$17 implements InfoCallback{
    
    final Audio335567 this$0;
    final AudioItem val$item;
    
    Audio335567$17(Audio335567 audio335567, AudioItem audioitem){
        
        this$0 = audio335567;
        val$item = audioitem;
        
   }
    
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.cancelHourglass();
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if(info != null){
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else{
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for a plain item. The title and description come from
        // the item itself.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.cleanTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.setTrackInfoEnabled();
        this$0.showDialog(2);
   }
}
