/*
 * Listener for a remote status lookup on an Audio335515 screen. Results go to showTrackInfo, and
 * the two parse-failure codes record the address that failed.
 */
package com.ixnerio.ikikardesh;

final class Audio335515_TrackInfoResultListener
    implements RemoteInfoTask.ResultListener
{

    final Audio335515 outer;
	final AudioItem item;

    Audio335515_TrackInfoResultListener(Audio335515 audio, AudioItem item)
    {
        outer = audio;
		this.item = item;
    }

    @Override
    public final void onResult(AudioData audioData)
    {
        // The result is handed to Audio335515 together with the item this listener was created
        // for.
        outer.showTrackInfo(item, audioData);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the address in lastBadHtml; every other code is ignored.
        switch(code)
        {
        case RemoteInfoTask.MALFORMED: 
        case RemoteInfoTask.NOT_A_STATUS_LINE: 
            // Only the latest failing address is kept, and each new one replaces the last.
            outer.lastBadHtml = url;
            break;
        }
    }
}
