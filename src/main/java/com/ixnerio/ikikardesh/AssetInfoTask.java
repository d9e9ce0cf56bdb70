/*
 * Background task that points a MediaMetadataRetriever at a single asset descriptor and reads its
 * tags through FileInfoTask.read. The result, or null on failure, is passed to the callback.
 */
package com.ixnerio.ikikardesh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset of the app, then closes its descriptor.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to the asset's own part of the descriptor's
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            // A failure to open or read the source gives a null result, and that null still
            // reaches the callback.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Failures during release are swallowed, so an exception in the finally block cannot replace
     * the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
