package com.ixnerio.ikikardesh;

import android.widget.Toast;

final class Audio335567$19 implements Runnable
{
    final Audio335567 this$0;

    Audio335567$19(Audio335567 audio335567)
    {
        super();
        this.this$0 = audio335567;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
