/*
 * Runs playlist work off the main thread as an IntentService: it loads a playlist file, expands
 * the current playlist with track arrays from resources, and saves a playlist, reporting each
 * outcome through local broadcasts. Load, expand and save intents are handled one at a time in
 * onHandleIntent on the worker thread, while cancel intents are caught first in onStartCommand on
 * the main thread, which flags the work and cancels the active loader or expander. Progress is a
 * PlaylistStatus that setStatus writes to a field and to shared preferences, so other components
 * can query it through readStatus and the is* helpers. The loaded or expanded playlist is kept in
 * a static field, and AudioService is told about each load and expansion.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335522_PlaylistManager extends IntentService
{
    /**
     * Action names for the incoming intents; they and the broadcast names share the
     * getActionPrefix() prefix, but the extra keys below use a shorter prefix and do not start
     * with it.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_REQUEST =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.CANCEL";
    /**
     * Outcome broadcasts, sent through the LocalBroadcastManager created in onCreate, so only
     * receivers in this process see them; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixnerio.ikikardesh.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS";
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
    /**
     * Mirrors the status last stored in shared preferences; volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset in this instance, so every later load or expand
     * this instance handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save: savePlaylist replaces it with a file wrapping the playlist, and
     * onDestroy checks status to avoid cancelling a running save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Kept after an expand finishes, so its cancelled state is still seen by the next load's
     * cancellation check.
     */
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private final static String SP_KEY_STATUS = "STATUS";
    private final static String SHARED_PREF_FILENAME =
            "com.ixnerio.ikikardesh.Audio335522.PlaylistManager";
    /**
     * A max age of zero or less accepts a file of any age in loadPlaylist; createLoadIntent always
     * sends this value.
     */
    public static final long LOAD_SINGLE_PLAYLIST_MAX_AGE = 0;
    /**
     * 24 hours in milliseconds (24 * 60 * 60 * 1000), used as the default when a load intent has
     * no max-age extra.
     */
    public static final long LOAD_PLAYLISTS_MAX_AGE = 86400000;
    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist;
     * it is read and written without locking.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if((sp != null) && (sp.contains(SP_KEY_STATUS)))
        {
            status = PlaylistStatus.valueOf(
                    sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public Audio335522_PlaylistManager()
    {
        super("Audio335522_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.");
    }

    /**
     * Creates an intent for loading a playlist file in this service.
     *
     * @param context running context
     * @param filename playlist filename
     * @return an Intent encapsulating an intended load playlist action
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The explicit component makes the intent reach this service, and the action selects the
        // load branch in onHandleIntent.
        Intent load = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio335522_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_SINGLE_PLAYLIST_MAX_AGE);
        return(load);
    }

    /**
     *
     * Blocking file read of a playlist into a Playlist object.
     *
     * Uses this#loader to coordinate loadPlaylist state with service.
     *
     * @return a Playlist object, or null if not loaded, cancelled or older than maxAgeMillis
     *
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The start time is taken before the read, so the age measures the file's
                // timestamp against when loading began, not when it ended.
                long startedAt = System.currentTimeMillis();
                loader.load(this, filename);

                // When cancelled, this returns null and leaves the status as the caller set it; a
                // failed read is ERROR_LOADING.
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long ageMillis = (startedAt - loader.timestamp);
                    // Example: with maxAgeMillis 86400000 and a file stamped 3600000 ms before
                    // startedAt, age is 3600000 and the playlist is FRESH; a stamp after startedAt
                    // gives a negative age, which is STALE unless maxAgeMillis is zero or less.
                    if((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // A cancel that arrives during the read still returns the playlist, but
                        // AudioService is not told and onHandleIntent then reports cancellation.
                        if(!cancelled) AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
			catch(FileNotFoundException fnf) 
			{
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
			catch(IOException io) 
			{
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Stores the status in the field and in shared preferences; commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences playlistPreferences = getSharedPreferences(
                SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if(playlistPreferences != null)
        {
            SharedPreferences.Editor editor = playlistPreferences.edit();
            if(editor != null)
            {
                editor.putString(SP_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename playlist filename, if known
     * @param playlistId if known
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // The broadcast carries whatever status holds at send time, so every caller sets the
        // failure status before calling this.
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED plus a saved broadcast, or ERROR_SAVING plus an error
     * broadcast if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = true;

        if((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent newPlaylist = new Intent();
                    newPlaylist.setAction(BROADCAST_PLAYLIST_SAVED);
                    newPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                    newPlaylist.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newPlaylist);
                } 
				catch(IOException io) 
				{
                    io.printStackTrace();
                    saved = false;
                }
            }
        } 
		else 
		{
            saved = false;
        }

        if(!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can be followed
     * by a save.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast sent from
        // onHandleIntent goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel work still in progress, except a running save
        if((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if(loader.isRunning() || loader.isPending())
            {
                // Only the cancel mode is set; the loader is expected to notice it while its read
                // is in progress.
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }

        if((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if((intent != null) && (intent.getAction() != null))
        {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the max-age extra accepts files up to 24 hours old.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_PLAYLISTS_MAX_AGE);
                if((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result, even a loaded playlist, and a cancelled
                    // expander from an earlier expand in this instance also counts.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
					else if(playlist == null) 
					{
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    } 
					else 
					{
                        Intent newPlaylist = new Intent();
                        newPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
                        newPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        newPlaylist.putExtra(EXTRA_FILENAME, filename);
                        newPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newPlaylist);
                    }
                } 
				else 
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held, so a load or setCurrentPlaylist
                // must come first; without one the status becomes ERROR_EXPANDING.
                Playlist current = currentPlaylist;
                if(current != null)
                {
                    String playlistId = current.id;
                    // A missing extra gives id 0, which is never a valid resource, so
                    // getStringArray below throws Resources.NotFoundException, and nothing here
                    // catches it.
                    int trackFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes through, and
                    // savePlaylist then fails with ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // The cancel flag is checked only before building; a cancel during the build
                    // is caught afterwards through expander.isCancelled().
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } 
					else 
					{
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(expander != null)
                            {
                                String[] trackFiles, trackTitles, trackDescriptions, trackTypes;

                                trackFiles = resources.getStringArray(trackFilesRes);
                                trackTitles = resources.getStringArray(trackTitlesRes);
                                trackDescriptions = resources.getStringArray(trackDescriptionsRes);
                                trackTypes = resources.getStringArray(trackTypesRes);

                                // Copies the current playlist's metadata so that the rebuilt
                                // playlist keeps it.
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.category = current.category;
                                expander.image = current.image;
                                playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander may have been cancelled by onStartCommand or onDestroy while it
                    // was adding tracks.
                    if((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
					else if(playlist != null) 
					{
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent expandedPlaylist = new Intent();
                        expandedPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is notified and before the broadcast, so
                        // receivers read the expanded playlist.
                        currentPlaylist = playlist;
                        expandedPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedPlaylist);
                        if(saveAfterExpanding)
                        {
                            // A failed save here sets ERROR_SAVING and sends an error after the
                            // expanded broadcast has already gone out.
                            savePlaylist(playlist, filename);
                        }
                    } 
					else 
					{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
			else if(ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist sets SAVING again itself, and an absent current playlist becomes
                // ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } 
			else if(ACTION_CANCEL_PLAYLIST_REQUEST.equals(action))
            {
                // cancel requests are handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Handles cancel requests at once, before they reach the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if((intent) != null && (intent.getAction() != null) && 
			(ACTION_CANCEL_PLAYLIST_REQUEST.equals(intent.getAction())))
        {
            // Volatile, so the worker thread sees this at its next check of the flag.
            cancelled = true;
            if(loader != null)
            {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            // The service stops once pending work returns; onDestroy then cancels anything still
            // running.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return(super.onStartCommand(intent, flags, startId));
    }
}
