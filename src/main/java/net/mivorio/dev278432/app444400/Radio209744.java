/*
 * Shows a radio playlist and drives playback through a bound AudioService: control buttons, list
 * clicks and the track context menu become service intents or local playlist changes. An
 * expandable playlist is loaded, expanded and saved by Radio209744_PlaylistManager, which returns
 * results through its static current playlist and local broadcasts that PlaylistManagerReceiver
 * adopts and syncs into the service. onStart binds the audio and cache services and registers the
 * receivers, onStop undoes this, and the service connection reconciles playlists and runs a
 * one-shot auto-play. Service broadcasts drive the title, time text and buttons, while track info
 * chains a progress dialog, a background lookup and a details dialog through the trackInfo fields.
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
 * Acts as its own click listener for the play, pause and stop buttons, which onCreate registers,
 * and as the adapter's item-click and context-menu callback, so list rows reach playTrack and
 * onCreateTrackMenu directly.
 */
public class Radio209744 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onStop unbinds; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Fields of the track-info dialog: MetadataRunner or fillStreamInfo fill them, onPrepareDialog
	 * shows them, and onSaveInstanceState and onCreate carry them across recreation under the
	 * matching "TrackInfo..." keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the context-menu choice until the lookup
	 * finishes, fails or is cancelled, and saved as "GettingTrackInfo" so a recreated activity
	 * knows a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile because DialogRunner.onError writes it from the task callback while the main thread
	 * reads it in isNewHtml; it holds the one stream URL whose info page last failed.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources can be expanded by the playlist manager; it chooses between the
	 * manager path and building the playlist straight from resources, and decides whether onStop
	 * and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot flag: true only on a fresh launch not opened from a notification, and cleared by
	 * whichever of the service connection or refreshPlaylistView first sees both a playlist and a
	 * service.
	 */
	private boolean autoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is inflated, and it survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows whether the playlist
	 * is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the details dialog (id 2) is meant to be visible; saved so a recreated activity
	 * reopens it, and cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
    private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * 0xFFFFFFFF is the "not yet set" marker checked in onCreate; afterwards the field holds what
	 * AppInfo.getAppNameResId returned and is passed back to AppInfo.getAppName for share texts.
	 */
	int appColor = 0xFFFFFFFF;
	/**
	 * Permission flow state: both are -1 when nothing waits, and are set before a permission or
	 * write-settings request so the result callbacks know which sound type and which track to
	 * apply.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * shown instead of queueing another toast.
     */
    private Toast toast = null;
	private int toolbarTextColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * audioServiceBinding is raised as soon as bindService is called so onStart does not bind
	 * twice before onServiceConnected sets audioServiceBound; onStop clears both only when
	 * actually bound.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blink: the blinker shows the time text when true and hides it when false,
	 * flipping the flag on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks touch
	 * dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so recreation never replays it; -1 means none, and it takes precedence over
     * autoPlay.
     */
    private int autoPlayTrack = -1;

    /**
     * These three codes double as permission request codes and select the sound type in
     * setSoundOrRequestPermission and onRequestPermissionsResult; context-menu groups 1 to 3 map
     * onto them.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; get() can return null, which is why
			// later code checks audioService before use even though the connection is marked
			// bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Refreshes title, time and buttons first, then starts the pause blink if the service
			// holds this playlist in the Paused state.
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists: when the service already holds a non-empty list it is
			// adopted only if it is the same playlist; when it holds none or an empty one, the
			// service receives this activity's list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's playlist if it is the same one
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's instance means the index and state changes the
						// service makes to it are what the list adapter shows.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give the service this Activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play may start only if the service is stopped, or paused on a different
				// playlist; a paused track of this same playlist is left for the user to resume.
				// Example: a stopped service gives true, a service paused on this playlist gives
				// false.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the intent wins over autoPlay; both one-shot flags are
				// cleared whether or not playback started, so a later rebind never repeats it.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}
				if (autoPlay) {
					if (canStart) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder pattern as the audio connection; the merge request names the shared
			// cache file and is sent before switching the service to this activity's own cache
			// file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio209744_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag and trackInfoLoader are reset here; onStart rebinds when
			// cacheBound is false.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	// Toggles the current time text on and off while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Example: blinkOn starts false, so the first tick hides the time and sets blinkOn
			// true, and the next tick shows it again; before the time view exists a tick does
			// nothing.
			if (timeCurrentText != null) {
				if (blinkOn) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar when present and the time text from the service position, and reposts
	 * itself every 1000 ms only while the service reports playing; a position of -1 shows "0:00".
	 * Whichever view exists hosts the repost, and onStop removes it from both.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					final int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentText.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

    @Override
    public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; valid ones go
		// through playTrack and log a play event.
		if (position < 0) {
			return;
		}
        playTrack(position);

    	getEventName();
    	getActivityTitleForAnalytics();
    	Analytics.logEvent("Radio", "Play", "Radio209744");
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio209744_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction the share item is forced into the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (showShareAction) {
			// Place share button directly in the toolbar
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while needRefresh is true; keeping refreshItem lets
		// updateRefreshProgress and stopRefreshProgress swap its action view later, and a spinner
		// requested before the menu existed is shown now.
		if (!needRefresh) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// handled decides whether to fall back to the base class; the shuffle cases leave it
		// false, so after changing the mode the base class still receives those items, and repeat
		// items count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				handled = true;
				{
					// Saves the list scroll position before expanding, so refreshPlaylistView can
					// restore it when the new playlist arrives.
					saveListIndex();
					expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Refresh", "Radio209744");
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.share:
				handled = true;
				{
					// The text is chosen in three steps: the service's now-playing text plus the
					// item's URI when shareable, else the text built for the playlist's current
					// item, else a generic message with the app name. Example: title "News" and
					// shareable URI "u" give listening_to("News") followed by " u".
					String nowPlayingText = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						// The no_track placeholder is treated like an empty title, so it never
						// appears in a share.
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, title);
						}
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += nowPlayingItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}
					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(sendIntent);
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Context context = this;
					// Same explicit-service intent as the stop button in onClick.
					Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				break;
		}
		// Returns true when this method handled the item or the base class did, false otherwise.
		if (handled == false) {
			boolean retValue = super.onOptionsItemSelected(item);
			if (retValue == true) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver registered in onStart goes through this local manager, so only broadcasts
		// sent inside this app reach them.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio209744_activity_title);

		// The stub is replaced by the radio controls layout; an inflated id of -1 (View.NO_ID)
		// keeps the id of the layout's own root view, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up buttons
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

		// Set up playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// 0xFFFFFFFF (opaque white) marks "not set", so the app name's resource id is fetched only
		// once.
		if (appColor == 0xFFFFFFFF) {
			appColor = AppInfo.getAppNameResId(this);
		}

		// The local showingTrackInfo shadows the field and is used below to pick the load age; the
		// field is set too so onPrepareDialog and onSaveInstanceState see the restored value.
		boolean gettingTrackInfo = false;
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// The key spelling must match onSaveInstanceState exactly, or the value is lost on
			// recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was interrupted; together with showingTrackInfo it makes
			// the load request below pass a maximum age of 0.
			gettingTrackInfo = (trackInfoItem != null);

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title shown before recreation so the controls don't go blank until the
			// service reports again.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			// Load refresh info, but wait for onCreateOptionsMenu
			// to do the real work of this
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
        autoPlayTrack = -1;
		boolean fromNotification = false;
		if (intent != null) {
			// The extra is honoured only on a fresh start, so rotating the screen does not replay
			// the chosen track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: launched from a notification, or recreated, gives false; a plain first launch
		// gives true.
		autoPlay = (savedInstanceState == null && fromNotification == false);

		// If the manager is already loading, no second request is sent; on a fresh start
		// needRefresh still follows expandability, and an expansion in progress gets its spinner,
		// deferred to the menu if the item is not there yet.
		if (Radio209744_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio209744_track_types, R.array.Radio209744_track_files);
				this.needRefresh = playlistExpandable;
			}

			if (Radio209744_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio209744_track_types, R.array.Radio209744_track_files);
			if (playlistExpandable) {
				this.needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS; 0 is
				// passed instead when the info dialog was open or being fetched.
				long milliSecsOld = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
				requestPlaylistLoad(milliSecsOld);
			} else {
				// Non-expandable playlist, so build it from the track resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This folder is the same one expandPlaylist gives its playlist.
				builder.folder = "Radio209744/radio_playlist_444400_278432_209744";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio209744_track_files, R.array.Radio209744_track_titles, R.array.Radio209744_track_descriptions, R.array.Radio209744_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name as playlist id matches the id expandPlaylist gives its builder,
				// so both paths produce playlists with the same id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// No manager round trip is needed here, so the list is shown at once.
				refreshPlaylistView();
			}
		}

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBar = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adBar);

		// Remember the screen rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// getDefaultDisplay may return null, in which case the rotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply default theme colors
		applyColors(0xFFFFFFFF);
	}

	@Override
	protected void onDestroy() {
		// Cancels the info lookup so its callback does not open dialogs on a destroyed activity;
		// unbinding and receiver cleanup already happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Attaches the banner again once the base class reports the delayed ad load.
		LinearLayout adBar = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adBar);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// No menu is built for a missing playlist or an invalid position.
		if (playlist == null || playlist.isValidIndex(position) == false) {
			return;
		}

		// Each item's id is the track position and its group id selects the action, which
		// onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound,
		// 4 share.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry additionally requires hasTelephony to be true.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackMenu; -1 marks an item not
		// built there, which goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 opens the progress dialog (id 3); onPrepareDialog then starts the lookup for
		// trackInfoItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				// Write-settings permission is checked first: without it, requestWriteSettings
				// stores the pending action and opens the system screen, and onActivityResult
				// resumes through setSoundOrRequestPermission, which then checks storage
				// permission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundOrRequestPermission(REQUEST_SAVE_RINGTONE, position);
					} else {
						requestWriteSettings(REQUEST_SAVE_RINGTONE, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundOrRequestPermission(REQUEST_SAVE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettings(REQUEST_SAVE_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundOrRequestPermission(REQUEST_SAVE_ALARM_SOUND, position);
					} else {
						requestWriteSettings(REQUEST_SAVE_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					// With a null item or playlist a toast explains the failure and the switch
					// breaks, so the method still returns true at the end.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else {
							String sendText = buildNowPlayingText(selectedItem);
							if (sendText.length() == 0) {
								sendText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
							}
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Group 11 downloads then plays: a PLAY intent for this track is wrapped in a
			// PendingIntent the cache service can fire after the download, and a separate
			// PendingIntent carries the manager's load intent.
			case 11:
				// Download and then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Both PendingIntents get fresh request codes from IdGenerator, so they
						// are not matched with, and do not overwrite, earlier pending intents for
						// the same service.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio209744_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}
						Intent loadIntent = Radio209744_PlaylistManager.createLoadIntent(this, "Radio209744_playlist.json");
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// When the cache service is bound it is called directly; otherwise a
						// DOWNLOAD intent starts it with the same URI and autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio209744");
						return true;
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and non-downloadable items fall through to the final return
					// true without starting anything.
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the case breaks.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio209744");
				return true;
			case 16:
				// Pause and stop act only when the service plays this same playlist and the
				// position is its current track, so the menu of another row cannot pause the
				// playing one.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18:
				// Remove item from cache
				if (audioService != null && playlist != null) {
					boolean removed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						removed = true;
					}
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Clear cache for item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting the cache goes straight to the bound service, or otherwise
						// starts it with a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				// Unknown groups above 4 are offered to the base class; group 0 and groups 1 to 4
				// whose action is not allowed end with true.
				if (groupId > 4) {
					return super.onContextItemSelected(item);
				}
				break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.play:
			// Hands the playlist to the service and plays its current index, which may be -1 if
			// none was chosen yet; without a playlist index 0 is sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Context context = this;
				Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio209744");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Context context = this;
				Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Context context = this;
				Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// When the service plays this playlist the step is sent to it; otherwise only the
			// local playlist's current index moves and the list redraws, so the next play starts
			// from there.
			if (isPlayingPlaylist()) {
				Context context = this;
				Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				Context context = this;
				Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between the two modes and shows which one is now active.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist counts as
			// OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode nextRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (nextRepeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	private void expandPlaylist() {
		// Sends an empty playlist, built like the resource one, to the manager through
		// setCurrentPlaylist before the EXPAND intent; the manager fills it from the four resource
		// arrays, saves it to the JSON file and answers with PLAYLIST_EXPANDED, which stops the
		// spinner started here.
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio209744_PlaylistManager.class);

		// Init new playlist and hand it to the manager for expanding
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio209744/radio_playlist_444400_278432_209744";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio209744_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio209744_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio209744_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio209744_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio209744_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio209744_playlist.json");
		// Auto-save new playlist after expanding
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshProgress();
	}

    private void requestPlaylistLoad(long maxLoadOldness) {
		// Asks the manager to load the saved JSON playlist, passing maxLoadOldness as
		// MAX_AGE_MILLISECS; PLAYLIST_LOADED then adopts the result and PLAYLIST_NOT_LOADED starts
		// expandPlaylist.
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.LOAD", null, this, Radio209744_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio209744_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadOldness);
		startService(intent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as item-click and context-menu
		// listener; later calls only swap the playlist so the existing adapter keeps its row
		// views.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio209744);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Put list back in same place it was before
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// Restores the scroll position saved by saveListIndex under "listIndex", defaulting to the
		// top.
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Same one-shot auto-play as the service connection, for when the playlist arrives after
		// the service: the intent's track wins, and afterwards both flags end up cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                boolean serviceIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else {
				if (!autoPlay) {
					return;
				}
				boolean serviceIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlay = false;
        }
	}

	private void updateNowPlaying() {

		// Does nothing unless the service plays this playlist. The title is set only when
		// trackTitleText is null, which playTrack and onStop arrange so a fresh title is read.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleText == null) {
		            setTrackTitle(audioService.getNowPlayingText());
				}
        		int currentPos = audioService.getPosition();
        		setCurrentTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
        		if (audioService.isPlaying() && timeCurrentText != null) {
        			// Removing before posting keeps a single progress loop running when this is
        			// called repeatedly.
        			timeCurrentText.removeCallbacks(progressRunnable);
        			timeCurrentText.postDelayed(progressRunnable, 1000);
        		}
    		} else {
    			setCurrentTimeText("0:00");
    		}
            updatePlayControls(audioService.isPlaying());
		}
	}

	private void updateRefreshProgress() {
		boolean startLater;
		// Without a refresh item the spinner is deferred: startProgressWhenReady makes
		// onCreateOptionsMenu call this again.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			// Clears the spinner and also any deferred request for one.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void saveListIndex() {

		// Save scroll position of the list
		if (layoutManager != null) {
			// The first fully visible row is stored, with -1 (no such row) becoming 0; commit
			// writes synchronously, and the current track and playback state are stored with it
			// when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
		
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
		            editor.putInt("listIndex", listIndex);
		        	// Save currentTrack and playerState
		        	if (playlist != null) {
		        		AudioService.PlaybackState playerState = playlist.playbackState;
		        		editor.putString("playerState", playerState.name());
		        		editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
		            editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// A preferences file with a fixed name rather than the activity's own, holding the shuffle
		// and repeat keys written by the two setters below.
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity",
			Context.MODE_PRIVATE);
		return preferences;
	}

	private Playlist.ShuffleMode currentShuffleMode() {

		// Precedence: this playlist's mode, then the service's, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode randomlyShuffle = null;

		if (randomlyShuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			randomlyShuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return randomlyShuffle;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

		// Keep references
		if (playlist != null) {
			// Sets the mode on this playlist and on the service's, which may be the same object,
			// then persists it as "PLAYLIST_MODE".
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save in SharedPreferences
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", shuffleMode.name());
		        editor.commit();
			}
		}

		// Display toast if requested
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

		// Keep references
		if (audioService != null) {
			// The repeat mode reaches the service through its setter and this playlist directly,
			// then is stored as "REPEAT_MODE".
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save in SharedPreferences
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
		    	editor.putString("REPEAT_MODE", repeatMode.name());
		        editor.commit();
			}
		}

		// Display toast if requested
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private String buildNowPlayingText(AudioItem item) {

		String nowPlayingText = "";

		// Builds "title (artist, album, year)" with empty parts left out, falls back to the URI
		// when there is no title, and appends the URI for shareable items. Example: title "Song",
		// artist "A", no album, year "1999" gives "Song (A, 1999)"; the result is always wrapped
		// in listening_to, even when empty.
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlayingText = item.uri;
				}
			} else {
				String trackName = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackName += album;
							if (hasYear) {
								trackName += ", " + year;
							}
						} else {
							if (hasYear) {
								trackName += year;
							}
						}
					}
					trackName += ")";
				}
				nowPlayingText = trackName;
				// Add stream URL if it is one
				if (item.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void playTrack(int position) {
		// The index is set before the lookup, so the selection moves even when the adapter or item
		// is missing and nothing is played.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Context context = this;

			// Starts PLAY with the track index; trackTitleText is nulled so updateNowPlaying looks
			// the view up again and rewrites the title. If not yet bound, the same intent is used
			// to bind and the connection callback updates the display.
			Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleText = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up on first use and cached in the field.
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	private void applyColors(int color) {

        // 0xFFFFFFFF means "use the toolbar theme": its primary color becomes the text color when
        // the theme attribute resolves; any other value is used directly, so opaque white itself
        // cannot be requested.
        if (color == 0xFFFFFFFF) {
            // Use the toolbar theme's text color
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarTextColor = color;
        }

		// tintColor defaults to the text color and becomes the theme's accent when the toolbar
		// theme resolves.
		this.tintColor = this.toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
		}

        ImageView imageView;
        // SRC_IN keeps each icon's shape and paints it in the text color; play, pause and stop are
        // tinted, the title and time text recoloured.
        imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	private void updatePlayControls(boolean playing) {

		// Pause shows only while playing this playlist; in every other case the play button shows.
		// Example: playing is true but the service holds another playlist, so play is shown.
		boolean playingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time visible, since the blink may have left it hidden; without
		// the time view nothing is stopped.
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands the given playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers pass the playlist field itself, so the identity test below compares the
		// service's list with the new one. If the service holds some other playlist, it is left as
		// it is and nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's own index no longer points at what it plays, the
					// now-playing item is searched in the new list, first as an item and then by
					// URI; otherwise the service's index is copied. Example: service index 2 while
					// playing the item found at 5 in the new list gives 5; -1 leaves the new
					// list's index unchanged.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
						if (nowPlayingAudioItem != null) {
							currentTrack = newPlaylist.indexOf(nowPlayingAudioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(nowPlayingAudioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes over the service's playback state, which saveListIndex later
				// stores.
				newPlaylist.playbackState = audioService.getState();
			}
			// When the service held no playlist, or the same one, it now holds newPlaylist with
			// player type 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

    	// Saving on every pause keeps the stored scroll position and track current for
    	// refreshPlaylistView.
    	saveListIndex();

		retaining = false;
	}
	
	@Override
	protected void onResume() {
    	super.onResume();
	}

	@Override
	protected void onRestart() {
    	super.onRestart();

    	// Only expandable playlists depend on the manager's stored status: EXPANDED re-runs
    	// expansion, SAVED reloads with a one-day maximum age, and other statuses change nothing.
    	if (playlistExpandable) {
        	AdManager.resume();

	    	PlaylistStatus playlistStatus = Radio209744_PlaylistManager.readStatus(this);
	    	if (playlistStatus == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    		return;
	    	}
	    	if (playlistStatus == PlaylistStatus.SAVED) {
	            requestPlaylistLoad(24 * 60 * 60 * 1000);
	    	}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	void setTrackTitle(String filename) {
		// statusText is saved with instance state and checked by the Stopped handling, so it must
		// follow every title change.
		statusText = filename;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(filename);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	  super.onSaveInstanceState(savedInstanceState);

		// The keys here mirror the reads in onCreate; changing one side means changing the other.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll position is read only while it is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh info
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}    

	// Handles playlists loaded or expanded by the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Reacts to the manager's broadcasts: loaded or expanded playlists replace this one, a
		 * missing saved list triggers expansion, and an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the old list: true
				// when the service holds no playlist or the one this activity showed, and the
				// service is then moved to the new list.
				boolean needNewService = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					needNewService = true;
				}
				// A new list starts with repeat OFF and keeps the current shuffle mode, read
				// before the field changes.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode randomlyShuffle = currentShuffleMode();
                Playlist newPlaylist = Radio209744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = randomlyShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again here; the expanded path relies on
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (needNewService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding task
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needNewService = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					needNewService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode randomlyShuffle = currentShuffleMode();
                Playlist newPlaylist = Radio209744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = randomlyShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (needNewService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after any PLAYLIST_EXPANDED, even when the manager had no
				// playlist to hand over.
				stopRefreshProgress();
				return;
			}
			if (!"net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name outside the
				// enum; only ERROR_EXPANDING has an effect.
				String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	
	// Updates the controls from the audio service's broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Applies service broadcasts to the controls; everything is ignored while the service
		 * plays another playlist or none.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// Ignore messages about other playlists
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise. Each state sets title, buttons, blink and progress, then the list is
				// redrawn.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
	            	if (audioService != null) {
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}
	            	updatePlayControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayControls(false);
					stopBlinking();
					// Stopped clears a real title but leaves the no_track placeholder in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlaying(); 
					updatePlayControls(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayControls(false);
					startBlinking();
					break;
				default:
					break;
				}
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and a real title is
				// showing, the title is cleared to an empty string instead of taking the new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								// Don't change text if Stopped
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				// Shows the service's error message as the title; a missing message changes
				// nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receives the stream info of a live stream
	class DialogRunner implements StreamInfoTask.ItemListener
    {
		/**
		 * The item the stream lookup was started for, needed because StreamInfo alone carries no
		 * item title or description.
		 */
		AudioItem item;
		
		DialogRunner(AudioItem anItem) {
			item = anItem;
		}

        // A page that is missing (-1) or malformed (-3) is not asked for again.
        @Override
        public void onError(String url, int code)
        {
            if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
                lastBadHtml = url;
            }
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo)
        {
            // showTrackInfo posts its work to the handler, so it can be called from the task's
            // callback.
            showTrackInfo(item, streamInfo);
        }
    }

	// Receives the metadata of a file or asset
	class MetadataRunner implements TrackInfoCallback
    {
		AudioItem item;
		
		MetadataRunner(AudioItem anItem) {
			item = anItem;
		}

        // A null result means the lookup failed.
        @Override
        public void onTrackInfo(TrackInfo details)
        {
            // Title fallback: metadata title, then the item's title, then its URI, then
            // track_has_no_title; artist, album, year and description become "" when missing.
            if (details == null) {
                onFailure();
                return;
            }
            String title = details.title;
            if (title == null || title.length() <= 0) {
                title = item.title;
                if (title == null || title.length() <= 0) {
                    title = item.uri;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                }
            }
            String artist = details.artist;
            String album = details.album;
            String year = details.year;
            String description = item.description;

    		if (artist == null || artist.length() <= 0) {
    			artist = "";
    		}
    		if (album == null || album.length() <= 0) {
    			album = "";
    		}
    		if (year == null || year.length() <= 0) {
    			year = "";
    		}
    		if (description == null || description.length() <= 0) {
    			description = "";
    		}

            // Clearing the task fields and removing the progress dialog before showing the details
            // dialog lets a new lookup start later.
            trackInfoTitle = title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = description;
            trackInfoScrollY = 0;
            infoTask = null;
            trackInfoItem = null;
            removeDialog(3);

            showingTrackInfo = true;
            showDialog(2);
        }

        void onFailure()
        {
            // Uses the item's own fields, which may be null; onPrepareDialog hides sections whose
            // text is null or empty.
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
            }

            trackInfoTitle = title;
            trackInfoArtist = item.artist;
            trackInfoAlbum = item.album;
            trackInfoYear = item.year;
            trackInfoDescription = item.description;
            trackInfoShoutcast = "";
            trackInfoScrollY = 0;

            infoTask = null;
            trackInfoItem = null;
            removeDialog(3);

            showingTrackInfo = true;
            showDialog(2);
        }
    }

	private String getSoundTypeName(int soundType) {
		int nameId;
		// Maps RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private boolean isPlayingPlaylist() {
		// The test used throughout to decide whether the service's state belongs to this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if the stream info of this URL hasn't failed before
	private boolean isNewHtml(String html) {
		// A null URL counts as not new, so no lookup is started for it.
		return html != null && !html.equals(this.lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Managed dialogs: 2 is the details dialog, 3 the indeterminate progress shown while
		// fetching.
		switch (id) {
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
		                public void onClick(DialogInterface dialog, int which) {
		        			// Clearing the flag stops a later recreation from reopening the
		        			// dialog.
		        			showingTrackInfo = false;
		                }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
                			showingTrackInfo = false;
						}
					})
					.create();
			}
        case 3:
			{
	            ProgressDialog pdlg = new ProgressDialog(this);
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Abort getting the track info
						if (infoTask != null) {
							// Cancelling drops the task and the item and removes dialog 3, so the
							// next request builds it anew.
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return pdlg;
			}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, so dialog 2 is refilled each time and dialog 3 starts a new
		// lookup each time.
		switch (id) {
		case 2:
			// Nothing is filled while showingTrackInfo is false.
			if (!showingTrackInfo) {
				break;
			}

			if (trackInfoView != null) {
	        	TextView text;
			
	        	String title = trackInfoTitle;
	        	if (title == null || title.length() <= 0) {
	                title = getString(R.string.track_has_no_title);
	        	}
	        	
	        	text = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (text != null) {
		        	text.setText(title);
		        }

		        // Show heading, separator line and text only if there is text
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections (artist, album, year, stream status, description)
				// shows its heading, line and text only when its value is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
			        }
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
			        }
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
			        }
					if (artist != null) {
						artist.setVisibility(View.GONE);
			        }
				}

		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
			        }
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
			        }
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
			        }
					if (album != null) {
						album.setVisibility(View.GONE);
			        }
				}

		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
			        if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
			        }
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
			        }
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
			        if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
			        }
					if (year != null) {
						year.setVisibility(View.GONE);
			        }
				}

		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
			        if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
			        }
					if (shoutcast != null) {
		    	    	shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
			        }
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
			        if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
			        }
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
			        }
				}

		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
			        if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
			        }
					if (description != null) {
		    	    	description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog is laid out; it
							// restores the value saved across recreation, or 0 after a new lookup.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (description != null) {
						description.setVisibility(View.GONE);
			        }
				}
			}
			break;
		case 3:
            AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams query their info page unless that URL failed before, in which case
				// the empty info is shown directly.
				if (item.type.isLiveStream()) {
	    			if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new DialogRunner(item));
						infoTask = task;
						task.execute(new String[]{item.uri});
	    			} else {
						showTrackInfo(item, StreamInfo.emptyStreamInfo());
	    			}
				}
				else {
					trackInfoItem = item;
					MetadataRunner mRunner = new MetadataRunner(item);

                    // Assets are opened under the playlist folder, or the fixed folder without a
                    // playlist. Example: folder "F" and URI "t.mp3" open "F/t.mp3"; an empty
                    // folder leaves the URI alone. A failed open drops the task and item and
                    // removes the progress dialog.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(mRunner);
                        infoTask = task;
                        try {
                            String assetGroup = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Radio209744/radio_playlist_444400_278432_209744";
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetGroup = assetFolder + "/" + assetGroup;
                            }
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetGroup)});
                        } catch (IOException e) {
                            e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// The removal is posted rather than done inside this prepare call.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
                        }
                    } else {
                        // Any other item is read through its URI.
                        MetadataTask task = new MetadataTask(mRunner);
						infoTask = task;
						task.execute(new String[]{item.uri});
                    }
				}
			}
			else {
				// Without a pending item nothing is fetched, so the progress dialog is removed
				// rather than left open.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	private void fillStreamInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// streamInfo is compared by reference with emptyStreamInfo(). With real info, a non-empty
		// song title is added after two line separators, and the status text has five lines:
		// online state, current and unique listeners, peak, maximum and bitrate.
		if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
			shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those sections end up hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Called from the lookup's callback; the task fields are cleared first so a new lookup can
		// begin, and the dialog work is posted to the main-thread handler.
		infoTask = null;
		trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Close modal dialog
                    removeDialog(3);

                    fillStreamInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
	}

	private void startSetRingtone(final int position, int soundType) {
		String extStorageState = Environment.getExternalStorageState();
		// Requires mounted external storage and a playlist; live streams are refused with a
		// message naming the sound type, and a ringtone additionally needs telephony.
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Context context = this;
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(context, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setSoundOrRequestPermission(int requestCode, int index) {

		// Stored first so a permission result, or the rationale dialog's OK, knows the action and
		// the track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog's OK re-requests with pendingRequestCode; Cancel
			// or dismissing clears both pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onDoAgainListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio209744.this, new String[]{permission}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showPermissionRationale(message, onDoAgainListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
		} else {
			// Permission already granted
			switch (requestCode) {
				case REQUEST_SAVE_RINGTONE:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SAVE_NOTIFICATION_SOUND:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SAVE_ALARM_SOUND:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
				// grantResults can be empty when the request is interrupted, hence the length
				// check; the stored pendingTrackIndex names the track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SAVE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		// Pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	private void requestWriteSettings(int requestCode, int index) {

		// Stored so onActivityResult can resume the same action once the user returns from the
		// settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onDoAgainListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system screen where the user lets this app modify system
						// settings; the answer is checked in onActivityResult under
						// REQUEST_CODE_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
        };
        showPermissionRationale(message, onDoAgainListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
    }

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener onDoAgainListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the button code it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onDoAgainListener)
                .setNegativeButton(android.R.string.cancel, onDoAgainListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On return from settings the pending action is retried, which may lead on to the storage
		// permission request; without the permission it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Now do the action that was waiting for this
					setSoundOrRequestPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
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

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Make sure the service is running
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Context context = this;
			Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, context, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop, so broadcasts
		// reach this activity only while it is started.
		if (audioServiceReceiver == null) {
			IntentFilter itFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			itFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			itFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			itFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			itFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			itFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, itFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter itFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			itFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			itFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, itFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter itFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_LOADED");
			itFilter.addAction("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			itFilter.addAction("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_SAVED");
			itFilter.addAction("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			itFilter.addAction("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.broadcast.ERROR");
			itFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, itFilter);
			}
		}

		// Update display to reflect current state if already bound
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		
		super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio209744_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding and unregistering here pair with the binds and registrations in onStart.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		// Either view may host the queued progress loop, so it is removed from both.
		if (timeCurrentText != null) {
			timeCurrentText.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

        // Nulling these makes the next access look the views up again and makes updateNowPlaying
        // rewrite the title.
        trackTitleText = null;
        seekBar = null;

        stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color was supplied; the text color goes through applyColors,
		// where 0xFFFFFFFF selects the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	// Brings the cache state of the playlist's items up to date
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads this activity's playlist and services
		 * from a background thread.
		 */
		Radio209744 radio;
		
		@Override
		protected Object doInBackground(Object[] params) {

			boolean listChanged = false;

			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean onWiFi = NetworkState.isWifi();
				boolean canPrefetch = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another playlist, every row is compared against
					// AudioItem.empty(), so no row counts as now playing.
					AudioItem nowPlayingItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = radio.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String fileKey = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);

							if (radio.audioCacheService.hasItem(fileKey)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileKey);
								// Pinned entries keep their flag only if the file exists; the file
								// is checked only on Wi-Fi, so off Wi-Fi the flag is cleared.
								// Downloaded entries become pinned when the file is found, else
								// reset to NONE.
								if (cacheItem.pinned) {
									boolean alreadySaved = false;
									if (onWiFi && radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										String filepath = radio.audioCacheService.getCacheFilePath(cacheItem.fileName);
										File file = new File(filepath);
										alreadySaved = file.exists();
									}
									if (!alreadySaved) {
										// Saved file is gone, so it is no longer saved
										radio.audioCacheService.setFlag(fileKey, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean savedToFavorites = false;
									if (onWiFi && radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										String filepath = radio.audioCacheService.getCacheFilePath(cacheItem.fileName);
										File file = new File(filepath);
										savedToFavorites = file.exists();
									}
									if (savedToFavorites) {
										radio.audioCacheService.setFlag(fileKey, true);
									} else {
										radio.audioCacheService.setState(fileKey, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// Queued items go to the download queue when prefetching is
								// allowed; PLAYING or STREAMING marks on any item that is not the
								// service's current one are reset to STOPPED.
								if (canPrefetch && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										radio.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (isCurrentPlaylist == false || isNowPlaying == false) {
										radio.audioCacheService.setState(fileKey, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}

							// The now-playing item gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is neither playing nor paused the item is
							// skipped.
							if (isCurrentPlaylist && isNowPlaying) {
								CacheItem.CacheState cacheState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setState(fileKey, cacheState);
								listChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the pinned and downloaded checks run, and
					// every cached item that is not skipped marks the list changed.
					int playlistSize = radio.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String fileKey = audioItem.uri;

							if (radio.audioCacheService.hasItem(fileKey)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileKey);
								if (cacheItem.pinned) {
									boolean alreadySaved = false;
									if (onWiFi && radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										String filepath = radio.audioCacheService.getCacheFilePath(cacheItem.fileName);
										File file = new File(filepath);
										alreadySaved = file.exists();
									}
									if (alreadySaved) {
										continue;
									}
									radio.audioCacheService.setFlag(fileKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean savedToFavorites = false;
									if (onWiFi && radio.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
										String filepath = radio.audioCacheService.getCacheFilePath(cacheItem.fileName);
										File file = new File(filepath);
										savedToFavorites = file.exists();
									}
									if (savedToFavorites) {
										radio.audioCacheService.setFlag(fileKey, true);
									} else {
										radio.audioCacheService.setState(fileKey, CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(listChanged);
		}

		@Override
		protected void onPostExecute(Object result) {

			// Runs on the main thread and redraws the list only when something changed and the
			// task was not cancelled.
			Boolean listChanged = (Boolean)result;
			if (!isCancelled() && listChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

    private void savePlaylist() {
        // The manager reads the playlist set through setCurrentPlaylist, so it must be set before
        // the SAVE intent is started.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.SAVE", null, this, Radio209744_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio209744_playlist.json");
		Radio209744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
