package com.ixnerio.ikikardesh;

// Referenced classes of package com.ixnerio.ikikardesh:
//            Audio335515, RemoteInfoTask, AudioItem, AudioData

final class Audio335515$16
    implements RemoteInfoTask.ResultListener
{

    final Audio335515 outer;
	final AudioItem item;

    Audio335515$16(Audio335515 audio, AudioItem audioitem)
    {
        outer = audio;
		item = audioitem;
    }

    @Override
    public final void onResult(AudioData dataresult)
    {
        // The result is handed to Audio335515 together with the item this listener was created
        // for.
        outer.showTrackInfo(item, dataresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message in lastBadHtml; every other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }
}
