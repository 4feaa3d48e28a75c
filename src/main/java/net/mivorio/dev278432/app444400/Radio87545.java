/*
 * Runs a radio playlist screen. The track list comes either straight from resource arrays or from
 * a playlist file that Radio87545_PlaylistManager loads, expands and saves. Playback runs through
 * a bound AudioService and caching through a bound AudioCacheService. Taps, context-menu choices
 * and the control buttons become intents started on AudioService. Local broadcasts from the audio
 * service, the playlist manager and the ringtone service come back through nested receivers that
 * update the title, time, seek bar and list. The activity and service share one Playlist object
 * once isSamePlaylist matches, and most UI updates run only while isPlaylistActive is true.
 * onStart binds the services and registers the receivers, and onStop unbinds and unregisters them,
 * so each visible period holds one binding and one receiver of each kind.
 */
package net.mivorio.dev278432.app444400;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener. refreshPlaylistView passes this activity to the adapter in three of its
 * constructor arguments.
 */
public class Radio87545 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance of the screen shares one checker; isParentReachable asks it about
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	//region Members

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while track info loads. Preparing it in onPrepareDialog starts the
	 * matching info task, and the task's result removes it and shows DIALOG_TRACK_INFO in its
	 * place.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	// Request code for the write settings screen
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Playlist
	private Playlist playlist;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once an
	 * auto-play decision is made, in onServiceConnected or in refreshPlaylistView, whichever first
	 * has both a playlist and a service.
	 */
	private boolean autoPlayOnLoad;

	/**
	 * Read from the AutoPlayTrack extra only on first creation, so a rotation does not replay it.
	 * When it is set, it wins over autoPlayOnLoad and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;     // Index of track to auto-play (-1 if none)

	/**
	 * Decides whether the options menu keeps the refresh action. It is set for expandable
	 * playlists and kept across recreation through the saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean refreshPending;

	/**
	 * The track info fields are filled by showTrackInfo or by the file metadata callback and read
	 * by onPrepareDialog. They are saved in onSaveInstanceState and restored in onCreate, so the
	 * dialog keeps its content across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and it is reset to 0 whenever a new track's info
     * is shown.
     */
    int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to be up. The dialog's OK and cancel handlers clear it,
	 * and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending. It is saved
	 * as a parcelable, so a recreated activity knows a fetch was underway and onCreate then loads
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task (stream, asset or file metadata). It is held so the progress dialog's
	 * cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set when onCreateDialog inflates the info layout; onPrepareDialog and onSaveInstanceState
	 * look up its child views.
	 */
	private View trackInfoView;
	/**
	 * URL of the last stream whose status page was missing or malformed. isNewHtml compares
	 * against it so that stream's page is not fetched again, and it is kept across recreation
	 * under the LastBad7Html key. The StreamInfoTask listener writes it, and it is declared
	 * volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Text last given to setTrackTitle, kept even when no title view exists. onCreate restores it,
	 * and the Stopped handling compares it with the no-track string.
	 */
	private String statusText;

	/**
	 * Replaced from PodcastPreferences at every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * True when the track arrays call for a playlist file managed by Radio87545_PlaylistManager
	 * rather than one built straight from resources. It gates saving in onStop and resyncing in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	// Refresh action item
	private MenuItem refreshMenuItem;

	// Toast
	private Toast toast = null;

	// Controls
	private ImageButton playButton;
	/**
	 * updatePlayPauseButtons shows play and pause one at a time. Each button is looked up lazily
	 * if its field is still null.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cleared in onStop and after playTrack starts a track, so the next setTrackTitle looks the
	 * view up again. updatePlaybackUi also treats null as "title not set yet".
	 */
	private TextView titleView;

	// Context menu
	private static final int CONTEXT_ITEM_RINGTONE = 1;
	/**
	 * Context menu entries use these values as the group id and the track index as the item id.
	 * onContextItemSelected switches on the group and reads the track from getItemId.
	 */
	private static final int CONTEXT_ITEM_NOTIFICATION = 2;
	private static final int CONTEXT_ITEM_ALARM = 3;
	private static final int CONTEXT_ITEM_SHARE = 4;
	private static final int CONTEXT_ITEM_TRACK_INFO = 6;
	private static final int CONTEXT_ITEM_DOWNLOAD = 11;
	private static final int CONTEXT_ITEM_SAVE = 12;
	private static final int CONTEXT_ITEM_DELETE = 13;
	private static final int CONTEXT_ITEM_PLAY = 14;
	private static final int CONTEXT_ITEM_PLAY_NOCACHE = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_PRIORITY = 18;
	private static final int CONTEXT_ITEM_FORGET = 19;

	// Request codes for permissions checks
	private static final int SET_AS_REQUEST_CODE_RINGTONE = CONTEXT_ITEM_RINGTONE;
	/**
	 * The ringtone, notification and alarm request codes reuse the menu group values 1, 2 and 3.
	 * That lets setAsSoundWithPermission and onRequestPermissionsResult switch on one code for
	 * both the menu action and the permission result.
	 */
	private static final int SET_AS_REQUEST_CODE_NOTIFICATION = CONTEXT_ITEM_NOTIFICATION;
	private static final int SET_AS_REQUEST_CODE_ALARM = CONTEXT_ITEM_ALARM;
	// Request code used for queuing operations when waiting for permissions
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this is the set-as-sound request waiting on a permission;
	 * -1 in both means nothing is queued. The grant, denial and cancel paths reset both to -1.
	 */
	private int pendingTrackIndex = -1;

	// Default colors
	private int controlsColor;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. It is then passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int defaultColor = -1;

	// Toolbar colors
	private int primaryTint = -536870913;
	/**
	 * applyToolbarTheme recomputes both tints. The secondary tint starts as the primary one and
	 * takes the theme's accent when a toolbar theme resolves.
	 */
	private int secondaryTint = -536870913;

    // Broadcast receivers
	private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so one of each is registered per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Services
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. With serviceBound, it keeps onStart
	 * from binding a second time before onServiceConnected arrives.
	 */
	private boolean serviceBindStarted = false;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service is reached through the binder's serviceReference field; the checks below
			// carry on safely if that comes back null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update playback controls
			updatePlaybackUi();

			// If the service is paused on this activity's playlist, the blinking time display is
			// stopped.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.stop();
					}
				}
			}

			// Compare playlist to current playlist in service
			// If they match, attach service playlist so state is preserved
			if (playlist != null && audioService != null) {
				// Three outcomes. An empty service playlist takes the activity's playlist. A
				// matching one replaces the activity's, so the service's track and state are kept.
				// A different one is left playing untouched.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service playlist is empty; give it the activity playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Service playlist is the same as activity playlist; use service version
					playlist = servicePlaylist;
					audioService.playerType = 3;

					audioService.setAutoPlay(false);

					// Make sure view is using correct playlist
					final PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Computed after the swap above, so it is true whenever the service now holds this
				// playlist.
				final boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// Autoplay specific track
					if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
						playTrack(autoPlayTrack);
					}
					// Both flags are cleared even when nothing was started, so the launch request
					// is used at most once.
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					// Start playing straight away
					if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}

			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache service is given the common cache file to merge, then switched to this
			// screen's own cache file.
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87545_cache.dat");

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// The cached track info loader is dropped together with the connection.
			cacheHolder = null;
		}
	};
	private AudioCacheService audioCacheService;

	// Playlist view
	private TextView timeView;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;

	// Cached data
	private TrackInfoLoader cacheHolder;

	// Seek
	private SeekBar seekBar;
	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Toggles visibility of the playback time
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkVisible, so the time text alternates between shown and hidden;
			// nothing happens before timeView has been looked up.
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time and the second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Runnables posted from task callbacks therefore
	 * run on the UI thread, where the dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	// Feature flags
	private boolean ringtoneEnabled = false;
	/**
	 * Ringtone, notification and alarm start disabled and share starts enabled. onCreateTrackMenu
	 * adds only enabled entries, and onContextItemSelected ignores disabled ones.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Rotation read in onCreate; it stays -1 if no default display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Configuration changing
	 */
	private boolean configChanging;

	// Progress update
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every second while the service is playing. It uses the seek bar as
			// host when there is one and the time view otherwise, and onStop removes it from both.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 shows 0:00 as text.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
                        setTimeText("0:00");
					}

					// Schedule another update if playback hasn't been stopped
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L); // 1 second
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
                        setTimeText("0:00");
					}

					// Schedule another update if playback hasn't been stopped
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater,  1000L); // 1 second
					}
				}
			}
		}
	};

	//endregion

	//region Interface Implementations
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index and the group id is the action. An id of -1 goes straight
		// to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// Set by the actions that start playback, so one Play analytics event is logged after
			// the switch.
			boolean played = false;
			final int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_ITEM_RINGTONE:
					if (ringtoneEnabled) {
					    // Setting a system sound first needs the write-settings grant. Without it,
					    // the user is sent to the system screen and the request resumes in
					    // onActivityResult.
					    if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_AS_REQUEST_CODE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_AS_REQUEST_CODE_RINGTONE, trackIndex);
                        }
					}
					break;
				case CONTEXT_ITEM_NOTIFICATION:
					if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_AS_REQUEST_CODE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_AS_REQUEST_CODE_NOTIFICATION, trackIndex);
                        }
					}
					break;
				case CONTEXT_ITEM_ALARM:
					if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_AS_REQUEST_CODE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_AS_REQUEST_CODE_ALARM, trackIndex);
                        }
					}
					break;
				case CONTEXT_ITEM_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;

						// A missing playlist or item shows an error toast, and no share sheet is
						// started.
						if (playlist == null) {
							// ERROR - no playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} else {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 == null) {
								// ERROR - couldn't get selected item
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else {
								// Falls back to the listening-to text built around the app name
								// when the item gives no text.
								String text = buildListeningText(item2);
								if (text.length() == 0) {
								    final String appName = AppInfo.getAppName(this, defaultColor);
									final String listeningTo = getString(R.string.listening_to, appName);
									text = listeningTo;
								}

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case CONTEXT_ITEM_DOWNLOAD:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							// Only downloadable, non-live items are downloaded; live streams are
							// skipped without a message.
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								// A fresh request code keeps this PendingIntent distinct from
								// others built for AudioService, so an earlier one with different
								// extras is not reused in its place.
								final int requestCode = IdGenerator.next();
								final Playlist currentPlaylist = playlist;
								final String title = item2.title;

								// The PLAY intent carries the track index, player type, playlist
								// id, manager action prefix and title. It is handed to the cache
								// download as the intent to fire for autoplay.
								final Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
										null,
										this,
										AudioService.class);
								playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87545_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
								}

								// A PendingIntent for the manager's load of the saved playlist
								// file travels as an extra of the play intent.
								final Intent loadPlaylistIntent = Radio87545_PlaylistManager.createLoadIntent(this, "Radio87545_playlist.json");
								final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
								playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

								final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// Uses the bound cache service directly when available.
									// Otherwise the same download goes out as a DOWNLOAD intent
									// with AUTOPLAY true and the play intent attached.
									if (audioCacheService != null) {
										audioCacheService.startDownload(item2.uri, false, true, playPendingIntent);
									} else {
										final Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item2.uri);
										cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
										cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(cacheIntent);
									}
									// Counts as played once the download-and-play request is
									// issued, before any audio starts.
									played = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				case CONTEXT_ITEM_SAVE:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								// Saving queues a download without autoplay, either through the
								// bound service or through a DOWNLOAD intent with AUTOPLAY false.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(item2.uri);
								} else {
								    final Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
								}
							}
						}
					}
					break;

				case CONTEXT_ITEM_DELETE:
					// Deletion here runs only while the cache service is bound; the FORGET entry
					// below also works through a DELETE intent when it is not.
					if (playlist != null && audioCacheService != null) {
						final AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							audioCacheService.deleteCache(item2.uri);
						}
					}
					break;

				case CONTEXT_ITEM_PLAY:
				// Both play entries go through playTrack the same way.
				case CONTEXT_ITEM_PLAY_NOCACHE:
					playTrack(trackIndex);
					played = true;
					break;

				case CONTEXT_ITEM_PAUSE:
					// Pause and stop act only when the selected track is the current one in the
					// playlist the service holds.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
							) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Built from the service's own pause action and class, so the intent
						// reaches the running service.
						final Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(pauseIntent);
					}
					break;

				case CONTEXT_ITEM_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
							) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(stopIntent);
					}
					break;

				case CONTEXT_ITEM_PRIORITY:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						// For the service's current playlist, the player is released before the
						// track's cache progress is reset. For other playlists, the progress is
						// reset only while the cache service is bound. The list is redrawn either
						// way so the reset entry shows.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// Reset immediately
							audioService.stopPlayback();
							if (audioCacheService != null) {
								// The cache progress is keyed by the track's URI from the
								// playlist.
								audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
							refresh = true;
						}

						// Refresh to show the reset entry
						if (refresh) {
							// Redraws every row, since the adapter is not told which row changed.
							final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_ITEM_FORGET:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							// With the cache service bound, the entry is deleted directly;
							// otherwise an AudioCache DELETE intent carries the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item2.uri);
							} else {
								final Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item2.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				case CONTEXT_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.type.isLiveStream();

							// onPrepareDialog for the progress dialog picks this item up and
							// starts the matching info task.
							pendingTrackItem = item2;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

				default:
					return super.onContextItemSelected(item);
			}

			if (played) {
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87545");
			}

			// Any recognised group counts as handled, even when its feature flag or a guard
			// skipped the action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(final int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87545");
	}
	//endregion

	//region Base class overrides

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87545_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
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

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Return from the write-settings screen. On API 23 and later the grant is rechecked with
		// Settings.System.canWrite; below 23 it counts as granted. A grant resumes the queued
		// request, which then goes on to the storage permission check.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					Settings.System.canWrite(this) ||
					Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
                // Write-settings was refused, so the queued request is dropped.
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
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		Intent stateIntent;
        final int viewId = v.getId();

		if (viewId == R.id.play) {
            // Play control
            if (audioService == null) {
                return;
            }
            // The activity's playlist is handed to the service before the PLAY intent, so the
            // service plays from this list. The index is the playlist's current one, or 0 without
            // a playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            stateIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
			int initialIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            stateIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", initialIndex);
            stateIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            startService(stateIntent);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio87545");
        } else if (viewId == R.id.pause) {
            // Pause control
            if (audioService == null) {
                return;
            }
            stateIntent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            startService(stateIntent);
        } else if (viewId == R.id.stop) {
            // Stop control
            if (audioService == null) {
                return;
            }
            stateIntent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            startService(stateIntent);
        } else if (viewId == R.id.prev) {
            // Previous control
            if (isPlaylistActive()) {
                stateIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(stateIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Next control
            if (isPlaylistActive()) {
                stateIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(stateIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    // Repeat one track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // No repeat
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used in onStart and onStop to register and unregister the three receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio87545_activity_title);

		// Get controls view
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is inflated into the stub, and NO_ID leaves the inflated root
			// with the id from its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);    // Don't change view id
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize playlist controls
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
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize playlist view
		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameResId(this);
		}

		// True when an info fetch was underway before recreation; it forces a fresh playlist load
		// below.
		boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
			// Restores the fields that onSaveInstanceState wrote, and the keys must match those
			// used there. A restored title is pushed back to the view only when text was saved.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// Auto-play extras apply only on first creation; a recreated activity sets -1 and
			// ignores them.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true, while a launch from a notification
		// or a recreation after rotation gives false.
		autoPlayOnLoad = savedInstanceState == null && !fromNotification;

		// Unless the manager is already loading or expanding it, the playlist is either loaded
		// from its saved file, when expandable, or built straight from the resource arrays. One
		// on its way only shows progress while an expansion is pending.
		if (!Radio87545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio87545_track_types,
					R.array.Radio87545_track_files
			);
            if (playlistExpandable) {
				// Example: with no info dialog involved, the saved file is loaded with a max age
				// of 86400000 ms, which is 24 hours. With the dialog showing or a fetch pending,
				// the max age is 0.
				refreshNeeded = true;
				// Load the saved playlist; force a fresh one while track info is shown or pending
				loadPlaylist(
					showingTrackInfo || gettingTrackInfo
						? 0L
						: 86400000L
				);
            } else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The folder comes out as "Radio87545/radio_playlist_444400_278432_87545".
				// expandPlaylist builds it the same way.
				builder.folder = "Radio87545/" +
						"radio_playlist" + "_" + "444400" + "_" + "278432" + "_" + "87545";
				final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio87545_track_files,
                        R.array.Radio87545_track_titles,
                        R.array.Radio87545_track_descriptions,
                        R.array.Radio87545_track_types
                );
				// The source, repeat mode and id (the activity's class name) are the same ones
				// expandPlaylist gives its template playlist.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// In onCreate neither a playlist nor a service exists yet, so getPlaybackOrder
				// returns SEQUENTIAL here.
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// Attaches the resource-built list to the adapter and may start auto-play if a
				// service is already bound.
				refreshPlaylistView();
            }
		} else {
			// File based playlist is in effect for this activity instance
			if (savedInstanceState == null) {
                // This is first creation
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio87545_track_types,
						R.array.Radio87545_track_files
				);
			}

			// The manager is busy. Only on first creation is the expandable flag recomputed, and
			// progress shows only while an expansion is running.
			if (Radio87545_PlaylistManager.isExpanding(this)) {
				// Show refreshing progress
				startRefreshProgress();
			}
        }

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach the banner ad
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display orientation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Kept at -1 when no default display is returned.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize colors
		applyToolbarTheme(-1);

	}

    /**
     * Example: "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
	protected Dialog onCreateDialog(final int id) {
		Dialog handled = null;

		// Handle our own dialogs, then call super
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// text fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				handled = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// OK and cancel both clear showingTrackInfo. onPrepareDialog then
								// stops filling the dialog, and the saved state records it as
								// closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				// Indeterminate, since the info tasks report no progress.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling stops the running task and forgets the item, and removeDialog
						// discards the dialog so the next request builds a new one. Nothing
						// happens if no task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				handled = dialog;
				break;


			default:
				handled = super.onCreateDialog(id);
				break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Adjust share action display
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh action exists only while refreshNeeded is set. Its reference is kept for
		// startRefreshProgress, and a progress request that arrived earlier is shown now.
		if (refreshNeeded) {
			// Get reference to refresh action
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// If a refresh was requested before the item was available, show it now
			if (refreshPending) {
				startRefreshProgress();
			}
		} else {
			// With the item removed, start and stop of refresh progress fall back to the
			// refreshPending flag.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// The banner is attached again once the delayed ad load runs.
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and stops the blink timer before the service reference is
		// dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinkController.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// List position and playback state are saved before a new expansion is requested;
				// expandPlaylist also shows refresh progress.
				savePlaybackState();
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87545");
				break;

			// handled stays false for both shuffle entries, so they also reach the superclass and
			// its result is returned.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices need a loaded playlist; without one they fall through to the
				// superclass.
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.share:
				Intent shareIntent = null;
				String text = "";

				// While the service has a track, the message is built from the now-playing text
				// (unless it is the no-track text), with the URI added for shareable items.
				// Otherwise the playlist's current item is described.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isShareable()) {
							// The URI follows after a space when text already exists. Example:
							// now-playing text "T" and shareable URI u give the listening-to text
							// for "T", a space, then u.
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + item1.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildListeningText(playlist.getCurrentItem());
					}
				}

				// No usable text falls back to the listening-to string with the app name.
				if (text.length() == 0) {
				    final String appName = AppInfo.getAppName(this, defaultColor);
					final String listeningTo = getString(R.string.listening_to, appName);
					text = listeningTo;
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				if (shareIntent != null) {
					startActivity(shareIntent);
				}

				handled = true;
				break;

			case R.id.stop:
				// Stop is sent only while a service is bound, but the item counts as handled
				// either way.
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(stopIntent);
				}
				handled = true;
				break;

		}

		// Handled items return true at once; the rest go to the superclass.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save list position and playback state
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Prepare a dialog before display
	 * @param id		ID of dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills the dialog only when it is meant to show and its view exists. Each
				// optional field hides its heading, divider line and text when its value is empty.
				if (showingTrackInfo && trackInfoView != null) {
					// Set title
					TextView textView = null;
					final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title shows the no-title string.
						String titleValue = trackTitle;
						if (titleValue == null || titleValue.length() == 0) {
							titleValue = getString(R.string.track_has_no_title);
						}
						titleText.setText(titleValue);
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a post, after the dialog has laid out
                            // the description text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				// Chooses the info source. Live streams query their status page unless that URL
				// failed before, packaged assets read tags from the asset file, and other files
				// read tags from their URI.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// Stream
						if (isNewHtml(trackItem.uri)) {
							// Fetch stream info to get metadata
							pendingTrackItem = trackItem;
							final StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
								public void onStreamInfo(final StreamInfo info) {
									showTrackInfo(trackItem, info);
								}

								// A missing (-1) or malformed (-3) status page is kept as
								// lastBadHtml; onStreamInfo(null) follows and shows basic info.
								public void onError(final String url, final int code) {
									if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
										lastBadHtml = url;
									}
								}

							};

							final StreamInfoTask streamInfo = new StreamInfoTask(listener);
							// Stored so the progress dialog's cancel handler and onDestroy can
							// cancel it.
							trackInfoTask = streamInfo;
							streamInfo.execute(trackItem.uri);
						} else {
							// Show basic info without stream info
							showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
						}
					} else {
						// File
						pendingTrackItem = trackItem;
						final TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(final TrackInfo info) {
								// Tags that could not be read (a null info) are blank.
								final String title = info != null ? info.title : "";
								final String artist = info != null ? info.artist : "";
								final String album = info != null ? info.album : "";
								final String year = info != null ? info.year : "";
								// The task fields are cleared right away, while the dialog changes
								// are posted to the handler, which runs them on the main thread.
								trackInfoTask = null;
								pendingTrackItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										// An empty or missing tag title falls back to the playlist
										// item's title; the description always comes from the
										// playlist item.
										trackTitle = title != null && title.length() > 0 ? title : trackItem.title;
										trackArtist = artist;
										trackAlbum = album;
										trackYear = year;
										trackShoutcast = "";
										trackDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};

						if (trackItem.isAsset()) {
							final AssetInfoTask metadataTask = new AssetInfoTask(listener);
							trackInfoTask = metadataTask;
							try {
							    String uri = trackItem.uri;
							    // Asset paths are joined with the playlist folder, or the default
							    // folder when no playlist is loaded. Example: folder F and uri
							    // "a.mp3" open "F/a.mp3", while a null or empty folder leaves the
							    // uri alone.
							    final String folder = playlist != null ? playlist.folder : "Radio87545/radio_playlist_444400_278432_87545";
							    if (folder != null && !"".equals(folder)) {
							        uri = folder + "/" + uri;
                                }
								final AssetFileDescriptor afd = getAssets().openFd(uri);
								metadataTask.execute(afd);
							} catch (final IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Show basic info on error
											showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
										}
									});
								}
							}
						} else {
							final MetadataTask metadataTask = new MetadataTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(trackItem.uri);
						}
					}
				} else {
					// With no item to describe, the progress dialog is just closed, through the
					// handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Nothing to show; close the progress dialog
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
										   final int[] grantResults) {
		// The request code names the sound type, and a grant sets the queued track. Every code,
		// including ones passed to the superclass, clears the queue afterward.
		switch (requestCode) {
			case SET_AS_REQUEST_CODE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_AS_REQUEST_CODE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_AS_REQUEST_CODE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
		// Turn off pending chores
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only for expandable playlists. The playlist is re-expanded when the manager status reads
		// EXPANDED, or the saved file is reloaded with a 24-hour max age when it reads SAVED;
		// other statuses leave the list as is.
		super.onRestart();

		// Make sure playlist is in sync
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Radio87545_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Playlist file exists; attempt to load
				final long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being torn down for a configuration change.
        configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only while a fetch is underway, so onCreate can tell that
		// one was interrupted.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog shows. Otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Get scroll offset for ScrollView
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		// These three flags are read back in onCreate under the same keys.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Determine player type
        playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindStarted) {
			serviceBindStarted = true;
			final Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
					null,
					Radio87545.this,
					AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound with an AudioCache START intent whenever the connection
			// is not up.
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, Radio87545.this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register receiver to listen for changes in service state
		if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(
                        audioServiceReceiver,
						intentFilter);
			}
		}

		// Create ringtone set service receiver
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Create playlist manager listener
		if (playlistReceiver == null) {
			// Covers loaded, not loaded, saved, expanded and error broadcasts from this screen's
			// playlist manager.
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}

        // Update playback controls
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
        if (playlistExpandable && !Radio87545_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
        }

		// Cancel cache maintenance if active
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast receiver for player service
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister broadcast receiver for ringtone service
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		// Release broadcast receiver for playlist manager
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Pending progress updates are removed from both views that may host them.
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Clear references to some UI objects so they'll be recreated when next started
		titleView = null;
		seekBar = null;

		// Shut off any progress indicator
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int toolbarTextColor) {
		// Tint backgrounds
		if (primaryColor != -1) {
			controlsColor = primaryColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		// Tint playback control icons
		applyToolbarTheme(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() {
		// Sets the audio_main layout as the activity's content.
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region Private (local)

	/**
	 * Build an appropriate text string for describing the item passed in.
	 * @param item Item for display
	 * @return An appropriate text string to describe the track item
	 */
	private String buildListeningText(final AudioItem item) {
		// Builds the title with details in parentheses, appends the URI for shareable items, and
		// wraps the result in the listening-to string. Example: title "Song", artist "A", no album
		// and year "1999" give "Song (A, 1999)". Without a title the URI alone is used, or an
		// empty string when there is none.
		String shareInfo = "";
		if (item != null) {
			String name = item.title;

			if (name != null && name.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = name + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					name = details + ")";
				}

				if (item.isShareable()) {
					shareInfo = (name.length() > 0 ? name + " " : name) + item.uri;
				} else {
					shareInfo = name;
				}
			} else {
				final String link = item.uri;
				if (link != null && link.length() > 0) {
					shareInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareInfo);
	}

	/**
	 * The request is queued first, because the permission paths finish it later under the same
	 * request code in onRequestPermissionsResult.
	 */
	private void setAsSoundWithPermission(final int requestCode, final int trackIndex) {
        // Set up save request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check that user has granted permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission hasn't been granted; request it
            // If we should provide a rationale, check with user before prompting for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When Android asks for a rationale, the user confirms first. OK requests the
                // storage permission with the queued code, while Cancel, dismissal or any other
                // button drops the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt for permission
                                        ActivityCompat.requestPermissions(Radio87545.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Cancel pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed; request permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Perform operation now (have permission)
            switch (requestCode) {
				// Storage is already granted, so the sound is set now and the queue is cleared
				// below.
				case SET_AS_REQUEST_CODE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_AS_REQUEST_CODE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_AS_REQUEST_CODE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Turn off pending chores
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(final long maxAgeMillis) {

		// Load saved playlist
		final Intent loadPlaylistIntent = new Intent(
				"net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.action.LOAD",
				null,
				this,
				Radio87545_PlaylistManager.class
		);
		loadPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87545_playlist.json");
		loadPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener buttonListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// outside dismissal goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	void showTrackInfo(final AudioItem trackItem,
									  final StreamInfo streamInfo) {
		// Called from the StreamInfoTask listener as well as from posted runnables. The task
		// fields are cleared at once, and the dialog work goes through the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Clear pending dialog if active
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// Show stream info
					String shoutcast = "";
					String title = "";
					String album = "";
					String artist = "";
					String year = "";
					// The empty info is matched by identity, so only the exact object from
					// emptyStreamInfo, or null, skips the stream details and shows the item title
					// alone.
					if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							// Example: item title T and song S give T, two line separators, then
							// S; with no song title only T is shown.
							title = trackItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
						} else {
							title = trackItem.title;
						}
						// Status text lines: online or offline, current and unique listeners,
						// peak, maximum, then bitrate, one per line.
						shoutcast =
								getString(streamInfo.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, streamInfo.bitrate)
						;
					} else {
						title = trackItem.title;
					}

					trackTitle = title;
					trackShoutcast = shoutcast;
					trackArtist = artist;
					trackAlbum = album;
					trackYear = year;
					trackDescription = trackItem.description;
                    trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Change playback order for the current playlist and shared playlist and save new
     * setting for future runs.
     * @param newMode New mode
	 * @param toastText Toast text (null if no toast)
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode newMode, final String toastText) {
        // Applies the mode to the activity playlist and to the service's playlist, which may be
        // the same object. It then stores the mode name under PLAYLIST_MODE with a synchronous
        // commit.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        final SharedPreferences pref = getActivityPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", newMode.name());
                prefEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Change repeat mode for the current playlist and shared playlist and save new
     * setting for future runs.
     * @param newMode New mode
	 * @param toastText Toast text (null if no text)
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText) {
        // The service is told through setRepeatMode rather than by editing its playlist field, and
        // the mode name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        final SharedPreferences pref = getActivityPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", newMode.name());
                prefEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
        }
    }

    /**
     * Set play/pause button states for given state.
     * @param playing True if currently playing; false otherwise
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Update button visibility
        final boolean serviceState = playing && isPlaylistActive();
        // Pause shows only when playing and the service holds this playlist, and play shows in
        // every other case. Example: playing true while another playlist is active leaves play
        // visible and pause gone.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
		// False for null and for the URL that failed last time; any other URL is worth fetching.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showToast(final String text) {
		// One Toast is reused, so a new message replaces the text of the previous one instead of
		// queuing behind it.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
	    // Check that user has granted permission to write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Set up request for run after permissions granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check with user and then request permissions
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt for permission
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancel pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setTimeText(final String text) {
        // Get reference to time text view if not already obtained
        if (timeView == null) {
            // Looked up lazily, so this also works after onCreate before the controls were
            // touched.
            timeView = (TextView)findViewById(R.id.time_current);
        }
        // Update time view with string
        if (timeView != null) {
            timeView.setText(text);
        }
    }

	private void applyToolbarTheme(final int color) {
		// Tint play controls according to attributes of current theme

		if (color == -1) {
			// Default color; get tints from theme
			final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute does not resolve (0), primaryTint keeps its current
			// value.
			if (toolbarThemeId != 0) {
				final Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
				primaryTint = ThemeUtils.getPrimaryColor(toolbarTheme);
			}
		} else {
			primaryTint = color;
		}

		// Default to primary tint
		secondaryTint = primaryTint;

		// Get secondary tint if available
		final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		// The accent color is asked for with primaryTint as the fallback.
		if (toolbarThemeId != 0) {
			final Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
			secondaryTint = ThemeUtils.getAccentColor(toolbarTheme, primaryTint);
		}

		// Tint play controls with calculated color
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN replaces the icon's color with the tint while keeping its shape; play, pause
			// and stop all use primaryTint.
			playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN );
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN );
		}

		final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryTint);
		}

		final TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryTint);
		}

		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN );
		}
	}

    private boolean hasTelephony() {
        final TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Reports telephony when no TelephonyManager is returned or the phone type is anything but
        // NONE; only a confirmed PHONE_TYPE_NONE gives false.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound, a playlist is loaded and the service holds a matching
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackAsSound(final int trackIndex, final int soundType) {
		// Checks in order: external storage mounted, playlist loaded, index valid, item not a live
		// stream, and a telephony radio for ringtones. Each failed check shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem trackItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Can only set ringtone if we have a cellular radio
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						)
								.show();
					} else {
                        // SetRingtoneService gets the item, the playlist folder used to locate the
                        // file, and the sound type.
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", trackItem);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
					}
				} else {
					// UNEXPECTED: couldn't get track item from playlist
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// UNEXPECTED: playlist is unexpectedly empty or not loaded
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
				.show();
			}
		} else {
			// UNEXPECTED: external storage is unavailable
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			)
			.show();
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even when the view is missing, so the text can be saved and
		// restored.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist cursor moves even when nothing can play. The track starts only when the
			// adapter has an item at that index and a service is bound.
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
		final AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
				// The service takes this playlist before the PLAY intent, so the index refers to
				// this list.
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio87545.this,
                        audioService.getClass());
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

				// Title view is looked up again on next update
				titleView = null;

				// Bind to the service if not bound yet
				if (!serviceBound) {
					serviceBindStarted = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
            }
        }
    }

    private String getSoundTypeName(final int soundType) {
		int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

            case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
                break;

            default:
                // Any type other than ringtone, notification or alarm throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
		return getString(stringId);
    }

    private void expandPlaylist() {
		// Kick off expansion and add
		final Intent expandPlaylistIntent = new Intent(
				"net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio87545_PlaylistManager.class
		);

		// The template playlist gets the same folder, source, modes and id as the one built in
		// onCreate, so both carry the same identity. It is stashed with the manager before the
		// EXPAND request starts.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio87545/" +
				"radio_playlist" + "_" + "444400" + "_" + "278432" + "_" + "87545";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
        Radio87545_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four array resources and the file name let the manager build the playlist and, with
		// SAVE_AFTER_EXPANDING, write it to the same file that loadPlaylist reads.
		expandPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87545_track_files);
		expandPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87545_track_titles);
        expandPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87545_track_descriptions);
        expandPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87545_track_types);
		expandPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87545_playlist.json");
		expandPlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		// Show refresh progress
		startRefreshProgress();
	}

	private void refreshPlaylistView() {
		// Returns early when the recycler has not been set up yet.
		if (playlistRecycler == null) {
			// Not ready (still loading?)
			return;
		}

		// Attach playlist to view adapter
		if (playlistRecycler.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio87545
			);
			this.playlistRecycler.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// The first fully visible row saved by savePlaybackState, or 0 when none was saved.
			int scrollPos = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}

		// Restore autoplay if autoplay is pending
		if (playlist != null && audioService != null) {
			// Same auto-play decision as in onServiceConnected. Whichever runs first with both a
			// playlist and a service consumes the request.
			if (autoPlayTrack >= 0) {
				// Autoplay specific track
				final boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !sameTrack), because && binds
                // tighter. Auto-play fires only while the service is stopped, or when it is
                // paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
					playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				// Start playing straight away
				final boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's
	 * current track and playback state where the playlists match.
	 * @param newPlaylist Playlist to attach
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing until both a service and a new playlist exist.
		if (audioService != null && newPlaylist != null) {
			final Playlist activeServicePlaylist = audioService.getPlaylist();
			if (activeServicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist is the activity's current playlist, repositioning
				// is skipped and only the playback state is copied.
				if (activeServicePlaylist != playlist) {
					// A different playlist in the service is left playing, and the new one is not
					// attached.
					if (!activeServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Playlist is unchanged; try to position it at same track
					int currentIndex = activeServicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it still points at the
					// service's current item. Otherwise the item is looked up in the new list by
					// identity, then by URI. Example: item X at stale index 5 is found at index 2
					// of the new list, and 2 becomes current.
					if (currentIndex == -1 || !AudioItem.areSame(activeServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())
) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new playlist's cursor as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Always set playback state
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist, so the new list is attached in that
			// case too.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// PlaylistAdapter.ContextMenuListener implementation
	@Override
	public void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
		// Entries use the feature's group id and the track index as item id, the pairing
		// onContextItemSelected reads. Track info appears only when the item exists, and ringtone
		// also needs a telephony radio.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info
				menu.add(
						CONTEXT_ITEM_TRACK_INFO,    // Group
						trackIndex,                 // Id
						0,                          // Order
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
						CONTEXT_ITEM_RINGTONE,      // Group
						trackIndex,                 // Id
						0,                          // Order
						R.string.audio_context_menu_ringtone
				);
			}
			if (notificationEnabled) {
				menu.add(
						CONTEXT_ITEM_NOTIFICATION,  // Group
						trackIndex,                 // Id
						0,                          // Order
						R.string.audio_context_menu_notification_sound
				);
			}
			if (alarmEnabled) {
				menu.add(
						CONTEXT_ITEM_ALARM,     // Group
						trackIndex,             // Id
						0,                      // Order
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (shareEnabled) {
				menu.add(
						CONTEXT_ITEM_SHARE,         // Group
						trackIndex,                 // Id
						0,                          // Order
						R.string.audio_context_menu_share
				);
			}
		}
	}
	//endregion

	//region Nested Types
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are dropped unless the service holds this activity's playlist, so
			// playback started elsewhere does not touch this screen.
			if (!isPlaylistActive()) {
				// We aren't playing the current audio service's playlist; ignore events
				return;
			}

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name with no matching constant,
				// and NullPointerException when the extra is missing.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						// Set title
						if (audioService != null) {
                            // The title comes from the service as soon as a track begins
                            // preparing.
                            setTrackTitle(audioService.getNowPlayingText());
						}

                        // Control button states
                        updatePlayPauseButtons(true);

						if (blinkController != null && timeView != null) {
							blinkController.start();
							timeView.setVisibility(View.VISIBLE);
						}

						// Reset seekbar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Reset position
						setTimeText("0:00");

						break;
					}

					case Stopped: {
						// Reset seekbar
						if (seekBar == null) {
							// The seek bar is looked up lazily, because onStop clears it.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

                        // Reset position
						setTimeText("0:00");

                        // Control button states
                        updatePlayPauseButtons(false);

						if (blinkController != null && timeView != null) {
							blinkController.start();
							timeView.setVisibility(View.VISIBLE);
						}

                        // Clear title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

						break;
					}

                    case Playing:
                        updatePlaybackUi();

                        // Control button states
                        updatePlayPauseButtons(true);

						if (blinkController != null && timeView != null) {
							blinkController.start();
							timeView.setVisibility(View.VISIBLE);
						}
                        break;

                    // Paused shows the play button and stops the blinking time.
                    case Paused:
                        // Control button states
                        updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.stop();
						}
                        break;

                    default:
                        break;
                }

                // Update display
				final RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // Update playback position in bottom bar
                if (seekBar != null) {
                    // The seek bar, when present, and the time text both follow the position from
                    // the broadcast.
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
				} else {
					// Update seek position
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // New text to display in bottom bar text view
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Otherwise, while the service is stopped
                // and the title is not already the no-track string, the new text is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
					// Ignore changes if stopped but not from end-of-playlist
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Both outcomes are received, but neither changes the UI.
			if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone has been set by service
			} else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
				// Ringtone was not set by service
            }
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the activity playlist is replaced. It is true when a service
				// exists and has no playlist or holds the old one.
				final boolean serviceSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist starts with repeat OFF and the current shuffle order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist filePlaylist = Radio87545_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
					playlist = filePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track and state across
					// before the view refreshes and the playlist is saved back.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Save playlist
					savePlaylist();

					// Attach service playlist
					if (serviceSet) {
						// The service also gets the new list when it had none or held the old one,
						// even if syncServicePlaylist left it alone.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.stop();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist doesn't exist; expand now
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was just expanded; update view
				final boolean serviceSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Handled like a load, except the list is not saved again here, and refresh
				// progress ends whether or not a playlist came back.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist filePlaylist = Radio87545_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
					playlist = filePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
                    refreshPlaylistView();

					// Attach service playlist
					if (serviceSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }
				stopRefreshProgress();
			} else if ("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was just saved; ignore
			} else if ("net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Playlist error
				final String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				// Only an expansion error ends the spinner; load and save errors change nothing.
				// valueOf throws for an unknown status name.
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Error expanding playlist; stop refresh progress
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							// Ignored
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of playlist items in line with the cached files
	 * and the current playback state.
     */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and services the task reads in the background; onPostExecute
		 * redraws its list.
		 */
		Radio87545 activity;

		CacheSyncTask(final Radio87545 podcastActivity) {
			this.activity = podcastActivity;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			// With a service bound, each cached entry is reconciled and the service's current item
			// is marked PLAYING, STREAMING or PAUSED. Without one, only the pinned and downloaded
			// checks run. changed tells onPostExecute to redraw.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean wifi = NetworkState.isWifi();
				final boolean network = NetworkState.isAvailable();

				if (activity.audioService != null) {
					final boolean music = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, playing is compared against
					// AudioItem.empty().
					final AudioItem currentItem = music ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						// Checked on each item so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean playing = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry stays pinned only while on Wi-Fi with its cache
								// file present. Example: pinned, file present, on mobile data
								// leads to setFlag false.
								if (cacheItem.pinned) {
									if (!(wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists())) {
										// Cached file is missing or unavailable; drop persistence
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded, unpinned entry becomes pinned when on Wi-Fi
									// with its file present; otherwise its state returns to NONE.
									// Either way it counts as a change.
									if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
										// Cached file exists; make it persistent
										activity.audioCacheService.setFlag(uri, true);
									} else {
										// Cached file is missing or unavailable; clear state
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
									changed = true;
                                }
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries go to queueDownload whenever any network is
								// available.
								if (network && state == CacheItem.CacheState.QUEUED) {
									// Start processing queued items
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!music || !playing)) {
									// Not the current item of the service; mark stopped
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
                            }

							// Reflect service state on the current item
							if (music && playing) {
								// The service's current item gets STREAMING or PLAYING while
								// playing, or PAUSED while paused; other states leave it as is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Without a service, a pinned entry is kept only on Wi-Fi with its
								// file present, and otherwise unpinned.
								if (cacheItem.pinned) {
									if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
										// Cached file is still there
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									// Entries neither pinned nor downloaded are skipped; only the
									// pinned and downloaded cases count as a change.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
										// Cached file exists; make it persistent
										activity.audioCacheService.setFlag(uri, true);
									} else {
										// Cached file is missing or unavailable; clear state
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
								}
								changed = true;
                            }
						}
					}
				}
            } else {
				if (activity.playlist != null) {
					final AudioCacheService audioCacheService1 = activity.audioCacheService;
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean changed) {
			// A cancelled task, or one that changed nothing, leaves the list as is.
			if (!isCancelled() && changed) {
				// Update display if active
				if (activity.playlistRecycler != null) {
					final RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	//endregion

	//region Private (members)

	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode mode = null;
		// Prefers the activity playlist's shuffle mode, then the service's, and defaults to
		// SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getActivityPrefs() {
		// A fixed preferences file name for shuffle and repeat. List position uses the
		// per-activity getPreferences file instead.
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Nothing is written before the layout manager exists. Otherwise the first fully visible
        // row (0 when none) is saved, plus, with a playlist, its state name and current index.
        if (layoutManager != null) {
            // Save list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor prefEditor = pref.edit();
                if (prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);

					// Save current track and playback status
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

                    prefEditor.commit();
                }
            }
        }
    }

	private void savePlaylist() {
		// Save current playlist
		final Intent savePlaylistIntent = new Intent(
				"net.mivorio.dev278432.app444400.Radio87545.PlaylistManager.action.SAVE",
				null,
				this,
				Radio87545_PlaylistManager.class
		);
		// The same file name that loadPlaylist and expandPlaylist pass.
		savePlaylistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87545_playlist.json");
		// The manager takes the playlist from setCurrentPlaylist, so it is set before the SAVE

		// request starts.
		Radio87545_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void updatePlaybackUi() {
		// Acts only while the service holds this playlist; otherwise the controls keep their
		// current look.
		if (audioService != null && isPlaylistActive()) {
            // Update visible time string
            if (audioService.hasTrack()) {
                // If track title view was not set up yet, set the title now
                if (titleView == null) {
                    // A title is fetched from the service only if the title view has not been set
                    // up since the last reset.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Schedule another update if playback hasn't been stopped
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removes before posting, so repeated calls keep a single once-a-second
                        // update chain instead of stacking them.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L); // 1 second
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Update control button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	private void startRefreshProgress() {
		// Shows an indeterminate spinner in the refresh action when the item exists; otherwise
		// refreshPending records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			// Clears the spinner and any request still waiting for the menu item.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	//endregion

}
