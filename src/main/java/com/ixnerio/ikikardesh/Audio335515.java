/*
 * Runs a track-list screen on Android that drives a separately running AudioService through start
 * intents and mirrors its state back into a RecyclerView, a seek bar and play or pause buttons.
 * The service is bound in onStart and unbound in onStop, and three local broadcast receivers are
 * registered and unregistered at the same points, so the service and view fields can be null
 * outside that window. Playlists come from Audio335515_PlaylistManager: the activity starts it
 * with load, expand or save intents, and the manager answers with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist object, which is then handed to the service.
 * Shuffle and repeat modes are stored in shared preferences and read back by getShuffleMode and
 * getRepeatMode, so indicators and menus follow the stored value. Row context menus chain
 * write-settings and storage permission checks before setting a sound, show track info through
 * dialogs 2 and 3, share text, and steer the audio cache.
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
 * Implements its own click listener and the adapter's row-click and context-menu callbacks;
 * bindPlaylistToList passes this activity as all of these when it creates the PlaylistAdapter.
 */
public class Audio335515 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {

	private static boolean debugLogging = true;

	/**
	 * Resource id of the app name, looked up once in onCreate while still -1, and used to build
	 * share text when no track description is available.
	 */
	int fallbackNameId = -1;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * pendingRequestCode and pendingItemIndex carry one set-as-sound request across rationale
	 * dialogs, the system permission prompt and the write-settings screen. Codes 1, 2 and 3 mean
	 * ringtone, notification and alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once and reused by showToast, so a new message replaces the text of the toast on
	 * screen instead of queueing another one.
	 */
	private Toast toast = null;

	// Color when it's on
	private int accentColor = 0xdfffffff;

	// Color when it's off or disabled
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding is set as soon as bindService is called, before onServiceConnected sets
	 * serviceBound, so onStart does not bind a second time while a connection is in flight; onStop
	 * unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	// Can set ringtone
	private boolean ringtoneEnabled = true;

	// Can set notification sound
	private boolean notificationEnabled = true;

	// Can set alarm sound
	private boolean alarmEnabled = true;

	// Can share a track
	private boolean shareEnabled = true;

	// Show share on toolbar
	private boolean shareInMenu = true;

	/**
	 * Flipped on every blinker tick; the current-time label is shown when the flag was true before
	 * the tick and hidden otherwise, which makes the time flash while paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * showTrackInfo and onPrepareDialog use it to move dialog work out of the current call.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// Index to automatically start playing
	// By default doesn't play automatically
	private int autoPlayTrack = -1;

	/**
	 * On connect: take the service out of the binder, refresh the controls, then reconcile
	 * playlists. A service with no or an empty playlist gets the activity's list; a service
	 * already holding the same list makes the activity adopt the service's object, so both sides
	 * and the adapter share one instance and one current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		// When a service is connected to an activity.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be the ServiceBinder that AudioService returns; any other binder
			// type throws ClassCastException here.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			bindPlayerControls();

			// A service that is already paused when the activity reconnects gets the flashing time
			// display straight away, since no Paused broadcast will arrive for it.
			if (audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// An explicit AutoPlayTrack index from the launching intent wins over autoPlayPending,
			// which plays the first track; both are consumed here so bindPlaylistToList does not
			// start playback again.
			if (playlist != null && audioService != null) {
				Playlist servicesPlaylist = audioService.getPlaylist();
				if (servicesPlaylist == null || servicesPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumeOnLoad(false);
				} else if (playlist.isSameAs(servicesPlaylist)) {
					// After this assignment, index changes made by the service are visible to the
					// activity without copying.
					playlist = servicesPlaylist;
					audioService.startIndex = 0;
					audioService.setResumeOnLoad(false);

					// Synchronize the services playlist with the activity's adapter
					// so that the adapter will be mapped to the services playlist.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicesPlaylist);
					}
				}

				// If a track was given for possibly auto playing, then play it.

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are read back from preferences after the service has connected, so
			// they match what was last stored.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		// When a service is disconnected from an activity.
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so code
			// that checks audioService for null still sees the old instance.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is told to switch to one file and then to load and merge
	 * another, in that order; disconnect clears cacheBound and serviceHolder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		// Called when a service is connected to an activity.
		public final void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// switchFile must run before loadAndMerge, because the merge works on whichever file
			// is current.
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio335515_cache.dat");
		}

		@Override
		// Called when a service is disconnected from an activity.
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHolder = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Null while the cache service is not connected; the delete and both download actions in
	 * onContextItemSelected then fall back to starting AudioCacheService with an intent, while
	 * progress reset and cancel are skipped.
	 */
	private AudioCacheService cacheService;

	private AudioService audioService;

	/**
	 * Each tick toggles the current-time label; the state receiver starts it on Paused and stops
	 * it on Stopped, Preparing and Playing, where the label is forced visible again so it never
	 * stays hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView trackTitleView;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private boolean autoPlayPending;

	/**
	 * Reads the service position into the seek bar and time label, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends by itself on pause or stop.
	 * bindPlayerControls starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				// A position of -1 from getPosition means there is none, so the label shows 0:00
				// instead of a formatted time.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Still playing, so do the next update in one second.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * The text last passed to setTrackTitle, kept even when the view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a stopped player
	 * clears the title.
	 */
	private String statusText;

	/**
	 * The refresh action item, non-null only after onCreateOptionsMenu has kept it because
	 * needRefreshAction was set.
	 */
	private MenuItem refreshItem;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private Playlist playlist;

	/**
	 * Records that the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist can be expanded.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the track resources allow expansion; it selects between loading a saved playlist
	 * and building one directly from resources in onCreate, and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private SetRingtoneReceiver setRingtoneReceiver;

	private ServiceLink serviceHolder;

	boolean showingTrackInfo;

	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	/**
	 * The item whose information is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a recreated activity that shows dialog 3 again restarts the lookup in
	 * onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Scroll offset of the description in the info dialog, saved with the instance state and
	 * applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The running info lookup, if any; cancelling dialog 3 and onDestroy both cancel it.
	 */
	LoadTask currentTask;

	/**
	 * Declared volatile so a value written on another thread is seen by the main thread;
	 * hasNewBadHtml compares a track uri with it, and a live stream whose uri equals it is shown
	 * with empty data instead of a new remote lookup.
	 */
	volatile String lastBadHtml;

	// The lookup is over.
	void clearTrackInfoTask() {
		currentTask = null;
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
	 * Cancelled and cleared in onStop so the loop in doInBackground stops at its next item.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the player state, returning a Boolean that tells onPostExecute whether to refresh
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground reads every field through it.
		 */
		Audio335515 owner;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;

			// Without a playlist or a connected cache service nothing is checked and the task
			// reports no change.
			if (owner.playlist != null && owner.cacheService != null) {

				// When NetworkSettings.isCacheEnabled() is false the file check below is skipped
				// and fileExists is taken as false, so cached entries are marked uncached and
				// DOWNLOADED entries fall back to NONE. When isAutoDownloadEnabled() is true,
				// QUEUED entries start downloading.
				final boolean wifi = NetworkSettings.isCacheEnabled();
				final boolean cellular = NetworkSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service plays a different list, an empty placeholder item stands in
					// for the current item, so no row of this list is treated as the playing one.
					boolean playlistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = playlistPlaying ? owner.audioService.getCurrentItem()
							: AudioItem.empty();

					// Update cache status from file existence
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checking per item lets cancel(true) from onStop end the pass at the next
						// row rather than after the whole list.
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean thisItemPlaying = item.isSameAs(currentItem);
							// Only items with a cache record are reconciled; items the cache
							// service has never seen are left alone.
							if (owner.cacheService.contains(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);
								// A record flagged cached whose file cannot be confirmed is
								// unflagged. A record that finished downloading but is not yet
								// flagged is flagged when its file exists and reset to NONE when
								// it does not.
								if (cacheItem.cached) {
									boolean fileExists;
									if (wifi && owner.cacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0) {
										String path = owner.cacheService.getFilePath(cacheItem.filename);
										File file = new File(path);
										fileExists = file.exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										owner.cacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists;
									if (wifi && owner.cacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0) {
										String path = owner.cacheService.getFilePath(cacheItem.filename);
										File file = new File(path);
										fileExists = file.exists();
									} else {
										fileExists = false;
									}
									if (fileExists) {
										owner.cacheService.setCached(url, true);
									} else {
										owner.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// A QUEUED item starts downloading only when auto download is on,
								// it is cacheable and it is not a live stream. A PLAYING or
								// STREAMING record is demoted to STOPPED unless it is the
								// service's current item in this playlist.
								CacheItem.Status state = cacheItem.status;
								if (cellular && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.Status.PLAYING ||
										state == CacheItem.Status.STREAMING) {
									if (!playlistPlaying || !thisItemPlaying) {
										owner.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The row the service is on takes its status from the live player:
							// STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
							// player leaves the record as it is.
							if (playlistPlaying && thisItemPlaying) {
								boolean playerPlaying = owner.audioService.isPlaying();
								if (playerPlaying) {
									final CacheItem.Status state;
									if (owner.audioService.isStreaming()) {
										state = CacheItem.Status.STREAMING;
									} else {
										state = CacheItem.Status.PLAYING;
									}
									owner.cacheService.setStatus(url, state);
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// Update cache status from file existence
					int count = owner.playlist.size();
					// Without a connected audio service only file reconciliation runs; the
					// continue statements skip rows whose record needs no change, so changed only
					// goes true when something was written.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.contains(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);

								boolean fileExists;
								if (wifi && owner.cacheService != null &&
										cacheItem.filename != null && cacheItem.filename.length() > 0) {
									String path = owner.cacheService.getFilePath(cacheItem.filename);
									File file = new File(path);
									fileExists = file.exists();
								} else {
									fileExists = false;
								}

								// Example: a cached record whose file exists needs nothing and
								// continues; a DOWNLOADED record with a missing file becomes NONE
								// and counts as a change.
								if (cacheItem.cached) {
									if (!fileExists) {
										owner.cacheService.setCached(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (fileExists) {
										owner.cacheService.setCached(url, true);
									} else {
										owner.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				// Cache service is not bound
				AudioCacheService cs = owner.cacheService;
			}

			// Return whether any status changed
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after the pass; the list is refreshed only when the task was not
		 * cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Builds share text as the title with a bracketed suffix of album, artist and year, skipping
	 * empty parts, then appends the uri for remote items. Example: title "Song", no album, artist
	 * "A", year "2001" gives "Song (A, 2001)"; with only a year it gives "Song (2001)". Without a
	 * title it falls back to the uri, or an empty string.
	 */
	private String describeTrack(AudioItem track) {

		String title;
		if (track != null) {

			title = track.title;
			if (title != null && title.length() > 0) {

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean emptyAlbum = album == null || album.length() == 0;
				boolean emptyArtist = artist == null || artist.length() == 0;
				boolean emptyYear = year == null || year.length() == 0;
				// The brackets are added only when at least one of album, artist or year is
				// present, so a bare title stays unbracketed.
				if (!emptyAlbum || !emptyArtist || !emptyYear) {
					title = title + " (";
					if (emptyAlbum) {
						if (!emptyArtist) {
							title = title + artist;
							if (!emptyYear) {
								title = title + ", " + year;
							}
						} else if (!emptyYear) {
							title = title + year;
						}
					} else {
						title = title + album;
						if (!emptyArtist) {
							title = title + ", " + artist;
						}
						if (!emptyYear) {
							title = title + ", " + year;
						}
					}
					title = title + ")";
				}

				// The separating space is added only to a non-empty title, so the result never
				// starts with a space.
				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					title = track.uri;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		// Every path ends here, so the text always passes through the listening_to format, even
		// when the track part is empty.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixnerio.ikikardesh.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Stores the request first so the dialog listeners and onRequestPermissionsResult can read it
	 * back, then takes one of three paths: a rationale dialog, the system permission prompt, or,
	 * when permission is already granted, a direct setAsSound call.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When the rationale dialog's OK is pressed, the permission request reuses
		// pendingRequestCode, so onRequestPermissionsResult receives the same code 1, 2 or 3;
		// Cancel or dismissing the dialog clears the pending request.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation as to why we need the permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio335515.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// Just ask for permission.
				// The system will show a dialog and return back with the result.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			// We have permission, so continue.
			switch (requestCode) {
				// Codes map to RingtoneManager types: 1 is ringtone, 2 notification, 3 alarm; any
				// other code does nothing.
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// With permission already granted the request has been served synchronously, so it is
			// cleared at once.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON. The reply arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; onCreate passes 0 when the info dialog was
	 * showing and 86400000 ms, that is 24 hours, otherwise, and onRestart passes 24 hours.
	 */
	private void loadPlaylist(long maxAge) {

		// The action string and the filename extra must match those the manager and the other
		// load, save and expand intents use, since all of them address the same stored playlist.
		final Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.LOAD", null,
				this, Audio335515_PlaylistManager.class);
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME",
				"Audio335515_playlist.json");
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Posts the work to the main-thread handler, so result callbacks can call it from any thread.
	 * It first clears currentTask and pendingTrackInfoItem so a later state save does not restart
	 * the lookup, then removes progress dialog 3, fills the info fields and shows dialog 2, which
	 * onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioData audioData) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio335515.this.removeDialog(3);
					String description;
					// The comparison with AudioData.empty() is by reference, so only the shared
					// empty instance counts as no stream data.
					if (audioData != null && audioData != AudioData.empty()) {

						// Create Shoutcast info

						description = audioItem.title;

						String streamTitle = audioData.getStreamTitle();
						String lineSep = System.getProperty("line.separator");
						if (streamTitle.length() > 0) {
							description += lineSep + lineSep + streamTitle;
						}
						infoTitle = description;

						// The status block is built line by line with the platform line separator:
						// online or offline, current and unique listeners, peak, maximum and
						// bitrate, each from a formatted string resource.
						description = getString(audioData.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								lineSep + getString(R.string.metadata_current_listeners,
								audioData.currentListeners, audioData.uniqueListeners) +
								lineSep + getString(R.string.metadata_peak_listeners,
								audioData.peakListeners) +
								lineSep + getString(R.string.metadata_max_listeners,
								audioData.maxListeners) +
								lineSep + getString(R.string.metadata_bitrate,
								audioData.bitrate);
					} else {
						infoTitle = audioItem.title;
						description = "";
					}

					// Shoutcast info
					infoShoutcast = description;

					// Description
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					Audio335515.this.hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Registered in onStart for state, position, now-playing text, track and error broadcasts.
	 * Every broadcast is dropped unless the service is playing this activity's playlist, since
	 * otherwise it describes another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// See whether the playlist in the activity is the same as the
			// playlist in the service. If not then this event was sent from
			// a different playlist so ignore it.
			{
				if (!isPlayingThisPlaylist()) {
					return;
				}
			}

			if ("com.ixnerio.ikikardesh.broadcast.STATE_CHANGED".equals(action)) {

				// Update play/pause buttons and the time display

				String stateName = intent.getStringExtra("com.ixnerio.ikikardesh.extra.STATE");
				intent.getIntExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);

				// stateName must be the name of an AudioService.State constant. valueOf throws
				// NullPointerException for a missing extra and IllegalArgumentException for any
				// other name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Stopped:

						// onStop nulls seekBar, so the Stopped case looks it up again before
						// resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clear Track Title View after a track is stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// A stopped player blanks the title unless the title already shows the
							// no_track text.
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							// The title is taken from the service as soon as preparation starts,
							// before any audio plays.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// Rebinding on Playing refreshes the seek bar maximum from the new
						// duration and restarts the one-second progress loop.
						bindPlayerControls();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused the time label flashes; every other state stops the blinker
						// and forces the label visible again.
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				// Every state change redraws all rows so per-row play indicators follow the
				// service; recyclerView is set in onCreate and assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED".equals(action)) {

				// Position broadcasts move the seek bar and label directly, without asking the
				// service.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixnerio.ikikardesh.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixnerio.ikikardesh.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked when the service is stopped
				// and the title is not already no_track; for example, a stopped player with title
				// "Song" gets "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixnerio.ikikardesh.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixnerio.ikikardesh.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a broadcast without a message
				// leaves the title as it is.
				String message = intent.getStringExtra("com.ixnerio.ikikardesh.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's replies. A load or expand result swaps in the manager's
	 * playlist while keeping the mode choices the user made meanwhile, hands it to the service,
	 * rebinds the list and indicators, and stops the refresh animation after expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// bindServicesPlaylist is computed before the playlist is replaced, so it tells
			// whether the service had no list or the one being replaced.
			if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If set, bind the services playlist to the list view.
				boolean bindServicesPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Remember the repeat mode and playlist mode since they may
				// have been changed in the activity while this task was running.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				// Assign the new playlist
				Playlist newPlaylist = Audio335515_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current list, the UI and the service
				// untouched.
				if (newPlaylist != null) {
					// Set the new playlist.
					playlist = newPlaylist;

					// The stored modes overwrite those that came with the loaded list, so a toggle
					// made while loading is not lost.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// In case this playlist was already being played, try to switch
					// to use the same playlist.
					adoptServicePlaylist(playlist);

					// Make sure the UI is synchronized with the new playlist.
					bindPlaylistToList();

					// Make sure shuffle mode is updated.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the newly loaded playlist so it can be loaded next time.
					savePlaylistToFile();


					// Only a service that had no list or the old one receives the reloaded list,
					// so playback of another screen's list is not taken over.
					if (bindServicesPlaylist) {
						// This playlist is already playing so continue to use it.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindPlayerControls();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist wasn't loaded, either because no saved playlist
				// exists or it was too old, so expand the playlist.
				expandPlaylist();
			} else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Figure out whether the service's playlist is the same as the
				// playlist that was expanded.
				boolean updateServicesPlaylist = true;
				// By operator precedence this reads: no service, or a service whose non-null list
				// differs from the old one. A service with no list counts as updatable, just as
				// one already playing this list does.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					updateServicesPlaylist = false;
				}

				// Remember the repeat mode and playlist mode since they may
				// have been changed in the activity while this task was running.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				// Assign the new playlist.
				Playlist newPlaylist = Audio335515_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// Set the new playlist.
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// In case this playlist was already being played, try to switch
					// to use the same playlist.
					adoptServicePlaylist(playlist);

					// Make sure the UI is synchronized with the new playlist.
					bindPlaylistToList();

					// Make sure shuffle mode is updated.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateServicesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the 'refreshing' icon
				stopRefreshAnimation();
			} else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusString != null) {
					// The status extra must be a PlaylistStatus constant name; valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
					// effect, stopping the refresh animation.
					status = PlaylistStatus.valueOf(statusString);
				}

				if (status != null) {
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}

			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void adoptServicePlaylist(Playlist newPlaylist) {
		// Returns early only when the service holds an unrelated list. A service with no list
		// simply gets the new one. When the service holds an equivalent list that is not already
		// the current one, its current track is carried over before the hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// playlist has just been set to newPlaylist by both callers, so this compares the
				// service's list with the incoming one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if that row matches the item the service
					// is really on; otherwise the current item is searched in the new list, first
					// as an item and then by uri. Example: the service is at index 3 but row 3
					// moved to 5 in the new list, so indexOf gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reports the same Playing, Paused or
				// Stopped state as the service.
				newPlaylist.playerState = audioService.getState();
			}
			// startIndex is reset to 0 on every hand-over, as in the other places that call
			// setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the accent color; SEQUENTIAL sets the
	 * shuffle icon in the inactive color; any other mode resets icon and tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tintColor = inactiveColor;
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					tintColor = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, stores it under
	 * PLAYLIST_MODE, and optionally shows a toast. commit writes synchronously, so getShuffleMode
	 * reads the new value at once.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode playlistMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list is shuffled only when its order differs from the activity's freshly
		// shuffled list; when both are one object, hasSameOrder matches and the list is not
		// shuffled a second time.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean different = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (different) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// Save the playlist mode preference
		SharedPreferences prefs = getPrefs();
		// The stored enum name is what getShuffleMode and onPrepareOptionsMenu read back later.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon, both in the accent color;
	 * OFF shows the repeat icon in the inactive color; other values reset and return early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (shuffleIndicator != null) {
			int tintColor = inactiveColor;
			switch (repeatMode) {
				case OFF:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = accentColor;
					break;
				case ALL_TRACKS:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					shuffleIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					tintColor = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its setter, while the activity's list has its field
	 * set directly; the mode is then stored under REPEAT_MODE and the indicator redrawn.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		// The service is told even when it is playing another list, since getRepeatMode reads one
		// shared preference for every list.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the repeat mode preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener positiveButtonListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by the which argument;
		// the cancel listener covers back presses and taps outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveButtonListener)
				.setNegativeButton(android.R.string.cancel, positiveButtonListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Keeps exactly one of play and pause visible; pause shows only when a track plays and the
	 * service plays this activity's list, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean isTrackPlaying) {
		boolean isCurrentTrackPlaying = isTrackPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for a non-null string that differs from lastBadHtml. Example: lastBadHtml
	 * null and uri "x" give true; a null uri always gives false.
	 */
	private boolean hasNewBadHtml(String html) {

		boolean isNew;
		if (html != null) {
			isNew = !html.equals(lastBadHtml);
		} else {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * Used when Settings.System.canWrite is false. After the user confirms, the system
	 * write-settings screen opens with request code 50, and onActivityResult resumes the stored
	 * request through the storage permission step; declining clears it.
	 */
	private void requestWriteSettingsThenSet(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the Write Settings screen for this app and return back for a result.
						Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri scopes the settings screen to this app's own
						// write-settings switch.
						intent.setData(Uri.parse("package:com.ixnerio.ikikardesh"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means no palette color, so the accent comes from the toolbar theme's
	 * foreground; if the theme attribute does not resolve, the accent keeps its previous value.
	 * The inactive color is derived from the accent, so it must be computed afterwards, and both
	 * are then applied to the controls.
	 */
	private void applyThemeColors(int swatchColor) {

		// Set the accent color from the theme if it didn't come from the Palette.
		if (swatchColor == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context themed = ThemeUtils.themedContext(this, themeAttr);
				accentColor = ThemeUtils.getForegroundColor(themed);
			}
		} else {
			accentColor = swatchColor;
		}

		// Without a resolvable toolbar theme, inactive and accent end up as the same color.
		inactiveColor = accentColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			Context themed = ThemeUtils.themedContext(this, themeAttr);
			inactiveColor = ThemeUtils.getDisabledColor(themed, accentColor);
		}

		// The shuffle and repeat indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the accent when their mode is on.
		ImageView playImageButton = (ImageView) findViewById(R.id.play);
		if (playImageButton != null) {
			playImageButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
		if (pauseImageButton != null) {
			pauseImageButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackInfo = (TextView) findViewById(R.id.track_title);
		if (trackInfo != null) {
			trackInfo.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, ringtone only on a device with a phone. Each failure shows a toast; success starts
	 * SetRingtoneService with the item, the list's folder and the type. getSoundTypeLabel throws
	 * for other types, so ringtoneType must be one of the three RingtoneManager types.
	 */
	private void setAsSound(int menuItemIndex, int ringtoneType) {

		// This check comes first, so missing storage is reported even without a playlist.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(menuItemIndex)) {
				selectedItem = playlist.getItem(menuItemIndex);
			}

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					// The service receives the item itself rather than an index, so it does not
					// depend on the list order staying the same.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The view is looked up lazily and cached; a layout without it makes this a no-op.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Does nothing until the service is connected and the adapter returns an item for the index;
	 * the item is read through the adapter, so the index is the row position the user sees.
	 */
	private void playTrack(int index) {

		// Make that track the current track. We need to do this before
		// doing the call to start the service so that we're guaranteed
		// that the service has the same track number as the activity
		// does.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {

			// The service gets the activity's list before the play intent, so TRACK_INDEX refers
			// to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumeOnLoad(false);

			// Start the service
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next bindPlayerControls refresh the title
			// from getNowPlayingText, since it does so only while the reference is null.
			trackTitleView = null;

			// The play intent doubles as the bind intent when no connection exists yet; once it is
			// bound, onServiceConnected refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindPlayerControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}

	private void setTrackTitle(String text) {
		// statusText is stored before the view lookup, so the text survives into the saved state
		// even when the view is missing.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a list shell from the stored modes and hands it to the manager through its static
	 * slot, then starts the expand action with the track resource array ids. The manager saves
	 * after expanding and answers with PLAYLIST_EXPANDED or ERROR, which stop the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio335515_PlaylistManager.class);

		// The storage key is the same literal as in the non-expandable path in onCreate, so both
		// paths address the same stored list.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.storageKey = "Audio335515/playlist_784751_702461_335515";
		builder.expandType = Playlist.ExpandType.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = this.getClass().getName();

		Playlist playlist = builder.build();

		// The shell must be in the manager's static slot before startService, because the expand
		// intent carries only resource ids, not the list.
		Audio335515_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio335515_track_files);
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio335515_track_titles);
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio335515_track_descriptions);
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio335515_track_types);

		// Put the expand options in the intent.
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME",
				"Audio335515_playlist.json");

		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
	 * savePlaylistState. With a connected service it consumes a pending autoplay request, taking
	 * over only when the service is stopped or paused on another list.
	 */
	private void bindPlaylistToList() {
		// Bind to playlist items

		if (recyclerView != null) {
			// The adapter is created with this activity as its click and context-menu listener and
			// with this screen's row layout.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio335515));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The list position lives in getPreferences, the activity's own file, separate from
			// the named file that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {

				int listPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPosition);

				}
			}

			if (playlist != null && audioService != null) {
				boolean playing;
				// Auto-play only takes over when the service is stopped, or paused on a
				// different playlist. A track already playing is not interrupted. autoPlayTrack is
				// consumed either way.
				if (autoPlayTrack >= 0) {
					playing = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playing)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					playing = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playing)) {
						playTrack(0);
					}
				} else {
					// No need to change the playlist or auto play anything.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named file shared by every activity that opens the same name, unlike the getPreferences
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixnerio.ikikardesh.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf returns a constant or throws, so the fallbacks below run only when getPrefs
	 * returns null; a stored string that is not a RepeatMode name throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		// Fallback order: the activity's list, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with the PLAYLIST_MODE key, SEQUENTIAL as default and final
	 * fallback, and the same throw for an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) turned into 0, plus the list's
	 * player state and current index. Nothing is stored before the layout manager exists.
	 */
	private void savePlaylistState() {
		int visibleIndex = 0;
		if (layoutManager != null) {
			visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1) {
				visibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						// playerState must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both sides exist and the service holds the same list; most controls use it to
	 * decide between commanding the service and changing the local list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Per-app write-settings permission exists from API 23 (M); older versions always count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A phone type of 0 (PHONE_TYPE_NONE) marks a device without a phone; with no telephony
	 * manager the device is assumed capable.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != 0;
		}
		return result;
	}

	/**
	 * The menu may not exist yet, for example while onCreate starts an expansion, so the request
	 * is parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The parked flag is cleared too, so a menu created later does not start a spinner for
	 * finished work.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up anew on every call because onStop nulls it. It is enabled only while
	 * the service plays this list; then max, position, both time labels and the progress loop are
	 * taken from the service, and a user drag seeks.
	 */
	private void bindPlayerControls() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// For another list or no service the bar is disabled and keeps its values; no seek
			// listener is installed on this path.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Positions and durations of -1 show as 0:00; the title is filled only when no
					// title view is cached yet.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time = null;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormat.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by code does not call back into
						// seekTo. The label follows the drag even when the service plays another
						// list, but the seek is sent only for this list.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String time = TimeFormat.format(progress);
								setCurrentTimeText(time);

							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the current list to the JSON file. The list goes through the manager's static slot,
	 * set before the intent is started so the manager saves this list; the PLAYLIST_SAVED reply
	 * changes nothing here.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.action.SAVE", null,
				this, Audio335515_PlaylistManager.class);
		intent.putExtra("com.ixnerio.ikikardesh.PlaylistManager.extra.FILENAME",
				"Audio335515_playlist.json");

		// Share the playlist directly with the PlaylistManager.
		Audio335515_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	/**
	 * Negative positions are ignored; any other position goes to playTrack, which also checks the
	 * item through the adapter.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries its action as the group id and the row position as the item id, which
	 * onContextItemSelected reads back: 6 track info, 1 ringtone (only on phone-capable devices),
	 * 2 notification, 3 alarm, 4 share. An invalid position adds nothing.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Context menu: Item Track Info
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Besides its flag, the ringtone entry also needs a phone-capable device, matching the
			// check in setAsSound.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				// Share
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio335515_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the write-settings screen from requestWriteSettingsThenSet. If permission was
	 * granted, the stored request continues into the storage permission step; otherwise it is
	 * dropped. super is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			// Called when returning from the Write Settings screen.
			// If permission has been granted by the user, then try to launch
			// the original request again.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the list to the service and starts it at the list's current index, or 0 without a
	 * list. Pause and stop only send intents. Prev and next drive the service when it plays this
	 * list and otherwise move the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			// All play, pause and stop clicks do nothing until the service is connected.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					if (playlist != null) {
						intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX", 0);
					}
					intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Moving the local cursor only changes which row is current and redraws the list;
				// nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so it stays right after a restart even when
				// the indicator was not yet redrawn.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Example: stored OFF becomes ONE_TRACK with the repeating_current_song toast;
				// ALL_TRACKS becomes OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
				}

			}
		}

	}

	/**
	 * The item id is the row position and the group id the action. Items with id -1 and unknown
	 * groups go to super; every handled group returns true even when its guard stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Determine clicked item index
		int menuItemIndex = menuItem.getItemId();
		if (menuItemIndex != -1) {

			int id = menuItem.getGroupId();
			// Groups 1 to 3 first need write-settings permission, then storage permission, each of
			// which may detour through a dialog before setAsSound runs with the same code.
			switch (id) {
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(3, menuItemIndex);
						} else {
							requestWriteSettingsThenSet(3, menuItemIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(
									2, menuItemIndex);
						} else {
							requestWriteSettingsThenSet(2, menuItemIndex);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(1, menuItemIndex);
						} else {
							requestWriteSettingsThenSet(1, menuItemIndex);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Show a dialog while getting the track info
							pendingTrackInfoItem = audioItem;
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// lookup for pendingTrackInfoItem, and the result later replaces it
							// with dialog 2.
							showDialog(3);
						}
					}
					break;
				// Share builds the text with describeTrack, falls back to the app name through
				// fallbackNameId, and hands it to a plain-text ACTION_SEND chooser; a missing list
				// or item shows a toast instead.
				case 4:
					if (shareEnabled) {
						int errMessageId = 0;
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								if (text.length() == 0) {
									// No name available for label
									text = getString(R.string.listening_to,
											AppInfo.getName(this, fallbackNameId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								errMessageId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errMessageId = R.string.error_no_playlist;
						}
						if (errMessageId != 0) {
							Toast.makeText(this, errMessageId,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Groups 14 and 15 both play the row, like a plain click.
				case 14:
				case 15:
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only when the row is the service's current track in
				// this list; otherwise nothing is sent.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startIndex = 0;
							audioService.setResumeOnLoad(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startIndex = 0;
							audioService.setResumeOnLoad(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Group 18 resets progress: the service's current row seeks to 0 and its cache
				// progress is reset; any other row only has its cache progress reset, which needs
				// a connected cache service. The list redraws only when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startIndex = 0;
							audioService.setResumeOnLoad(false);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
							}
							reset = true;
						} else if (cacheService != null) {

							cacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}
					}
					break;
				// Cancelling needs a connected cache service; without one this group does nothing.
				case 13:
					if (playlist != null && cacheService != null) {
						// Stop downloading the item
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deleting works with or without a connected cache service, falling back to a
				// DELETE intent carrying the uri.
				case 19:
					if (playlist != null) {
						// Delete from cache
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Group 11 downloads and then plays. A PendingIntent for the play action with the
				// row index, list id, manager prefix and a reload intent goes to the cache
				// service, which fires it once the file is there.
				case 11:
					if (playlist != null) {
						// Download audio file and play when download is completed
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// IdGenerator gives each PendingIntent its own request code, so the
							// platform does not reuse an earlier PendingIntent with the same code
							// and an equal intent.
							int requestCode = IdGenerator.next();

							Playlist playlist = this.playlist;

							String title = audioItem.title;

							Intent intent = new Intent("com.ixnerio.ikikardesh.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.ixnerio.ikikardesh.extra.TRACK_INDEX",
									menuItemIndex);
							intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE",
									0);

							if (playlist != null) {
								intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_ID",
										playlist.id);
							}

							intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_MANAGER_PREFIX",
									Audio335515_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.ixnerio.ikikardesh.extra.TITLE", title);
							}

							// The load intent is wrapped as its own PendingIntent, so the player
							// can reload this list from the JSON file when it fires.
							Intent loadIntent =
									Audio335515_PlaylistManager.createLoadIntent(this,
											"Audio335515_playlist.json");
							int loadRequestCode = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									loadRequestCode, loadIntent, 0);

							intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, intent, 0);
							if (pendingIntent != null) {
								// A connected cache service is called directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY true carries the same
								// PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false,
											true, pendingIntent);
								} else {
									Intent serviceIntent = new Intent(
											"com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI",
											audioItem.uri);
									serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Group 12 downloads without playing, with the same cacheable and not-live check
				// as group 11.
				case 12:
					if (playlist != null) {
						// Download audio file
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// Don't autoplay
								cacheService.downloadFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ixnerio.ikikardesh.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixnerio.ikikardesh.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixnerio.ikikardesh.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the player controls and wires their clicks, sets up the list, restores the info
	 * dialog state from the bundle, and reads any autoplay index from the launching intent. It
	 * then obtains a playlist: unless the manager is already loading, it loads the saved list for
	 * expandable content or builds one directly from resources; if the manager is loading, only
	 * the refresh flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be obtained before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio335515_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With the id -1 (View.NO_ID) the inflated view keeps the id from its own layout.
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerView is assumed present from here on; several methods call getAdapter on it
		// without a null check.
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved while still -1, so a value set earlier is kept.
		if (fallbackNameId == -1) {
			fallbackNameId = AppInfo.getNameId(this);
		}

		// Restore the track info state.
		boolean showingInfo = false;

		// Each key read here must match the one written in onSaveInstanceState, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// showingInfo also becomes true while a lookup was pending, so the restored activity
			// forces a fresh playlist load.
			showingInfo = pendingTrackInfoItem != null || showingTrackInfo;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The three flags restored here are recomputed below only when the manager is not
			// loading; otherwise the restored values stand.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check to see if we have an AutoPlayTrack value in the
		// intent that started this activity.

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay; an index is consumed by onServiceConnected or
			// bindPlaylistToList, whichever first finds both the list and the service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio335515_PlaylistManager.isLoading(this)) {

			// Get whether the playlist can be expanded and allow the user to check for
			// new tracks.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio335515_track_types,
					R.array.Audio335515_track_files);

			// Example: a restored activity that was showing track info gets maxAge 0; otherwise a
			// saved list up to 86400000 ms (24 hours) old is accepted.
			boolean forceUpdate = showingTrackInfo || showingInfo;
			long maxAge = forceUpdate ? 0L : 86400000L;

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(maxAge);
			} else {
				// For fixed content the list is built from the resource arrays and bound at once,
				// with no manager round trip or broadcast.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.storageKey = "Audio335515/playlist_784751_702461_335515";
				Playlist.Builder resourceBuilder = builder.withResources(this,
						R.array.Audio335515_track_files,
						R.array.Audio335515_track_titles,
						R.array.Audio335515_track_descriptions,
						R.array.Audio335515_track_types);
				resourceBuilder.expandType = Playlist.ExpandType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();

				resourceBuilder.ownerClassName = this.getClass().getName();

				playlist = resourceBuilder.build();

				bindPlaylistToList();
			}
		} else {
			// When the manager is busy, its pending broadcast will deliver the list; only a fresh
			// start recomputes whether a refresh action is needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio335515_track_types,
						R.array.Audio335515_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio335515_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once from the default display.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Uses the theme accent until onToolbarSwatchReady supplies a palette color.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's content view, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown during a
	 * lookup; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing the sheet by OK or by cancelling clears
								// showingTrackInfo, so a saved state does not reopen it and
								// onCreate does not force a reload.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Stop getting the track info
						if (currentTask != null) {
							// Cancelling the spinner aborts the lookup and drops the pending item;
							// removeDialog discards the dialog so the next request builds a fresh
							// one. Without a running task nothing is cleared.
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							Audio335515.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Pins the share action as an icon or removes it, and keeps the refresh item only when needed,
	 * starting a spinner that was requested before the menu existed. It finishes through the base
	 * class overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is set or cleared here, so startRefreshAnimation and stopRefreshAnimation
		// always see the current menu's item.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Call through
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the ContentAd
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the pending item before the activity goes away; the
	 * audioService reference is cleared too.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Stop sends the stop intent. Refresh saves the list position and expands again. Share builds
	 * its text from the service, the list or the app name. Shuffle and repeat submenu items set
	 * the mode; go-to-current only shows a toast. Anything not handled goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		int itemId = item.getItemId();
		if (itemId == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			result = true;
		} else if (itemId == R.id.refresh) {
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;

		} else if (itemId == R.id.share) {
			// Share prefers the service's now-playing text, ignoring the no_track text, and
			// appends the uri for remote items; without a service track it describes the list's
			// current item.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
			}
			// Example: no service track and no current index leave the message empty, so the
			// listening_to text is built from the app name.
			if (message.length() == 0) {
				// No name available for label
				message = getString(R.string.listening_to,
						AppInfo.getName(this, fallbackNameId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			result = true;
		} else if (itemId == R.id.shuffle_mode_on || itemId == R.id.shuffle_mode_off) {
			// The shuffle submenu leaves result false, so super also receives the item after the
			// mode is set.
			Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (itemId == R.id.shuffle_mode_on) {
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
			}
			setShuffleMode(playlistMode, null);
		} else if (itemId == R.id.repeat_mode_off || itemId == R.id.repeat_mode_single ||
				itemId == R.id.repeat_mode_all) {
			// Repeat changes from the menu are applied only while a playlist exists.
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				if (itemId == R.id.repeat_mode_single) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				} else if (itemId == R.id.repeat_mode_all) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				setRepeatMode(repeatMode, null);
				result = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			// This action always ends in the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves list position, player state and current index each time the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the info fields each time it is shown. Dialog 3 starts the lookup
	 * for pendingTrackInfoItem, picking a remote, asset or file task; without an item, a runnable
	 * posted to the handler takes the spinner down after this call returns.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		switch (id) {
			case 2:
				// Dynamic dialog
				if (showingTrackInfo && trackInfoView != null) {
					// Each section (artist, album, year, stream data, description) shows its
					// heading, divider and text only when its value is non-empty, and hides all
					// three otherwise.
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(infoTitle != null && infoTitle.length() > 0 ?
								infoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(infoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// Shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; before layout the view cannot scroll to
								// trackInfoScrollY.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// Scroll to redisplay previous position.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (pendingTrackInfoItem != null) {
					final AudioItem audioItem = pendingTrackInfoItem;
					// Live streams get a remote lookup only when their uri differs from
					// lastBadHtml; a repeated uri goes straight to showTrackInfo with empty data.
					boolean livePlaylist = audioItem.type.isLiveStream();
					if (livePlaylist) {
						if (hasNewBadHtml(audioItem.uri)) {
							// The HTML hasn't already been tried
							pendingTrackInfoItem = audioItem;
							RemoteInfoTask task = new RemoteInfoTask(new Audio335515_TrackInfoResultListener(this, audioItem));
							currentTask = task;
							task.execute(audioItem.uri);
						} else {
							// Use the previous bad HTML response
							showTrackInfo(audioItem, AudioData.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						InfoCallback listener = new Audio335515_TrackInfoCallback(this, audioItem);
						// Asset items are opened through the asset manager, with the list's folder
						// prefixed when it is set; for example folder "music" and uri "a.mp3" open
						// "music/a.mp3". Other items pass their uri to a file task.
						boolean isLocalFile = audioItem.isAsset();
						if (isLocalFile) {
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;
							try {
								String filePath = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filePath = folder + "/" + filePath;
								}
								task.execute(getAssets().openFd(filePath));
							} catch (IOException e) {
								// When the asset cannot be opened, the lookup state is cleared and
								// a posted runnable handles the item instead of a task result.
								e.printStackTrace();
								currentTask = null;
								pendingTrackInfoItem = null;
								// Error: file not found
								if (handler != null) {
									handler.post(new Audio335515_ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							currentTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// Dismiss the dialog
					if (handler != null) {
						// With nothing to fetch, the spinner is removed and a toast shown in a later message, after
						// this prepare call has returned.
						handler.post(new Audio335515_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
	 * shown; any unlisted repeat value checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {

				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int optionId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubmenu.findItem(optionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				int optionId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubmenu.findItem(optionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Call through
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Codes 1, 2 and 3 come from requestStoragePermissionThenSet. An empty grant array means the
	 * prompt was cancelled and nothing is set. The pending request is cleared afterwards whatever
	 * the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable content, a restart re-expands when the manager reports EXPANDED and reloads
	 * with a 24-hour limit when it reports SAVED; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();

			// Check the playlist status and expand or load the playlist.
			PlaylistStatus status =
					Audio335515_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Flags that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The info scroll offset is read from the live view
	 * and saved only while the sheet is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(bundle);

		// The pending item is saved only while a lookup runs, so onCreate can tell an interrupted
		// lookup apart from none.
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", infoTitle);
		bundle.putString("TrackInfoAlbum", infoAlbum);
		bundle.putString("TrackInfoArtist", infoArtist);
		bundle.putString("TrackInfoYear", infoYear);
		bundle.putString("TrackInfoShoutcast", infoShoutcast);
		bundle.putString("TrackInfoDescription", infoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the service once with the START action and registers the three receivers, each guarded
	 * by its null check so a second onStart does not register twice. bindPlayerControls runs at
	 * the end with whatever service is known; onServiceConnected runs it again once the connection
	 * arrives.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// Get the player type (Stream or Podcast)
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind already in flight counts as bound, so the connection is not requested twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.ixnerio.ikikardesh.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixnerio.ikikardesh.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			android.content.IntentFilter intentFilter =
					new android.content.IntentFilter("com.ixnerio.ikikardesh.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixnerio.ikikardesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixnerio.ikikardesh.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixnerio.ikikardesh.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixnerio.ikikardesh.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			android.content.IntentFilter intentFilter =
					new android.content.IntentFilter("com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixnerio.ikikardesh.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			android.content.IntentFilter intentFilter =
					new android.content.IntentFilter(
							"com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixnerio.ikikardesh.Audio335515.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}


		// Before the first connection audioService is null and this just disables the seek bar.
		bindPlayerControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds the service and unregisters every receiver, so all of it is redone in onStart.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Audio335515_PlaylistManager.isSaving(this)) {
				// Save the current playlist without waiting for an onPause event.
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds anew.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so later lookups find them again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A valid swatch colors the player bar's background; the dark swatch becomes the accent, and
	 * -1 falls back to the theme inside applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchDarkColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout the base class installs; onCreate looks up the controls stub, list and
	 * ad container in it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set from the palette swatch in onToolbarSwatchReady and used as the player bar's background
	 * color.
	 */
	private int toolbarColor;


}
