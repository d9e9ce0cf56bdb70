package com.ixnerio.ikikardesh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio335522 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // The custom extras for this activity's intent
    private static final String EXTRA_AUTO_PAYLOAD = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Preferences
    private static final String PREFERENCES_FILENAME = "com.ixnerio.ikikardesh.AudioActivity";
    /**
     * These two keys live in the named file returned by getPrefs, so every instance of this screen
     * shares the chosen modes; a stored value must be a constant name of the matching Playlist
     * enum, because getShuffleMode and getRepeatMode pass it to valueOf.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to getPreferences, the activity's private file, and savePlaybackState
     * writes them together; only the list index is read back, by refreshList, to restore the
     * scroll position.
     */
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";

    // Playlist data
    private static final String AUDIO_DATA_FILENAME = "Audio335522_playlist.json";
    /**
     * Storage key given to the Playlist.Builder objects this screen creates, both for the
     * resource-built list in onCreate and for the empty list handed to the manager in
     * expandPlaylist, so both paths name the same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_ID = "Audio335522/playlist_784751_702461_335522";

    // Request code for the "modify system settings" screen
    private static final int REQUEST_CODE_MODIFY_SETTINGS = 50;

    // Maximum age of a loaded playlist
    private static final long DAY_LENGTH_MILLISECS = 86400000L;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    // Protected fields
    protected LinearLayoutManager layoutManager; // the LinearLayoutManager

    // Private fields
    private LocalBroadcastManager broadcastManager; // the local broadcast manager
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers one only when the field is null, and onStop unregisters and
     * clears it, so a second onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioReceiver; // the broadcast receiver for AudioService
    private SetRingtoneReceiver ringtoneReceiver; // the broadcast receiver for SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver; // the broadcast receiver for Audio335522_PlaylistManager
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds, this
     * reference can still be non-null while serviceBound is false; most methods here test this
     * field rather than serviceBound.
     */
    private AudioService audioService; // the audio service
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop clears it.
     */
    private boolean serviceBound = false; // whether the audio service is bound or not
    /**
     * Set before each bindService call and cleared only in onStop, together with serviceBound;
     * onStart binds only when both flags are false, so a bind already under way is not issued
     * twice, and onStop unbinds when either flag is true.
     */
    private boolean serviceBinding = false; // whether the audio service is binding
    private Playlist playlist; // the playlist
    private PlayerType streamType = PlayerType.STREAM; // the stream type
    
    /**
     * Track index to play as soon as both the service and the playlist are there; -1 means none.
     * onServiceConnected and refreshList each reset it to -1 after checking it, so it is acted on
     * at most once even when refreshList decides not to play.
     */
    private int autoPlayTrack = -1; // the track to play as soon as possible
    /**
     * When true and no explicit track is set, onServiceConnected or refreshList starts track 0 and
     * then clears the flag.
     */
    private boolean autoPlayPending; // whether play was requested before the service was bound
    private boolean resumed; // whether a non-configuration instance is being retained
    
    /**
     * Cancelled and dropped in onStop, so a running sync pass does not continue after the screen
     * stops.
     */
    private CacheSyncTask cacheTask; // the cache sync async task
    /**
     * Non-null only after cacheConnection has connected; the context-menu cache actions fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService; // the audio cache service
    private ServiceLink cacheServiceLink; // the audio cache service link
    /**
     * Both colors are replaced by applyThemeColor: defaultColor tints the play, pause, previous
     * and next buttons and the time and title labels, while activeColor tints the shuffle and
     * repeat indicators and marks their SEQUENTIAL and OFF states.
     */
    private int defaultColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * These flags decide which entries onItemContextMenu adds and whether onContextItemSelected
     * acts on them; showShareButton instead decides in onCreateOptionsMenu whether the share item
     * is shown as an action or removed.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareButton = true;
    /**
     * Survives recreation through the instance state; when true, onStop saves the playlist and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable; // can the playlist still be expanded?
    /**
     * Last toolbar background color from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor; // the toolbar color
    /**
     * -1 until onCreate resolves the app name resource through AppInfo; both share actions use the
     * app name as their fallback text.
     */
    int appNameId = -1;

    // The recycler view content
    protected RecyclerView recyclerView; // the primary content view

    // Service binding
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once binding completes: it stores the service, syncs the seekbar, starts blinking
        // if paused, then reconciles the two playlists before any pending automatic playback,
        // because playTrack hands the activity's playlist to the service and the adapter must
        // already show the right list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            
            // Are we currently paused? Then blink the current time
            if (audioService.getState() == AudioService.State.Paused)
                startBlinking();
            
            // Pass the activity playlist to the service, or take over the service playlist
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist equal by isSameAs to ours, the
                // activity adopts the service's object, so both sides and the adapter share one
                // current index and state. If it holds a different non-empty list, nothing is
                // handed over and the service keeps its own. If it has none or an empty one, ours
                // is handed over.
                Playlist sArrayList = audioService.getPlaylist();
                if (sArrayList != null && sArrayList.size() != 0) {
                    if (playlist.isSameAs(sArrayList)) {
                        playlist = sArrayList;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter cAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (cAdapter != null)
                            cAdapter.setPlaylist(sArrayList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                
                // An explicit track from the launching intent takes priority over the generic
                // pending start at track 0; both need audioService, which is why they wait for
                // this callback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators are drawn from the stored preferences, not from the service's
            // playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The two calls run in this order: the service is pointed at the shared data file
            // first, then this screen's own cache file is loaded and merged into it.
            cacheBound = true;
            cacheService.switchFile(CACHE_TEMP_DATA_FILENAME);
            cacheService.loadAndMerge(AUDIO_CACHE_DATA_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping the link means a later use must connect again.
            cacheBound = false;
            cacheServiceLink = null;
        }
    };
    
    // Blink the current time when we're paused
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, keeping blinkVisible as
     * the state for the next run; it does nothing until timeCurrentView has been looked up, and
     * stopBlinking stops the controller and forces the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seekbar and current-time label from the service position and reposts
        // itself one second later only while the service reports playing, so the loop ends by
        // itself on pause or stop; a position of -1 shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    private int rotation = -1;
    
    // The timeCurrent view
    private TextView timeCurrentView;
    
    // The timeTotal view
    private TextView timeTotalView;
    
    // The play ImageButton
    private ImageButton playButton;
    // The pause ImageButton
    private ImageButton pauseButton;
    
    // The seekbar
    private SeekBar seekBar;
    
    // The title of the current track playing
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    // Options menu items
    private MenuItem refreshItem;
    /**
     * refreshNeeded keeps the refresh item in the options menu; progressStarted remembers that
     * refresh progress was asked for while refreshItem was still null, so onCreateOptionsMenu can
     * show it once the item exists.
     */
    private boolean refreshNeeded;
    private boolean progressStarted;

    // The toast used for short messages
    private Toast toast = null;

    // Context menu codes
    private static final int RINGTONE_CONTEXT = 1;
    /**
     * These codes are used as menu group ids while the item id carries the row. The ringtone,
     * notification and alarm codes also serve as permission request codes and pendingRequestCode
     * values, and onRequestPermissionsResult sends every other code to the base class, so these
     * three must not collide with codes the base class uses.
     */
    private static final int NOTIFICATION_CONTEXT = 2;
    private static final int ALARM_CONTEXT = 3;
    private static final int SHARE_CONTEXT = 4;
    private static final int TRACK_INFO_CONTEXT = 6;
    private static final int PLAY_CONTEXT = 14;
    private static final int REPLAY_CONTEXT = 15;
    private static final int PAUSE_RESUME_CONTEXT = 16;
    private static final int STOP_CONTEXT = 17;
    private static final int RESTART_CONTEXT = 18;
    private static final int CACHE_DOWNLOAD_CONTEXT = 11;
    private static final int CACHE_DOWNLOAD_QUEUE_CONTEXT = 12;
    private static final int CACHE_DOWNLOAD_PLAY_CONTEXT = 13;
    private static final int CACHE_REMOVE_CONTEXT = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog: one for the finished info sheet, one for the progress dialog shown
     * while details are fetched.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * sheet's scroll offset from it.
     */
    private View infoView;
    /**
     * Vertical scroll of the info sheet, saved and restored with the instance state and applied
     * after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text for the info sheet's sections; a null or empty value hides that section. setStreamInfo
     * fills them, and they round-trip through the instance state.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Item whose details are being fetched; it is set before showDialog(DIALOG_GET_TRACK_INFO)
     * because onPrepareDialog reads it to choose and start the lookup. A non-null value is saved
     * with the instance state, and onCreate then treats the screen as restoring a dialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    LoadTask pendingTask;
    /**
     * Declared volatile, so a value written on another thread is visible on the main thread;
     * isNewBadHtml reports a uri as new only when it differs from this value, and live streams are
     * queried remotely only in that case.
     */
    volatile String lastBadHtml;

    // The lookup is over.
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    // No lookup is pending any more, so a state save no longer restores one.
    void clearPendingTrackInfo() {
        pendingItem = null;
    }

    // A new sheet opens at the top.
    void resetTrackInfoScroll() {
        infoScrollY = 0;
    }

    // Cache manager
    private static final String AUDIO_CACHE_DATA_FILENAME = "Audio335522_cache.dat";
    /**
     * Shared data file the cache service switches to before AUDIO_CACHE_DATA_FILENAME is merged
     * in.
     */
    private static final String CACHE_TEMP_DATA_FILENAME = "audio_cache.dat";
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    // Pending permission request code - 1 = ringtone; 2 = notification; 3 = alarm; -1 = none
    private int pendingRequestCode = -1;

    // Pending track index to set as ringtone, notification, or alarm
    private int pendingTrackIndex = -1;

    
    /**
     * Background pass that reconciles the cache entry of each playlist item with the files on disk
     * and, when the audio service is known, with its playback state; doInBackground returns
     * whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every access in the task goes through this reference, with no null check, so it must be
         * set before execute.
         */
        Audio335522 activity;
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            
            // A cancelled task skips the redraw; the list also stays as it is when nothing was
            // modified or the view is gone.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter cAdapter = activity.recyclerView.getAdapter();
                if (cAdapter != null)
                  cAdapter.notifyDataSetChanged();
            }
        }
        
        
        
        @Override
        protected final void onCancelled()
        {
            
        }

        
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set once any entry changes, then returned boxed so onPostExecute can decide on a
            // redraw.
            boolean modified = false;
            
            if (activity.playlist != null && activity.cacheService != null)
            {
                // With the cache disabled, every cached entry is demoted; canDownload gates
                // starting downloads for queued items.
                boolean retain = NetworkSettings.isCacheEnabled();
                boolean canDownload = NetworkSettings.isAutoDownloadEnabled();
                
                String fromUrl;
                CacheItem.Status type;
                
                // Without the service only the file reconciliation runs. Example: an entry marked
                // cached whose file is gone is unmarked; an entry not marked cached but DOWNLOADED
                // becomes cached if its file exists and the cache is enabled, otherwise its status
                // returns to NONE. Entries in other states are skipped.
                if (activity.audioService == null)
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // Cancellation is checked once per item, so a cancelled pass stops at the
                        // next item.
                        if (isCancelled())
                          break;
                        
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                          continue;
                        
                        fromUrl = item.uri;
                        
                        // If file is in the cache...
                        if (activity.cacheService.contains(fromUrl))
                        {
                            CacheItem cItem = activity.cacheService.getItem(fromUrl);
                            
                            if (cItem.cached)
                            {
                                if (retain && activity.isCachedFile(cItem.filename))
                                  continue;
                                
                                activity.cacheService.setCached(fromUrl, false);
                            }
                            else
                            {
                                if (cItem.status != CacheItem.Status.DOWNLOADED)
                                  continue;
                                
                                if (retain && activity.isCachedFile(cItem.filename))
                                  activity.cacheService.setCached(fromUrl, true);
                                else
                                  activity.cacheService.setStatus(fromUrl, CacheItem.Status.NONE);
                            }
                            // Reached only after one of the updates above, because the unchanged
                            // cases leave through continue.
                            modified = true;
                        }
                    }
                }
                
                else
                {
                    // The service's current item is used only when the service plays this same
                    // playlist; otherwise each row is compared against the empty item instead.
                    boolean playingAudio = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currItem = playingAudio ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean same = false;
                    int size = activity.playlist.size();
                    
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                          break;
                        
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                          continue;
                        
                        fromUrl = item.uri;
                        same = item.isSameAs(currItem);
                        
                        // If file is in the cache...
                        if (activity.cacheService.contains(fromUrl))
                        {
                            CacheItem cItem = activity.cacheService.getItem(fromUrl);

                            if (cItem.cached)
                            {
                                // Same demotion as in the branch without a service, but here
                                // modified is set only for an actual change.
                                if (!retain || !activity.isCachedFile(cItem.filename))
                                {
                                    activity.cacheService.setCached(fromUrl, false);
                                    modified = true;
                                }
                            }
                            else
                            {
                                type = cItem.status;
                                
                                if (type == CacheItem.Status.DOWNLOADED)
                                {
                                    if (retain && activity.isCachedFile(cItem.filename))
                                      activity.cacheService.setCached(fromUrl, true);
                                    else
                                      activity.cacheService.setStatus(fromUrl, CacheItem.Status.NONE);
                                    
                                    modified = true;
                                }
                            }
                            
                            // In addition, some work needs to be done with queued, playing, and streaming items
                            type = cItem.status;
                            
                            // The status is read from the same CacheItem fetched above. A queued
                            // item is downloaded only with auto-download on, and only if it is
                            // cacheable and not a live stream.
                            if (canDownload && (type == CacheItem.Status.QUEUED))
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((type == CacheItem.Status.PLAYING || type == CacheItem.Status.STREAMING))
                            {
                                // A PLAYING or STREAMING mark on any row other than the one the
                                // service is playing from this list is reset to STOPPED, so marks
                                // left by an earlier track are cleared.
                                if (!playingAudio || !same)
                                {
                                    activity.cacheService.setStatus(fromUrl, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        
                        // This sits outside the cache check, so the current row gets STREAMING,
                        // PLAYING or PAUSED on each pass whether or not it is cached, and modified
                        // is set each time; the list is therefore redrawn whenever the service is
                        // playing or paused on this playlist.
                        if (playingAudio && same)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                  activity.cacheService.setStatus(fromUrl, CacheItem.Status.STREAMING);
                                else
                                  activity.cacheService.setStatus(fromUrl, CacheItem.Status.PLAYING);
                                modified = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(fromUrl, CacheItem.Status.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(modified);
        }
    }
    
    
    
    // Play audio
    private void playTrack(int trackIndex)
    {
        // The playlist's current index changes first, even when the adapter or service is missing
        // below and nothing is started.
        if (playlist != null)
          playlist.setCurrentIndex(trackIndex);
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist; with no adapter or no item at that
        // index nothing is started.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        
        if (item != null && audioService != null) {
            // Set the audio service playlist and create the play track intent
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", trackIndex);
            
            startService(playIntent);
            // Dropping titleView makes updateSeekBar fetch the service's now-playing text again.
            titleView = null;
            // Bind to the service so we can control it
            if (!serviceBound) {
                // When not bound, the same play intent is used to bind, and updateSeekBar then
                // runs from onServiceConnected instead of here.
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }
    
    
    // Show context menu
    @Override
    public final void onItemContextMenu(ContextMenu menu, int selectedRow) {
        // Entries use the action code as group id and the row as item id, which
        // onContextItemSelected reads back. An invalid row adds nothing; a null item still gets
        // the generic header and the sound and share entries, but no track info entry.
        if (playlist != null && playlist.isValidIndex(selectedRow)) {
            AudioItem item = playlist.getItem(selectedRow);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT, selectedRow, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isGsmPhone, which is true on any device whose phone
            // type is not none.
            if (showRingtoneAction && isGsmPhone()) {
                menu.add(RINGTONE_CONTEXT, selectedRow, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(NOTIFICATION_CONTEXT, selectedRow, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(ALARM_CONTEXT, selectedRow, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(SHARE_CONTEXT, selectedRow, 0, R.string.audio_context_menu_share);
            }
        }
    }

    
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0)
          return;
        
        playTrack(trackIndex);
        
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    
    // Handle click events in the context menu
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The row comes back from the item id; -1 marks an item not built by onItemContextMenu and
        // goes to the base class. Most cases return true directly; a cache download started with a
        // pending intent, play and replay break out of the switch and return true after it.
        int row = aItem.getItemId();
        if (row != -1) {
            switch (aItem.getGroupId()) {
                // The three sound actions share one chain: without write-settings access the user
                // is first sent to the system screen and onActivityResult resumes with
                // checkStoragePermission; with it, the storage check runs now. The row travels
                // through both steps in pendingTrackIndex.
                case RINGTONE_CONTEXT:
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            checkStoragePermission(RINGTONE_CONTEXT, row);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_CONTEXT, row);
                        }
                    }
                    return true;
                case NOTIFICATION_CONTEXT:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            checkStoragePermission(NOTIFICATION_CONTEXT, row);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_CONTEXT, row);
                        }
                    }
                    return true;
                case ALARM_CONTEXT:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ALARM_CONTEXT, row);
                        } else {
                            requestWriteSettingsPermission(ALARM_CONTEXT, row);
                        }
                    }
                    return true;
                case SHARE_CONTEXT:
                    if (showShareAction) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(row);
                            if (audioItem != null) {
                                // The share text comes from buildShareText; if it is empty, a
                                // listening_to text with the app name is used instead.
                                String message = buildShareText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                case TRACK_INFO_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(row);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup and shows an error when it is null.
                            pendingItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                // Builds a PLAY intent for AudioService carrying the row, player type 0, the
                // playlist id, the playlist manager's action prefix and the title, plus a pending
                // playlist load intent. It wraps that intent in a PendingIntent and passes it to
                // the bound cache service's download call, or as the AUTOPLAY_INTENT extra of a
                // DOWNLOAD intent when the service is not bound. Live streams and non-cacheable
                // items are skipped.
                case CACHE_DOWNLOAD_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(row);
                        
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            // With flags 0 the system returns an existing PendingIntent whose
                            // intent matches apart from extras and whose request code is the same,
                            // keeping its old extras, so the request code from IdGenerator.next()
                            // is what separates one download's play intent from another's.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = item.title;
                            
                            Intent playIntent = new Intent("com.ixnerio.ikikardesh.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", row);
                            playIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);

                            if (list != null)
                            {
                                playIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio335522_PlaylistManager.getActionPrefix());
                            
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ixnerio.ikikardesh.extra.TITLE", title);
                            }
                            
                            Intent activityIntent = Audio335522_PlaylistManager.createLoadIntent(this, AUDIO_DATA_FILENAME);
                            playIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), activityIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            
                            // A null pending intent starts no download and shows the
                            // unable_to_start_audio_service toast instead.
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Queues a plain download with autoplay off, through the bound cache service or a
                // DOWNLOAD intent; live streams and non-cacheable items are skipped.
                case CACHE_DOWNLOAD_QUEUE_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(row);
                        
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY", false);
                                
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                // This action cancels the item's download and needs a bound cache service; there
                // is no intent fallback.
                case CACHE_DOWNLOAD_PLAY_CONTEXT:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(row);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case CACHE_REMOVE_CONTEXT:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(row);
                        
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", item.uri);
                            
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                // If the row is the service's current track in this same playlist, playback seeks
                // to 0 and the saved cache progress is zeroed; for any other row only the saved
                // progress is zeroed, which needs the cache service. The list is redrawn only when
                // one of the two happened.
                case RESTART_CONTEXT:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(row))
                        {
                            audioService.startIndex = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                              cacheService.setProgress(playlist.getUrl(row), 0);
                            handled = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(row), 0);
                            handled = true;
                        }
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; for any other row the selection is consumed with no effect.
                case PAUSE_RESUME_CONTEXT:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(row))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;
                }
                case STOP_CONTEXT:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                               playlist.isCurrentIndex(row))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;
                }
                // Play and replay both go through playTrack for the selected row.
                case REPLAY_CONTEXT:
                case PLAY_CONTEXT:
                    playTrack(row);
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    
    private String buildShareText(AudioItem item)
    {
        // Builds "title (album, artist, year)" with missing parts dropped, appends the uri for
        // remote items, and wraps the result in the listening_to string. Example: title "T", no
        // album, artist "A" and year "Y" give "T (A, Y)"; with none of the three it is just "T".
        // Without a title the uri is used alone and the remote check is skipped; a null item gives
        // an empty detail string.
        String shareDetails = "";
        
        if (item != null)
        {
            String text = item.title;
            
            if (text == null || text.length() <= 0)
            {
                text = item.uri;
                if (text != null && text.length() > 0)
                  shareDetails = item.uri;
            }
            else
            {
                shareDetails = item.title;
                
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasAlbum || hasArtist || hasYear)
                {
                    shareDetails += " (";
                    if (hasAlbum)
                    {
                        shareDetails += album;
                        if (hasArtist)
                          shareDetails += ", " + artist;
                        if (hasYear)
                          shareDetails += ", " + year;
                    }
                    else
                      if (hasArtist)
                      {
                          shareDetails += artist;
                          if (hasYear)
                            shareDetails += ", " + year;
                      }
                      else
                        if (hasYear)
                          shareDetails += year;
                    shareDetails += ")";
                }
                
                if (item.isRemote())
                {
                    if (shareDetails.length() > 0)
                      shareDetails += " ";
                    
                    shareDetails += item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, shareDetails);
    }
    
    
    private boolean isNewBadHtml(String html)
    {
        // False for a null value; otherwise true when it differs from lastBadHtml.
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        
        return newHtml;
    }
    
    
    // Returns whether the cache file for the given URL exists
    private boolean isCachedFile(String fromUrl)
    {
        // Also false without a cache service or for a null or empty argument. The path checked is
        // the one getFilePath returns.
        return cacheService != null && fromUrl != null && fromUrl.length() > 0
                && new File(cacheService.getFilePath(fromUrl)).exists();
    }
    
    
    private static String formatTime(int millis)
    {
        return TimeFormat.format(millis);
    }
    
    
    // Fill in the track info fields from the item and its stream data
    private void setStreamInfo(AudioItem item, AudioData data)
    {
        // Stream data is used only when present and not the shared empty instance, compared by
        // identity. Example: title "T" with stream title "S" gives "T", a blank line, then "S"; an
        // empty stream title gives just "T". The listener section lists online status, current and
        // unique listeners, peak, maximum and bitrate, one per line.
        String shoutcast;
        if (data != null && data != AudioData.empty())
        {
            final String LINE_FEED = System.getProperty("line.separator");
            
            infoTitle = data.getStreamTitle().length() > 0 ? (item.title +
                    LINE_FEED + LINE_FEED + data.getStreamTitle()) : item.title;
            shoutcast = getString(data.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    LINE_FEED +
                    getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + LINE_FEED +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + LINE_FEED +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + LINE_FEED +
                    getString(R.string.metadata_bitrate, data.bitrate);
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are cleared so the sheet hides those sections; the description
        // comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }
    
    
    void showTrackInfo(AudioItem item, AudioData meta)
    {
        final AudioItem exItem = item;
        final AudioData data = meta;
        
        // Clearing the pending fields first means a state save from now on restores no lookup. The
        // dialog work is posted to the handler, which was created on the main thread with the
        // activity, so this method can be called from a task callback.
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            Runnable newTask = new Runnable()
            {
                @Override
                public void run() 
                { 
                    // The progress dialog is removed and the fields, scroll and flag are set
                    // before showDialog, because onPrepareDialog reads showingTrackInfo and the
                    // fields to build the sheet.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamInfo(exItem, data);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(exItem.uri);
                }
            };
            handler.post(newTask);
        }
    }

    
    private void savePlaybackState() {
        // Nothing is saved until the list has a layout manager. The first fully visible row is
        // stored, or 0 when no row is fully visible; commit writes synchronously, so the values
        // are stored before this method returns.
        if (layoutManager != null) {
            // Save the scroll position, the player state and the current track index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            } // if

            SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
            if (lPrefs != null)
            {
                SharedPreferences.Editor lEditor = lPrefs.edit();
                if (lEditor != null)
                {
                    lEditor.putInt(PREFERENCE_LIST_INDEX, index);
                    if (playlist != null) {
                        lEditor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
                        lEditor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    } // if

                    lEditor.commit();
                } // if
            } // if
        } // if
    }

    /**
     * Returns whether the audio service is playing the current playlist.
     * 
     * @return whether the audio service is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is the same list as ours by
        // isSameAs.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets the shuffle indicator.
     * 
     * @param aShuffleMode to show
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode aShuffleMode) {
        // SEQUENTIAL shows the shuffle icon tinted activeColor; SHUFFLE keeps whatever icon is set
        // and tints it defaultColor; any other value gets the shuffle icon in activeColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (aShuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            } // switch
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } // if
    }

    /**
     * Sets the repeat indicator.
     * 
     * @param aRepeatMode to show
     */
    private void updateRepeatIndicator(Playlist.RepeatMode aRepeatMode) {
        // OFF shows the repeat icon in activeColor, ONE_TRACK switches to the repeat-one icon, and
        // ALL_TRACKS uses the repeat icon; both of the latter end tinted defaultColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (aRepeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            } // switch
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } // if
    }
    
    
    // Updates both the shuffle and the repeat indicator
    private void updateModeIndicators() {
        // Both indicators are drawn from the stored preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates the view depending on whether we're currently playing or not
     * 
     * @param show whether to show play or pause button
     */
    private void updatePlayControls(boolean show) {
        // Pause is shown only when show is true and the service is playing this playlist;
        // otherwise play is shown. Example: show true while the service plays another list still
        // leaves play visible. Both buttons are looked up lazily.
        boolean playing = show && isPlayingCurrentPlaylist();
        
        if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
          playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        
        if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
          pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    
    // Stops the blinking of the current time and shows it
    private void stopBlinking() {
        // Acts only once timeCurrentView exists, leaving the label visible after a blink.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    
    // Starts the blinking of the current time
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    
    // Resets the seekbar and the current time
    private void resetProgress() {
        // Used on a stop: the seekbar goes to 0 and the label to "0:00", looking the seekbar up
        // again if onStop dropped it.
        if (seekBar == null)
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
          seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }
    
    
    /**
     * -1 asks for the toolbar theme's foreground color; if no toolbar theme resolves, defaultColor
     * keeps its previous value. activeColor is then derived from defaultColor through
     * getDisabledColor in the toolbar theme, so defaultColor must be settled before that step,
     * after which every control present in the layout is tinted again.
     */
    private void applyThemeColor(int appColor)
    {
        // Make sure icons and labels use the theme color, or if no match, the main toolbar color
        if (appColor == -1)
        {
            int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tid != 0)
            {
                appColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, tid));
                defaultColor = appColor;
            }
        }
        else
          defaultColor = appColor;

        activeColor = defaultColor;
        
        int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tid != 0)
        {
            activeColor = ThemeUtils.getDisabledColor(ThemeUtils.themedContext(this, tid), defaultColor);
        }
        
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
          button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
          button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
          textView.setTextColor(defaultColor);
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
          textView.setTextColor(defaultColor);
        
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
          button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
          button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
          textView.setTextColor(defaultColor);
    }
    
    
    /**
     * Sets the ringtone
     * 
     * @param aTrackIndex index of the track to set
     * @param ringtoneType to set. Can be: RINGTONE_TYPE = 1; NOTIFICATION_TYPE = 2; or
     *            ALARM_TYPE = 4
     */
    private void setRingtone(int aTrackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone when the type is ringtone; each failure shows a toast. Only then
        // does SetRingtoneService get the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get the item we want to set
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(aTrackIndex)) {
                    audioItem = playlist.getItem(aTrackIndex);
                } // if

                if (audioItem != null) {
                    // Exclude live streams
                    if (audioItem.type.isLiveStream()) {
                        // ringtoneTypeName throws for any type other than ringtone, notification
                        // or alarm, so callers must pass one of those three.
                        String itemString = ringtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, itemString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } // if

                    // Ringtones can't be set on devices without a phone
                    if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String itemString = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, itemString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks for permission to set the ringtone
     * 
     * @param aRequestCode 1 = ringtone, 2 = notification, 3 = alarm
     * @param aTrackIndex index of the track
     */
    private void checkStoragePermission(int aRequestCode, int aTrackIndex)
    {
        // Save the pending code and track index
        pendingRequestCode = aRequestCode;
        // The pending pair is saved first, because the rationale dialog and
        // onRequestPermissionsResult both read it later.
        pendingTrackIndex = aTrackIndex;

        // Check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If the user denied before, a rationale dialog comes first; its OK button requests
            // the permission with pendingRequestCode, while cancel or the negative button clear
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface aDialog, int aButtonId)
                        {
                            switch (aButtonId)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio335522.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface aDialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
                return;
            }
            // The request code 1, 2 or 3 comes back in onRequestPermissionsResult, which sets the
            // sound for pendingTrackIndex.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, aRequestCode);
            return;
        }

        // Permission has already been granted
        switch (aRequestCode)
        {
            // Already granted: the sound is set now and the pending pair cleared.
            case RINGTONE_CONTEXT:
                setRingtone(aTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CONTEXT:
                setRingtone(aTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CONTEXT:
                setRingtone(aTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    
    /**
     * Requests permission to modify system settings
     * 
     * @param aRequestCode 1 = ringtone, 2 = notification, 3 = alarm
     * @param aTrackIndex index of the track
     */
    private void requestWriteSettingsPermission(final int aRequestCode, int aTrackIndex)
    {
        // Save the request code and track index
        pendingRequestCode = aRequestCode;
        // Saved because the user's decision returns later through onActivityResult, which re-runs
        // checkStoragePermission with these values.
        pendingTrackIndex = aTrackIndex;
        
        DialogInterface.OnClickListener okListener = 
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface aDialog, int aButtonId)
                {
                    switch (aButtonId)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The system screen is opened for this app's package so the user can
                            // grant write-settings access; the result arrives with
                            // REQUEST_CODE_MODIFY_SETTINGS.
                            settingsIntent.setData(Uri.parse("package:com.ixnerio.ikikardesh"));
                            startActivityForResult(settingsIntent, REQUEST_CODE_MODIFY_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    } // switch
                } // onClick
            }; // DialogInterface.OnClickListener()
        
        DialogInterface.OnCancelListener cancelListener = 
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface aDialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }
    
    
    // Shows a confirmation dialog with the given message
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons; it tells them apart by BUTTON_POSITIVE, so
        // the negative button lands in its default branch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    
    /**
     * Gets the "ringtone", "notification sound", or "alarm sound" string for a given ringtone type
     */
    private String ringtoneTypeName(int ringtoneType) {
        String itemString = "";
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                itemString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                itemString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                itemString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return itemString;
    }
    
    
    /**
     * Returns whether the device has a phone (on which ringtones can be set) or not.
     * 
     * @return whether the user is using a phone.
     */
    private boolean isGsmPhone() {
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than none
        // counts, so the result is not limited to GSM.
        boolean isGsmPhone = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            isGsmPhone = true;
        } else {
            int phoneType = telManager.getPhoneType();
            isGsmPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } // if
        return isGsmPhone;
    }

    
    /**
     * Returns whether the app is allowed to modify the system settings
     * 
     * @return whether we have permission
     */
    private boolean canWriteSettings()
    {
        // Before Android M no runtime grant is needed to write settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    
    
    /**
     * Saves the playlist to the default persistent data storage file so that we can retrieve the playlist
     * later.
     */
    private void savePlaylist() {
        // The playlist goes to the manager through its static setCurrentPlaylist before the
        // service is started, so the SAVE action has it when it runs.
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.SAVE", null, this,
                Audio335522_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", AUDIO_DATA_FILENAME);
        Audio335522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    
    private static String analyticsEventName()
    {
        StringBuilder builder = new StringBuilder();
        // Returns "audio_event" in lower case.
        builder.append("Audio").append("_event");
        
        return builder.toString().toLowerCase();
    }
    

    /**
     * Starts the progress of the "Refresh" option menu item.
     */
    private void startRefreshProgress() {
        // If the menu item does not exist yet, only progressStarted is set; onCreateOptionsMenu
        // calls this again once refreshItem exists, which shows the progress and clears the flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }
    
    /**
     * Stops the progress of the "Refresh" option menu item.
     */
    private void stopRefreshProgress() {
        // Clearing the flag keeps a later menu rebuild from restarting the progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        } 
        progressStarted = false;
    }
    
    
    /**
     * Sets the total time display.
     * 
     * @param aTotalTime time total in HH:MM:SS or MM:SS format
     */
    private void setTimeTotal(String aTotalTime) {
        // The view is looked up lazily and cached; onStop does not clear the two time labels.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(aTotalTime);
        } // if
    }
    
    /**
     * Sets the current time display.
     * 
     * @param aCurrentTime current time in HH:MM:SS or MM:SS format
     */
    private void setTimeCurrent(String aCurrentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        } // if

        if (timeCurrentView != null) {
            timeCurrentView.setText(aCurrentTime);
        } // if
    }
    
    
    /**
     * Updates the seekbar depending on the audioService's current status
     */
    private void updateSeekBar() {
        // The seekbar is looked up afresh because onStop drops it, and it is disabled unless the
        // service plays this playlist. When the service has a track, the max becomes the duration,
        // the title is refreshed only if titleView was dropped, both time labels are set, and the
        // update loop starts while playing; without a track the progress goes to 0.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update the total length
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    } // if
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    } // if
                    int total = audioService.getDuration();
                    setTimeTotal((total != -1) ?
                            TimeFormat.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                      seekBar.postDelayed(progressUpdater, 1000L);
                    } // if
                } else {
                    seekBar.setProgress(0);
                } // if

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser)
                    {
                        // Only user drags seek the service, and only while it plays this playlist;
                        // the time label follows the drag in both cases.
                        if (aFromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(aProgress);
                            } // if
                            // Always show the current time
                            setTimeCurrent(formatTime(aProgress));
                        } // if
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar aSeekBar)
                    {
                        // Nothing to do here
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar aSeekBar)
                    {
                        // Nothing to do here
                    }
                }); // setOnSeekBarChangeListener()

                // Update the play controls visibility depending on the playing state
                updatePlayControls(audioService.isPlaying());
            } // if
        } // if
    }
    
    
    // Set the track title
    private void setTrackTitle(String title)
    {
        // The text is stored even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (titleView == null)
          titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
          titleView.setText(title);
    }
    
    
    /**
     * Expand the playlist.
     */
    private void expandPlaylist() {
        // Hands the manager an empty playlist with this screen's storage key and current modes,
        // plus the resource arrays of track files, titles, descriptions and types, and asks it to
        // save after expanding. The refresh progress starts here and is stopped by
        // PlaylistManagerReceiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent iPLInSav = new Intent("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio335522_PlaylistManager.class);
        
        Playlist.Builder iPlBld = new Playlist.Builder(this);

        iPlBld.storageKey = AUDIO_PLAYLIST_ID;
        iPlBld.expandType = Playlist.ExpandType.AUTOMATIC;
        iPlBld.shuffleMode = getShuffleMode();
        iPlBld.repeatMode = getRepeatMode();
        iPlBld.ownerClassName = getClass().getName();
        
        Audio335522_PlaylistManager.setCurrentPlaylist(iPlBld.build());
        iPLInSav.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio335522_track_files);
        iPLInSav.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio335522_track_titles);
        iPLInSav.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio335522_track_descriptions);
        iPLInSav.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio335522_track_types);
        iPLInSav.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", AUDIO_DATA_FILENAME);
        iPLInSav.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(iPLInSav);
        startRefreshProgress();
    }
    
    
    /**
     * Passes the playlist to the audio service, keeping the service's current track if possible.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service while keeping its current track where possible. If the
        // service's list is neither equal to our current one nor the same as the new one, nothing
        // is handed over. Otherwise the current index is kept if it still holds the service's
        // item, or looked up in the new list by item and then by uri. Example: a service playing
        // an item at index 3 that sits at 5 in the new list makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or a row that no longer holds the service's current item,
                    // triggers the search; -1 from both lookups leaves the new list's own index
                    // unchanged.
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over, also when the two lists were equal and no index search ran.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    
    
    /**
     * Refreshes the RecyclerView.
     */
    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the saved index. With a playlist and a service present, a pending automatic start is
        // played only when the service is stopped, or paused on another playlist; the request is
        // dropped in both cases.
        if (recyclerView == null)
          return;
        
        if (recyclerView.getAdapter() == null)
          recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
              R.layout.audio_list_row_audio335522));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(playlist);
        }
        
        // Reset the scroll position
        SharedPreferences dPrefs = getPreferences(MODE_PRIVATE);
        if (dPrefs != null)
        {
            int index = dPrefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null)
              layoutManager.scrollToPosition(index);
        } // if
        
        if (playlist != null && audioService != null) {
            boolean currList = false;
            
            // Take necessary action depending on playback state(s)
            if (autoPlayTrack >= 0) {
                currList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currList)) {
                    // Start playback of the desired track
                    playTrack(autoPlayTrack);
                } // if
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending start there is nothing more to do.
                if (!autoPlayPending)
                  return;
                currList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currList)) {
                    // Start playback from the beginning
                    playTrack(0);
                } // if
            } // if
            autoPlayPending = false;
        } // if
    }
    

    /**
     * Gets the shared preferences object.
     * 
     * @return the shared preferences object.
     */
    private SharedPreferences getPrefs() {
        // Named file shared by all instances, unlike the getPreferences file used by
        // savePlaybackState and refreshList.
        return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * Gets the preferred repeat mode.
     * 
     * @return the preferred repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF and goes through valueOf, which throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREFERENCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        } // if
        
        /*
          If we get here, it could be that the preferences have not been defined. If so, if we
          have a current playlist, re-use its setting.
        */
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            } // if
        } // if
        return repeatMode;
    }

    /**
     * Gets the preferred playlist shuffle mode.
     * 
     * @return the preferred shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL and goes through valueOf, which throws
        // IllegalArgumentException for a name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        } // if

        /*
          If we get here, it could be that the preferences have not been defined. If so, if we
          have a current playlist, re-use its setting.
        */
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } // if
        } // if
        return shuffleMode;
    }

    
    // Set the shuffle mode and display a message (if not empty)
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        // With SHUFFLE the activity's list is reshuffled. The service's list gets the same mode
        // and is reshuffled too, unless hasSameOrder reports that it already matches ours; then
        // the indicator, the stored preference and an optional toast follow.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } // if
        } // if

        // If the audio service is active, set the mode on its playlist too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            } // if
        } // if

        // Update the display
        updateShuffleIndicator(playlistMode);

        // Update the user preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor lEditor = prefs.edit();
            if (lEditor != null)
            {
                lEditor.putString(PREFERENCE_PLAYLIST_MODE, playlistMode.name());
                lEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Sets the repeat mode and displays a message (if not empty).
     * 
     * @param repeatMode to set
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // If the audio service is active, set the service repeat mode
        if (audioService != null) {
            // The service gets the mode first, then the activity's list, the indicator and the
            // stored preference; a toast appears only for a non-empty message.
            audioService.setRepeatMode(repeatMode);
        } // if

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        } // if

        // Update the display
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor lEditor = prefs.edit();
            if (lEditor != null)
            {
                lEditor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                lEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    
    // Displays a standard toast notification
    private void showToast(String message)
    {
        // One Toast is reused, so quick taps on the indicators replace its text instead of
        // queueing several toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335522_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" style string.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write-settings screen: if access is now granted and a sound action is
        // pending, the storage check continues it; otherwise the pending pair is cleared.
        if (requestCode == REQUEST_CODE_MODIFY_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                  checkStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View aView) {
        // Play hands our playlist to the service and starts its current track, or track 0 without
        // a playlist; pause and stop send their actions. Previous and next go through the service
        // only when it plays this playlist, and otherwise just move this list's cursor and redraw
        // the rows. Without a service, play, pause and stop do nothing.
        if (aView == null)
          return;
        
        int id = aView.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            } // if
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            } // if
        } else {
            Intent controlIntent = null;

            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if
                } // if
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if
                } // if
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode: SEQUENTIAL turns into SHUFFLE, and SHUFFLE or any
                // other value turns into SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat settings
                String message = null;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        repeatMode = null;
                        break;
                }
                if (repeatMode != null)
                {
                    setRepeatMode(repeatMode, message);
                }
            }
        }
    }

    /**
     * Order matters here: the music controls are inflated before the buttons are looked up and
     * wired, and the recycler and its layout manager exist before refreshList may run below. The
     * saved state restores the info sheet fields and menu flags, the launching intent supplies an
     * automatic track, and the playlist comes from resource arrays or from the manager unless the
     * manager is already loading.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio335522_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the root of the inflated layout at its own id instead of replacing it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
          playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
          playButton.setOnClickListener(this);
        if (pauseButton == null)
          pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
          pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
          prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
          nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
          shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
          repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since the view is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appNameId == -1)
          appNameId = AppInfo.getNameId(this);

        // Restore the dialog and options menu state
        boolean restoringDialog;
        if (bundle != null) {
            // A showing sheet or a pending lookup counts as restoring a dialog, which changes the
            // load age below. These keys must match the ones written in onSaveInstanceState.
            restoringDialog = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
              restoringDialog = true;
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
              setTrackTitle(statusText);
            progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PAYLOAD, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable list is loaded from the saved file with a one-day
        // maximum age, or with 0 while a dialog is being restored; a fixed list is built here from
        // the resource arrays and shown at once.
        if (!Audio335522_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335522_track_types,
                    R.array.Audio335522_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringDialog ? DAY_LENGTH_MILLISECS : 0L);
            } else {
                Playlist.Builder iPlBld = new Playlist.Builder(this);
                iPlBld.storageKey = AUDIO_PLAYLIST_ID;
                Playlist.Builder resBld = iPlBld.withResources(this, R.array.Audio335522_track_files,
                        R.array.Audio335522_track_titles,
                        R.array.Audio335522_track_descriptions,
                        R.array.Audio335522_track_types);
                resBld.expandType = Playlist.ExpandType.AUTOMATIC;
                resBld.shuffleMode = getShuffleMode();
                resBld.repeatMode = getRepeatMode();
                resBld.ownerClassName = getClass().getName();
                playlist = resBld.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flag because
            // there is no saved value, and shows the refresh progress if the manager is expanding.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335522_track_types,
                        R.array.Audio335522_track_files);
            }
            if (Audio335522_PlaylistManager.isExpanding(this))
              startRefreshProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
          rotation = defaultDisplay.getRotation();

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // foreground color.
        applyThemeColor(-1);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        // The share item is shown as an action with the share icon, or removed; the refresh item
        // is kept only while refreshNeeded is set, and a progress asked for earlier is started now
        // that refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, aMenu);

        if (showShareButton)
        {
            final int AS_ACTION_SHARE = MenuItem.SHOW_AS_ACTION_ALWAYS;
            
            MenuItem item = aMenu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(AS_ACTION_SHARE);
                if (item != null)
                {
                    item.setShowAsAction(AS_ACTION_SHARE);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
          aMenu.removeItem(R.id.share);
        
        if (refreshNeeded)
        {
            refreshItem = aMenu.findItem(R.id.refresh);
          
            if (progressStarted)
              startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            aMenu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, aMenu, false);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The info sheet's OK button and its cancel both clear showingTrackInfo, so a later state
        // save does not bring the sheet back. The progress dialog's cancel stops the running
        // lookup, clears the pending fields and removes itself so the next request builds a new
        // one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                DialogInterface.OnClickListener infoListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int btnId)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                
                // The view is kept in infoView so onPrepareDialog can fill it each time the sheet
                // is shown.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).
                        setPositiveButton(android.R.string.ok, infoListener).setOnCancelListener(cancelListener).create();
            }
            case DIALOG_GET_TRACK_INFO:
                {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the sheet, each optional section shows its heading, rule and text only when its text
        // is non-empty, and the title falls back to track_has_no_title. For the progress dialog,
        // the lookup for pendingItem is started here.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                if (showingTrackInfo && infoView != null)
                {
                    TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String info = (infoTitle != null && infoTitle.length() > 0) ?
                                infoTitle : getString(R.string.track_has_no_title);
                        textView.setText(info);
                    }
                    
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                          artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                          artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                          artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                          artistLine.setVisibility(View.GONE);
                        if (textView != null)
                          textView.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                          albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                          albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                          albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                          albumLine.setVisibility(View.GONE);
                        if (textView != null)
                          textView.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                          yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                          yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                          yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                          yearLine.setVisibility(View.GONE);
                        if (textView != null)
                          textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                          shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                          shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                          shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                          shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                          textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                          descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                          descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the description
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll is applied after the sheet has been laid
                                // out, when the offset can take effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                          descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                          descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                          textView.setVisibility(View.GONE);
                    }
                }
            }
                break;
            case DIALOG_GET_TRACK_INFO:
                {
                // Live streams are queried remotely only when isNewBadHtml reports their uri as
                // new, and otherwise get the basic info. Assets are read through a file descriptor
                // and other items by uri, and each started task is kept in pendingTask so it can
                // be cancelled.
                final AudioItem item = pendingItem;
                
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            
                            RemoteInfoTask.ResultListener resultListener = new Audio335522_TrackInfoResultListener(this, item);
                            RemoteInfoTask resultTask = new RemoteInfoTask(resultListener);
                            
                            pendingTask = resultTask;
                            String[] uriArray = { item.uri };
                            resultTask.execute(uriArray);
                        }
                        else
                        {
                            // Show the basic stream info
                            showTrackInfo(item, AudioData.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        
                        InfoCallback resultListener = new Audio335522_TrackInfoCallback(this, item);
                        
                        if (item.isAsset())
                        {
                            AssetInfoTask resultTask = new AssetInfoTask(resultListener);
                            
                            pendingTask = resultTask;
                            try
                            {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path joins the playlist folder and the uri. Example:
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                                // empty folder gives "a.mp3".
                                String assetFile = (folder != null && !"".equals(folder)) ?
                                    (folder + "/" + uri) : uri;
                                AssetFileDescriptor[] fdArray = { getAssets().openFd(assetFile) };
                                resultTask.execute(fdArray);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // An asset that cannot be opened clears the pending fields and
                                // posts the basic sheet instead.
                                pendingTask = null;
                                pendingItem = null;
                                // The basic sheet opens through a post, after the current
                                // showDialog call has finished.
                                if (handler != null)
                                {
                                    Runnable newTask = new Audio335522_ShowTrackInfoRunnable(this, item);
                                    handler.post(newTask);
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask resultTask = new FileInfoTask(resultListener);
                            
                            pendingTask = resultTask;
                            String[] uriArray = { item.uri };
                            resultTask.execute(uriArray);
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without an item the progress dialog is removed and unable_to_get_track_info is shown, also
                    // through a post.
                    Runnable newTask = new Audio335522_TrackInfoErrorRunnable(this);
                    handler.post(newTask);
                }
            }
            break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu checks follow the stored modes: SEQUENTIAL checks shuffle off and anything
        // else shuffle on; ONE_TRACK and ALL_TRACKS check their own items, and any other value
        // checks repeat off.
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode playlistMode;

        // Check the proper shuffle mode setting
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                playlistMode = getShuffleMode();
                item = submenu
                        .findItem((playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                } // if
            } // if
        } // if

        // Check the proper repeat mode setting
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                } // switch
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                } // if
            } // if
        } // if
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantedPermissions)
    {
        // Codes 1 to 3 come from checkStoragePermission and act on pendingTrackIndex when the
        // first result is a grant; an empty result array counts as a denial. The pending pair is
        // cleared afterwards for every code.
        switch (requestCode)
        {
            case RINGTONE_CONTEXT:
                // Set the ringtone if permission was granted
                if (grantedPermissions.length > 0 &&
                    grantedPermissions[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_CONTEXT:
                // Set the notification sound if permission was granted
                if (grantedPermissions.length > 0 &&
                    grantedPermissions[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_CONTEXT:
                // Set the alarm sound if permission was granted
                if (grantedPermissions.length > 0 &&
                    grantedPermissions[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedPermissions);
                break;
        }
        
        // Initialize the pending code and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    
    @Override
    protected void onPause() {
        // The scroll position and player state are written on every pause.
        super.onPause();
        savePlaybackState();
        
        resumed = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only an expandable list is refreshed on return: an EXPANDED status expands again, SAVED
        // reloads the file with the one-day age, and other statuses leave the current list.
        if (playlistExpandable) {
            AdManager.reset();
            
            PlaylistStatus status = Audio335522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DAY_LENGTH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets it.
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate, including "LastBad7Html", so both sides must
        // change together; the sheet's scroll offset is captured only while it is showing.
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null)
          outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Save the options menu stuff
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service.
     */
    @Override
    protected void onStart() {
        // Binds with the START action and registers the three receivers, then updates the seekbar,
        // which stays disabled until the service connects and plays this playlist.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // Bind to Service
            serviceBinding = true;
            // Player type 0 matches the value the play intents in this screen send.
            Intent startIntent = new Intent("com.ixnerio.ikikardesh.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Register for local broadcasts from the AudioService
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.ikikardesh.broadcast.STATE_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
              broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            // Register for local broadcasts from the SetRingtoneService
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixnerio.ikikardesh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
              broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            // Register for local broadcasts from the Audio335522_PlaylistManager
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
              broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio335522_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Either flag means a bind was issued, so both are cleared after unbinding; audioService
        // keeps its reference.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        } // if

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        } // if
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // if
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // if
        
        // The cached title and seekbar views are dropped so updateSeekBar and setTrackTitle look
        // them up again, and the refresh progress is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the pending item and the service reference.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so the item is also passed to the base class; the
        // repeat items count as handled only with a playlist present. Refresh saves the scroll
        // position before expanding.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
                {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } // if
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } // if
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } // if
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                } // if
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                {
                // With a track in the service, the share text is the now-playing text, unless it
                // is no_track, followed by the uri of a remote item; otherwise the playlist's
                // current item goes through buildShareText. An empty result falls back to the app
                // name.
                AudioItem item2 = null;
                String description = "";
                
                // If we're currently playing an item...
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                            !title.equals(getString(R.string.no_track)))
                      description = getString(R.string.listening_to, title);
                    
                    item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.isRemote())
                        {
                            if (description.length() > 0)
                              description += " ";
                            description += item2.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    item2 = playlist.getCurrentItem();
                    description = buildShareText(item2);
                }
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            boolean usedParent = super.onOptionsItemSelected(item);
            return usedParent;
        } // if

        return true;
    }

    /**
     * Loads the playlist.
     * 
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an expansion on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.action.LOAD", null, this,
                Audio335522_PlaylistManager.class);

        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", AUDIO_DATA_FILENAME);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same container as onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background swatch; the foreground color goes to applyThemeColor, where -1
        // falls back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Layout the base class installs for this screen.
        setContentView(R.layout.audio_main);
    }
    
    
    
    /**
     * Handles broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    } // class AudioCacheServiceReceiver

    
    /**
     * Handles broadcasts from Audio335522_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list with the stored
            // modes, merge it into the service and redraw; only LOADED also saves it and refreshes
            // the seekbar and blinking. NOT_LOADED starts an expansion, and an ERROR with status
            // ERROR_EXPANDING stops the refresh progress.
            String action = intent.getAction();

            if ("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it tests the old list. Example: a
                // service holding no playlist, or the same list as ours, gets the new one; a
                // service on another list is left alone; no service gives false.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio335522_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Handle repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if
                    // Blinking resumes when the service is paused on this list.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused)
                      startBlinking();
                }
            } else if ("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expPlaylist = Audio335522_PlaylistManager.getCurrentPlaylist();
                if (expPlaylist != null) {
                    playlist = expPlaylist;

                    // Handle repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if
                } // if
                // The progress stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here
            } else if ("com.ixnerio.ikikardesh.Audio335522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    } // switch
                } // if
            } // if
        } // onReceive

    } // class PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixnerio.ikikardesh.SetRingtoneService.ERROR".equals(action);
            }
        } // onReceive
    } // class SetRingtoneReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this playlist, so events for
            // another playlist do not touch these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
              return;
            
            if ("com.ixnerio.ikikardesh.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and name a State constant, since valueOf throws
                // on null or unknown names. Preparing resets the time and shows pause, Stopped
                // resets progress and blanks the title unless it shows no_track, Playing restarts
                // the seekbar updates, and Paused shows play and starts blinking; the rows are
                // redrawn after every state.
                String stateValue = intent.getStringExtra("com.ixnerio.ikikardesh.extra.STATE");
                intent.getIntExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);
                switch (AudioService.State
                        .valueOf(stateValue)) {
                    case Preparing: {
                        if (audioService != null)
                          setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                          seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                          setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                    default:
                    break;
                } // switch
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else if ("com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar and current time
                if (seekBar != null) {
                    // 0 when the position extra is missing.
                    int position = intent.getIntExtra("com.ixnerio.ikikardesh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(formatTime(position));
                } // if
            } else if ("com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a text arriving while stopped blanks the title
                // unless it already shows no_track.
                String status = intent.getStringExtra("com.ixnerio.ikikardesh.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                
                setTrackTitle(status);
            } else if ("com.ixnerio.ikikardesh.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.ixnerio.ikikardesh.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String messageText = intent.getStringExtra("com.ixnerio.ikikardesh.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                } // if
            } // if
        } // onReceive

    }

}
