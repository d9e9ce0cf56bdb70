/*
 * Marks one finished download in a cache map file and saves it, on a foreground IntentService
 * worker, then answers with a local broadcast. The registered in-memory map is updated when there
 * is one, else the file is loaded, or a new map is started when the file does not exist yet. The
 * answer's action ends in SAVED or ERROR and always carries the key; only a SAVED answer carries
 * the path and the autoplay flag and pending intent passed in.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map that is not the current one: in the map file
 * AUDIO_CACHE_FILENAME it marks KEY available at PATH and saves the file. Started in the
 * foreground by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.ixnerio.ikikardesh.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // Starts as the ERROR answer; the action is switched only after save succeeds.
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first recorded download creates
                    // the file; a corrupt file still fails with IOException.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, availability and status are all set before the single save, so the file holds
            // the three together.
            map.setFilepath(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            answer.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            answer.putExtra(PREFIX + "extra.PATH", path);
            // The autoplay extras are passed through for the receiver; an absent flag reads as
            // false.
            answer.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            answer.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", intent.<android.app.PendingIntent>getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
