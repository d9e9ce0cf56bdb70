package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnerio.ikikardesh.Playlist.PlaylistExpander;
import com.ixnerio.ikikardesh.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving audio playlists without blocking the UI thread.
 * <p/>
 * Expected usage:
 * <ul>
 * <li>Call {@link #buildLoadIntent(Context, String)} to create and configure an intent that can be used to call {@link
 * Context#startService(Intent)}.</li>
 * <li>{@link #getPlaylist()} returns the most recently loaded or expanded {@link Playlist}, or {@code null} if none
 * has been loaded yet.</li>
 * <li>{@link #readStatus(ContextWrapper)} returns the last persisted {@link PlaylistStatus}.</li>
 * </ul>
 * <p/>
 * Results are reported through local broadcasts.
 */
public class Audio335621_PlaylistManager extends IntentService {

  //region Constants

  /**
   * The expected action prefix to use in intents that are created by this IntentService. Also used as the name of
   * the preferences file that stores the current status.
   */
  private static final String ACTION_PREFIX = "com.ixnerio.ikikardesh.Audio335621.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.ixnerio.ikikardesh.PlaylistManager.extra.";

  /**
   * Preferences key under which the current status is stored.
   */
  private static final String STATUS_KEY = "STATUS";

  // Defined actions.
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Broadcast actions.
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Keys for Extras endpoints.
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  //endregion

  //region Private Properties

  /**
   * LocalBroadcastManager for use in handling intents.
   */
  private LocalBroadcastManager localBroadcaster;

  /**
   * Instance of Enum {@link PlaylistStatus} used to track current status of loading, expanding, or saving a playlist.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread. Once set, it stays
   * true for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Reference to the worker used to load or save a playlist.
   */
  private volatile PlaylistFile worker;
  /**
   * Reference to the worker used to expand a playlist.
   */
  private volatile PlaylistExpander expander;

  /**
   * Static, so the playlist outlives each service instance and is shared with getPlaylist and
   * setPlaylist.
   */
  private static Playlist playlist;

  //endregion

  //region IntentService Overrides

  public Audio335621_PlaylistManager() {
    super("Audio335621_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, a running file operation is left to finish instead of being
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (worker != null && (worker.isPending() || worker.isRunning())) {
        worker.cancelMode = PlaylistFile.CancelMode.CANCELLED;
      }
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService can deliver a null intent when the service is restarted.
    if (intent == null) { return; }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      // Handle loading of new playlist.
      Playlist loadedPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename != null && !"".equals(filename)) {
        loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        // A load counts as cancelled if the cancel flag is set, or if the worker reports cancelled
        // (loadPlaylist returns early in that case), or if an expander left over from an earlier
        // expand was cancelled.
        if (cancelled || (worker != null && worker.isCancelled())
                || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Broadcast appropriate intent based on loading success or failure.
        if (loadedPlaylist != null) {
          // Create Intent to signal playlist was loaded and broadcast it to anyone who is listening.
          if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only on success, so a stale, missing or failed load
            // keeps the previous one.
            playlist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // This carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcaster.sendBroadcast(broadcastIntent);
        }
      } else {
        // Just issue broadcast now if filename is bad.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Get currently loaded Playlist and param to pass to PlaylistExpander.
      Playlist expandedPlaylist = null;
      // The shared field is copied to a local so a concurrent setPlaylist does not change the
      // playlist being expanded.
      Playlist loadedPlaylist = playlist;
      if (loadedPlaylist == null) {
        // Nothing has been loaded that could be expanded.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String playlistId = loadedPlaylist.id;
      // All four resource ids are required. A missing extra yields id 0, which is never a valid
      // resource, so getStringArray below throws Resources.NotFoundException.
      int songFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int infoTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int infoDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int infoTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving is requested only when the flag is true and the filename is not empty. A null
      // filename passes this check, but savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) && intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylist.id);
        return;
      } else if (loadedPlaylist != null) {
        Resources resources = null;
        // Expand the currently loaded Playlist, if there is a Resources object from which to get data.

        resources = getResources();
        if (resources != null) {
          // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
          expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
          if (expander != null) {
            String[] fileNames = resources.getStringArray(songFilesResId);
            String[] titles = resources.getStringArray(infoTitlesResId);
            String[] descs = resources.getStringArray(infoDescsResId);
            String[] trackTypes = resources.getStringArray(infoTypesResId);
            // Carry the loaded playlist's properties over to the expanded one.
            expander.description = loadedPlaylist.description;
            expander.image = loadedPlaylist.image;
            expander.author = loadedPlaylist.author;
            expander.category = loadedPlaylist.category;
            expandedPlaylist = expander.addTracks(fileNames, titles, descs, trackTypes)
                    .build();
          }
        }
      }

      // Cancellation is checked before the result, so a cancelled expansion is reported as
      // CANCELLED_EXPANDING even if build() returned a playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);

        // Create Intent to signal playlist was expanded and broadcast it to anyone who is listening.
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The playlist is published before the broadcast, so receivers calling getPlaylist see
          // the expanded playlist.
          playlist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          localBroadcaster.sendBroadcast(broadcastIntent);
        }

        // Saving runs on this same thread, moving the status from EXPANDED to SAVING and then to
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      // This saves whatever the shared field holds, and a null playlist ends in ERROR_SAVING.
      Playlist p = playlist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(p, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread before the intent is queued, so a cancel takes effect while
      // the worker thread is still handling an earlier intent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (worker != null) { worker.cancelMode = PlaylistFile.CancelMode.CANCELLED; }
        if (expander != null) { expander.cancel(); }
        // stopSelf() with no start id stops the service even if other intents are still queued.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  //endregion

  //region Methods

  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio335621_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check, so the one-day default applies only to load
    // intents built elsewhere.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    worker = new PlaylistFile();
    Playlist playlist = null;
    if (worker != null) {
      try {
        // The time is taken before load, so the file's age is measured from when the request
        // started.
        long now = System.currentTimeMillis();
        worker.load(this, filename);

        // Both cancelled and failed return null here, and onHandleIntent then reports a cancelled
        // worker as CANCELLED_LOADING. A failed read is ERROR_LOADING.
        if (worker.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
        if (worker.isCancelled() || worker.isFailed()) { return playlist; }

        long fileAge = now - worker.timestamp;
        // A max age of 0 or less disables this check. With the one-day default of 86400000 ms, a
        // file modified 25 hours ago has an age of 90000000 ms and is STALE. A modification time
        // in the future gives a negative age and is also STALE.
        if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = worker.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        if (!cancelled) { AudioService.onPlaylistLoaded(playlist); }
      } catch (FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }

    return playlist;
  }

  /**
   * Save the specified Playlist to the specified file.
   *
   * @param p
   * @param filename
   */
  private void savePlaylist(Playlist p, String filename) {
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      worker = new PlaylistFile(p);
      if (worker == null) {
        return;
      }
      try {
        worker.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Reached when the playlist or filename is missing, or when save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * @param state instance of PlaylistStatus
   */
  private void setStatus(PlaylistStatus state) {
    status = state;
    // This preferences file is the same one readStatus uses, so the status persists beyond this
    // instance.
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, state.name());
        // commit() writes synchronously, so the status is on disk before the following broadcast
        // goes out.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast ERROR intent, passing appropriate message extras.
   *
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    // Create Intent to signal an error and broadcast it to anyone who is listening.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers must call setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }
  //endregion

  //region Static Helper Methods
  static Playlist getPlaylist() {
    return playlist;
  }

  /**
   * These helpers reflect the persisted status, which keeps its last value if the process ends
   * mid-operation.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static void setPlaylist(Playlist p) {
    playlist = p;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        ACTION_PREFIX, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      String statusKey = prefs
          .getString(STATUS_KEY,
              PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a current PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(statusKey);
    }

    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  //endregion

}
