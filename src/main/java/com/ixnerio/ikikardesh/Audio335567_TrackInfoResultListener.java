/*
 * Listener for a remote status lookup on an Audio335567 screen. Results are shown through
 * showTrackInfo, and the two parse-failure codes keep the address that failed.
 */
package com.ixnerio.ikikardesh;

final class Audio335567_TrackInfoResultListener implements RemoteInfoTask.ResultListener
{
    final Audio335567 audio;
    
    final AudioItem item;
    
    Audio335567_TrackInfoResultListener(Audio335567 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(AudioData audioData)
    {
        // The lookup result is passed on together with the item this listener was made for.
        this.audio.showTrackInfo(this.item, audioData);
    }
    
    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 store the address in lastErrorHtml. All other codes are
        // dropped.
        if(errorCode != RemoteInfoTask.MALFORMED && errorCode != RemoteInfoTask.NOT_A_STATUS_LINE)
        {
            return;
        }
        else
        {
            // Only the latest failing address is kept, and a new failure replaces the older one.
            this.audio.lastErrorHtml = url;
            return;
        }
    }
}
