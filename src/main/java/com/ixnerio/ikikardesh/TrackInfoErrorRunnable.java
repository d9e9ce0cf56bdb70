/*
 * Closes dialog 3 and shows a long toast telling the user that track info could not be fetched.
 */
package com.ixnerio.ikikardesh;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {


   @Override
   public final void run() {activity.removeDialog(3);
   Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   TrackInfoErrorRunnable(final Audio335621 activity) {this.activity = activity;}

  private final Audio335621 activity;
}
