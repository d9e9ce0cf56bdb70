/*
 * Shows a playlist of audio tracks, binds to a playback service, and drives playback by sending
 * action intents to that service. The playlist is either built on the spot from resource arrays
 * or, when it is expandable, comes from a separate playlist manager service that loads a saved
 * JSON file or expands the list and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Playback state comes back as local broadcasts to AudioServiceReceiver,
 * which keeps the seek bar, play and pause buttons, blinking time label and title in step. Context
 * menu actions set a track as ringtone, notification or alarm sound after a write-settings check
 * and a storage permission check, share a text line, or fetch track details in background tasks
 * whose results fill a dialog. Binding and receiver registration happen in onStart and are undone
 * in onStop, while shuffle and repeat modes persist in shared preferences and are read back on
 * each use.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as its own click listener and as the playlist adapter's item-click and context-menu
 * listener; refreshPlaylistView passes this activity to the adapter for all three roles, so one
 * adapter row gesture can end in playTrack or onItemContextMenu here.
 */
public class Audio335567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Request codes for the storage permission prompt, and the values kept in pendingRequest; 1, 2
     * and 3 map to ringtone, notification and alarm in both setSoundWithPermission and
     * onRequestPermissionsResult, so these three switches must stay in step.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value,
     * and it is kept apart from 1 to 3 so the two permission paths never share a code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu entry also carries the playlist index as its item id, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_REFRESH = 13;
    private static final int GROUP_PLAYBACK_PLAY = 14;
    private static final int GROUP_PLAYBACK_RESUME = 15;
    private static final int GROUP_PLAYBACK_PAUSE = 16;
    private static final int GROUP_PLAYBACK_STOP = 17;
    private static final int GROUP_CACHE_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Ids for the activity's managed-dialog mechanism (showDialog, onCreateDialog,
     * onPrepareDialog); they live in a separate id space from the request codes even though
     * TRACK_INFO_DIALOG equals REQUEST_NOTIFICATION.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean active = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist on screen. It can be swapped for the service's own instance when both describe
     * the same list, or replaced by the playlist the manager loads or expands; null until one of
     * these paths has run.
     */
    private Playlist playlist;
    /**
     * Refreshed in onStart from the stored player-type preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks it first because binding is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set just before
     * bindService; onStart tests both so a bind in flight is not repeated, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context menu entries and options items appear; each
     * starts true and no shown code changes it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Last text written by setTrackTitle; saved as "StatusText" and restored in onCreate so the
     * title survives a configuration change, and compared with the no_track string when the player
     * stops.
     */
    private String statusText;
    /**
     * Local broadcast manager used to register and unregister the three receivers; obtained in
     * onCreate, before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tints for the control icons and labels; applyTheme recomputes both from the toolbar theme or
     * from the toolbar text colour, so these starting values apply only until it runs.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getNameId and the share paths pass it
     * to AppInfo.getName.
     */
    int accentColor = -1;
    /**
     * Visibility to apply on the next blink step, toggled by the blink runnable.
     */
    private boolean titleVisible = false;
    /**
     * Cache service link state: cacheBound follows cacheConnection, cacheClient is cleared on
     * disconnect, and cacheSyncTask is the background pass that onStop cancels.
     */
    private boolean cacheBound;
    private ServiceLink cacheClient;
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * True while the track info dialog should be on screen; cleared by the dialog's OK button or
     * cancel, saved as "ShowingTrackInfo", and checked by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;

    /**
     * Text for the track info dialog sections; an empty or null value hides that section's
     * heading, divider and text in onPrepareDialog, and all of them are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is pending, so it is saved as
     * a parcelable and counted as a pending dialog when the activity is recreated.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's scroll view; read from the view on save and applied again
     * in onPrepareDialog after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Stream address whose last details lookup failed; isNewHtml compares against it so that
     * address goes straight to the basic dialog instead of a new network task. Volatile because it
     * may be written off the main thread.
     */
    volatile String lastErrorHtml;

    /**
     * Background lookup now running for the info dialog; the progress dialog's cancel and
     * onDestroy cancel it, and a finished lookup clears it through showTrackInfo or
     * clearTrackInfoTask.
     */
    LoadTask infoTask;

    // The lookup is over.
    void clearTrackInfoTask() {
        infoTask = null;
    }

    // No lookup is pending any more, so a state save no longer restores one.
    void clearPendingTrackInfo() {
        trackInfoItem = null;
    }

    // A new sheet opens at the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * When true, track 0 starts as soon as both the service and a playlist are present; onCreate
     * sets it false and onServiceConnected or refreshPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Sound request waiting on a permission step, paired with the clicked track index; -1 in
     * either means nothing is pending. Both are cleared after the request runs, fails or is
     * cancelled.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    /**
     * A single reused toast, so a new message replaces the old one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * True when the track resources need expansion by the playlist manager; decides between
     * loading a saved file and building the list directly, and triggers saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set while the activity hands over a non-configuration instance, cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The options menu's refresh item, or null when the menu has none; startRefreshProgress puts a
     * spinner in it.
     */
    private MenuItem refreshItem;

    /**
     * Built when the activity is constructed on the main thread, so its posts run there; used to
     * bring track info results to the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index requested through the "AutoPlayTrack" intent extra, -1 for none; consumed once
     * the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up again on each updateSeekBar call and cleared in onStop, so a recreated layout
     * never keeps a stale view.
     */
    private SeekBar seekBar;

    /**
     * Connection to the playback service; on connect it reconciles the service's playlist with the
     * one shown and runs any autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // another binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar, times and buttons reflect a track that was already
            // playing before this screen bound.
            updateSeekBar();

            // A paused service makes the current time label blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // we have a playlist already
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so current index, order and player state match what is
                    // playing, and the adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and resume-on-load false are set on every hand-over in this
                        // file, so a playlist change never restarts or resumes playback by itself.
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // service has no playlist or an empty one
                    audioService.setPlaylist(playlist);
                    // With no playlist or an empty one in the service, the activity's list is
                    // given to it so the next play intent has something to play.
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }

                // handle the autoplay track command from an intent
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from the stored preferences, so they are right even before a playlist is
            // loaded.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it switches the service to the common cache data
     * file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio335567_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheClient means a later reconnection starts from a fresh link.
            cacheClient = null;
        }
    };

    // toggles the current time view to make it blink
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time label between visible and invisible, so two runs
            // make one blink; stopBlinking forces the label visible again.
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and current time once a second while the service plays; it stops
     * rescheduling itself as soon as isPlaying is false, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means unknown; the label then shows "0:00" while the seek
                    // bar clamps the negative progress to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduled on the seek bar itself, so a seek bar cleared in onStop no
                    // longer queues updates through this path.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " plus its uri appended, and an item with
     * no title falls back to the uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName = "";

        if (audioItem != null) {
            String title = audioItem.title;
            // first part is the title
            if (title != null && title.length() > 0) {
                // check if we have any useful credit information
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                // The value after the album comes from the item's year field, kept under the name
                // trackNumber.
                String trackNumber = audioItem.year;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasTrack = (trackNumber != null && trackNumber.length() > 0);

                // if we have any of them, add it in parentheses
                if (hasArtist || hasAlbum || hasTrack) {
                    String credits = title + " (";
                    if (hasArtist) {
                        credits += artistName;
                        if (hasAlbum)
                            credits += ", " + albumName;
                        if (hasTrack)
                            credits += ", " + trackNumber;
                    } else if (hasAlbum) {
                        credits += albumName;
                        if (hasTrack)
                            credits += ", " + trackNumber;
                    } else {
                        if (hasTrack)
                            credits += trackNumber;
                    }
                    title = credits + ")";
                }

                // second part is the stream address if there is one
                if (audioItem.isRemote())
                    trackName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    trackName = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackName = audioItem.uri;
            }
        }

        // The text is always wrapped in the listening_to format string, even when trackName is
        // empty.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the request and track in pendingRequest and pendingTrack, so the permission result
     * can finish the job later; with storage permission already granted it sets the sound right
     * away and clears both.
     */
    private void setSoundWithPermission(int requestType, int clickedIndex) {
        pendingRequest = requestType;
        pendingTrack = clickedIndex;

        // check if we have "Storage write" permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirmation dialog explains why; only
            // its OK button leads to the permission prompt, while cancel or dismiss clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // we should display a help dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission
                                ActivityCompat.requestPermissions(Audio335567.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }

            // request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        // we have the permission already, so just set the new sound
        switch (requestType) {
            case REQUEST_RINGTONE:
                setSound(clickedIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                setSound(clickedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                setSound(clickedIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as its age limit;
     * onCreate passes 0 while a track info dialog is being restored and one day otherwise. The
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts handled by PlaylistManagerReceiver follow
     * from this request.
     */
    private void loadSavedPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.action.LOAD", null, this, Audio335567_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", "Audio335567_playlist.json");
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream from the fetched stream data. Artist, album
     * and year are blanked so their sections are hidden, and the description always comes from the
     * item itself.
     */
    private void prepareShoutcastInfo(AudioItem item, AudioData info) {
        String shoutcastText;
        // The comparison with AudioData.empty() uses != and is by reference, not equals.
        if (info != null && info != AudioData.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio X" and stream title "Live Set" give "Radio X", two line
            // separators, then "Live Set"; an empty stream title leaves just "Radio X".
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            // Five lines joined by the system line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            // Without usable stream data the dialog shows only the item title and description.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup and shows its result. The pending task and item are cleared right away so a
     * state save no longer restores the lookup, while the dialog work is posted to the main-thread
     * handler.
     */
    void showTrackInfo(final AudioItem item, final AudioData info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next lookup builds a fresh one and runs onPrepareDialog again.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    prepareShoutcastInfo(item, info);
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * The playlist is handed over through a static setter before the save request starts, because
     * the intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.action.SAVE", null, this, Audio335567_PlaylistManager.class);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", "Audio335567_playlist.json");
        Audio335567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // don't do anything if we have no valid index
        if (index < 0)
            return;

        // else start playing that item
        playTrack(index);

        // Return values are not used here.
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row index, which
     * onContextItemSelected reads back. An invalid index or missing playlist adds nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem currentItem = playlist.getItem(index);

        if (currentItem != null) {
            // set the first item as the header
            menu.setHeaderTitle(currentItem.title);
            // Track Info appears only for a real item; a missing item leaves the generic header
            // and only the sound and share entries.
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony hardware, since hasPhone is false on devices
        // with no phone radio.
        if (ringtoneEnabled && hasPhone())
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335567_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a resource array of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the system write-settings screen. The result code is not used;
     * canWriteSettings is checked directly, and if it now passes and a request is pending, the
     * storage permission step runs next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1)
                    setSoundWithPermission(pendingRequest, pendingTrack);
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; play, pause and stop do nothing before the service is
     * bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the current playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: current index 3 sends TRACK_INDEX 3; a null playlist sends 0.
                intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next go through the service; otherwise
            // only the local current index moves and the list redraws to show the new selection,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            switch (getCurrentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context menu choice by group; the item id is the playlist index set in
     * onItemContextMenu. Handled groups return true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // -1 can't be a playlist index, so such items are left to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Only stores the item and opens the progress dialog; the actual lookup starts in
            // onPrepareDialog when that dialog is prepared.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        trackInfoItem = clickedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // The sound entries need write-settings first; when it is missing, the system screen
            // is requested and onActivityResult resumes with the storage permission check.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_RINGTONE, index);
                    else
                        // "write settings" permission is not granted yet, so we request it
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                }
                break;

            // Shares a text line for the long-pressed track through the system chooser; a missing
            // item or playlist gives a toast instead.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(index);
                        if (clickedItem != null) {
                            String trackName = buildNowPlayingText(clickedItem);
                            // add app name if no other text was specified
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download and play: builds a PendingIntent that would start the audio service on this
            // track, and gives it to the cache service as the autoplay action for when the
            // download completes. Live streams and items that are not cacheable are skipped.
            case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents that differ only in extras would otherwise be matched to
                        // the same one and keep its old extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = clickedItem.title;
                        Intent serviceIntent = new Intent("com.ixnerio.ikikardesh.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_ID", currentPlaylist.id);
                        serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_MANAGER_PREFIX", Audio335567_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.TITLE", trackTitle);

                        // create a playlist load intent for the service
                        Intent loadIntent = Audio335567_PlaylistManager.createLoadIntent(this, "Audio335567_playlist.json");
                        // The nested PendingIntent lets the audio service load the saved playlist
                        // file itself.
                        serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);

                        // A null PendingIntent ends here with a toast, and true is still returned
                        // because the selection was consumed.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same download is
                        // requested through an intent that starts the service.
                        if (audioCacheService != null)
                            audioCacheService.download(clickedItem.uri, false, true, pendingIntent);
                        else {
                            Intent cacheIntent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", clickedItem.uri);
                            cacheIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only: the same download as above with autoplay off and no play intent.
            case GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                        // just start the download
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(clickedItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", clickedItem.uri);
                            cacheIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Refresh cancels the item's download, and does so only when the cache service is
            // bound.
            case GROUP_CACHE_REFRESH:
                if (playlist != null && audioCacheService != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null)
                        audioCacheService.cancelDownload(clickedItem.uri);
                }
                break;

            // Play and resume both start the track at this index through playTrack.
            case GROUP_PLAYBACK_PLAY:
            case GROUP_PLAYBACK_RESUME:
                playTrack(index);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service
            // plays; other rows are ignored.
            case GROUP_PLAYBACK_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // just call a service to pause the player
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_PLAYBACK_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // just call a service to stop the player
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset rewinds to 0 when the row is the track now playing, and sets the stored cache
            // progress for its URL to 0; with no cache service and another row, nothing changes
            // and the list is not redrawn.
            case GROUP_CACHE_RESET:
                if (audioService != null && playlist != null) {
                    boolean changedProgress = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        changedProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        changedProgress = true;
                    }

                    if (changedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete removes the cached file for the item, directly or through a DELETE intent to
            // the cache service.
            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(clickedItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", clickedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first; the layout set through setContentView must exist
        // before the findViewById calls below.
        super.onCreate(savedInstanceState);

        // grab an instance of the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio335567_activity_title);

        // inflate seek bar and controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub may be absent from the layout. NO_ID as the inflated id keeps the id
        // from the controls layout's root, which onToolbarSwatchReady looks up by
        // R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set listener for Play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // later without looking them up again.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // set listener for Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        // set listener for playlist mode indicator
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        // set listener for repeat mode indicator
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // The layout must contain the recycler view; the rest of this method and playTrack use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation sets the accent value, as later calls find it no longer -1.
        if (accentColor == -1)
            accentColor = AppInfo.getNameId(this);

        // true if the track info dialog is shown or its data is being fetched
        boolean trackInfoPending;
        // Restores the state saved in onSaveInstanceState under the same keys; trackInfoPending
        // tracks whether a dialog was showing or a lookup was in flight.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was running when the state was saved, so it counts as
            // pending and the progress dialog can start it again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // check if we are called from an intent
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra queues that track for when the service and playlist are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the playlist manager is not already loading, this decides between the saved-file path
        // and building the list directly from resources.
        if (!Audio335567_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio335567_track_types, R.array.Audio335567_track_files);
            // Expandable lists show the refresh item and load the saved file. Example: with no
            // dialog pending the limit is 86400000 ms (one day); with a pending dialog it is 0.
            if (playlistExpandable) {
                needRefresh = true;
                loadSavedPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // the playlist can be built right here from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // This storage key must match the one expandPlaylist uses, so both builders
                // describe the same stored playlist.
                builder.storageKey = "Audio335567/playlist_784751_702461_335567";
                Playlist.Builder tracksBuilder = builder.withResources(this, R.array.Audio335567_track_files,
                        R.array.Audio335567_track_titles,
                        R.array.Audio335567_track_descriptions,
                        R.array.Audio335567_track_types);
                // Shuffle and repeat modes come from preferences so a rebuilt list keeps the
                // user's last choice.
                tracksBuilder.expandType = Playlist.ExpandType.AUTOMATIC;
                tracksBuilder.shuffleMode = getCurrentShuffleMode();
                tracksBuilder.repeatMode = getCurrentRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // With a ready list, the view is filled at once; autoplay may then start if the
                // service is already bound.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // the playlist manager service is already loading the playlist
            if (savedInstanceState == null) {
                // With a load already running and no saved state, the expandable flag and the
                // refresh item are derived again from the resources.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio335567_track_types, R.array.Audio335567_track_files);
            }

            // A running expansion shows its spinner; if the menu doesn't exist yet, refreshPending
            // keeps the request.
            if (Audio335567_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyTheme to take the colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Called once per dialog id until removeDialog; the Activity then reuses the instance, and
     * onPrepareDialog runs before each showing to fill or restart it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Track Info AlertDialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the OK button and cancel clear showingTrackInfo, so a later state save no
                // longer brings the dialog back.
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Indeterminate progress dialog shown while track details load; cancelling it stops
            // the running task and forgets the pending item.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancel only dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is forced onto the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareVisible) {
            // make share button visible
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide share button
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) // if we have a progress pending, activate the progress mode for the action view
                startRefreshProgress();
        } else {
            // otherwise remove the icon as it has no purpose here
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel task if not null
        if (infoTask != null) {
            // The lookup is cancelled so its result does not arrive after the activity is gone.
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Cleared so any late callback finds no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // assume it wasn't handled before
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it.
            case R.id.refresh:
                // save the current position before the update
                savePreferences();
                // start expanding the playlist
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The menu variants pass no message, so no toast appears, unlike the indicator
                    // buttons.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, skipping its no_track
                // placeholder, with a remote stream's address appended; otherwise the playlist's
                // last current item is used, and finally the app name. Example: "Song" with a
                // remote item becomes the listening_to text for "Song", a space, then the stream
                // address.
                String currentTrackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    // first part is the title
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentTrackName = getString(R.string.listening_to, trackTitle);
                    }

                    // second part is the stream address if there is one
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (currentTrackName.length() > 0)
                            currentTrackName += " ";

                        currentTrackName += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // insert last played track name
                    currentTrackName = buildNowPlayingText(playlist.getCurrentItem());
                }

                // add app name if no other text was specified
                if (currentTrackName.length() == 0)
                    currentTrackName = getString(R.string.listening_to, AppInfo.getName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so they also reach the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is sent only to a bound service, but the item counts as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio335567.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // if we have handled it then return true, otherwise pass it forward
        if (handled)
            return true;
        else if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    protected void onPause() {
        // List position, player state and current track are written on every pause, so they are in
        // place before the activity might be killed.
        super.onPause();

        // save the list position and the playlist state
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refills the info dialog each time it is shown, or starts the lookup when the progress
        // dialog appears.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // A reused dialog whose showing flag has been cleared keeps its old contents and
                // is not refilled.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // set TrackInfo AlertDialog field values
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together, depending on whether its text is non-empty; the same pattern
                // repeats for album, year, stream status and description.
                View title = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status section appears only for live streams that returned data.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (title != null)
                        title.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description is laid out; scrolling earlier would be limited by the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (title != null)
                        title.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                break;

            // Preparing the progress dialog starts the lookup that matches the item's kind: live
            // stream, packaged asset, or any other file URI.
            case TRACK_INFO_PROGRESS_DIALOG:
                // check if we have a valid item for AsyncTasks
                final AudioItem item = trackInfoItem;
                // A null item means nothing to fetch, handled in the else branch.
                if (item != null) {
                    // check type of track selected
                    if (item.type.isLiveStream()) {
                        final String url = item.uri;
                        if (isNewHtml(url)) {
                            trackInfoItem = item;

                            // The listener receives the network result and reports back to this
                            // activity.
                            RemoteInfoTask.ResultListener listener = new Audio335567_TrackInfoResultListener(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                            infoTask = remoteInfoTask;
                            // Only one network task runs per dialog showing; infoTask holds it for
                            // cancel.
                            remoteInfoTask.execute(new String[]{url});
                            return;
                        }

                        // this address failed before, so show what we have
                        showTrackInfo(item, AudioData.empty());
                        return;
                    }

                    // save reference to pending item
                    trackInfoItem = item;

                    // File and asset lookups share one callback type that reports back to this
                    // activity.
                    InfoCallback listener = new Audio335567_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask fileInfoTask = new AssetInfoTask(listener);

                        infoTask = fileInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd works only on uncompressed assets and throws an IOException
                            // otherwise. The catch opens the sheet with the basic info in place of the
                            // progress dialog.
                            fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // After the failure the pending state is cleared, so a state save
                            // won't restart this lookup.
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Audio335567_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }

                    // Items that are neither live streams nor assets are read from their URI.
                    FileInfoTask urlInfoTask = new FileInfoTask(listener);

                    infoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                } else {
                    // With no item to fetch, the progress dialog is removed and a toast shown through a posted
                    // runnable.
                    if (handler != null)
                        handler.post(new Audio335567_TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set "shuffle mode" submenu's checked item according to current playlist mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeSubmenu = menuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
                int resId = (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = shuffleModeSubmenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // set "repeat mode" submenu's checked item according to current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeSubmenu = menuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                // OFF and any unlisted repeat mode tick the "off" entry.
                int resId = R.id.repeat_mode_off;

                switch (getCurrentRepeatMode()) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }
                menuItem = repeatModeSubmenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the storage permission prompt, using the track stored in
     * pendingTrack; a denial sets nothing. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes other than 1 to 3 belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * On return to the screen, reads the playlist manager's stored status: EXPANDED starts
     * expandPlaylist again, SAVED reloads the file with the one-day limit, and any other status
     * leaves the list as it is. Non-expandable lists skip all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // the expander service may have finished its work while we were away
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus currentPlaylistStatus = Audio335567_PlaylistManager.readStatus(this);
            if (currentPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (currentPlaylistStatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags the hand-over before delegating, so later code can tell a configuration change
        // from a final shutdown; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, so a restored activity restarts the same lookup.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the field's last value is kept in memory but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // The player type is read again on each start, so a changed preference takes effect on
        // return.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. serviceBinding is set before bindService so a second onStart
        // before the callback does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action intent is only used for binding; BIND_AUTO_CREATE creates the
            // service if it isn't running.
            Intent playintent = new Intent("com.ixnerio.ikikardesh.audio.action.START", null, this, AudioService.class);
            playintent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);

            bindService(playintent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register audio service receiver
        if (audioServiceReceiver == null) {
            // Listens for the service's state, title, position, track and error broadcasts; the
            // receiver drops them unless this screen shows the playlist the service plays.
            IntentFilter filter = new IntentFilter("com.ixnerio.ikikardesh.broadcast.STATE_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixnerio.ikikardesh.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register ringtone receiver
        if (setRingtoneReceiver == null) {
            // Ringtone results are received, but the receiver takes no action.
            IntentFilter filter = new IntentFilter("com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixnerio.ikikardesh.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Covers every outcome of load, save and expand requests sent to the playlist manager.
            IntentFilter filter = new IntentFilter("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the seek bar up to date if the service was already bound from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up, in the same order of concerns: service binding, then the
        // three receivers.
        super.onStop();

        // just send save request if we are not already trying to save
        if (playlistExpandable && !Audio335567_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        if (cacheSyncTask != null) {
            // The cache pass is cancelled so it stops at the next item check in its loop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in flight, as serviceBinding is tested too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again and updateSeekBar sets the title
        // afresh.
        titleView = null;
        seekBar = null;

        // The spinner is removed, and refreshPending is cleared with it.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was found, so only the text colour is applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(toolbarColor);
        }
        // apply for text color
        applyTheme(textColor);
    }

    /**
     * Left empty, so nothing extra runs when the user leaves through Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, seek bar and controls stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Re-reads the seek bar and syncs it with the service: disabled unless this screen shows the
     * list being played, otherwise enabled with duration, position, both times, a user-seek
     * listener and the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            // if we are not showing the items of the current playlist, just disable the seek bar
            seekBar.setEnabled(false);

        } else {
            seekBar.setEnabled(true);
            // set up seek bar controller
            if (audioService.hasTrack()) {
                // Durations and positions share one unit, so the progress value maps straight onto
                // the track position and TimeFormat.
                seekBar.setMax(audioService.getDuration());
                int currentPosition;

                // The title is set only when no title view is cached; onStop and playTrack clear
                // that cache to force a refresh.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                currentPosition = audioService.getPosition();
                String currentTime;
                // A position of -1 shows 0 and "0:00"; example: a duration of -1 likewise shows
                // "0:00" as total time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int total = audioService.getDuration();
                String totalTime = "0:00";
                if (total != -1)
                    totalTime = TimeFormat.format(total);
                setTotalTime(totalTime);

                // Starts the once-a-second updater only while playing; it stops by itself when
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // set up seek bar listener
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Seeks only when this screen shows the list being played, yet the time
                        // label follows the drag in both cases.
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

            seekBar.setOnSeekBarChangeListener(listener);

            // Play and pause buttons swap according to the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar() {
        // Looks the bar up when onStop has cleared it, then resets both bar and time label.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so a blink never ends with the time hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getCurrentShuffleMode());
        updateRepeatIcon(getCurrentRepeatMode());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and cancel share one listener, which tells them apart by the button code; dismissing
        // the dialog goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Explains and then opens the system write-settings screen for this package; the answer comes
     * back in onActivityResult with REQUEST_WRITE_SETTINGS, and cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int clickedIndex) {
        pendingRequest = permissionCode;
        pendingTrack = clickedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixnerio.ikikardesh"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and the path that
        // service maps it to exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String url) {
        // Example: with lastErrorHtml set to a stream address, that same address gives false and
        // any other non-null address gives true; null always gives false.
        return url != null && !url.equals(lastErrorHtml);
    }

    // brings the loaded playlist in line with the one the service is using
    private void syncWithServicePlaylist(Playlist loaded) {
        // Reconciles a newly loaded playlist with the service: the current index is carried over
        // when the service plays the same list, and the loaded list is then handed to the service.
        // A service list that differs in content and is not the same list leaves the loaded list
        // untouched.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different list playing in the service is left alone; this return also
                    // skips the hand-over at the end.
                    if (!servicePlaylist.isSameAs(loaded))
                        return;

                    // The service's own index is trusted only if the item there matches the item
                    // the service plays; otherwise the item is searched for in the loaded list,
                    // first by item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves its current index
                    // unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The player state is copied so savePreferences stores what the service is doing.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Puts a spinner in the refresh item; with no item yet, refreshPending remembers the request
     * until onCreateOptionsMenu runs.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    private void stopRefreshProgress() {
        // Clears the action view so the refresh icon returns, and drops any remembered request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshPending = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist is the same list as the one shown.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true; // the permission is granted by the system on older devices
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is excluded.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and save it to the
     * JSON file; the empty template playlist travels through the static setter and the arrays by
     * resource id. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335567_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same storage key as the direct build in onCreate, so both paths share stored playlist
        // state.
        builder.storageKey = "Audio335567/playlist_784751_702461_335567";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio335567_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335567_track_files);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335567_track_titles);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335567_track_descriptions);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335567_track_types);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME", "Audio335567_playlist.json");
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop runs.
        startRefreshProgress();
    }

    /**
     * Points the adapter at the current playlist, creating it the first time, restores the saved
     * scroll position, and then runs any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // if the adapter hasn't been created already, create it
        // otherwise just change the underlying data
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listeners, plus the row
            // layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335567));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // scroll the recycler view to the saved position
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        // The position comes from the activity's own preferences file, written by savePreferences.
        if (sharedPreferences != null) {
            int firstCompletelyVisiblePosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstCompletelyVisiblePosition);
        }

        // only consider autoplay if we have a valid playlist
        if (playlist != null && audioService != null) {
            // handle the autoplay track command from an intent
            if (autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so a list already playing or paused here is not restarted. The request is
                // consumed either way.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay request the method ends here and autoPlayPending is
                // left as it is.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences preferences() {
        // A named file, separate from the activity's getPreferences file, that holds the shuffle
        // and repeat modes.
        return getSharedPreferences("com.ixnerio.ikikardesh.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, the player state and the current track to the activity's
     * own preferences; commit writes synchronously. A result of -1 from the layout manager, as
     * with an empty list, is saved as 0.
     */
    private void savePreferences() {
        if (layoutManager == null)
            return;

        int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisiblePosition == -1)
            firstCompletelyVisiblePosition = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", firstCompletelyVisiblePosition);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored; the playlist, the service and OFF
     * are used only when no preferences object is returned. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        SharedPreferences preferences = preferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as for repeat mode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        SharedPreferences preferences = preferences();

        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets activeColor from textColor, or from the toolbar theme's foreground when textColor is
     * -1, then derives inactiveColor as that theme's disabled version. Buttons and labels get
     * activeColor, while the shuffle and repeat indicators start with inactiveColor.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else
            activeColor = textColor;

        // Without a toolbar theme the inactive tint equals the active one.
        inactiveColor = activeColor;
        // if we have a toolbar theme, get a deactivated version of its foreground color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);

        // set up buttons
        ImageView imageButton;
        imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // and texts
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        // and the next/prev buttons
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // and the playlist mode indicators too
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Picks the repeat drawable and tint: ONE_TRACK shows the repeat-one icon, OFF is tinted
     * inactiveColor, and the other two listed modes end tinted activeColor by the call after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorId = activeColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;

                default: // we just set the indicator to disabled for now
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the shown playlist, updates the icon, stores it
     * under REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // update audio service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        // update the playlist on the activity too
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // save new mode to shared preferences
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = preferences();
        if (preferences != null)
            editor = preferences.edit();
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        // show user feedback
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps whatever drawable the indicator has and only tints it activeColor; SEQUENTIAL
     * sets the shuffle drawable and tints it inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorId = activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;

                case SHUFFLE:
                    break;

                default: // we just set the indicator to disabled for now
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the shown list and the service's list, reshuffling when turned on,
     * then updates the icon and stores the mode under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // update the playlist on the activity
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After the shown list has been reshuffled, the service's list is reshuffled only
                // if its order differs, so the two can share one order.
                boolean rebuild = true;

                if (playlist != null) // if the activity still has a playlist, check if they are the same
                    rebuild = !servicePlaylist.hasSameOrder(playlist);

                if (rebuild)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // save new mode to shared preferences
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = preferences();
        if (preferences != null)
            editor = preferences.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        // show user feedback
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Empty messages are ignored; the cached toast is created once and given new text for each
     * message.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        // reuse a single toast so the messages replace each other
        if (toast == null)
            toast = Toast.makeText(Audio335567.this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this very list; otherwise play is shown, even
        // if another list is playing.
        final boolean pauseVisible = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pauseVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // Stores the text before touching the view, so statusText is correct even when the view is
        // missing.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        // The label is looked up lazily and cached for later calls.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Maps a RingtoneManager sound type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Asks SetRingtoneService to install the chosen track as the given sound. External storage
     * must be mounted, the index valid and the item not a live stream, and a ringtone needs a
     * phone; each failed check shows its own toast.
     */
    private void setSound(int clickedTrack, int soundType) {
        // first of all we check for external storage availability
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // check if playlist has a valid track for the selected one
                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(clickedTrack))
                    selectedAudioItem = playlist.getItem(clickedTrack);

                if (selectedAudioItem != null) {
                    // a live stream can't be set as sound
                    if (selectedAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // check if device is a phone for the ringtone
                    if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // let the service do the work
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The item and playlist folder go along so the service can locate the audio
                    // file.
                    serviceIntent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    serviceIntent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else // display an error toast message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Selects the track in the playlist, hands the list to the service and starts playback at
     * index; nothing is sent without a bound service or an adapter item for that index.
     */
    private void playTrack(int index) {
        // set playlist's current track to index
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so an index the adapter can't supply skips playback.
        AudioItem currentlyPlayingItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        // then if we have a service available and an item for this index, start playing
        if (currentlyPlayingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next updateSeekBar sets the title for the new track.
            titleView = null;
            // If the service is not yet bound, binding starts here and the seek bar is updated
            // later by onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Registered for ringtone-set and error broadcasts, but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do when the ringtone was set or could not be set
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded list replaces the shown one, a
     * missing save triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the new playlist is only handed to a service that has none or the same one
                boolean sendToService = true;
                // && binds tighter than ||, so sending is off when there is no service, or when
                // the service holds a list that is not the same as the one shown before this load.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sendToService = false;

                // save last repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loaded = Audio335567_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The freshly loaded list is saved back to the file right away.
                    savePlaylistToFile();

                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // refresh seek bar and buttons
                    updateSeekBar();
                    // blink current time if paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }

            // With nothing saved, the list is built by expansion instead.
            if ("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist was saved, so start expanding it
                expandPlaylist();
                return;
            }

            // Same hand-over as for a load, without the immediate save or seek bar refresh; the
            // spinner stops even if no playlist was returned.
            if ("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sendToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    sendToService = false;

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loaded = Audio335567_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // expanding is done, so we can stop the refresh progress
                stopRefreshProgress();
                return;
            }

            // Only ERROR_EXPANDING has an effect; save and load errors are ignored. The STATUS
            // extra must name a PlaylistStatus constant, as valueOf throws for any other text.
            if ("com.ixnerio.ikikardesh.Audio335567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered nowhere in this file, and has no body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the playback service's broadcasts; every broadcast is
     * ignored while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle it if we are showing the playlist the service plays
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixnerio.ikikardesh.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixnerio.ikikardesh.extra.STATE");

                // The STATE extra must hold an AudioService.State name; valueOf throws for null or
                // unknown text.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Example: SEEK_POSITION 65000 moves the bar to 65000 and shows TimeFormat's
                    // text for it; a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.ixnerio.ikikardesh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixnerio.ikikardesh.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving while the service is stopped is blanked
                // unless the title already reads no_track.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";

                setTrackTitle(trackTitle);
                return;
            }

            if ("com.ixnerio.ikikardesh.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixnerio.ikikardesh.extra.ERROR_MESSAGE");
                // Errors replace the title text and leave the buttons unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Background pass that checks the cache records of every playlist item against the files on
     * disk and against the service's playback state, returning Boolean.TRUE when any record
     * changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio335567 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkSettings.isCacheEnabled();
                boolean downloadEnabled = NetworkSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying means the service's list is this one; otherwise an empty item
                    // stands in for the current one, so no row counts as the current track.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // traverse the whole playlist, or until a cancellation is requested
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A cached record stays cached only when caching is on and its file
                            // exists; otherwise it is marked not cached.
                            if (cacheItem.cached) {
                                // the file must still be there
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filename))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filename))
                                    activity.audioCacheService.setCached(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With auto-download on, queued items that are cacheable and not live
                            // streams are downloaded now.
                            if (downloadEnabled && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlaying || !currentTrack)) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // the current track follows the state of the audio service
                        if (isPlaying && currentTrack) {
                            CacheItem.Status newStatus;
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves its record
                            // untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newStatus = CacheItem.Status.STREAMING;
                                else
                                    newStatus = CacheItem.Status.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service only the cached-file checks run; playback
                    // statuses are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filename))
                                        continue;
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filename))
                                        activity.audioCacheService.setCached(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed into a Boolean for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a pass that completed and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
