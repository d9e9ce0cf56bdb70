/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.ixnerio.ikikardesh;

final class ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;

   ShowTrackInfoRunnable(final Audio335621 activity, final AudioItem item) {this.activity = activity;this.item = item;}

   @Override
   public final void run() {activity.removeDialog(3);
   activity.clearTrackInfoTask();
   activity.clearPendingTrackInfo();
   activity.trackInfoTitle = item.title;
   // No lookup result is used here, so these fields are cleared rather than left from an earlier
   // track.
   activity.trackInfoArtist = "";
   activity.trackInfoAlbum = "";
   activity.trackInfoYear = "";
   activity.trackInfoShoutcast = "";
   activity.trackInfoDescription = item.description;
   activity.resetTrackInfoScroll();
   activity.showingTrackInfo = true;
   activity.showDialog(2);
   }

  private final Audio335621 activity;
}
