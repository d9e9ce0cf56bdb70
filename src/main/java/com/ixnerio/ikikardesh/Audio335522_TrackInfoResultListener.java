package com.ixnerio.ikikardesh;

final class Audio335522_TrackInfoResultListener
implements RemoteInfoTask.ResultListener {
    final Audio335522 activity;
    final AudioItem item;

    Audio335522_TrackInfoResultListener(Audio335522 audio335522, AudioItem audioItem) {
        this.activity = audio335522;
        this.item = audioItem;
    }

    @Override
	public final void onResult(AudioData audioData) {
        this.activity.showTrackInfo(this.item, audioData);
    }

    /**
     * Only codes -3 and -1 keep the string in lastBadHtml. All other error codes are ignored.
     */
    @Override
	public final void onError(String string, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastBadHtml = string;
    }
}
