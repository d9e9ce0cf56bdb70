/*
 * Contract through which FileInfoTask delivers its result once reading ends.
 */
package com.ixnerio.ikikardesh;

/**
 * Receives a file's tags on the main thread; null when nothing could be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
