package com.ixnerio.ikikardesh;

final class Audio335567$16 implements RemoteInfoTask.ResultListener
{
    final Audio335567 this$0;
    
    final AudioItem val$item;
    
    Audio335567$16(Audio335567 audio335567, AudioItem i)
    {
        super();
        this.this$0 = audio335567;
        this.val$item = i;
    }
    
    @Override
    public final void onResult(AudioData audioData)
    {
        // The lookup result is passed on together with the item this listener was made for.
        this.this$0.showTrackInfo(this.val$item, audioData);
    }
    
    @Override
    public final void onError(String error, int errorCode)
    {
        // Only error codes -3 and -1 store the error text in lastErrorHtml. All other codes are
        // dropped.
        if(errorCode != -3 && errorCode != -1)
        {
            return;
        }
        else
        {
            this.this$0.lastErrorHtml = error;
            return;
        }
    }
}
