package com.ixnerio.ikikardesh;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
   final AudioItem item;

   TrackInfoResultListener(final Audio335621 activity, final AudioItem item) {this.activity = activity;this.item = item;}

   @Override
   public final void onResult(final AudioData data) {activity.showTrackInfo(item, data);
   }

   /**
    * Only codes -3 and -1 keep the returned HTML as lastBadHtml. Other codes are ignored.
    */
   @Override
   public final void onError(final String html, final int code) {if (code == -3 || code == -1) {
         activity.lastBadHtml = html;
      }
   }

  private final Audio335621 activity;
}
