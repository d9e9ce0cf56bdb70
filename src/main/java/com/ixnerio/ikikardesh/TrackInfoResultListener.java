/*
 * Passes a remote lookup result to the activity's showTrackInfo, and on error records the failing
 * URL in lastBadHtml, but only for the MALFORMED and NOT_A_STATUS_LINE codes.
 */
package com.ixnerio.ikikardesh;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
   final AudioItem item;

   TrackInfoResultListener(final Audio335621 activity, final AudioItem item) {this.activity = activity;this.item = item;}

   @Override
   public final void onResult(final AudioData data) {activity.showTrackInfo(item, data);
   }

   /**
    * Only codes -3 and -1 keep the address as lastBadHtml. Other codes are ignored.
    */
   @Override
   public final void onError(final String url, final int code) {if (code == RemoteInfoTask.MALFORMED || code == RemoteInfoTask.NOT_A_STATUS_LINE) {
         // Any other error code leaves lastBadHtml unchanged.
         activity.lastBadHtml = url;
      }
   }

  private final Audio335621 activity;
}
