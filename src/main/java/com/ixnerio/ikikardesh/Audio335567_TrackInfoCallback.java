/*
 * Callback that takes the tags read for one item and shows them in the track info dialog of an
 * Audio335567 screen. It first removes dialog 3 and forgets the finished task.
 */
package com.ixnerio.ikikardesh;

final class Audio335567_TrackInfoCallback implements InfoCallback{
    
    final Audio335567 audio;
    final AudioItem item;
    
    Audio335567_TrackInfoCallback(Audio335567 audio, AudioItem item){
        
        this.audio = audio;
        this.item = item;
        
   }
    
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if(info != null){
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else{
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for a plain item. The title and description come from
        // the item itself.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The sheet starts at the top and is marked as showing. The pending item is cleared only
        // after all fields are set, just before showDialog(2).
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackInfo();
        audio.showDialog(2);
   }
}
