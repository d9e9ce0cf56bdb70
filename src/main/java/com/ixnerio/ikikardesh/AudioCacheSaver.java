/*
 * Writes a registered cache map back to its file on a foreground IntentService worker and answers
 * with a local broadcast whose action ends in SAVED or ERROR, carrying the file name. The map is
 * looked up by name in AudioCacheService, so it must be registered before the save request is
 * handled; workerNotification is shared with AudioCacheUpdater.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file. Started in the foreground by
 * AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground under this notification while the service handles its queue.
        startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
    }

    static android.app.Notification workerNotification(android.content.Context context) {
        // Posts on the "audio_cache" notification channel, which has to exist on systems that
        // require channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Stays ERROR both when no map is registered under the name and when writing fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
