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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Flow diagram:
 * <ul>
 * <li value="1">onCreate
 * <li value="2">onStartCommand (for each request)
 * <li value="3">onHandleIntent (for each request)
 * <li value="4">if CANCEL request then
 *	set cancelled, cancel loading and expanding, finish
 * <li value="5">switch on request type
 * <li value="6">if LOAD then
 *	set LOADING, load from file, broadcast LOADED, finish
 * <li value="7">if EXPAND then
 *	set EXPANDING, expand, broadcast EXPANDED, finish
 * <li value="8">if SAVE then
 *	set SAVING, save, broadcast PLAYLIST_SAVED, finish
 * <li value="9">onDestroy
 * </ul>
 * <p/>
 */
public class Audio301238_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key for storing the status code.
	 *
	 * @see PlaylistStatus
	 */
	private static final String PREFS_NAME = "com.ixnerio.ikikardesh.Audio301238.PlaylistManager";
	/**
	 * The status is stored as the PlaylistStatus constant's name(); readStatus turns it back with
	 * valueOf, so renaming a constant breaks values already stored.
	 */
	private static final String keyStatus = "STATUS";

	/**
	 * Current playlist. (This global variable is set only
	 * in the service thread so no locking mechanism
	 * is required.)
	 */
	private static Playlist currentPlaylist = null;
	//STATE@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
	/**
	 * The loader used to read or write a playlist file.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * The expander for the current playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The status of this loader for internal use (i.e. not to be exported
	 * to a public static method.)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Tracks whether operation has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast manager to communicate events that happen
	 * in this service to components in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The name is given to the IntentService worker thread that runs onHandleIntent.
	 */
	public Audio301238_PlaylistManager() {
		super("Audio301238_PlaylistManager");
	}
	//LifeCycle@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

	@Override
	public void onCreate() {
		super.onCreate();

		//obtain instance to broadcast manager to send events locally within this process
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}//endm

	/**
	 * Runs on the main thread while onHandleIntent may still be busy on the worker thread. A
	 * CANCEL intent would only reach onHandleIntent after the current request finishes, so
	 * cancellation has to act here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//if user cancelled operation
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				//cancel loading (loader thread)
				Playlist.PlaylistFile ld = loader;
				if (ld != null) {
					ld.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}

				//cancel expansion (expander thread)
				Playlist.PlaylistExpander ex = expander;
				if (ex != null) {
					ex.cancel();
				}

				//relinquish service (which will destroy service so is followed by onDestroy)
				this.stopSelf();
			}
		}
		// Still calls super, so CANCEL is also queued and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A running save is left alone so the file is not cut off mid-write. An expansion is cancelled
	 * in every status.
	 */
	@Override
	public void onDestroy() {
		//if saving, then do not interrupt it
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistFile ld = loader;
			if (ld != null && (ld.isPending() || ld.isRunning())) {
				ld.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}

		//cancel expansion gracefully instead of letting it be
		//destroyed mid-execution
		Playlist.PlaylistExpander ex = expander;
		if (ex != null && (ex.isPending() || ex.isRunning())) {
			ex.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//MARK: LifeCycle ~ LOADING
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24 h = 86,400,000 ms. createLoadIntent passes 0,
				// which removes the age limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				// A null or empty filename never reaches the loader and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation turns the result into CANCELLED_LOADING, even if a playlist
					// was read. This covers the flag, the loader and an expander left from an
					// earlier request.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							//MARK: LOADED
							//broadcast message to notify listeners that load is completed
							if (playlist != null) {
								Intent completedIntent = new Intent();
								completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								completedIntent.putExtra(EXTRA_FILENAME, filename);
								completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(completedIntent);
							}
						} else {
							//a playlist could not be loaded;
							//broadcast this together with the status
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, for example
							// NOT_FOUND, STALE or ERROR_LOADING.
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
					} else {
						//MARK: PlaylistStatus.CANCELLED_LOADING
						//operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					//MARK: PlaylistStatus.ERROR_LOADING
					//sanity check
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//MARK: EXPANDING
				setStatus(PlaylistStatus.EXPANDING);

				//continue only if there's a playlist to expand
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					//fetch values during this point of operation to reduce code duplication
					final String playlistId = playlist.id;
					// All four resource IDs must be supplied. 0 is not a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					//check if user earlier requested cancellation
					if (cancelled) {
						//MARK: PlaylistStatus.CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							//instantiate expander object
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								//read data from resources
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								//copy playlist properties to the expander and expand it
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					//check if expansion was cancelled
					if (expander != null && expander.isCancelled()) {
						//MARK: PlaylistStatus.CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						//MARK: LifeCycle ~ EXPANDED
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which is also published
						// through currentPlaylist.
						AudioService.onPlaylistExpanded(expanded);

						//broadcast message to notify listeners
						if (expanded != null) {
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(completedIntent);
						}

						//if save, then save playlist after expanding it
						if (saveAfterExpanding) {
							savePlaylist(expanded, savedFilename);
						}
					} else {
						//MARK: PlaylistStatus.ERROR_EXPANDING
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					//MARK: PlaylistStatus.ERROR_EXPANDING
					//sanity check
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				//MARK: SAVING
				setStatus(PlaylistStatus.SAVING);
				// If nothing was loaded or expanded, currentPlaylist is null and this ends in
				// ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}//endm

	//Helpers@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

	/**
	 * Loads a playlist from file, unless the file is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field so a cancel from the main thread can reach the running read.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				//load data from file
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				//if operation NOT cancelled, continue
				if (!loader.isCancelled() && !loader.isFailed()) {
					//is cached file too old to use?
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						//parse loaded data to obtain
						//a playlist
						result = loader.toPlaylist(this);

						//change status since successfully loaded
						setStatus(PlaylistStatus.FRESH);

						if (!cancelled) AudioService.onPlaylistLoaded(result);
					} else {
						//file not used because it is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}//catch: file not found
			catch (FileNotFoundException eFileNotFound) {
				// This must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				//change status since loading failed
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}//endm

	/**
	 * Writes the playlist to filename. It broadcasts PLAYLIST_SAVED on success. A null playlist, a
	 * null or empty filename, or a failed write sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlistParam, String filename) {
		boolean success = false;

		if (playlistParam != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			//create a new loader from the playlist to save it
			loader = new Playlist.PlaylistFile(playlistParam);
			if (loader != null) {
				try {
					//save and set status as SAVED only if
					//successfully saved
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);

					//broadcast message to notify listeners
					Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(completedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (!success) {
			//change status since saving failed
			setStatus(PlaylistStatus.ERROR_SAVING);

			//broadcast message to notify listeners
			broadcastError(filename, null);
		}
	}//endm

	/**
	 * Persists status to persistent memory.
	 * <p/>
	 * @param newStatus
	 *            New status that the loader is in.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before persisting, so a following broadcastError reports this status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(keyStatus, newStatus.name());
				// commit() writes synchronously. It runs on the worker thread, and readStatus in
				// other components sees the new value once it returns.
				prefsEditor.commit();
			}
		}
	}//endm

	/**
	 * Call this method to broadcast a generic error message
	 * together with the current status.
	 * <p/>
	 * @param filename
	 *            If not null, then indicate this is the name of
	 *            the file the operation occurred with.
	 * @param playlistId
	 *            If not null, then indicate this is the ID of
	 *            the playlist that the operation occurred with.
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS is always present. The filename and playlist ID extras are added only when
		// non-null.
		Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_ERROR);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			completedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(completedIntent);
	}//endm

	//Constants@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
	//Requests/actions@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

	/**
	 * Inform the service to cancel any operations that are
	 * currently processing.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Action used to load a playlist from the file given by
	 * the extra parameter, EXTRA_FILENAME.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action used to expand the current playlist with the tracks
	 * from the resource arrays given by the extras.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action used to save the current playlist in the file
	 * specified by the extra parameter, EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	//Broadcasts@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

	/**
	 * Indicates the playlist was expanded. Note that
	 * this does not mean the playlist was saved
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Indicates the playlist was saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Indicates the playlist was loaded from file.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Indicates an error occurred during the service's operation.
	 * The status is given by EXTRA_STATUS.
	 *
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Indicates the playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	//Intent Parameters@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

	/**
	 * Name of the file for saving or loading the playlist
	 * to or from file. Passing a filename is optional when
	 * expanding the current playlist so that it will save
	 * the current playlist after expanding it
	 */
	public static final String EXTRA_FILENAME = "com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum Age of the file in milliseconds
	 * that is acceptable for reusing it
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Indicates whether the playlist should be saved after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource IDs of the string arrays holding the track files,
	 * titles, descriptions and types used for expanding the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Status name of the operation.
	 *
	 * @see #broadcastError
	 */
	public static final String EXTRA_STATUS = "com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS";

	/**
	 * ID associated with the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ixnerio.ikikardesh.PlaylistManager.extra.PLAYLIST_ID";
	//Utils@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

	public static String getActionPrefix() {
		// Used for the action and broadcast strings only; the EXTRA_ keys use their own prefix.
		return "com.ixnerio.ikikardesh.Audio301238.PlaylistManager.";
	}

	/**
	 * Helper method that can be used by an activity to create
	 * the intent for loading a playlist with this service.
	 * <p/>
	 * @param context
	 *            Context of the activity. Usually simply
	 *            type 'this' for this parameter.
	 * @param filename
	 *            The name of the file to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 means the file is loaded whatever its age.
		Intent action = new Intent(ACTION_LOAD, null, context, Audio301238_PlaylistManager.class);
		action.putExtra(EXTRA_FILENAME, filename);
		action.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return action;
	}//endm

	/**
	 * Helper method to obtain the current status.
	 * <p/>
	 * @param context
	 *            Context of the activity. Usually simply
	 *            type 'this' for this parameter.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(keyStatus)) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(keyStatus, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns true if the current status is
	 * PlaylistStatus.EXPANDING and false otherwise.
	 *
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, which may still be left from an earlier run of the service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}//endm

	/**
	 * Returns true if the current status is
	 * PlaylistStatus.LOADING or PlaylistStatus.EXPANDING and false otherwise.
	 *
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}//endm

	/**
	 * Returns true if the current status is
	 * PlaylistStatus.SAVING or PlaylistStatus.EXPANDING and false otherwise.
	 *
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because ACTION_EXPAND can save the playlist once it is
		// expanded.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}//endm

	/**
	 * Static, so the playlist outlives any single service instance; the service sets it only from
	 * its worker thread.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}//endm

	static void setCurrentPlaylist(Playlist currentPlaylistParam) {
		currentPlaylist = currentPlaylistParam;
	}//endm
}//endclass
