/*
 * Listener for a remote status lookup on an Audio335522 screen, which hands a result to
 * showTrackInfo together with its item.
 */
package com.ixnerio.ikikardesh;

final class Audio335522_TrackInfoResultListener
implements RemoteInfoTask.ResultListener {
    final Audio335522 activity;
    final AudioItem item;

    Audio335522_TrackInfoResultListener(Audio335522 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onResult(AudioData audioData) {
        this.activity.showTrackInfo(this.item, audioData);
    }

    /**
     * Only codes -3 and -1 keep the address in lastBadHtml. All other error codes are ignored.
     */
    @Override
	public final void onError(String url, int code) {
        if (code != RemoteInfoTask.MALFORMED && code != RemoteInfoTask.NOT_A_STATUS_LINE) {
            return;
        }
        // Each recorded failure replaces the previous address, so only the latest is kept.
        this.activity.lastBadHtml = url;
    }
}
