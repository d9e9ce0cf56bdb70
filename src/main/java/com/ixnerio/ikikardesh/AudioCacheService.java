/*
 * Runs the audio cache as an Android service that holds the current cache map: download status,
 * availability and file path per key. Downloads, saves, loads and cross-map updates are handed to
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their
 * results come back as local broadcasts to four inner receivers, which update the map and counters
 * and re-broadcast this service's own actions. State shared by the receivers and methods:
 * cacheMap, currentFilename, the savingFilename and loadingFilename guards, activeDownloads with
 * pendingDownloads, and lastChangedTime against lastSavedTime. onCreate must run before anything
 * broadcasts, because it sets broadcaster, attaches the status listener and registers the
 * receivers. A foreground notification is shown while downloads are active and removed when the
 * count drops to zero.
 */
package com.ixnerio.ikikardesh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this service by binding (onBind wraps it in a ServiceBinder) or by starting it
 * with one of the ACTION_ intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements ServiceLink {

    /**
     * Handles AudioCacheSaver results, but only for the file named in savingFilename. Every
     * handled outcome clears savingFilename, so a later save of that file can start, and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A finished save is the only outcome that advances lastSavedTime, so
            // hasUnsavedChanges turns false until the next change.
            if ("com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A result for another file is ignored. This happens when saveFile or startSaver
                // has since replaced savingFilename with a different name.
                if ((filename != null) && (filename.equals(savingFilename))) {

                    // Changes made after this moment are newer than lastSavedTime and will be
                    // saved again by saveIfModified.
                    lastSavedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(savedIntent);

                    // saveFile and startSaver skip any name equal to savingFilename, so clearing
                    // it here re-enables saving this file.
                    savingFilename = "";

                    // The queued load runs only after the save has finished, so the file is not
                    // read while it is being written.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {

                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            } else if ("com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(savingFilename))) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {

                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            } else if ("com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(savingFilename))) {

                    broadcastError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {

                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load. Merge-and-delete loads, started by
     * loadAndMerge, fold a stored map into the current one. Normal loads, started by loadFile,
     * make the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // For a normal load, the result must name currentFilename; it is not compared with
            // loadingFilename.
            if ("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.length() > 0)) {

                    // The flag is echoed back by the loader from the request built in
                    // loadAndMerge.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (mergeAndDelete) {

                        boolean merged = false;

                        // The current file is never merged into itself and deleted.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {

                            // Only a map that is already registered under this name gets merged.
                            AudioCacheMap map = findMap(filename);

                            // If nothing is registered under the name, nothing is merged and no
                            // broadcast is sent.
                            if (map != null) {

                                // The loaded map is rewired to this service's listeners, because
                                // it is about to become current.
                                map.fileDeletedListener = mapListener;
                                map.statusListener = broadcastingListener;

                                // Don't merge this map with itself, or if there's nothing to merge it with.
                                if ((map != cacheMap) && (cacheMap != null)) {

                                    // The current map's entries go into the loaded map, not the
                                    // other way round; the loaded map then replaces cacheMap.
                                    map.merge(cacheMap);
                                }

                                // From here the loaded map is the current map, but it stays under
                                // the current filename rather than the loaded file's name.
                                cacheMap = map;

                                // Register the merged map under the current filename.
                                registerMap(currentFilename, cacheMap);

                                // Get rid of the local map file, now that it has been merged.
                                File file = getFileStreamPath(filename);
                                // The absolute path is taken now because the deletion runs
                                // asynchronously in FileDeleteTask.
                                String absolutePath = file.getAbsolutePath();

                                // The deletion result is ignored, and the not-found mark below is
                                // set whether or not the file could be deleted.
                                if (file.exists()) {

                                    (new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDelete(boolean success) { }
                                    })).execute(absolutePath);
                                }

                                // Mark the file as not found, so that it won't be merged again.
                                markNotFound(AudioCacheService.this, filename);

                                // Dropping the registry entry makes findMap(filename) return null,
                                // so the merged map is reachable only under currentFilename.
                                if (cacheMaps != null) {

                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // Setting lastChangedTime makes saveIfModified write the merged map under
                        // currentFilename at the next save point.
                        if (merged) {

                            lastChangedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {

                        // Switch to the map that's just been loaded, merging the previous one into it.
                        selectFile(filename, true);

                        // loadFile already clears the queue when it starts this file; this covers
                        // a queue set while the load was running.
                        if (filename.equals(queuedFilename)) {

                            queuedFilename = "";
                        }

                        // The newly selected map counts as changed, so it is saved under
                        // currentFilename by the next saveIfModified.
                        lastChangedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // loadingFilename is cleared only after selectFile. If selectFile finds no
                        // registered map and calls loadFile for the same name, the equality guard
                        // there stops a second load.
                        loadingFilename = "";
                    }
                }

            } else if ("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // A cancel for a load that is no longer tracked is dropped without a broadcast.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(loadingFilename))) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if ("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // The loader reports the name it could not find; the merge flag tells which kind
                // of request it was.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This is not an error if we were to merge and delete the requested map, because when
                // that is done, we make note that a particular map could not be found.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Marking the name stops loadAndMerge from requesting this file again. No error is
                // broadcast for this case.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else if ((filename != null) && (filename.equals(loadingFilename))) {

                    broadcastError();

                    loadingFilename = "";
                }

            } else if ("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Errors in merge-and-delete loads are dropped silently; only a failure of the
                // tracked normal load is reported.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (!mergeAndDelete) {

                    if ((filename != null) && (filename.equals(loadingFilename))) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra names the map the download was
     * started for, set in download and cancelDownload. An event counts when that name is
     * currentFilename or when the current map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // Example: a download started while map "a" was current and finished after switching
            // to "b" gives isCurrent false. It is still handled if the "b" map has the key.
            boolean isCurrent = ((filename != null) && (filename.equals(currentFilename)));

            if ("com.ixnerio.ikikardesh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    // cacheMap is dereferenced without a null check; it is null only after
                    // onDestroy, which unregisters this receiver first.
                    if (isCurrent || (cacheMap.has(fromUri))) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Recording the key as pending lets the completion handlers here and in
                        // AudioCacheUpdaterReceiver decrement activeDownloads even if the current
                        // map changes before the download ends.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING_ACTION);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);

                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This is a separate if, so after a DOWNLOADING event the action is also tested
            // against the chain below, where nothing matches.
            if ("com.ixnerio.ikikardesh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isCurrent || (cacheMap.has(fromUri))) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The map marks the key available before the status changes, so listeners
                        // reacting to DOWNLOADED already see the file as cached.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        // The autoplay request travels with the download intent as a
                        // PendingIntent. A cancelled PendingIntent is ignored.
                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Only decrement activeDownloads if the download belongs to the current map
                        // or is still pending on this instance.
                        boolean update = ((isCurrent) || (isPendingDownload(fromUri)));

                        // update was computed before this removal, because afterwards
                        // isPendingDownload(fromUri) would be false and the count would not drop.
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {

                                // The set is nulled when empty; isPendingDownload treats null as
                                // empty, and addPendingDownload creates a new set.
                                pendingDownloads = null;
                            }
                        }

                        // Clients are told of the finished download before the counter decides
                        // whether the foreground notification goes away.
                        broadcastDownloaded(fromUri, toPath);

                        if (update) {

                            // Example: two downloads started give activeDownloads 2. The first
                            // completion makes it 1; the second makes it 0, which saves the map if
                            // it changed and removes the foreground notification.
                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                // Clamped so more completions than starts can't leave a negative
                                // count that would keep later downloads from stopping the
                                // foreground state.
                                activeDownloads = 0;

                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download started for another map is also recorded in that map's stored
                    // file, through AudioCacheUpdater's SET_DOWNLOADED action. This runs even when
                    // the current map also has the key.
                    if (!isCurrent) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((filename != null) && (filename.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {

                            Intent updateIntent = new Intent("com.ixnerio.ikikardesh.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {

                                // The original extras, including any autoplay flag and
                                // PendingIntent, are copied first and then joined by the map name,
                                // key and path the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);

                            // The updater's SAVED, CANCELLED and ERROR broadcasts come back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.ixnerio.ikikardesh.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isCurrent || (cacheMap.has(fromUri))) {

                        // Missing sizes default to 0, which gives an empty progress bar.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String toFile = "";

                        if (toPath != null) {

                            // Keeps only the last path segment for the notification text, for
                            // example "/files/audio_cache/a.mp3" gives "a.mp3". A backslash is
                            // tried if there is no slash, and the whole path is used if there is
                            // neither.
                            int sep = toPath.lastIndexOf('/');
                            if (sep < 0) sep = toPath.lastIndexOf('\\');
                            toFile = (sep < 0)? toPath : toPath.substring(sep + 1);
                        }

                        // The shared builder from buildNotification is reused, so this text and
                        // progress stay on it until the next update.
                        Notification notification = buildNotification().setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under NOTIFICATION_ID replaces the notification that download
                        // passed to startForeground.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }

            } else if ("com.ixnerio.ikikardesh.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    // Handle downloads of the current map as well as keys that the loaded map knows.
                    if (isCurrent || (cacheMap.has(fromUri))) {

                        // The status is updated even when the download is not counted here, so
                        // listeners always see the cancellation.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only decrement activeDownloads if the download belongs to the current map
                        // or is still pending on this instance.
                        if ((isCurrent) || (isPendingDownload(fromUri))) {

                            // The pending entry is removed before the decrement, so a later
                            // updater result for the same key does not decrement again.
                            if (pendingDownloads != null) {

                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;
                                }
                            }

                            // Same countdown as for a finished download: reaching zero saves
                            // changes and leaves the foreground state.
                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.ixnerio.ikikardesh.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    // Handle downloads of the current map as well as keys that the loaded map knows.
                    if (isCurrent || (cacheMap.has(fromUri))) {

                        // The status is set before the broadcast, so clients reacting to the error
                        // already see ERROR in the map.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A message from the downloader is forwarded with the key; without one,
                        // only the generic error without a file is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {

                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);

                            broadcaster.sendBroadcast(errorIntent);

                        } else {

                            broadcastError();
                        }

                        // Only decrement activeDownloads if the download belongs to the current map
                        // or is still pending on this instance.
                        if ((isCurrent) || (isPendingDownload(fromUri))) {

                            // The pending entry is cleared before decrementing, as in the other
                            // completion paths.
                            if (pendingDownloads != null) {

                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater run started by FileDownloaderReceiver for downloads
     * of other maps. Only keys still pending on this instance affect activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixnerio.ikikardesh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // The updater reports the key under EXTRA_KEY, not EXTRA_FROM_URI, matching the
                // extras set when it was started.
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    // The autoplay extras come from the copy of the download intent's extras made
                    // before starting the updater.
                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {

                            try {

                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // isPendingDownload returning true guarantees pendingDownloads is non-null
                    // here.
                    if (isPendingDownload(fromUri)) {

                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {

                            pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfModified();

                            stopForeground(true);
                        }

                    } else {

                        // A key that is no longer pending is still announced as downloaded, but
                        // the counter is left unchanged.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.ixnerio.ikikardesh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled update is not broadcast; only the pending bookkeeping and the
                // countdown run.
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isPendingDownload(fromUri)) {

                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {

                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.ixnerio.ikikardesh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Update errors are not broadcast either; they only release the pending slot.
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isPendingDownload(fromUri)) {

                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {

                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Process-wide registry of maps by filename, shared by all instances of this service and
     * created on first registration. It is a ConcurrentHashMap, which rejects null keys and
     * values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers the map under a name, or removes the name when map is null. Null or empty names
     * are ignored, which keeps null keys out of the ConcurrentHashMap.
     */
    public static void registerMap(String filename, AudioCacheMap map) {

        if ((filename != null) && (filename.length() > 0)) {

            if (cacheMaps == null) {

                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {

                if (map != null) {

                    cacheMaps.put(filename, map);

                } else {

                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findMap(String filename) {

        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {

            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Sets a "notfound_" plus filename flag in the "AudioCacheService" preferences, which
     * loadAndMerge reads to skip that file. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {

        if ((filename != null) && (filename.length() > 0)) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {

                    edit.putBoolean("notfound_" + filename, true);

                    edit.apply();
                }
            }
        }
    }

    /**
     * The current map; package-private and set to null by onDestroy.
     */
    AudioCacheMap cacheMap;
    /**
     * An empty name means no map has been selected yet; switchFile then merges the existing
     * entries into the first file chosen.
     */
    private String currentFilename = "";

    private String queuedFilename = "";

    /**
     * Name of the save in flight. It is null until onCreate registers the saver receiver and sets
     * it to "".
     */
    private String savingFilename;

    /**
     * Name of the normal load in flight, used by loadFile to skip duplicate requests.
     * Merge-and-delete loads are not tracked here.
     */
    private String loadingFilename;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns file deletions reported by a map into DELETED broadcasts, or into error broadcasts
     * carrying the path in the message.
     */
    private AudioCacheMap.FileDeletedListener mapListener = new AudioCacheMap.FileDeletedListener() {

        @Override
        public final void onFileDeleted(String key, String path, boolean success) {

            if (success) {

                broadcastDeleted(key, path);

            } else {

                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current. Each status change marks the cache changed and is
     * re-broadcast to local receivers.
     */
    private ServiceLink.CacheStatusListener broadcastingListener;

    private ServiceLink.CacheStatusListener clientListener;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with lastSavedTime by hasUnsavedChanges; both are wall-clock milliseconds.
     */
    private long lastChangedTime;

    private long lastSavedTime;

    /**
     * Downloads started by download and not yet finished, cancelled or failed. Reaching zero
     * triggers a save and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Keys whose completion must still decrement activeDownloads, even if they finish under
     * another map. Null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate; every broadcast helper uses it, so none may run earlier.
     */
    LocalBroadcastManager broadcaster;

    /**
     * The map and listener are built here, but the listener is attached to the map only in
     * onCreate, after broadcaster exists.
     */
    public AudioCacheService() {

        cacheMap = new AudioCacheMap(mapListener);

        broadcastingListener = new ServiceLink.CacheStatusListener() {

            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {

                // Any status change makes the map count as modified for saveIfModified.
                lastChangedTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction(BROADCAST_CACHE_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, key);

                broadcaster.sendBroadcast(intent);

                if (clientListener != null) {

                    clientListener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Actions accepted by onStartCommand; the public ones can be used by other classes to start
     * the service.
     */
    public static final String ACTION_START = "com.ixnerio.ikikardesh.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE = "com.ixnerio.ikikardesh.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE = "com.ixnerio.ikikardesh.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_SET_ITEM = "com.ixnerio.ikikardesh.AudioCache.action.SET_ITEM";

    private static final String ACTION_DOWNLOAD = "com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD";

    private static final String ACTION_DELETE = "com.ixnerio.ikikardesh.AudioCache.action.DELETE";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String BROADCAST_CACHE_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_DELETED_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.DELETED";

    private static final String BROADCAST_ERROR_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_SAVED_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.SAVED";

    private static final String BROADCAST_DOWNLOADING_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.DOWNLOADING";

    private static final String BROADCAST_DOWNLOADED_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.DOWNLOADED";

    private static final String BROADCAST_LOADED_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.LOADED";

    private static final String BROADCAST_CANCELLED_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.CANCELLED";

    private static final String BROADCAST_ALREADY_IN_CACHE_ACTION = "com.ixnerio.ikikardesh.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String EXTRA_AUTOPLAY = "com.ixnerio.ikikardesh.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixnerio.ikikardesh.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_STATUS = "com.ixnerio.ikikardesh.extra.STATUS";

    private static final String EXTRA_FILE = "com.ixnerio.ikikardesh.extra.FILE";

    public static final String EXTRA_FILENAME = "com.ixnerio.ikikardesh.extra.FILENAME";

    private static final String EXTRA_FROM_URI = "com.ixnerio.ikikardesh.extra.FROM_URI";

    private static final String EXTRA_TO_PATH = "com.ixnerio.ikikardesh.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER = "com.ixnerio.ikikardesh.extra.ACCEPT_HEADER";

    private static final String EXTRA_OVERWRITE = "com.ixnerio.ikikardesh.extra.OVERWRITE";

    /**
     * Name of the map a download belongs to; the receivers compare it with currentFilename.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixnerio.ikikardesh.extra.AUDIO_CACHE_FILENAME";

    /**
     * Tells AudioCacheLoader and its result broadcasts that a load is a merge-and-delete request
     * from loadAndMerge.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixnerio.ikikardesh.extra.MERGE_AND_DELETE";

    private static final String EXTRA_ERROR_MESSAGE = "com.ixnerio.ikikardesh.extra.ERROR_MESSAGE";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixnerio.ikikardesh.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_ONLY_IF_CHANGED = "com.ixnerio.ikikardesh.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_TIMESTAMP = "com.ixnerio.ikikardesh.extra.TIMESTAMP";

    private static final String EXTRA_KEY = "com.ixnerio.ikikardesh.extra.KEY";

    private static final String EXTRA_PATH = "com.ixnerio.ikikardesh.extra.PATH";

    private static final String EXTRA_PROGRESS_BYTES = "com.ixnerio.ikikardesh.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES = "com.ixnerio.ikikardesh.extra.TOTAL_BYTES";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Shared by startForeground and the progress updates, so progress replaces the foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Returns true if the key is already pending, already cached on disk, or a download was
     * started. Returns false with no map, an empty key, or when NetworkSettings.isEnabled()
     * returns false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A second request for a pending key starts no new download and leaves activeDownloads
        // unchanged.
        if (isPendingDownload(key)) {

            return true;
        }

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {

            // Without overwrite, an entry marked available is served from disk if its file still
            // exists.
            if ((!overwrite) && (cacheMap.isAvailable(key))) {

                String toPath = cacheMap.getFilepath(key);

                File file = new File(toPath);

                // If the map marks the key available but the file is gone, this falls through to a
                // fresh download.
                if (file.exists()) {

                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, toPath);

                    broadcaster.sendBroadcast(intent);

                    return true;
                }
            }

            if (NetworkSettings.isEnabled()) {

                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // The cache directory is created on demand, because the downloader writes straight
                // to the generated path.
                new File(cacheMap.getDirectory()).mkdirs();

                // A new path is generated and stored before the request is built, so the
                // downloader receives the path the map now holds.
                String filepath = cacheMap.generateFilepath(key);
                cacheMap.setFilepath(key, filepath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilepath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // Tagging the download with the current map name lets the receivers tell later
                // whether it still belongs to the current map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {

                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // An HTML response, such as an error page, is rejected as audio content.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                Notification notification = buildNotification().setContentText("")
                        .build();

                // The counter is raised before startForeground, so every started download is
                // matched by one decrement when it ends.
                activeDownloads++;

                // The service enters the foreground before the downloader starts, keeping it alive
                // while downloads run.
                startForeground(NOTIFICATION_ID, notification);

                startService(intent);

                // Marking the key pending stops duplicate downloads and guarantees the decrement
                // if the current map changes.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {

        return download(key, false, false, null);
    }

    /**
     * Returns false unless there is a map, a non-empty key, NetworkSettings.isEnabled() returns
     * true and the key is marked available. A missing file is only marked unavailable, with no
     * DELETED broadcast.
     */
    public final boolean deleteFile(final String key) {

        if ((cacheMap != null) && (key != null) && (key.length() > 0) && NetworkSettings.isEnabled() && cacheMap.isAvailable(key)) {

            final String path = cacheMap.getFilepath(key);

            if ((path != null) && (path.length() > 0)) {

                File file = new File(path);

                if (file.exists()) {

                    // The map is updated only after the asynchronous deletion reports back; on
                    // failure the key stays available.
                    FileDeleteTask fileRemoveTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {

                        @Override
                        public void onDelete(boolean success) {

                            if (success) {

                                cacheMap.setAvailable(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);

                                broadcastDeleted(key, path);

                            } else {

                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    fileRemoveTask.execute(path);

                    return true;
                }

                // The file is already gone, so the entry is reset synchronously and the method
                // returns true.
                cacheMap.setAvailable(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    final boolean isPendingDownload(String key) {

        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    /**
     * ArraySet keeps the usually small set of pending keys compact; a key added twice is stored
     * once.
     */
    private void addPendingDownload(String key) {

        if (pendingDownloads == null) {

            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Sets up what the rest of the class relies on: broadcaster, the shared cache directory, the
     * notification channel, the listener on the map, and the four result receivers.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // The directory is a static field, so every map in the process writes under this service's
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26); older versions use the
        // builder settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or is the shared EMPTY instance is replaced, so status changes are
        // never written into EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {

            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = broadcastingListener;

        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register it twice.
        if (downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixnerio.ikikardesh.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixnerio.ikikardesh.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixnerio.ikikardesh.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixnerio.ikikardesh.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnerio.ikikardesh.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                broadcaster.registerReceiver(saverReceiver, intentFilter);

                // savingFilename starts as "" once the saver receiver can see results.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                broadcaster.registerReceiver(loaderReceiver, intentFilter);

                // loadingFilename starts as "" once the loader receiver can see results.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixnerio.ikikardesh.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnerio.ikikardesh.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The builder is created once and shared; download and the progress updates change its text
     * and progress before each build().
     */
    private NotificationCompat.Builder buildNotification() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The receivers are unregistered first, so the results of the save started below are not seen
     * by this instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            broadcaster.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcaster.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {

            broadcaster.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {

            broadcaster.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Changes since the last confirmed save are written under currentFilename before the map
        // is detached.
        saveIfModified();

        // The listeners are removed because the map object can live on in the static registry
        // after this service is gone.
        if (cacheMap != null) {

            cacheMap.statusListener = null;
            cacheMap.fileDeletedListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * With START_NOT_STICKY, Android does not restart the service with a null intent, which the
     * action lookup relies on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            // Nothing to do; the service only needs to be started.

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // Persist the current cache map to storage.

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without a filename extra, the current file is used; if there is none, saveFile
            // ignores the empty name.
            if ((filename == null) || (filename.length() == 0)) {

                if ((currentFilename != null) && (currentFilename.length() > 0)) {

                    filename = currentFilename;
                }
            }

            // With EXTRA_ONLY_IF_CHANGED, the save runs only when lastChangedTime is newer than
            // lastSavedTime.
            boolean onlyIfChanges = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanges || hasUnsavedChanges()) {

                saveFile(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // Load the given map - or if it's not given, the current map - from storage.

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null) || (filename.length() == 0)) {

                if ((currentFilename != null) && (currentFilename.length() > 0)) {

                    filename = currentFilename;
                }
            }

            // loadFile ignores a null or empty name and a name already being loaded.
            loadFile(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

            // Nothing to do.

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Download the media file specified by the given key.

            String key = intent.getStringExtra(EXTRA_FROM_URI);

            // The extras arrive under this service's own keys and are passed unchanged to
            // download.
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            // Delete a previously downloaded file.

            String key = intent.getStringExtra(EXTRA_FROM_URI);

            deleteFile(key);
        }

        // Every action is handled synchronously or handed to another service, so no restart is
        // needed.
        return START_NOT_STICKY;
    }

    /**
     * If no map is registered under the name, a fresh map, optionally holding the previous map's
     * entries, is registered and a load is started. If a map is registered, it becomes current,
     * optionally absorbing the previous map.
     */
    private void selectFile(String filename, boolean mergePrevious) {

        // Use the map that is mapped to the given filename, if one is available. Otherwise,
        // start using a new empty map and load it.
        AudioCacheMap map = findMap(filename);

        // With no registered map, an empty one is registered and filled by the loader. When the
        // load finishes, AudioCacheLoaderReceiver calls selectFile again, which then finds the
        // registered map.
        if (map == null) {

            // The old map is kept aside so its entries can be copied into the fresh one when
            // merging is requested.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = broadcastingListener;

            if ((mergePrevious) && (previous != null)) {

                cacheMap.merge(previous);
            }

            // Registering before loading makes the fresh map findable under this name while the
            // loader runs.
            registerMap(filename, cacheMap);

            loadFile(filename);

        } else {

            // The registered map may have been detached by an earlier switch, so both listeners
            // are attached again.
            map.fileDeletedListener = mapListener;
            map.statusListener = broadcastingListener;

            // Merge the previously used map into the new one, if requested.
            if ((mergePrevious) && (cacheMap != null) && (map != cacheMap)) {

                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // Set last, after the map is chosen, in both branches.
        currentFilename = filename;
    }

    /**
     * Switches to a new audio cache, creating an empty one if needed.
     *
     * @param filename The filename of the cache map to switch to.
     */
    public final void switchFile(String filename) {

        // Selecting the current file again does nothing; with a null cacheMap the file is selected
        // without merging or saving.
        if (filename.length() > 0) {

            if (cacheMap != null) {

                if (filename.equals(currentFilename)) {

                    return;
                }

                // When no file has been selected yet, the existing entries go into the first
                // chosen file instead of being saved under an empty name.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {

                    selectFile(filename, true);

                    return;
                }

                // The old map is registered and saved under its own name before switching, so
                // switching back finds it in the registry.
                registerMap(currentFilename, cacheMap);

                saveFile(currentFilename);
            }

            selectFile(filename, false);
        }
    }

    /**
     * Asynchronously writes the contents of the current cache to the file system, if one has been created.
     *
     * @param filename The filename used to persist the cache locally.
     */
    private void saveFile(String filename) {

        if ((filename != null) && (filename.length() > 0)) {

            // A second save of a file already being saved is skipped. A save of another file
            // replaces savingFilename, so the earlier save's result is then ignored by
            // AudioCacheSaverReceiver.
            if ((cacheMap != null) && (!filename.equals(savingFilename))) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The map is registered before the saver starts, so findMap(filename) returns it
                // while the save runs.
                registerMap(filename, cacheMap);

                intent.putExtra(EXTRA_FILENAME, filename);

                savingFilename = filename;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Asynchronously loads the contents of the specified audio cache from the file system.
     */
    final void loadFile(String filename) {

        if ((filename != null) && (filename.length() > 0)) {

            // A repeated request for the file already loading is dropped; a request for another
            // file replaces loadingFilename.
            if (!filename.equals(loadingFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);

                loadingFilename = filename;

                startService(intent);

                // Starting the queued file consumes the queue entry, so AudioCacheSaverReceiver
                // does not load it again.
                if (filename.equals(queuedFilename)) {

                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * The broadcast helpers all use CATEGORY_DEFAULT, the category the result receivers also
     * filter on.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Requests a merge-and-delete load of another stored map unless it is the current file or was
     * marked not found. The result is handled by AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {

        if (filename.length() > 0) {

            boolean markedNotFound = false;

            if (filename.length() > 0) {

                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {

                    // The flag is set by markNotFound after a successful merge or when the loader
                    // reports the file missing, so each file is merged at most once.
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if ((!markedNotFound) && (!filename.equals(currentFilename))) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                // Merge loads do not touch loadingFilename, so they can run alongside a normal
                // load.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(intent);
            }
        }
    }

    /**
     * Saves the current map under currentFilename when it changed since the last confirmed save;
     * startSaver ignores an empty name.
     */
    private void saveIfModified() {

        if (hasUnsavedChanges()) {

            System.currentTimeMillis();

            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Same steps as saveFile but for an explicit map, which is registered under the name before
     * the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if ((filename != null) && (filename.length() > 0)) {

            if ((map != null) && (!filename.equals(savingFilename))) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerMap(filename, map);

                intent.putExtra(EXTRA_FILENAME, filename);

                savingFilename = filename;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Example: lastChangedTime 5000 and lastSavedTime 4000 gives true. Both start at 0, so a fresh
     * service has nothing to save.
     */
    private boolean hasUnsavedChanges() {

        return (lastChangedTime > lastSavedTime);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error: EXTRA_FILE is empty and no message is attached.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error tied to a key, carrying a human-readable message.
     */
    final void broadcastErrorMessage(String key, String message) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The setters and getters below delegate to the current map and fall back to no-ops or empty
     * values after onDestroy.
     */
    public final void setProgress(String key, int progress) {

        if (cacheMap != null) {

            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {

        if (cacheMap != null) {

            cacheMap.setStatus(key, status);
        }
    }

    public final void setCached(String key, boolean cached) {

        if (cacheMap != null) {

            cacheMap.setAvailable(key, cached);
        }
    }

    public final boolean contains(String key) {

        if (cacheMap != null) {

            return cacheMap.has(key);
        }

        return false;
    }

    public final boolean isAvailable(String key) {

        if (cacheMap != null) {

            return cacheMap.isAvailable(key);
        }

        return false;
    }

    /**
     * The path is built from the map directory and the key itself, not from the path stored by
     * download through cacheMap.getFilepath.
     */
    public final String getFilePath(String key) {

        if (cacheMap != null) {

            return new File(cacheMap.getDirectory(), key).getPath();
        }

        return "";
    }

    public final CacheItem getItem(String key) {

        if (cacheMap != null) {

            return cacheMap.getItem(key);
        }

        // Returns CacheItem.empty() instead of null after onDestroy.
        return CacheItem.empty();
    }

    /**
     * Only keys in QUEUED or DOWNLOADING are cancelled, by sending the downloader its CANCEL
     * action. A CANCELLED broadcast it sends back is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {

            CacheItem.Status status = cacheMap.getStatus(fromUri);

            if ((status == CacheItem.Status.QUEUED) ||
                    (status == CacheItem.Status.DOWNLOADING)) {

                Intent intent = new Intent("com.ixnerio.ikikardesh.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                // The current map name goes with the request, like the map name sent with the
                // download request.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                startService(intent);
            }
        }
    }
}
