package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// A service for loading/saving/expanding playlists.
public class Audio335567_PlaylistManager extends IntentService {
   /**
    * Get the action prefix for playlist manager service actions.
    */
   public static String getActionPrefix() {
      return PREFIX;
   }

   /**
    * The status of the playlist manager.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Create an intent to load a playlist.
    *
    * @param context  The context to use when creating the intent.
    * @param filename The filename of the playlist file.
    * @return An intent to load a playlist with the specified filename.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio335567_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
      // file however old it is. An intent without this extra gets the 86400000 ms (24 hour)
      // default instead.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Load a playlist from a file.
    *
    * @param filename        The playlist filename.
    * @param maxAgeMilliSecs If non-zero and > 0, the maximum allowed age of the playlist file in milliseconds
    *                        before its contents will be considered stale and not returned.
    * @return the loaded playlist or null.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
      Playlist playlist = null;

      PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

      // Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel it while
      // this read runs on the worker thread.
      loader = new Playlist.PlaylistFile();

      if (loader != null) {
         try {
            // The time is taken before open, so a file timestamp later than the request gives a
            // negative age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.isFailed()) {
               final long age = now - loader.timestamp;

               // A negative age counts as stale too. Example: max 86400000 and a file written
               // 90000000 ms ago gives age > max, so the status is STALE and null is returned.
               if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.toPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  // Publish the loaded playlist, unless a cancel has already come:
                  if (!cancelled) AudioService.onPlaylistLoaded(playlist);
               }
            } else if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (final FileNotFoundException e) {
            loadStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (final IOException e) {
            e.printStackTrace();

            loadStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Only the exception paths change loadStatus. The stale and fresh paths have already set
         // their own status inside the try.
         if (loadStatus != PlaylistStatus.UNKNOWN) {
            setStatus(loadStatus);
         }
      }

      // Null for a stale, missing, unreadable, cancelled or failed file. Callers tell these apart
      // through the status and the cancel flags.
      return playlist;
   }

   /**
    * Read the status of the playlist manager.
    *
    * @param contextWrapper The context to use to get the SharedPreferences.
    * @return The playlist manager status.
    */
   static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
      // Reads the persisted status rather than the field, so any context can query it. A missing
      // key gives UNKNOWN.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // The preferences name is PREFIX without its trailing dot. setStatus must use the same name.
      final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(PREF_STATUS)) {
         // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
         // name.
         status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Save the contents of a playlist to a file.
    *
    * @param playlist The playlist.
    * @param filename The playlist filename.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      // Stays false for a null playlist or an empty filename, so those fall through to
      // ERROR_SAVING and an error broadcast.
      boolean savedSuccessfully = false;

      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistFile(playlist);

         if (loader == null) {
            return;
         }

         try {
            loader.save(this, filename);

            savedSuccessfully = true;

            // Status is SAVED before the broadcast goes out, so a receiver calling readStatus sees
            // it.
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
         }
         catch (final IOException e) {
            e.printStackTrace();
         }
      }

      if (!savedSuccessfully) {
         setStatus(PlaylistStatus.ERROR_SAVING);

         // filename may be null here. broadcastError then leaves out the filename extra.
         broadcastError(filename, null);
      }
   }

   /**
    * Set the playlist manager's status.
    *
    * @param newStatus The new status.
    */
   private void setStatus(final PlaylistStatus newStatus) {
      // The field feeds onDestroy and broadcastError. The preferences feed readStatus. commit()
      // writes synchronously, so the new value is readable once this returns.
      status = newStatus;

      final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString(PREF_STATUS, newStatus.name());

            editor.commit();
         }
      }
   }

   /**
    * Broadcast an error intent to the playlist manager interface.
    *
    * @param filename   The filename that caused the error (if it's file-related and there is one).
    * @param playlistId The ID of the playlist that caused the error (if there is one).
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent errorIntent = new Intent();

      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the current status, so callers must set the specific error status before calling
      // this.
      errorIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * Get the current playlist
    *
    * @return The current playlist
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * @return true if the playlist manager is expanding a playlist.
    */
   static boolean isExpanding(final ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * @return true if the playlist manager is loading or expanding a playlist.
    */
   static boolean isLoading(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * @return true if the playlist manager is saving or expanding a playlist.
    */
   static boolean isSaving(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Sets the current playlist.
    *
    * @param playlist The current playlist.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * Volatile because it is written in onHandleIntent on the worker thread and read on the main
    * thread to cancel.
    */
   private volatile Playlist.PlaylistFile loader;

   /**
    * Same threading as loader.
    */
   private volatile Playlist.PlaylistExpander expander;

   // Set once a cancel action has been received.
   private volatile boolean cancelled;

   // The current playlist in memory:
   private static Playlist currentPlaylist;

   // Common prefix:
   private final static String PREFIX = "com.ixnerio.ikikardesh.Audio335567.PlaylistManager.";

   // Common prefix of the extras:
   private final static String EXTRA_PREFIX = "com.ixnerio.ikikardesh.PlaylistManager.";

   // Intent actions used to interact with the playlist manager service:
   public final static String ACTION_LOAD =
         PREFIX + "action.LOAD";
   public final static String ACTION_EXPAND =
         PREFIX + "action.EXPAND";
   public final static String ACTION_SAVE =
         PREFIX + "action.SAVE";
   public final static String ACTION_CANCEL =
         PREFIX + "action.CANCEL";

   // Parameters passed to the Playlist Manager Service:
   public final static String EXTRA_FILES_RES_ID =
         EXTRA_PREFIX + "extra.FILES_RES_ID";
   public final static String EXTRA_TITLES_RES_ID =
         EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public final static String EXTRA_DESCRIPTIONS_RES_ID =
         EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public final static String EXTRA_TRACK_TYPES_RES_ID =
         EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public final static String EXTRA_FILENAME =
         EXTRA_PREFIX + "extra.FILENAME";
   public final static String EXTRA_STATUS =
         EXTRA_PREFIX + "extra.STATUS";
   public final static String EXTRA_PLAYLIST_ID =
         EXTRA_PREFIX + "extra.PLAYLIST_ID";
   public final static String EXTRA_MAX_AGE_MILLISECS =
         EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   public final static String EXTRA_SAVE_AFTER_EXPANDING =
         EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   // Broadcast intents sent from the Playlist Manager Service:
   public final static String BROADCAST_ERROR =
         PREFIX + "broadcast.ERROR";
   public final static String BROADCAST_PLAYLIST_NOT_LOADED =
         PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public final static String BROADCAST_PLAYLIST_LOADED =
         PREFIX + "broadcast.PLAYLIST_LOADED";
   public final static String BROADCAST_PLAYLIST_EXPANDED =
         PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public final static String BROADCAST_PLAYLIST_SAVED =
         PREFIX + "broadcast.PLAYLIST_SAVED";

   // SharedPreferences keys for persistent values:
   public final static String PREF_STATUS =
         "STATUS";

   /**
    * Create the Playlist Manager Service.
    */
   public Audio335567_PlaylistManager() {
      // The name labels the IntentService worker thread.
      super("Audio335567_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is left to finish, and only a load is cancelled. An expansion is cancelled
      // whatever the status.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isRunning() || loader.isPending()) {
               loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
         }
      }

      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         // Load an existing playlist:
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent. createLoadIntent always passes 0.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(filename, null);
            } else {
               final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

               // A cancel outranks a result. Even if a playlist was read, this reports
               // CANCELLED_LOADING and leaves currentPlaylist unchanged.
               if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);

                  broadcastError(filename, null);
               } else if (playlist != null) {
                  // Broadcast the intent for the playlist having been loaded successfully:
                  if (playlist != null) {
                     final Intent broadcastIntent = new Intent();

                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Replaced only on a successful load. ACTION_EXPAND and ACTION_SAVE work on
                     // this playlist.
                     currentPlaylist = playlist;

                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  // Broadcast that the playlist was not loaded:
                  final Intent broadcastIntent = new Intent();

                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                  // LOADING if the file failed without an exception.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }

            // Expand a playlist:
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist set by an earlier load or by setCurrentPlaylist.
            final Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError(null, null);
            } else {
               final String playlistId = playlist.id;

               // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
               // throws Resources.NotFoundException for it.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);

               // A null filename passes this check. savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding =
                     !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  final Resources resources = getResources();

                  if (resources != null) {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                     if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                        // The expander is built with only id and name, so the rest of the
                        // metadata is copied from the source playlist.
                        expander.description = playlist.description;
                        expander.image = playlist.image;
                        expander.author = playlist.author;
                        expander.category = playlist.category;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                     }
                  }
               }

               // Checked after build, so a cancel arriving during addTracks reports
               // CANCELLED_EXPANDING instead of a result.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, playlistId);
               } else {
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);

                     // Publish the updated playlist:
                     AudioService.onPlaylistExpanded(expandedPlaylist);

                     // Broadcast the intent for the playlist having been expanded successfully:
                     if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded tracks.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                     }

                     // Save the expanded playlist if requested:
                     if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. The status then moves to SAVING, and
                        // then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);

                     broadcastError(null, playlistId);
                  }
               }
            }

            // Save a playlist to a file:
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. A null current playlist or a missing filename ends
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            // Cancel an operation:
         } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();

         // Cancel an operation:
         if (ACTION_CANCEL.equals(action)) {
            // Handled here on the main thread because onHandleIntent works through intents one at
            // a time. A cancel queued there would only run after the current job had finished.
            cancelled = true;

            if (loader != null) {
               loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            stopSelf();
         }
      }

      // The cancel intent still goes to the superclass, so it is queued and reaches
      // onHandleIntent, where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
