/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL action intents. Each step writes a
 * PlaylistStatus to a field and to shared preferences, so other components can poll it through the
 * static readStatus, isLoading, isExpanding and isSaving helpers. Results go out as local
 * broadcasts, and successful loads and expansions are also handed to AudioService and made the
 * static current playlist. EXPAND works on the playlist an earlier request made current, and may
 * chain a save. CANCEL is caught in onStartCommand on the main thread, so it can reach a task
 * already running on the worker.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// This service loads, expands and saves playlists in the background
public class Audio335515_PlaylistManager extends IntentService {
    /*
     * The current playlist, shared through the static accessors below
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus; broadcastError and onDestroy read it, and it mirrors the
     * persisted STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File object of the latest load or save; volatile because onStartCommand and onDestroy on the
     * main thread cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander of the latest EXPAND request; it stays set afterwards, so a later LOAD still checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so later LOAD and EXPAND requests
     * it handles end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio335515_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio335515_PlaylistManager");
    }

    // Builds the intent that asks the service to load a playlist file
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent ret = new Intent("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.LOAD", null, context, Audio335515_PlaylistManager.class);
        ret.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", playlistName);
        // A limit of 0 turns the age check in loadPlaylist off, so a load started by this intent
        // accepts a file of any age.
        ret.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    /**
     * Returns null when the load is cancelled, fails, or the file is stale, missing or unreadable.
     * Only a cancelled load leaves the status as it was; the others set it here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist queue = null;

        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return queue;
        }
        try {
            // Time is taken before the load, so time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled load returns null without changing status; onHandleIntent then sees the
            // cancellation and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return queue;
            }

            // Example: maxAgeMillis 86400000 (one day) and a file stamped two days ago gives age
            // 172800000, above the limit, so the result is STALE; a stamp in the future gives a
            // negative age and is also STALE.
            long age = now - loader.timestamp;

            // Zero or a negative limit skips the check.
            if (maxAgeMillis > 0L) {
                if ((age < 0L) || (age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            queue = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent sends its broadcast, unless a
            // cancel has already come.
            if (!cancelled) AudioService.onPlaylistLoaded(queue);
        }
        catch (FileNotFoundException e) {
            // A missing file gets its own status so the PLAYLIST_NOT_LOADED broadcast can tell it
            // apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return queue;
    }

    /**
     * Reads the status written by setStatus, stored as the enum name, so any component with a
     * context can see the service's state; with nothing stored yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixnerio.ikikardesh.Audio335515.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, since an expansion builds a
        // playlist and can end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Shared by all instances in the process; set only after a successful load or expansion, and
     * read by EXPAND and SAVE as their source.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String destFilename) {
        // A null playlist or a null or empty name goes straight to ERROR_SAVING; so does an
        // IOException from save, after its trace is printed.
        if (((playlist != null) && (destFilename != null)) && !"".equals(destFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field so onDestroy sees the save; its SAVING status keeps
            // onDestroy from setting a cancel mode on it.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, destFilename);

                // SAVED is written before the broadcast so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);

                Intent updateIntent = new Intent();
                updateIntent.setAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_SAVED");
                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", destFilename);
                broadcastManager.sendBroadcast(updateIntent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves the FILENAME extra out.
        broadcastError(destFilename, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.ixnerio.ikikardesh.Audio335515.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent updateIntent = new Intent();
        updateIntent.setAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.ERROR");
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so each caller sets the failure status first and receivers
        // learn the cause.
        updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(updateIntent);
    }

    /*
     * Common prefix of the actions and broadcasts used by this service.
     */
    public static String getActionPrefix() {
        return "com.ixnerio.ikikardesh.Audio335515.PlaylistManager.";
    }

    @Override
	public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every branch of onHandleIntent may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // A load still pending or running is flagged cancelled when the service goes away, but not
        // while status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME");
                // An absent extra means a one-day limit; createLoadIntent sends 0 instead.
                long maxMillisecs = intent.getLongExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxMillisecs);

                    // A cancel may arrive on the main thread during the load; the flag, the loader
                    // or a leftover expander being cancelled turns the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent updateIntent = new Intent();
                                updateIntent.setAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(loaded);
                                updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", filename);
                                updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                broadcastManager.sendBroadcast(updateIntent);
                            }
                        } else {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives receivers the cause, such as STALE, NOT_FOUND or
                            // ERROR_LOADING set by loadPlaylist.
                            updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS", status.name());
                            updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(updateIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without touching the file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist made current by an earlier LOAD or EXPAND; without one the
                // request ends as ERROR_EXPANDING with no playlist id.
                Playlist source = getCurrentPlaylist();
                String sourcePlaylistID = null;
                Playlist playlist = null;

                if (source != null) {
                    sourcePlaylistID = source.id;
                    // Each extra names a string-array resource; the four arrays feed addTracks
                    // together.
                    int filesResourceID = intent.getIntExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceID = intent.getIntExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceID = intent.getIntExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceID = intent.getIntExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one keeps the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = (("".equals(saveFilename) ? false : intent.getBooleanExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // Checked before any resource is read, so an earlier cancel stops the work at
                    // once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources parentResources = getResources();

                            if (parentResources != null) {
                                expander = new Playlist.PlaylistExpander(source.id, source.name);

                                if (expander != null) {
                                    String[] remoteFiles = parentResources.getStringArray(filesResourceID);
                                    String[] remoteTitles = parentResources.getStringArray(titlesResourceID);
                                    String[] remoteDescriptions = parentResources.getStringArray(descriptionsResourceID);
                                    String[] trackTypes = parentResources.getStringArray(trackTypesResourceID);

                                    // Metadata is copied from the source so the expanded playlist
                                    // carries its description, author, category and image.
                                    expander.description = source.description;
                                    expander.author = source.author;
                                    expander.category = source.category;
                                    expander.image = source.image;

                                    playlist = expander.addTracks(remoteFiles, remoteTitles, remoteDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that landed during addTracks or build is reported instead of the
                    // result, and the current playlist stays unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so receivers
                            // and a later SAVE use the expanded one.
                            setCurrentPlaylist(playlist);
                            updateIntent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(updateIntent);
                        }

                        // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        if (saveAfter) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistID);
                }
            } else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel reaches work
        // already running on the worker instead of waiting behind it.
        if ((intent != null) && "com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which also cancels a loader or expander still pending
            // or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
