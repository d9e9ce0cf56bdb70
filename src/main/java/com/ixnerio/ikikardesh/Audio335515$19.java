package com.ixnerio.ikikardesh;

import android.widget.Toast;

// Referenced classes of package com.ixnerio.ikikardesh:
//            Audio335515

final class Audio335515$19
    implements Runnable
{

    final Audio335515 outer;

    Audio335515$19(Audio335515 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
