/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * here from resource arrays or, when those arrays mark it expandable, loaded, expanded and saved
 * by Audio301238_PlaylistManager, which answers over local broadcasts handled by
 * PlaylistManagerReceiver. The playlist field is the shared state: the adapter, the service and
 * the manager can each be handed the same object, and onServiceConnected and syncServicePlaylist
 * decide whose copy wins when the service already holds one. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so code that uses the
 * service checks audioService for null first. Row context menus add download, ringtone, share and
 * track-info actions; track info runs a background lookup behind a progress dialog.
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the listeners for the control buttons (onClick) and for PlaylistAdapter row taps and
 * row context menus, so button and row input arrives here directly.
 */
public class Audio301238
        extends AndromoActivity

        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private ServiceLink cacheHandle;

    /**
     * Row taps arrive here with the adapter position; a negative value such as -1 is dropped
     * before playTrack would store it as the playlist's current index.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean defaultEnabled = true;

    /**
     * Each menu entry's group id selects the action and its item id carries the row position,
     * which onContextItemSelected reads back with getItemId. Nothing is added for a null playlist
     * or an index the playlist rejects. The track-info entry appears only when the item itself is
     * found, and the ringtone entry also needs a device with telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio301238_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The system write-settings screen opened by requestWriteSettingsPermission returns here, and
     * the grant is re-read through canWriteSettings rather than from resultCode. When access is
     * granted and a ringtone, notification or alarm request is still pending, that request resumes
     * with its stored type and row. When it is not granted, both pending fields go back to -1, so
     * no later step acts on the old row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        Intent intent = null;
        // Play pushes the activity's playlist into the service before starting it, so the service
        // plays this list even when it held another one. The track index is the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());

            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }

            intent.putExtra(EXTRA_TRACK_INDEX, index);
            // Player type 0 matches the value onStart binds the service with.
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(
                audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous is the service's job. Otherwise
            // only the playlist cursor moves back and the list is redrawn to show the new current
            // row, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(
                    audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: delegate to the service when it plays this list, else only
            // advance the cursor, marking the advance as MANUAL.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap from any non-sequential mode
            // turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast names
            // the new state.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }


    /**
     * Set by audioCacheServiceConnection once connected. While it is null, the context-menu
     * actions fall back to starting AudioCacheService with an intent, and the cache sync task
     * returns without changes.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The binder is a ServiceBinder whose serviceReference yields the service object. On connect
     * the service is first switched to the shared "audio_cache.dat" file, and this screen's own
     * cache file is then merged into it, in that order.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio301238_cache.dat");
        }

        // Only the flag and cacheHandle are cleared; audioCacheService keeps pointing at the
        // service object.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Null until onServiceConnected and again after onDestroy; code that uses it checks for null
     * first.
     */
    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceBound is set here, which lets playTrack skip rebinding and tells onStop to
            // unbind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused gets the blinking time display straight away.
            if (audioService.getState() == AudioService.State.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty list that isSameAs
            // ours, the activity adopts the service's object, so current index and state come from
            // playback. If the service has no list or an empty one, it gets ours. A non-empty
            // service list for another playlist is left alone, and so is ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }

                // An auto-play track from the launching intent wins over autoPlayOnRefresh. Each
                // request is cleared after one playTrack call, so a later reconnect does not
                // replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnRefresh = false;
                } else if (autoPlayOnRefresh) {
                    playTrack(0);
                    autoPlayOnRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences through getShuffleMode and
            // getRepeatMode, not from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still refers to the old object until
            // onDestroy or the next connect.
            serviceBound = false;
        }
    };

    /**
     * Context items carry the row position as their item id (see onItemContextMenu), so -1 marks
     * an item not built here and goes to super. The group id then chooses the action. Every
     * handled case returns true, including those that did nothing because a guard failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {

        // The three sound cases share one flow. With system-settings write access, the
        // storage-permission step follows. Without it, the user is first sent to grant
        // write-settings access, and the type and row wait in pendingPermissionRequest and
        // pendingTrackIndex until onActivityResult.
        case MENU_NOTIFICATION:
            if (! notificationMenuEnabled) {
                break;
            }

            if (canWriteSettings()) {
                setSoundWithPermission(REQ_NOTIFICATION, position);
            } else {
                requestWriteSettingsPermission(REQ_NOTIFICATION, position);
            }
            break;

        case MENU_ALARM:
            if (! alarmMenuEnabled) {
                break;
            }

            if (canWriteSettings()) {
                setSoundWithPermission(REQ_ALARM, position);
            } else {
                requestWriteSettingsPermission(REQ_ALARM, position);
            }
            break;

        case MENU_RINGTONE:
            if (! ringtoneMenuEnabled) {
                break;
            }

            if (canWriteSettings()) {
                setSoundWithPermission(REQ_RINGTONE, position);
            } else {
                requestWriteSettingsPermission(REQ_RINGTONE, position);
            }
            break;

        // Shares the selected row as plain text through ACTION_SEND, using the app name if the
        // formatted text is empty. A missing playlist or item shows a toast and sends nothing.
        case MENU_SHARE:
            if (! shareMenuEnabled) {
                break;
            }

            AudioItem share_item = null;
            Intent share_intent;
            if (playlist != null) {
                share_item = playlist.getItem(position);
                if (share_item != null) {
                    String text = formatTrackText(share_item);
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                    }

                    share_intent = new Intent(Intent.ACTION_SEND);
                    share_intent.setType("text/plain");
                    share_intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    share_intent = null;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                share_intent = null;
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            if (share_intent != null) {
                startActivity(share_intent);
            }
            break;

        // Stores the item and opens the progress dialog. onPrepareDialog for
        // DIALOG_GETTING_TRACK_INFO then reads pendingTrackInfoItem and starts the actual lookup.
        case MENU_TRACK_INFO: {
            if (playlist != null) {
                AudioItem m_item = playlist.getItem(position);
                if (m_item != null) {
                    m_item.type.isLiveStream();
                    pendingTrackInfoItem = m_item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
            break;

        // Both play entries play the row the same way; the network kind in the name makes no
        // difference here.
        case MENU_PLAY_WIFI:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case MENU_PLAY_CELLULAR: {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
            break;

        // Pause and stop act only on the row the service is currently on, in this same playlist;
        // any other row is ignored.
        case MENU_PAUSE_TRACK:
            if (audioService == null || playlist == null) { break; }
            if (! playlist.isSameAs(audioService.getPlaylist())) { break; }

            if (! playlist.isCurrentIndex(position)) { break; }
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            intent = new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;

        case MENU_STOP_TRACK:
            if (audioService == null || playlist == null) { break; }
            if (! playlist.isSameAs(audioService.getPlaylist())) { break; }

            if (! playlist.isCurrentIndex(position)) { break; }
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            intent = new Intent(
                audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;

        // Restart rewinds the service when the row is its current track, and resets the stored
        // cache progress of the row's URL to 0 when the cache service is bound. If neither holds,
        // nothing happens. Example: row 3 while the service plays row 3 of this list seeks to 0
        // and zeroes the progress; row 5 with no cache service does nothing.
        case MENU_RESTART_TRACK: {
            if (audioService == null || playlist == null) {
                break;
            }

            boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position));

            if (! isSelected && audioCacheService == null) {
                break;
            }

            if (isSelected) {
                audioService.startIndex = 0;
                audioService.setResumeOnLoad(false);
                audioService.seekTo(0);
            }

            if (audioCacheService != null) {
                String uri = playlist.getUrl(position);
                audioCacheService.setProgress(uri, 0);
            }

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
            break;

        // Needs both a playlist and a bound cache service; without the service the request is
        // dropped.
        case MENU_CANCEL_TRACK_DOWNLOAD: {
            if (playlist != null && audioCacheService != null) {
                AudioItem c_item = playlist.getItem(position);
                if (c_item != null) {
                    String uri = c_item.uri;
                    audioCacheService.cancelDownload(uri);
                }
            }
        }
            break;

        // Only cacheable items that are not live streams are downloaded. A bound cache service is
        // called directly; otherwise AudioCacheService is started with the download action and
        // auto-play off.
        case MENU_DOWNLOAD_TRACK: {
            if (playlist != null) {
                AudioItem d_item = playlist.getItem(position);
                if (d_item != null && d_item.isCacheable()) {
                    if (! d_item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            String uri = d_item.uri;
                            audioCacheService.downloadFile(uri);
                        } else {
                            Intent cache_intent = new Intent(
                                ACTION_CACHE_DOWNLOAD, null,
                                getApplicationContext(), AudioCacheService.class);
                            cache_intent.putExtra(EXTRA_FROM_URI, d_item.uri);
                            cache_intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cache_intent);
                        }
                    }
                }
            }
        }
            break;

        // Download-then-play packs what AudioService needs to play this row into a PendingIntent
        // handed to the cache service: track index, player type, playlist id, manager action
        // prefix, an optional title, and a second PendingIntent that reloads the playlist file.
        // Each PendingIntent gets its own IdGenerator request code. Because of that, the system
        // does not match it to an earlier pending play or load intent that has the same action.
        case MENU_DOWNLOAD_TRACK_AND_PLAY: {
            if (playlist != null) {
                AudioItem d_item = playlist.getItem(position);
                if (d_item != null && d_item.isCacheable()) {
                    if (! d_item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = d_item.title;

                        Intent intent2 = new Intent("com.ixnerio.ikikardesh.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent2.putExtra(EXTRA_TRACK_INDEX, position);
                        intent2.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (p != null) {
                            intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        }
                        intent2.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio301238_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra(EXTRA_TITLE, title);
                        }

                        Intent load_intent = Audio301238_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent2.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this,
                                IdGenerator.next(),
                                load_intent, 0));

                        PendingIntent play_intent = PendingIntent.getService(this,
                            requestCode, intent2, 0);
                        // A null PendingIntent ends with a toast, and the menu item still counts
                        // as consumed.
                        if (play_intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(d_item.uri, false,
                                    true, play_intent);
                            } else {
                                Intent cache_intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                                cache_intent.putExtra(EXTRA_FROM_URI, d_item.uri);
                                cache_intent.putExtra(EXTRA_AUTOPLAY, true);
                                cache_intent.putExtra(EXTRA_AUTOPLAY_INTENT, play_intent);
                                startService(cache_intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
        }
            break;

        // Deletion goes through the bound cache service when present, else through a DELETE action
        // intent to AudioCacheService that carries the row's URL.
        case MENU_DELETE_TRACK: {
            if (playlist != null) {
                AudioItem d_item = playlist.getItem(position);
                if (d_item != null) {
                    if (audioCacheService != null) {
                        String uri = d_item.uri;
                        audioCacheService.deleteFile(uri);
                    } else {
                        Intent cache_intent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        cache_intent.putExtra(EXTRA_FROM_URI, d_item.uri);
                        startService(cache_intent);
                    }
                }
            }
        }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The views are set up before the playlist is built, because refreshPlaylistView in the
     * fixed-list branch needs playlistView and layoutManager to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio301238_activity_title);

        // The controls layout is inflated into the stub, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1); // the inflated layout keeps its own id
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; updatePlayPauseButtons reuses the
        // same fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own
        // dimensions.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once from AppInfo while the instance lives; later passed to AppInfo.getName for
        // share text.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getNameId(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean showing_track_info;
        // The keys read here are the ones written in onSaveInstanceState. A saved pending lookup
        // item means the progress dialog was up, which also counts as showing track info.
        if (savedInstanceState != null) {
            showing_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing_track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showing_track_info = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh action's state, so a rotation during expansion
            // keeps the refresh item and its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showing_track_info = false;
        }

        // Read the track to play on start
        Intent intent = getIntent();
        // A track index passed by the launching intent is queued for auto-play, with -1 meaning
        // none. It runs in onServiceConnected or refreshPlaylistView, whichever first finds both a
        // playlist and a service.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayOnRefresh = false;

        // When the manager is not mid-load, the resource arrays decide the route. An expandable
        // list is loaded from the saved file, with a maximum age of 0 while track info is shown
        // and one day (86,400,000 ms) otherwise. A fixed list is built here from the arrays and
        // shown at once.
        if (! Audio301238_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301238_track_types,
                R.array.Audio301238_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                loadPlaylist(showingTrackInfo || showing_track_info ? 0L : (long) MILLISECS_PER_DAY);
            } else {
                // We know our playlist from the arrays of predetermined track info

                Playlist.Builder expander = new Playlist.Builder(this);
                // The storage key and modes match those that expandPlaylist uses, so both routes
                // describe the same playlist.
                expander.storageKey = "Audio301238/playlist_784751_702461_301238";
                expander = expander.withResources(this,
                    R.array.Audio301238_track_files,
                    R.array.Audio301238_track_titles,
                    R.array.Audio301238_track_descriptions,
                    R.array.Audio301238_track_types);
                expander.expandType = Playlist.ExpandType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // A recreated activity has restored these flags already.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301238_track_types,
                    R.array.Audio301238_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is already expanding, the spinner is restarted;
            // PlaylistManagerReceiver stops it when EXPANDED or ERROR_EXPANDING arrives.
            if (Audio301238_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read through WindowManager's default display and stored in
        // displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialogs use the managed showDialog cycle: onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its text views and scroll view.
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dismiss paths clear showingTrackInfo, so a later state save no
                        // longer asks for the sheet to come back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress_dialog = new ProgressDialog(this);
            progress_dialog.setMessage(getString(R.string.getting_track_info));
            progress_dialog.setIndeterminate(true);

            // Cancelling stops the lookup and removes the dialog rather than just dismissing it,
            // so the next showDialog builds a fresh one.
            progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(id);
                    }
                }
            });

            return progress_dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item exists only while refreshNeeded is set, and refreshMenuItem is null
     * otherwise, which startRefreshAnimation reads as a menu that is not ready.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share button enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareButtonEnabled) {
            MenuItem share_menu_item = menu.findItem(R.id.share);
            if (share_menu_item != null) {
                share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share_menu_item != null) {
                    share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed left startProgressWhenReady set, so the
            // spinner goes on now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads are reloaded into the same content layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Any lookup still running is cancelled and the pending item dropped. The service reference
     * goes too; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * consumed decides whether super sees the item. The shuffle cases leave it false, so after
     * setting the mode the item also goes to super. The repeat cases count as consumed only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffle_mode = null;
        Playlist.RepeatMode repeat_mode = null;

        boolean consumed = false;

        switch (item.getItemId()) {

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
            break;

        // Scroll position and player state are saved before expansion replaces the playlist.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        }
            break;

        // Share text prefers what the service reports as now playing, unless that is empty or the
        // no_track placeholder, and adds the URL of a remote current item. Without a service
        // track, it formats the playlist's current item. If all that gives nothing, the app name
        // fills the listening_to template.
        case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {

                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    ! title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatTrackText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
            }

            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.setType("text/plain");
            intent2.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent2);
            consumed = true;
        }
            break;

        // Stop counts as consumed even when no service is bound.
        case R.id.stop: {
            if (audioService != null) {
                Intent intent2 = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            consumed = true;
        }
            break;

        case R.id.shuffle_mode_on:
            shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffle_mode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffle_mode, null);
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat_mode, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat_mode, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeat_mode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat_mode, null);
                consumed = true;
            }
            break;

        default:
            break;
        }

        if (! consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Playback state is saved on every pause, so refreshPlaylistView can scroll back to the saved
     * row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Reset here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, each of the artist, album, year, stream-status and description
     * sections is shown with its heading and separator only when its text is non-empty, and is
     * hidden as a group otherwise. The title falls back to a placeholder.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog prepared without showingTrackInfo or without an inflated view is left
                // as it is.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView title_view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_view != null) {
                    title_view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_separator = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_separator != null) {
                        artist_separator.setVisibility(View.VISIBLE);
                    }
                    if (artist_view != null) {
                        artist_view.setText(trackInfoArtist);
                        artist_view.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_separator != null) {
                        artist_separator.setVisibility(View.GONE);
                    }
                    if (artist_view != null) {
                        artist_view.setVisibility(View.GONE);
                    }
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_separator = trackInfoView.findViewById(R.id.album_line);
                TextView album_view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_separator != null) {
                        album_separator.setVisibility(View.VISIBLE);
                    }
                    if (album_view != null) {
                        album_view.setText(trackInfoAlbum);
                        album_view.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_separator != null) {
                        album_separator.setVisibility(View.GONE);
                    }
                    if (album_view != null) {
                        album_view.setVisibility(View.GONE);
                    }
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_separator = trackInfoView.findViewById(R.id.year_line);
                TextView year_view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_separator != null) {
                        year_separator.setVisibility(View.VISIBLE);
                    }
                    if (year_view != null) {
                        year_view.setText(trackInfoYear);
                        year_view.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_separator != null) {
                        year_separator.setVisibility(View.GONE);
                    }
                    if (year_view != null) {
                        year_view.setVisibility(View.GONE);
                    }
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_separator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_separator != null) {
                        shoutcast_separator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_view != null) {
                        shoutcast_view.setText(trackInfoShoutcast);
                        shoutcast_view.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_separator != null) {
                        shoutcast_separator.setVisibility(View.GONE);
                    }
                    if (shoutcast_view != null) {
                        shoutcast_view.setVisibility(View.GONE);
                    }
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_separator = trackInfoView.findViewById(R.id.description_line);
                TextView description_view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_separator != null) {
                        description_separator.setVisibility(View.VISIBLE);
                    }
                    if (description_view != null) {
                        description_view.setText(trackInfoDescription);
                        description_view.setVisibility(View.VISIBLE);

                        // restore the saved scroll position of the description
                        final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; ScrollView clamps scrollTo to its current content height.
                            Runnable scroller = new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            };

                            scroll.post(scroller);
                        }

                    }

                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_separator != null) {
                        description_separator.setVisibility(View.GONE);
                    }
                    if (description_view != null) {
                        description_view.setVisibility(View.GONE);
                    }
                }

                break;

            // The lookup runs behind the progress dialog. Its result goes to the listener or
            // callback object created with this activity and the item.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    // With no item to look up, the progress dialog is removed and a toast says so. It is
                    // posted, so it runs after this showDialog call returns rather than inside it.
                    if (handler == null) {
                        return;
                    }
                    Runnable r = new Audio301238_TrackInfoErrorRunnable(this);
                    handler.post(r);
                    return;
                }

                if (item.type.isLiveStream()) {
                    // hasChanged is false when the last remote lookup for this uri gave no
                    // metadata (see Audio301238_TrackInfoResultListener). In that case the network is
                    // not asked again and only the basic info is shown.
                    if (hasChanged(item.uri)) {
                        pendingTrackInfoItem = item;

                        RemoteInfoTask.ResultListener rcallback = new Audio301238_TrackInfoResultListener(this, item);
                        RemoteInfoTask rtask = new RemoteInfoTask(rcallback);
                        trackInfoTask = rtask;
                        rtask.execute(new String[] { item.uri });

                    } else {
                        AudioData no_data = AudioData.empty();
                        showTrackInfo(item, no_data);
                    }

                } else {
                    pendingTrackInfoItem = item;

                    InfoCallback callback = new Audio301238_TrackInfoCallback(this, item);

                    // Asset items are read through a file descriptor from the app's assets; other
                    // local items pass their uri to FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filename = item.uri;
                            // Asset names are relative to the playlist folder: folder "audio" and
                            // uri "song.mp3" open "audio/song.mp3". A null or empty folder leaves
                            // the name as it is.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the lookup state is cleared and
                            // Audio301238_ShowTrackInfoRunnable is posted with the item instead.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                Runnable r = new Audio301238_ShowTrackInfoRunnable(this, item);
                                handler.post(r);
                            }
                        }
                    } else {
                        FileInfoTask ftask = new FileInfoTask(callback);
                        trackInfoTask = ftask;
                        ftask.execute(new String[] { item.uri });
                    }
                }

                break;
        }
    }

    /**
     * Marks the current shuffle and repeat choices in their submenus each time the menu is
     * prepared, reading the stored preferences. SEQUENTIAL maps to off, and any other shuffle mode
     * to on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int selected = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(selected);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selected = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(selected);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the REQ_RINGTONE, REQ_NOTIFICATION and REQ_ALARM types passed to
     * requestPermissions, so each grant sets the matching sound kind for the stored row. The
     * pending state is cleared afterwards, whether the permission was granted or denied, or the
     * result belonged to another request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        case REQ_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQ_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        case REQ_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED triggers a fresh expansion, and SAVED a load that accepts
     * a file up to one day old; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus s = Audio301238_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                loadPlaylist((long) MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is going through a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name; renaming one on only
     * one side loses that value on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description's scroll offset is taken from the live view only while the sheet is
        // open. Otherwise the key is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the description view's scrolling position
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in flight, so a second onStart before onServiceConnected
        // does not bind twice; onStop unbinds in either state.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.ixnerio.ikikardesh.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null, and onStop
        // unregisters and nulls them, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter rfilter = new IntentFilter(ACTION_RINGTONE_SET);
            rfilter.addAction(ACTION_RINGTONE_ERROR);
            rfilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, rfilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter mfilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            mfilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            mfilter.addAction(ACTION_PLAYLIST_SAVED);
            mfilter.addAction(ACTION_PLAYLIST_EXPANDED);
            mfilter.addAction(ACTION_PLAYLIST_ERROR);
            mfilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mfilter);
            }
        }

        // Refreshes the seek bar and time labels from the service; they stay disabled until the
        // service is connected.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds, unregisters the three receivers, and drops cached views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio301238_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // Nulling seekBar also makes progressUpdater stop rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private int toolbarColor;

    /**
     * -1 means no toolbar colour was found, leaving the controls' background unchanged. The
     * additional colour still goes to applyThemeColors, where -1 again means derive it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int additionalColor)
    {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(additionalColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Index passed to AppInfo; -1 until onCreate resolves it.
     */
    int themeIndex = -1;

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. The type and row are
     * stored first because the grant arrives later in onRequestPermissionsResult, with the type
     * itself used as the request code. If the system says a rationale is due, a confirm dialog
     * explains first, and declining or cancelling clears the pending pair. With the permission
     * already held, the sound is set immediately and the pair is cleared.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                            // only OK goes on to the system permission prompt.
                            case -1:
                                ActivityCompat.requestPermissions(Audio301238.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case -2:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
            case REQ_RINGTONE:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_NOTIFICATION:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ALARM:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion. The max age is
     * forwarded unchanged for the manager to apply.
     */
    private void loadPlaylist(long max_age_millisecs)
    {
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio301238.PlaylistManager.action.LOAD",
            null, this, Audio301238_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * The playlist to write is handed over through the manager's static setter before the SAVE
     * intent starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio301238.PlaylistManager.action.SAVE",
            null, this, Audio301238_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio301238_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Posts the track info dialog for the item, filled in from the stream
    // metadata when there is any.
    void showTrackInfo(final AudioItem item, final AudioData data) {
        // Clearing the task and pending item first means onSaveInstanceState no longer records a
        // lookup in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread. The progress dialog is removed before the sheet is
                // built, so the next lookup starts with a fresh progress dialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String nl = System.getProperty("line.separator");

                trackInfoShoutcast = "";

                // An identity check: only the very object that AudioData.empty() returns counts as
                // no data, and null is treated the same.
                if (data == null || data == AudioData.empty()) {
                    trackInfoTitle = item.title;

                } else {
                    // With stream metadata, the title shows the item title, a blank line, then the
                    // stream title. The stream block lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line, using the platform line
                    // separator.
                    if (data.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl
                            + data.getStreamTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast =
                        ((data.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + nl +

                            getString(R.string.metadata_current_listeners,
                                data.currentListeners, data.uniqueListeners)
                            + nl +

                            getString(R.string.metadata_peak_listeners,
                                data.peakListeners)
                            + nl +

                            getString(R.string.metadata_max_listeners,
                                data.maxListeners)
                            + nl +

                            getString(R.string.metadata_bitrate, data.bitrate));
                }

                // Artist, album and year are blanked so values from a previous sheet do not show,
                // and onPrepareDialog hides the empty sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasChanged(item.uri);
            }
        };
        handler.post(r);

    }

    /**
     * Contents of the track info sheet, kept in fields so onSaveInstanceState can store them and a
     * recreated activity can show the same sheet again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Non-null while a lookup is running. It is saved as a Parcelable so a recreated activity's
     * onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    LoadTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is visible to hasChanged on the UI thread.
     */
    volatile String lastBadHtml;

    // The lookup is over.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // No lookup is pending any more, so a state save no longer restores one.
    void clearPendingTrackInfo() {
        pendingTrackInfoItem = null;
    }

    // A new sheet opens at the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, adds the URL of remote items,
     * then wraps the result in the listening_to string. Example: title "Intro", no album, artist
     * "Band", year "1999" gives "Intro (Band, 1999)". With no title the URL alone is used, and an
     * item with neither gives an empty insert.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        String title = "", album = "", artist = "", year = "";

        if (item != null &&
            (title = item.title) != null && title.length() > 0) {

            text = title;

            boolean has_album = ((album = item.album) != null && album.length() > 0);
            boolean has_artist = ((artist = item.artist) != null && artist.length() > 0);
            boolean has_year = ((year = item.year) != null && year.length() > 0);

            if (has_album || has_artist || has_year) {
                text += " (";
                if (has_album) {
                    text += album;
                    if (has_artist) {
                        text += ", " + artist;
                    }
                    if (has_year) {
                        text += ", " + year;
                    }

                } else if (has_artist) {
                    text += artist;
                    if (has_year) {
                        text += ", " + year;
                    }

                } else if (has_year) {
                    text += year;
                }

                text += ")";
            }

            if (item.isRemote()) {
                text = (text.length() > 0 ? text + " " : text) + item.uri;
            }

        } else {
            if (item != null &&
                item.uri != null && item.uri.length() > 0) {

                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Checks run in order, and each failure shows a toast and returns: external storage mounted,
     * playlist present, row valid, item not a live stream, and, for ringtones, a phone present.
     * SetRingtoneService does the work, and its result comes back as the RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // The sound name comes from getSoundTypeName, which accepts only the three RingtoneManager
        // types used here.
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            // Warn when a ringtone is set on a device without a phone.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index moves before any check. It therefore changes even when nothing
     * is played because the adapter has no item at that row or the service is not bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            // The item is fetched through the adapter, so a row the adapter cannot supply stops
            // the request here.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);

        audioService.startIndex = 0;
        audioService.setResumeOnLoad(false);

        Intent intent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        startService(intent);
        // Forgetting the title view makes the next updateSeekBar look it up again and rewrite the
        // title from the service.
        trackTitleView = null;

        // If the service is not bound yet, the same play intent is also used to bind, and
        // onServiceConnected then refreshes the UI; when it is bound, the seek bar updates at
        // once.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int message_id;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            message_id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            message_id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            message_id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                "Invalid type: " + type);
        }

        return getString(message_id);
    }

    private TextView currentTimeView;
    private String statusText;

    /**
     * statusText keeps the last title so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion from the resource arrays in the manager service. A builder playlist
     * with this screen's storage key and modes is first handed over statically. The manager then
     * gets the array ids and is told to save once done; the EXPANDED handler, unlike the LOADED
     * one, does not call savePlaylist. The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixnerio.ikikardesh.Audio301238.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio301238_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = "Audio301238/playlist_784751_702461_301238";
        expander.expandType = Playlist.ExpandType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301238_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301238_track_files);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301238_track_titles);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301238_track_descriptions);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301238_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
     * row saved by savePlaybackState, or row 0 if none, and runs any queued auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist,
                R.layout.audio_list_row_audio301238));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Operator precedence makes this isStopped() || (isPaused() && !playlists_match). The
            // request is consumed either way, whether or not a track was started.
            if (autoPlayTrack >= 0) {
                boolean playlists_match = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && ! playlists_match) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlayOnRefresh = false;
            } else if (autoPlayOnRefresh) {
                boolean playlists_match = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && ! playlists_match) {
                    playTrack(0);
                }
                autoPlayOnRefresh = false;
            }
        }
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. The saved scroll row and
     * player state go to getPreferences, the activity's own file, so the two stores are separate.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixnerio.ikikardesh.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The stored name is turned back into an enum, with OFF as the default; an unknown stored name
     * makes valueOf throw IllegalArgumentException. The fallback chain below runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        String repeat_mode = null;
        if (prefs != null) {
            repeat_mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat_mode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String shuffle_mode = null;
        if (prefs != null) {
            shuffle_mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffle_mode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state name and current index. commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With -1, the active colour becomes the toolbar theme's foreground colour, and it is left as
     * it was if no toolbar theme is set; any other value is used directly. The inactive colour is
     * the theme's disabled variant of it. Transport buttons, time labels and title take the active
     * colour, and the shuffle and repeat indicators the inactive one until their update methods
     * recolour them.
     */
    private void applyThemeColors(int additionalColor)
    {
        if (additionalColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                additionalColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, toolbarThemeResId));
                activeColor = additionalColor;
            }
        } else {
            activeColor = additionalColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.themedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView endTimeView = (TextView) findViewById(R.id.time_total);
        if (endTimeView != null) {
            endTimeView.setTextColor(activeColor);
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs ours;
     * much of the service-driven UI depends on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        } else {
            return playlist.isSameAs(audioService.getPlaylist());
        }
    }

    /**
     * Before API 23, write-settings access is granted at install, so it is assumed here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone; otherwise
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }

        int phoneType = manager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of setting a sound on API 23 and later: asks the user to open the system
     * write-settings screen for this package. The result comes back to onActivityResult under
     * REQ_WRITE_SETTINGS (50), which is kept apart from the permission codes 1 to 3.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same button codes as in setSoundWithPermission; only OK opens the settings
                // screen.
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixnerio.ikikardesh"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;

                    case -2:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back-press dismissal.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Applies the mode to both the activity's list and the service's, shuffling each list once
     * when shuffle is turned on. It then updates the indicator, stores the mode name, and shows
     * the toast if one is given; the menu choices pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastStr)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When hasSameOrder reports the service list as the activity's own list, it was
                    // shuffled just above and is not shuffled a second time.
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String prefer_mode = mode.name();
                editor.putString(PREF_PLAYLIST_MODE, prefer_mode);
                editor.commit();
            }
        }

        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }

    /**
     * Play and pause are not shown together: pause appears only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repeat goes through the service's own setter, then into the playlist, the indicator and the
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toastStr)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }

        updateRepeatIndicator(repeat_mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String prefer_repeat_mode = repeat_mode.name();
                editor.putString(PREF_REPEAT_MODE, prefer_repeat_mode);
                editor.commit();
            }
        }

        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only switches to the active tint. Off or any other
     * mode restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {

            switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon with the inactive tint. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {

            switch (repeatMode) {
            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


    /**
     * False for a null URL or for the URL stored in lastBadHtml, true otherwise.
     */
    private boolean hasChanged(String url) {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated toggles update a single toast
     * instead of queuing several.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Defaults used until applyThemeColors runs.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onStop; serviceBinding is true from a
     * bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the building and the handling of the row menu entries, and the share
     * button.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * These action strings, with the ringtone and playlist ones below, are the filters of the
     * three local receivers registered in onStart.
     */
    private static final String ACTION_STATE_CHANGED =
        "com.ixnerio.ikikardesh.broadcast.STATE_CHANGED";
    private static final String ACTION_TRACK_CHANGED =
        "com.ixnerio.ikikardesh.broadcast.TRACK_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
        "com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
        "com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_ERROR =
        "com.ixnerio.ikikardesh.broadcast.ERROR";

    private static final String ACTION_RINGTONE_SET =
        "com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR =
        "com.ixnerio.ikikardesh.SetRingtoneService.ERROR";

    private static final String ACTION_PLAYLIST_LOADED =
        "com.ixnerio.ikikardesh.Audio301238.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.ixnerio.ikikardesh.Audio301238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.ixnerio.ikikardesh.Audio301238.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.ixnerio.ikikardesh.Audio301238.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
        "com.ixnerio.ikikardesh.Audio301238.PlaylistManager.broadcast.ERROR";

    /**
     * Action sent to AudioCacheService when it is not bound, both for plain downloads and for
     * download-then-play.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
        "com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD";

    /**
     * File name under which the playlist manager loads and saves this screen's playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio301238_playlist.json";

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_FILENAME =
        "com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME";


    /**
     * Row waiting for a permission step, -1 when none; paired with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /**
     * Ignores every broadcast while the service is not playing this playlist, so playback of
     * another list does not touch these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {

                String stateStr = intent.getStringExtra(
                    "com.ixnerio.ikikardesh.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state arrives as an enum name, and the list is redrawn afterwards so the row
                // status follows it.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                // Preparing shows pause already and resets the seek bar and clock to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (statusBlinker != null && currentTimeView != null) {
                        statusBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    break;

                // Stopped looks the seek bar up again, since onStop may have dropped it, and
                // blanks the title unless it shows no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    if (statusBlinker != null && currentTimeView != null) {
                        statusBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && ! statusText.equals(
                            getString(R.string.no_track))) {

                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateSeekBar();

                    updatePlayPauseButtons(true);

                    if (statusBlinker != null && currentTimeView != null) {
                        statusBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused starts the blinking clock; Playing and Preparing stop it and make the
                // clock visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                    break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position broadcasts move the seek bar and clock only while a seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.ixnerio.ikikardesh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text becomes an empty title unless no_track is already showing.
                String text = intent.getStringExtra("com.ixnerio.ikikardesh.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && ! statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixnerio.ikikardesh.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the clock's visibility, and statusTextVisible records what the
                // next tick shows.
                if (statusTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextVisible = ! statusTextVisible;
            }
        }
    });

    private boolean statusTextVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it is playing, and a position of -1 shows 0:00. The
     * chain stops when the service stops playing or is gone, or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));

            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    private static final String EXTRA_FROM_URI =
        "com.ixnerio.ikikardesh.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
        "com.ixnerio.ikikardesh.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
        "com.ixnerio.ikikardesh.extra.AUTOPLAY_INTENT";


    /**
     * Ids of the managed dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int displayRotation = -1;
    private Toast toast = null;
    /**
     * -1 when no auto-play is queued.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnRefresh;
    private boolean retainingInstance;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, well inside the int range.
     */
    private static final int MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;


    /**
     * Group ids of the row context menu, on which onContextItemSelected switches;
     * onItemContextMenu adds the ids 1 to 4 and 6.
     */
    private static final int MENU_DOWNLOAD_TRACK_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_TRACK = 12;
    private static final int MENU_CANCEL_TRACK_DOWNLOAD = 13;
    private static final int MENU_PLAY_WIFI = 14;
    private static final int MENU_PLAY_CELLULAR = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESTART_TRACK = 18;
    private static final int MENU_DELETE_TRACK = 19;

    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * The sound request codes double as the pending type values.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    private static final int REQ_RINGTONE = 1;
    private static final int REQ_NOTIFICATION = 2;
    private static final int REQ_ALARM = 3;

    private int pendingPermissionRequest = -1;

    private static final String EXTRA_PLAYER_TYPE =
        "com.ixnerio.ikikardesh.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID =
        "com.ixnerio.ikikardesh.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.ixnerio.ikikardesh.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
        "com.ixnerio.ikikardesh.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE =
        "com.ixnerio.ikikardesh.extra.TITLE";
    private static final String EXTRA_TRACK_INDEX =
        "com.ixnerio.ikikardesh.extra.TRACK_INDEX";

    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache sync, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;

    private boolean playlistExpandable;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;
    /**
     * The playlist that the list shows. It is replaced by the manager's copy on load or expansion,
     * and by the service's copy in onServiceConnected.
     */
    private Playlist playlist;

    // Hands a newly loaded playlist to the service, keeping the track
    // the service is on when both lists hold the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // When the service list already equals ours, no index is moved. Otherwise, for the
            // same playlist, the service's position carries over: its current index if that still
            // points at the service's current item, else that item looked up in the new list,
            // first as an item, then by URL. Example: the service's item sits at index 2 in the
            // new list, so the new list's current index becomes 2.
            if (! servicePlaylist.isEqualTo(playlist)) {
                if (! servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || ! AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // Whenever the service has a list, the new list takes the service's player state
            // before being handed over.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }


/**
 * Handles the playlist manager's answers. Ownership is judged before the field is replaced: the
 * service counts as owning our list unless it is missing or holds a different non-null list.
 */
public class PlaylistManagerReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_PLAYLIST_LOADED.equals(action)) {
            boolean playlistServiceOwned = true;
            if (audioService == null ||
                audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {

                playlistServiceOwned = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The loaded playlist is taken from the manager's static slot, and the modes from
            // preferences override the saved ones. The service, the view and the indicators then
            // follow, and the list is saved straight back.
            Playlist p = Audio301238_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshPlaylistView();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                savePlaylist();

                if (playlistServiceOwned) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                updateSeekBar();

                if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

        } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
            // No saved playlist was found, so the list is expanded from the resource arrays
            // instead.
            expandPlaylist();

        } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
            // Same handling as LOADED, but without saving; the refresh spinner stops afterwards.
            boolean playlistServiceOwned = true;
            if (audioService == null ||
                audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {

                playlistServiceOwned = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio301238_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                refreshPlaylistView();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                if (playlistServiceOwned) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }

            stopRefreshAnimation();
        } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

        } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
            // The error status arrives as a PlaylistStatus name. Only an expansion error affects
            // the UI, by stopping the spinner.
            String statusTag = intent.getStringExtra(
                "com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS");
            if (statusTag != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                switch (status) {
                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;

                case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    break;

                default:
                    break;
                }
            }
        }
    }
}

    /**
     * With no refresh item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu; otherwise the item shows an indeterminate progress view.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Clears the action view and any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    // Brings the cache state of each playlist item in line with the
    // current settings and the service's playback state.
    final class CacheSyncTask
        extends AsyncTask {

        /**
         * Must be set before execute, since every step reads the activity's fields through it.
         */
        Audio301238 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean playlists_match;
            Playlist playlist = activity.playlist;

            // A null playlist or no bound cache service ends the run with false, meaning nothing
            // changed.
            if (playlist == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache_service = activity.audioCacheService;
                }
                return new Boolean(false);
            }

            AudioCacheService cache_service = activity.audioCacheService;
            if (cache_service == null) {
                return new Boolean(false);
            }

            boolean changes_made = false;
            // Cached files stay cached only while caching is enabled and the file exists. A
            // finished download not yet marked cached is promoted, or reset to NONE if it cannot
            // be used.
            boolean cacheAllowed = NetworkSettings.isCacheEnabled();
            boolean downloadAllowed = NetworkSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                // currentItem is the service's item only for the same playlist, so uriMatches
                // marks the row being played.
                playlists_match = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));

                AudioItem currentItem = (playlists_match ?
                    (activity.audioService.getCurrentItem()) : (AudioItem.empty()));

                int length = activity.playlist.size();
                for (int i = 0; i < length && ! isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;
                    boolean uriMatches = audioItem.isSameAs(currentItem);

                    if (cache_service.contains(uri)) {
                        CacheItem cacheItem = cache_service.getItem(uri);
                        if (cacheItem.cached) {
                            if (! cacheAllowed || ! isFileAvailable(cacheItem.filename)) {
                                cache_service.setCached(uri, false);
                                changes_made = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheAllowed && isFileAvailable(cacheItem.filename)) {
                                    cache_service.setCached(uri, true);
                                } else {
                                    cache_service.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changes_made = true;
                            }
                        }

                        CacheItem.Status status = cacheItem.status;
                        // With auto-download on, queued cacheable items that are not live streams
                        // start downloading. Rows still marked PLAYING or STREAMING that are not
                        // the service's current row are set to STOPPED.
                        if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                cache_service.downloadFile(audioItem.uri);
                            }
                        } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                            if (!playlists_match || !uriMatches) {
                                cache_service.setStatus(uri, CacheItem.Status.STOPPED);
                                changes_made = true;
                            }
                        }
                    }

                    // The playing row gets STREAMING, PLAYING or PAUSED according to the service's
                    // state.
                    if (playlists_match && uriMatches) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cache_service.setStatus(uri, CacheItem.Status.STREAMING);
                            } else {
                                cache_service.setStatus(uri, CacheItem.Status.PLAYING);
                            }
                            changes_made = true;
                        } else if (activity.audioService.isPaused()) {
                            cache_service.setStatus(uri, CacheItem.Status.PAUSED);
                            changes_made = true;
                        }
                    }
                }

            } else {

                // Without a service, only the cache flags are reconciled, and playback statuses
                // stay as they are.
                int length = activity.playlist.size();
                for (int i = 0; i < length && ! isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;
                    if (cache_service.contains(uri)) {
                        CacheItem cacheItem = cache_service.getItem(uri);
                        if (cacheItem.cached) {
                            if (! cacheAllowed ||
                                ! isFileAvailable(cacheItem.filename)) {
                                cache_service.setCached(uri, false);
                                changes_made = true;
                            }
                        } else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheAllowed && isFileAvailable(cacheItem.filename)) {
                                    cache_service.setCached(uri, true);
                                } else {
                                    cache_service.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changes_made = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changes_made);
        }

        /**
         * False when there is no cache service or the name is null or empty; otherwise checks that
         * the cache service's path for the name exists on disk.
         */
        private boolean isFileAvailable(String filename) {

            if (activity.audioCacheService == null || filename == null ||
                filename.length() <= 0) { return false; }

            String path = activity.audioCacheService.getFilePath(filename);
            File file = new File(path);

            return (file.exists());
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {

            Boolean boolean_result = (Boolean) result;
            if (isCancelled()) {
                return;
            }

            if (boolean_result && activity.playlistView != null) {
                RecyclerView.Adapter pa = activity.playlistView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Always looks the seek bar up again. It stays disabled unless the service plays this
     * playlist. In that case the maximum, the position and both time labels come from the service,
     * with -1 values shown as 0:00, and progressUpdater starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentText = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    int duration = audioService.getDuration();
                    String totalText = "";
                    if (duration != -1) {
                        totalText = TimeFormat.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service still plays this list; the clock
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar, int position, boolean fromUser) {

                        if (! fromUser) {
                            return;
                        }

                        if (audioService == null) {
                            return;
                        }

                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }

                        String text = "";
                        text = TimeFormat.format(position);

                        setCurrentTime(text);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing state each time the seek
                // bar is refreshed.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }


    /**
     * View references cached on first lookup; onStop drops seekBar and trackTitleView.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }


}
