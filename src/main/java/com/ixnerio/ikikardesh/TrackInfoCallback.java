/*
 * Takes a track-info lookup result and fills the activity's fields, with title and description
 * from the item and artist, album and year from the result, then replaces dialog 3 with dialog 2.
 */
package com.ixnerio.ikikardesh;

final class TrackInfoCallback implements InfoCallback {
   final AudioItem item;

   TrackInfoCallback(final Audio335621 activity, final AudioItem item) {this.activity = activity;this.item = item;}

   @Override
   public final void onTrackInfo(final TrackInfo info) {activity.removeDialog(3);
   activity.clearTrackInfoTask();
   activity.trackInfoTitle = item.title;
   if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
   }
   else {
      // A null result blanks these three fields, so values from an earlier track are not shown.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
   }
   activity.trackInfoShoutcast = "";
   activity.trackInfoDescription = item.description;
   activity.resetTrackInfoScroll();
   activity.showingTrackInfo = true;
   activity.clearPendingTrackInfo();
   activity.showDialog(2);
   }

  private final Audio335621 activity;
}
