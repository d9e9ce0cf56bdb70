/*
 * Reads the artist, album and year tags with MediaMetadataRetriever on a background thread. It
 * hands the TrackInfo, or null when the source can't be read, to the InfoCallback on the main
 * thread. read() is package-visible so other code can use it with a retriever that already has a
 * source. AssetInfoTask.release is called on the retriever whether reading succeeds or not.
 */
package com.ixnerio.ikikardesh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file by its path, or of a remote file by its URL.
 */
public class FileInfoTask extends LoadTask<String, TrackInfo> {

    private final InfoCallback callback;

    public FileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A scheme separator marks a URL, which goes through the overload that takes a header
            // map (empty here). Anything else is taken as a local path.
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any of the three fields can be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
