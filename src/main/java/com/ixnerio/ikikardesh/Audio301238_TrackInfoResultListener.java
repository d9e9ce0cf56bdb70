/*
 * Listener for a remote status lookup on an Audio301238 screen. A result goes to showTrackInfo
 * together with the stored item, and the two parse-failure codes remember the address that failed.
 */
package com.ixnerio.ikikardesh;

/**
 * Shows the loaded data for the item it was created with.
 */
final class Audio301238_TrackInfoResultListener implements RemoteInfoTask.ResultListener {

	Audio301238_TrackInfoResultListener(Audio301238 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	final Audio301238 audio;
	final AudioItem item;
	
	@Override
	public final void onResult(AudioData audioData) {
		audio.showTrackInfo(item, audioData);
	}
	@Override
	public final void onError(String url, int responseCode) { switch (responseCode) {
		// Only codes -3 and -1 keep the address in lastBadHtml; other codes are ignored.
		case RemoteInfoTask.MALFORMED:
		case RemoteInfoTask.NOT_A_STATUS_LINE:
			// lastBadHtml holds one address at a time, so a newer failure replaces the older one.
			audio.lastBadHtml = url;
			break;
	}}
}
