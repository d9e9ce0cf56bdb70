/*
 * Audio player screen that mirrors the playback state of AudioService and shows a track info sheet
 * from a row's context menu. The list arrives by local broadcast from the playlist manager, and a
 * failed load triggers an expand request built from resource arrays. The service is bound only
 * between onStart and onStop, and the seek bar, prev, next and service broadcasts act only while
 * the service plays this same list. A track info request first stores the row's item and shows a
 * progress dialog, and preparing that dialog starts a remote, asset or file lookup. The result
 * fills the trackInfo fields, which the info dialog reads when it is prepared.
 */
package com.ixnerio.ikikardesh;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio screen whose list comes through Audio335621_PlaylistManager: the saved file is loaded, or
 * else the list is expanded from the screen's arrays and saved. Its tracks play through
 * AudioService, and each row's context menu shows the track's info.
 */
public class Audio335621 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * The manager loads the list from this file, and the expanded list is saved to it.
     */
    private static final String PLAYLIST_FILENAME = "Audio335621_playlist.json";
    /**
     * These are the prefixes for extras sent to the manager and for the service's broadcast
     * actions.
     */
    private static final String EXTRA = "com.ixnerio.ikikardesh.PlaylistManager.extra.";
    private static final String BROADCAST = "com.ixnerio.ikikardesh.broadcast.";
    /**
     * Context menu group id; each menu item's own id carries the row position.
     */
    private static final int MENU_TRACK_INFO = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private Playlist playlist;
    private AudioService audioService;
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView playlistView;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * The info dialog's preparation reads these text fields. They have package access so the
     * lookup callbacks created with this screen can fill them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Stays true while the info dialog should show the stored fields, and is cleared by its OK
     * button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * The context menu sets this item, and preparing the progress dialog reads it to start the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup is kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * A live item's uri is compared with this before a remote lookup starts. It is volatile, so a
     * write from any thread is seen there.
     */
    volatile String lastBadHtml;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // A service playing this list already keeps it, so the rows follow its current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.isSameAs(servicePlaylist)) {
                setPlaylist(servicePlaylist);
            }
            // The controls are refreshed either way, so pause shows only if this list is the one
            // playing.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((Audio335621_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (Audio335621_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The list is read through the manager's static getter, and a null list leaves the
                // screen as it was.
                Playlist loaded = Audio335621_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    // When the service already plays an equal list, its instance is used so the
                    // rows and controls follow its live state.
                    setPlaylist(audioService != null && loaded.isSameAs(audioService.getPlaylist()) ? audioService.getPlaylist() : loaded);
                    updateControls();
                }
            } else if ((Audio335621_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When loading fails, the list is built from the screen's arrays instead.
                expandPlaylist();
            }
        }
    };

    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about a different list are ignored, so another screen's playback does not
            // move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Position updates only move the seek bar and the current time; every other action
            // refreshes all controls. A missing extra reads as position 0.
            if ((BROADCAST + "POSITION_CHANGED").equals(intent.getAction())) {
                int position = intent.getIntExtra("com.ixnerio.ikikardesh.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormat.format(position));
            } else {
                updateControls();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio335621_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // An inflated id of -1, View.NO_ID, keeps the layout's own root id.
        stub.setInflatedId(-1);
        stub.inflate();
        // All four buttons share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen offers no shuffle or repeat mode.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // setProgress calls from refreshes also arrive here with fromUser false, so only
                // the user's drags seek, and only while this list is playing.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(position);
                    setText(R.id.time_current, TimeFormat.format(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        // The receiver is registered before the load request is sent, so the result broadcast
        // cannot arrive with no one listening.
        IntentFilter managerFilter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            managerFilter.addAction(Audio335621_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);

        // If a load or expansion is already running, no second request is sent, and the running
        // one's broadcast reaches the receiver registered above.
        if (!Audio335621_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio335621_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding creates the service if needed. audioService is filled later by the connection,
        // and until then the controls do nothing.
        bindService(new Intent("com.ixnerio.ikikardesh.audio.action.START", null, this, AudioService.class),
                audioServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver lives only between onStart and onStop, while the playlist receiver stays
        // from onCreate to onDestroy.
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        unbindService(audioServiceConnection);
        // This is cleared by hand because unbinding does not call onServiceDisconnected.
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (trackInfoTask != null) {
            // A lookup that is still running is cancelled and the pending item is dropped, so
            // neither outlives the screen.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        super.onDestroy();
    }

    /**
     * The manager expands the arrays into an empty list with this screen's id and saves it.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio335621/playlist_784751_702461_335621";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The empty list is handed to the manager before the expand request that the extras below
        // describe.
        Audio335621_PlaylistManager.setPlaylist(builder.build());

        Intent intent = new Intent(Audio335621_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio335621_PlaylistManager.class);
        // Four array resource ids are passed. The file name and SAVE_AFTER_EXPANDING have the
        // manager write the result, so a later load request can find it.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio335621_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio335621_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio335621_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio335621_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The adapter is created once, with this screen as its click and context menu listener;
        // later lists are swapped into it.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio335621));
        } else {
            ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Returns true only when the service is connected, a list is known and the service's list
        // is the same one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Play or pause, the track title and the times follow the service.
     */
    private void updateControls() {
        // Play and pause are never visible together, and pause shows only while this list is
        // playing.
        boolean playing = isPlayingCurrentPlaylist() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // While another list is playing, the title, seek bar and times keep their last values.
        if (isPlayingCurrentPlaylist()) {
            setText(R.id.track_title, audioService.getNowPlayingText());
            int duration = audioService.getDuration();
            // A negative duration such as -1 gives the seek bar a max of 0, while the total label
            // still formats the raw value.
            seekBar.setMax(Math.max(duration, 0));
            setText(R.id.time_total, TimeFormat.format(duration));
            int position = audioService.getPosition();
            seekBar.setProgress(position);
            setText(R.id.time_current, TimeFormat.format(position));
        }
        if (playlistView.getAdapter() != null) {
            // Every refresh redraws all rows, whatever changed.
            playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    private void playTrack(int index) {
        // A play request is dropped silently before the service connects or the list arrives.
        if (audioService == null || playlist == null) {
            return;
        }
        // The service is given this list first, so the index in the intent refers to its rows.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", index);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // A current index below 0, such as -1, plays from the first track. A null list also
            // gives 0, but playTrack then returns.
            playTrack(Math.max(playlist != null ? playlist.getCurrentIndex() : 0, 0));
        } else if (id == R.id.pause) {
            // Pause is sent even while another list plays, but prev and next are sent only for
            // this list.
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.prev && isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPrevAction(), null, this, AudioService.class));
        } else if (id == R.id.next && isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, AudioService.class));
        }
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        menu.setHeaderTitle(item != null ? item.title : getString(R.string.audio_context_menu_title));
        // The row position becomes the menu item's id in the MENU_TRACK_INFO group, so
        // onContextItemSelected can find the item again; row 4 gives item id 4.
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // The item is stored before showDialog because the lookup starts when the progress dialog
        // is prepared, and that step reads the item.
        pendingTrackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is built once and then reused, so its view is kept in a field for
            // onPrepareDialog to refill each time.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    pendingTrackInfoItem = null;
                    // Removing the dialog makes the next request build and prepare a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog call. The sheet is refilled from the fields
        // each time, and a new lookup starts whenever the progress dialog appears. A null or empty
        // title shows the no-title text.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Sections with empty text are hidden, and the scroll position is applied last.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // With no item there is nothing to look up, so the error runnable is posted to run
                // after this dialog is shown.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // An address whose status page gave no metadata is not asked again.
                if (item.uri.equals(lastBadHtml)) {
                    // AudioData.empty() stands for no data, so only the item's title and
                    // description appear.
                    showTrackInfo(item, AudioData.empty());
                } else {
                    // The task is stored before execute so it can be cancelled while it runs.
                    RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                trackInfoTask = task;
                try {
                    String folder = playlist.folder;
                    // An asset in a folder is opened by its joined path: folder "music" and uri
                    // "a.mp3" give "music/a.mp3". A null or empty folder uses the uri alone.
                    task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // If the asset cannot be opened, no task is left to cancel and the item is
                    // handed to a posted runnable instead.
                    trackInfoTask = null;
                    handler.post(new ShowTrackInfoRunnable(this, item));
                }
            } else {
                FileInfoTask task = new FileInfoTask(new TrackInfoCallback(this, item));
                trackInfoTask = task;
                // Any item that is neither a live stream nor an asset is read from its uri as a
                // file.
                task.execute(item.uri);
            }
        }
    }

    /**
     * A section of the sheet shows only when it has text.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, the line view and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Opens the sheet with the item's own info and the stream's status, if any.
     */
    void showTrackInfo(final AudioItem item, final AudioData data) {
        // The task and pending item are cleared on the calling thread. The dialog work is posted
        // to the handler, which was created on the thread that built this screen.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String nl = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // AudioData.empty() is compared by reference, so only that exact object counts as
                // no data.
                if (data != null && data != AudioData.empty()) {
                    if (data.getStreamTitle().length() > 0) {
                        // The stream title follows a blank line: item "Morning" with stream title
                        // "Song A" gives "Morning", an empty line, then "Song A".
                        trackInfoTitle = item.title + nl + nl + data.getStreamTitle();
                    }
                    // Five lines are joined by the line separator: online or offline (any non-zero
                    // online value counts as online), current and unique listeners, peak, max and
                    // bitrate.
                    trackInfoShoutcast = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, data.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, data.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, data.bitrate);
                }
                // Tags are not read for streams here, so artist, album and year are emptied and
                // their sections hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // The lookup is over.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // No lookup is pending any more.
    void clearPendingTrackInfo() {
        pendingTrackInfoItem = null;
    }

    // A new sheet opens at the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void setContentView() {
        // This is the shared audio layout, and the music_controls stub inside it is inflated in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335621_activity_title);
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
        // The parent screens are the class names in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The Up arrow appears only if one of those classes can be loaded.
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
