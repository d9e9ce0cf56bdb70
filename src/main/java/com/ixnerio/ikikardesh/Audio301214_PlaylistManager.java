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
 * An {@link IntentService} subclass that loads, expands and saves {@link Playlist} objects in the
 * background. A {@link Playlist}, once loaded or expanded, is available via
 * {@link #getCurrentPlaylist()}, and its id is sent to listeners in a local broadcast.
 */
public class Audio301214_PlaylistManager extends IntentService {

	// Action to ask Audio301214_PlaylistManager to load a saved playlist.
	public static final String ACTION_LOAD =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.action.LOAD";

	// Action to ask Audio301214_PlaylistManager to expand the current playlist (based 
	//  on the associated set of resource ids), and optionally save it afterward.
	public static final String ACTION_EXPAND =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.action.EXPAND";

	// extras to ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// action to ask Audio301214_PlaylistManager to save the current playlist to a file
	public static final String ACTION_SAVE =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.action.SAVE";
	
	// action to cancel the work Audio301214_PlaylistManager is doing
	public static final String ACTION_CANCEL =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.action.CANCEL";

	// extra to Audio301214_PlaylistManager actions: the name of the file holding the 
	//  Playlist's data
	public static final String EXTRA_FILENAME =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME";
	//	maximum age of a loaded playlist, beyond which it counts as stale
    public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// broadcast actions to which listeners should pay attention
	public static final String BCAST_PLAYLIST_LOADED =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.broadcast.PLAYLIST_LOADED";	// playlist id in extras
	public static final String BCAST_PLAYLIST_NOT_LOADED =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	// no Playlist (error unclear)
	public static final String BCAST_PLAYLIST_EXPANDED =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	// playlist id in extras
	public static final String BCAST_PLAYLIST_SAVED = 
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.broadcast.PLAYLIST_SAVED";		// fname in FILENAME extra
	public static final String BCAST_ERROR =
		"com.ixnerio.ikikardesh.Audio301214.PlaylistManager.broadcast.ERROR";				// status in STATUS extra

	// extras for broadcasts
	public static final String EXTRA_PLAYLIST_ID =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS";

	
	// playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;	// self status
	private volatile Playlist.PlaylistFile      loader = null;		// loader/saver working on the file system
	private volatile Playlist.PlaylistExpander expander = null;	// expander instance currently busy expanding
	private volatile boolean cancelled = false;	// set once a cancel request has arrived
	private LocalBroadcastManager broadcastManager;


	/**
	 * <p>
	 * Builds an {@link Intent} used to ask {@link Audio301214_PlaylistManager} to 
	 * load a saved playlist, regardless of its age.
	 * 
	 * <p>
	 * The returned {@link Intent} must still be passed to {@link Context#startService(Intent)}.
	 * 
	 * @param context context suitable for use in 
	 *                {@link Intent#Intent(String,android.net.Uri,Context,Class)}
	 * @param filename name of the file holding the playlist
	 * @return the {@link Intent} to pass to {@link Context#startService(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio301214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or is not found. A null return
	 * from a cancelled load leaves the status as the caller set it; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;								// returned value
		// Stored in the field so that onStartCommand and onDestroy can cancel this load from
		// another thread.
		loader = new Playlist.PlaylistFile(); if (loader == null) return playlist;
		
		try {
			// The start time is taken before loading, so the time spent reading the file does not
			// count toward its age.
			long startMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) 
				return playlist;
			// Example: with a max age of 86,400,000 (24 h) and a file stamped 25 h before the
			// start, the age is 90,000,000, so the load is STALE and returns null. A timestamp
			// after the start gives a negative age, which is also STALE.
			long ageMillis = startMillis - loader.timestamp;
			if (maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller stores the playlist in currentPlaylist, unless
			// a cancel has already come.
			if (!cancelled) AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Utility for Activities/Services that wish to know the current status; this reads the
	 * status from the {@link SharedPreferences} to which {@link #setStatus(PlaylistStatus)}
	 * saves it.
	 * 
	 * @param context
	 * @return status from saved {@link SharedPreferences}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one in setStatus. It is keyPrefix() without the trailing
		// dot.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixnerio.ikikardesh.Audio301214.PlaylistManager", Context.MODE_PRIVATE);
		// The stored string must be an exact PlaylistStatus name, or valueOf throws
		// IllegalArgumentException.
		if (prefs!=null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * Prefix specific to {@link Audio301214_PlaylistManager}.
	 * 
	 * @return prefix for this class, <em>including</em> trailing dot ('.')
	 */
	public static String keyPrefix() {
		return "com.ixnerio.ikikardesh.Audio301214.PlaylistManager.";
	}

	/**
	 * This replaces the current playlist, but does not, for example, ask {@link AudioService} to 
	 * update its references to that playlist at the same time.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

// constructor
	
	/**
	 * Creates the service, naming its worker thread after this class.
	 */
	public Audio301214_PlaylistManager() {
		super(Audio301214_PlaylistManager.class.getSimpleName());
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and ends in an ERROR_SAVING
		// broadcast.
		if (playlist==null || filename==null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a cancel request can reach the saver.
			loader = new Playlist.PlaylistFile(playlist); if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error broadcast; both failure paths fall through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError. commit() writes synchronously, so a listener that gets a
		// later broadcast and calls readStatus sees this value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.ixnerio.ikikardesh.Audio301214.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)   broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

// method accessors	
	
	/**
	 * Access the currently "active" Playlist, as last loaded or expanded.
	 * 
	 * @return currently active Playlist
	 */
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	/**
	 * Shortcuts for Activities/Services wishing to know whether a particular operation is in
	 * progress.
	 * @param context (access to {@link SharedPreferences})
	 * @return status in list matching the description
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
		// This is also true while expanding.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
		// This is true for saving or expanding, but not for plain loading.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

// method overrides
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load in progress is cancelled, but a save is left to run whenever status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		if (expander!=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that 
	 * started the service. When this method returns, IntentService stops the service, as 
	 * appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) { if (intent != null) {
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 h, i.e. 86,400,000 ms, when the extra is absent; createLoadIntent
			// always passes 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
			
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// The cancel flags are set from onStartCommand on another thread, which is why these
			// fields are volatile. Cancellation wins over any playlist that was loaded.
			if (cancelled || (loader != null && loader.isCancelled())
									|| (expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Intent broadcast = new Intent();
				// A null playlist covers stale, not found and error cases; the NOT_LOADED
				// broadcast carries the status that explains it.
				if (playlist != null) broadcast.setAction(BCAST_PLAYLIST_LOADED);
				else broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				if (playlist != null) {
					// currentPlaylist is replaced only on a successful load.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				} else {
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
				}
				broadcastManager.sendBroadcast(broadcast);
				return;
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expanding needs an existing playlist. A snapshot is taken so a concurrent
			// setCurrentPlaylist does not change the source mid-expansion.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = oldPlaylist.id;
			
			// All four ids must name string-array resources; with the default 0, getStringArray
			// throws Resources.NotFoundException.
			int 		filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int 		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int 		descsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int 		typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String 		filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving outright. A null filename with the flag set
			// reaches savePlaylist, which reports ERROR_SAVING.
			boolean 	saveNew = !"".equals(filename);
			if (saveNew)
				saveNew = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
			// "break expansion" skips the expansion and leaves playlist null, so control reaches the
			// ERROR_EXPANDING path below.
			expansion: if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources res = getResources();
				if (res==null) break expansion;
	
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				if (expander == null) break expansion;
				
				String[] filesArray  = res.getStringArray(filesResId);
				String[] titlesArray = res.getStringArray(titlesResId);
				String[] descsArray  = res.getStringArray(descsResId);
				String[] typesArray  = res.getStringArray(typesResId);

				// carry over settings from the current playlist
				expander.description = oldPlaylist.description;
				expander.author = oldPlaylist.author;
				expander.category = oldPlaylist.category;
				expander.image = oldPlaylist.image;
				
				playlist = expander.addTracks(filesArray, titlesArray, descsArray, typesArray)
														.build();
			}
			// A cancelled expander takes precedence over any playlist it returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving follows the EXPANDED broadcast, so listeners hear of the expansion before
				// any save status.
				if (saveNew) savePlaylist(playlist, filename);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, oldPlaylistId);
			return;

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can interrupt the
		// current load, save or expansion. The flag stays set for the rest of this service
		// instance.
		if (intent == null || !ACTION_CANCEL.equals(intent.getAction()))
			; 			// skip to end and deliver to superclass (IntentService.onStartCommand())
		else {
			cancelled = true;
			if (loader != null) 
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which cancels any loader or expander still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
