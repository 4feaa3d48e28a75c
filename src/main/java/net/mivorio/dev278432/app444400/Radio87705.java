/*
 * Shows a radio playlist in a RecyclerView, drives playback in AudioService through intents, and
 * keeps the list, the play controls and a track-info dialog in step with that service. The
 * playlist is either built directly from resource arrays, or loaded, expanded and saved by
 * Radio87705_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local receivers, and onStop releases all of them. Track info runs context menu, then a progress
 * dialog, then a background task, then a handler post, then the info dialog. Ringtone actions
 * check write-settings access, then storage permission, then start SetRingtoneService.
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

///////////////////////////////////////////////////////////////////////////////////////////////

public class Radio87705 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Context menu groups (also used as permission request codes for the ringtone actions)
	private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Each context menu item carries its action in the group id and its playlist position in the
	 * item id, and onContextItemSelected reads both back. onCreateTrackMenu adds items only for
	 * track info, ringtone, notification, alarm and share, although the switch also handles groups
	 * 11 to 19.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They
	 * share values with the menu groups, but the two sets of ids are never compared with each
	 * other.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from request codes 1 to 3, which onRequestPermissionsResult uses for the storage
	 * permission.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Sent as the PLAYER_TYPE extra and stored in audioService.playerType each time this activity
	 * hands the service a playlist or a command.
	 */
	private static final int RADIO_PLAYER_TYPE = 3;
	/**
	 * 86,400,000 ms is 24 hours. loadPlaylist passes it as the maximum age of the saved playlist
	 * file.
	 */
	private static final long DEFAULT_PLAYLIST_CACHE_DURATION = 86400000L;

	private static boolean firstRun = true;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Index to play once, or -1 for none. It is read from the launch intent only on a fresh
	 * create, and it is used up by whichever of refreshPlaylistView or onServiceConnected first
	 * sees both a playlist and a bound service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh create that did not come from the notification. It asks for track 0 to
	 * play once the service and the list are both ready, and it is cleared after the first try
	 * whether or not that track plays.
	 */
	private boolean autoPlayOnStart;

	// Service binding
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBound is set by the connection callback and cleared in onStop or on disconnect.
	 * serviceBinding, declared further down, covers the gap between bindService and the callback.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private LocalBroadcastManager manager;

	// Metadata loading
	TrackInfoTask metadataTask;
	private TrackInfoLoader metadataLoader;
	/**
	 * Uri of the last live stream whose status page was missing or malformed. It is written from
	 * the StreamInfoTask callback and read by isNewHtml, and it survives recreation through the
	 * saved-state bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is saved as a
	 * parcelable, and when it is present on recreation the playlist load below uses a maximum age
	 * of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The trackInfo fields hold what the info dialog shows. They are set just before
	 * showDialog(TRACK_INFO_DIALOG), read back in onPrepareDialog, and saved and restored with the
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	// Cached file copying
	private CacheSyncTask cacheTask;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * needRefresh keeps the refresh action in the options menu, and it is true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * Set when a refresh spinner was asked for before the menu item existed, so that
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean startProgress;
	/**
	 * Refresh item from the last inflated menu, or null when the menu was not built yet or the
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private int toolbarColor;
	private TextView currentTimeView;
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share fallback
	 * passes it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Ringtone action and playlist position waiting for a permission result, with -1 meaning none.
	 * They are set before any permission dialog opens and reset to -1 after the request ends in
	 * any way.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionId = -1;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * These flags decide which context menu items are added and which selected items are acted on.
	 * The ringtone, notification and alarm actions start off hidden.
	 */
	private boolean showRingtoneAction = false;
	private boolean showNotificationAction = false;
	private boolean showAlarmAction = false;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;

	/**
	 * Created while the activity is constructed on the main thread, so posts to it run on the UI
	 * thread. Task callbacks use it to touch dialogs and fields safely.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isParentReachable() {
		// The checker is static, so every instance of this activity shares it.
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87705_activity_title);

		// The stub is inflated with the radio control layout. Setting NO_ID keeps the ids from
		// that layout, so the play, pause and stop lookups below find those buttons.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();

			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are normally still null here. Each one is looked up lazily and wired
		// to this activity's onClick only if it exists in the layout.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The adapter is attached later, in refreshPlaylistView, once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}

		boolean showingInfo = false;

		// Restores the dialog, title and refresh state saved in onSaveInstanceState. Keys that are
		// missing give null, false or 0.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was still running counts as showing info, so the playlist load below
			// uses a maximum age of 0.
			if (pendingTrackItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// setTrackTitle stores the text again and pushes it into the title view.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Without this restore, the refresh spinner and the refresh menu item would be lost on
			// rotation until the next load.
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			// The auto-play index is read only on a fresh start, so recreating the activity does
			// not restart the track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// If the manager is not busy, an expandable playlist is loaded through the manager
		// service, and the result comes back in a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast. A non-expandable playlist is built right here from the resource arrays.
		if (!Radio87705_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87705_track_types, R.array.Radio87705_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				long cacheDuration = DEFAULT_PLAYLIST_CACHE_DURATION;

				if (showingTrackInfo || showingInfo) {
					cacheDuration = 0;
				}

				loadPlaylist(cacheDuration);
			}
			else {
				// This builder gets the same folder, id, source and modes as expandPlaylist, plus
				// the resource arrays. The id is the class name, and isSamePlaylist comparisons
				// with the service rely on it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio87705/radio_playlist_444400_278432_87705";
				builder = builder.withResources(this, R.array.Radio87705_track_files, R.array.Radio87705_track_titles, R.array.Radio87705_track_descriptions, R.array.Radio87705_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is already working, so the result will reach the receiver registered in
			// onStart. The expandable flags are only recomputed on a fresh create, because
			// otherwise the bundle restored them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87705_track_types, R.array.Radio87705_track_files);
				needRefresh = playlistExpandable;
			}

			// If the options menu is not built yet, showRefreshProgress only records
			// startProgress.
			if (Radio87705_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure the banner ad view
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, layout);

		// Get the device orientation
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			// The rotation is stored in displayRotation when the default display is available, and
			// otherwise stays -1.
			displayRotation = display.getRotation();
		}

		// Initialize toolbar and control button colors
		applyToolbarTheme(0xFFFFFFFF);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, layout);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as one for a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		// Set the current track for the playlist
		playTrack(position);

		// Send an analytics event
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87705");
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Items are added only for a valid index. The item id is the position, so
		// onContextItemSelected can look the track up again.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs hasTelephony. Notification and alarm entries
				// depend only on their flags.
				if (showRingtoneAction) {
					if (hasTelephony()) {
						menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (showNotificationAction) {
					menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmAction) {
					menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareAction) {
					menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 means the item was not added by onCreateTrackMenu, so it goes to the
		// base class.
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// This only records the item and opens the progress dialog. The fetch itself starts in
		// onPrepareDialog for GETTING_TRACK_INFO_DIALOG.
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					item.type.isLiveStream();
					pendingTrackItem = item;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}

			return true;
		}

		switch (groupId) {
			case MENU_GROUP_SET_AS_RINGTONE:
				if (showRingtoneAction) {
					// Write-settings access is checked first. Without it, the settings dialog
					// stores the pending action, and onActivityResult later resumes it with
					// requestStoragePermission using the same group and position.
					if (canWriteSettings()) {
						requestStoragePermission(MENU_GROUP_SET_AS_RINGTONE, position);
					}
					else {
						showWriteSettingsDialog(MENU_GROUP_SET_AS_RINGTONE, position);
					}
					return true;
				}
				break;

			case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
				if (showNotificationAction) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
					}
					else {
						showWriteSettingsDialog(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;

			case MENU_GROUP_SET_AS_ALARM_SOUND:
				if (showAlarmAction) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_GROUP_SET_AS_ALARM_SOUND, position);
					}
					else {
						showWriteSettingsDialog(MENU_GROUP_SET_AS_ALARM_SOUND, position);
					}
					return true;
				}
				break;

			case MENU_GROUP_SHARE:
				if (showShareAction) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);

						if (item != null) {
							String nowPlayingText = getNowPlayingText(item);

							// If the item gives no text, the share message falls back to the
							// listening_to string with the app name.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					// Download and play skips live streams and items that cannot be downloaded.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// requestCode keys the autoplay PendingIntent, and a second IdGenerator
						// value keys the load intent. With flags 0, PendingIntents that share a
						// request code and an equal intent would be reused, so distinct codes keep
						// each download's play request separate.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = item.title;
						Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

						if (list != null) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", list.id);
						}

						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87705_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}

						Intent loadIntent = Radio87705_PlaylistManager.createLoadIntent(this, "Radio87705_playlist.json");
						// The play intent carries a PendingIntent for reloading the playlist from
						// its JSON file, together with the playlist id and the manager prefix.
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							// A bound cache service gets the PendingIntent directly. Otherwise the
							// same uri, autoplay flag and PendingIntent travel in a DOWNLOAD
							// intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							// Send an analytics event
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio87705");
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					// If a cache service is bound, it queues the uri. Otherwise a DOWNLOAD intent
					// with autoplay false starts the service.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
							return true;
						}

						Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling works only through a bound cache service. When none is bound, the
				// case breaks out.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
				// Resume is handled as a fresh playTrack on that position.
				playTrack(position);

				// Send an analytics event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87705");

				return true;

			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					Playlist list = audioService.getPlaylist();

					// Pause and stop act only when the service is playing this same list and the
					// row is its current track. Otherwise the case breaks.
					if (playlist.isSamePlaylist(list) && playlist.isCurrentIndex(position)) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					Playlist list = audioService.getPlaylist();

					if (playlist.isSamePlaylist(list) && playlist.isCurrentIndex(position)) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;

			case MENU_GROUP_RESET:
				// If the row is the track now playing, playback stops and its saved cache progress
				// goes back to 0. Any other row only has its progress reset, and that needs the
				// cache service.
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}

					// The adapter is redrawn so the row shows its reset progress.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.uri);
							return true;
						}

						Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every break in the switch reaches this return, so the menu item counts as handled. Only
		// the default case and an item id of -1 defer to the base class.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When the share action is kept, it always shows in the toolbar with the share icon.
		// Otherwise it is removed from the menu.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is set. If a spinner was asked for before
		// the menu existed, it is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";
				AudioItem selectedItem = null;

				// The service's current track is preferred. Its now-playing text goes into
				// listening_to unless it equals the no_track string, and a shareable item then
				// gets its uri appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					selectedItem = audioService.getCurrentItem();

					if (selectedItem != null && selectedItem.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += selectedItem.uri;
					}
				}
				else if (playlist != null) {
					// With no active service track, the activity's current list item is used. An
					// index of -1 means none, and the text then falls back to the app name below.
					int index = playlist.getCurrentIndex();

					if (index != -1) {
						selectedItem = playlist.getCurrentItem();
						nowPlayingText = getNowPlayingText(selectedItem);
					}
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Refresh (re-expand) the playlist from the original source.
				savePlaylistState();
				// savePlaylistState runs first, so the scroll position and current track are
				// stored before the list is rebuilt.
				expandPlaylist();

				// Send an analytics event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87705");

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// The shuffle cases do not set handled, so the base class also sees the item, and
				// false is returned if it does not handle it either.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track: {
				// This always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Each pause writes the scroll position, playback state and current index to the
		// activity's preferences.
		super.onPause();

		// Save playlist state!
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change, and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when a fetch is running. A missing key restores as
		// null.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing. Otherwise the key is
		// absent and restores as 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists check the manager's stored status. EXPANDED starts a new
		// expansion, and SAVED reloads the file with the 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio87705_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Completed saving, safe to re-load
				long cacheDuration = DEFAULT_PLAYLIST_CACHE_DURATION;
				loadPlaylist(cacheDuration);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type setting is reread on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service and cache the service reference.
		if (!serviceBound && !serviceBinding) {
			// serviceBinding stops a second bindService before onServiceConnected sets
			// serviceBound. onStop clears both flags.
			serviceBinding = true;
			Intent bindIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start until its connection callback sets cacheBound.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with LocalBroadcastManager only while its field is null.
		// onStop unregisters it and sets the field to null, so each start and stop pair registers
		// exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				manager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				manager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				manager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// onStop leaves audioService in place, so on a restart this refreshes the controls from
		// the earlier service reference before the new connection arrives.
		updateServiceState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist state again
		if (playlistExpandable && !Radio87705_PlaylistManager.isSaving(this)) {
			// Expandable playlists are saved through the manager on stop unless a save is already
			// running.
			savePlaylist();
		}

		// A running cache sync is cancelled and dropped, because the cache service it reads is
		// unbound below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both binding flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			manager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			manager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			manager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// progressRunnable may be posted on either view, so pending runs are removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Clearing these views makes the next updates look them up again. A null trackTitleView
		// also makes updateServiceState rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Closing the dialog with OK or by cancelling clears the flag, so it
							// is not shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and forgets the item.
				// removeDialog drops the cached dialog, so the next request builds a new one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Each block below shows a field's heading, divider and text only when the field
				// is non-empty. For example, trackInfoYear set to "" hides all three year views.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (title != null) {
						// An empty title is replaced by the track_has_no_title string.
						title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					{
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artist != null) {
								TextView artistView = artist;
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						else {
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
					}

					{
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}

							if (album != null) {
								TextView albumView = album;
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						else {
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
					}

					{
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}

							if (year != null) {
								TextView yearView = year;
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						else {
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
					}

					{
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
						}
						else {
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
					}

					{
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}

							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (description != null) {
								TextView descriptionView = description;
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								// The saved scroll offset is applied in a post, so it runs after
								// the dialog's views are laid out. It applies only when a
								// description is shown.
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
						}
						else {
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
				}
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				// The fetch starts here, so each showDialog(GETTING_TRACK_INFO_DIALOG) starts one
				// task for pendingTrackItem. With no item, the dialog is simply removed.
				final AudioItem item = pendingTrackItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream's status page is fetched only if its uri is not the one
						// recorded in lastBadHtml. That uri goes straight to the dialog with empty
						// stream info.
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.ItemListener infoCallback = new StreamInfoTask.ItemListener() {
								@Override
								public void onError(String url, int code) {
									// A missing or malformed status page marks the uri, so it is
									// not fetched again.
									if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
										lastBadHtml = url;
									}
								}

								@Override
								public void onStreamInfo(StreamInfo info) {
									showTrackInfo(item, info);
								}
							};

							StreamInfoTask task = new StreamInfoTask(infoCallback);
							metadataTask = task;
							task.execute(item.uri);
						}
						else {
							// emptyStreamInfo makes setTrackInfo take its no-info branch, so only
							// the item title and description are shown.
							showTrackInfo(item, StreamInfo.emptyStreamInfo());
						}
					}
					else {
						pendingTrackItem = item;
						// The callback copies the tags and clears the task state, then posts all
						// dialog and field changes to the handler so they run on the UI thread.
						TrackInfoCallback infoCallback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A failed read gives no info, and then no tags are shown.
								final String title = info != null ? info.title : "";
								final String album = info != null ? info.album : "";
								final String artist = info != null ? info.artist : "";
								final String year = info != null ? info.year : "";
								metadataTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											// An empty or missing tag title falls back to the
											// playlist item's title. The shoutcast text is always
											// blank for files.
											trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};

						// Asset tracks are opened by path, as the playlist folder plus "/" plus
						// the item uri, with the builder's folder used when there is no playlist.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoCallback);
							metadataTask = task;

							try {
								String fileName = item.uri;

								// An empty folder leaves the uri as it is.
								String folder = playlist != null ? playlist.folder : "Radio87705/radio_playlist_444400_278432_87705";
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(afd);
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, showing
								// only the item title and description through setTrackInfo(item,
								// null).
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											setTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else {
							// Other tracks read their tags from the uri with MetadataTask.
							MetadataTask task = new MetadataTask(infoCallback);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// The removal is posted rather than done directly, because this code runs
					// inside the dialog's own prepare step.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A task still running is cancelled here, so its callback cannot open a dialog for a
		// destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// The blink timer is stopped and the service reference dropped before the base class tears
		// down.
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and starts at its current index, or at 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = RADIO_PLAYER_TYPE;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
				startService(playIntent);

				// Send an analytics event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87705");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// Go to the previous track in the playlist.
			if (isPlayingThisPlaylist()) {
				// If the service plays this list, it moves to the previous track. Otherwise only
				// the local cursor moves and the rows are redrawn.
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Go to the next track in the playlist.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				// Same as previous. Without the service, the cursor advances in manual mode.
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator flips between sequential and shuffle and shows a toast for the
			// new mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			// With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles results from the playlist manager. Loaded and expanded lists replace the
			// shown list, a list that was not found is expanded, and an expansion error clears the
			// spinner.
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldContinuePlayback = false;

				// The decision is made before the field is replaced, so isSamePlaylist compares the
				// service's list with the list shown until now. A service with no playlist yet
				// also adopts the new one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					shouldContinuePlayback = true;
				}

				// After a load, repeat is always OFF and shuffle keeps the current mode.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio87705_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new list, keeping its current track, before the adapter
					// shows it. savePlaylist then stores it through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					// The service is handed the new list again here, but only when it had no list
					// or was playing the one just replaced.
					if (shouldContinuePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}

					isSeekable();
					isRadio();
					updateServiceState();

					// A service paused on this list starts the time display blinking.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isAudioCacheEnabled();
				}
			}
			else if ("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not found, so re-create it
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = false;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					shouldPlay = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio87705_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}

					isAudioCacheEnabled();
				}

				// The spinner is hidden even when the manager returned no list.
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name. Only ERROR_EXPANDING
				// changes the UI, by clearing the refresh spinner.
				String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * If the refresh item exists, it is swapped for an indeterminate progress view. Otherwise
	 * startProgress is recorded, and onCreateOptionsMenu shows the spinner once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgress = false;
		}
		else {
			startProgress = true;
		}
	}

	/**
	 * Restores the normal refresh icon and clears any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgress = false;
	}

	/**
	 * Its onReceive only calls isAudioCacheEnabled, which returns false.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
		}
	}

	// Service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, and then makes the activity
		// and the service share one playlist.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceReference.get();
			serviceBound = true;
			isRadio();
			updateServiceState();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Make sure the playlists match
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service holds a non-empty list that isSamePlaylist matches, the activity
				// adopts the service's instance, so both follow one current index. Otherwise the
				// service receives the activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the playlists are the same, assign the service playlist
					// as the activity playlist
					boolean areSame = playlist.isSamePlaylist(servicePlaylist);

					if (areSame) {
						playlist = servicePlaylist;
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(isAudioCacheEnabled());
						isAudioCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Make both lists the same.
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(isAudioCacheEnabled());
				}

				isAudioCacheEnabled();

				// Start playback of the requested track, if any
				boolean isPlayingThisFolder = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play is allowed when the service is stopped, or when it is paused on a
				// different list. For example, a service paused on this list is left for the user
				// to resume.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisFolder);
				// The requested index and the start-at-0 flag are each used once, whether or not
				// playback actually starts.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else {
					if (autoPlayOnStart) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to merge the shared cache file and switch to this
	 * activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87705_cache.dat");
			isAudioCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On disconnect the metadata loader reference is also dropped.
			cacheBound = false;
			metadataLoader = null;
			isAudioCacheEnabled();
		}
	};

	/**
	 * Updates the seek bar and time text from the service position, then posts itself again after
	 * 1000 ms while the service plays. It posts on the seek bar when there is one, and otherwise
	 * on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// A position of -1 shows as "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					isRadio();
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						setCurrentTimeText(formatTime(currentPosition));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns false for a null uri and for the last uri recorded as having a bad status page. Any
	 * other uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file exists at the
	 * path the service reports for it.
	 */
	private boolean hasAudioCache(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Positions are formatted by TimeFormatter, and the same format appears on both the seek and
	 * time paths.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static boolean isSeekable() {
		return false;
	}

	private static boolean isRadio() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Audio caching is off for this player. Every setAutoPlay call in this class passes false.
	 */
	private static boolean isAudioCacheEnabled() {
		return false;
	}

	/**
	 * The play button is hidden and pause shown only when playing and the service holds this same
	 * playlist. In every other case play is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingNow = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingNow) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingNow) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Set the current time text for the audio controls
	private void setCurrentTimeText(String text) {
		// The time view is looked up once and then reused, and nothing happens when the layout has
		// no such view.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Puts the seek bar back to 0 and the time text to "0:00" after a stop.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The blink timer runs only while playback is paused, and stopBlinking ends it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Besides stopping the timer, the time view is made visible again, because the last tick may
	 * have hidden it.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies service broadcasts to the controls, ignoring every broadcast unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Don't do anything unless our playlist is the same as the service's.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

				// The STATE extra holds a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Playing: {
						isSeekable();
						isRadio();
						updateServiceState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// On stop, the progress resets and a track title is cleared. A title that
					// already reads no_track is kept.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// We're now stopped, so clear the current track info
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// Preparing shows the service's now-playing text, marks the buttons as
					// playing, and resets the progress display.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Set the play/pause buttons
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// After every state change the rows are redrawn, so the per-row play state follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text follows each seek position. When the seek bar exists it moves too.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
				else {
					isRadio();
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(seekPosition));
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A real title that arrives while
				// stopped is blanked, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// Don't display the title unless we're still playing
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");

				// The service's error message replaces the track title.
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

			if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	private static String getAnalyticsEvent() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87705_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a pending action continues to the
		// storage-permission step if access is now granted. Otherwise the pending action is
		// dropped.
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionId != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionId);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionId = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case MENU_GROUP_SET_AS_RINGTONE:
			case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
			case MENU_GROUP_SET_AS_ALARM_SOUND: {
				// A cancelled request gives empty result arrays. If granted, the request code
				// picks the ringtone type, and the stored position picks the track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_RINGTONE;

					switch (requestCode) {
						case MENU_GROUP_SET_AS_RINGTONE:
							ringtoneType = RingtoneManager.TYPE_RINGTONE;
							break;

						case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
							ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
							break;

						case MENU_GROUP_SET_AS_ALARM_SOUND:
							ringtoneType = RingtoneManager.TYPE_ALARM;
							break;
					}

					setAsRingtone(pendingPermissionId, ringtoneType);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, granted or not, including codes passed
		// to the base class.
		pendingPermissionType = -1;
		pendingPermissionId = -1;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	private void refreshPlaylistView() {
		// Creates the adapter on first use or swaps in the current playlist, then scrolls to the
		// position saved by savePlaylistState.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87705));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index = 0;

		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start playback of the requested track
		if (playlist != null && audioService != null) {
			boolean isPlayingThisFolder = false;

			// The auto-play rules here match onServiceConnected, so whichever of the two runs with
			// both a playlist and a bound service starts the requested track once.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isPlayingThisFolder = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisFolder)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isPlayingThisFolder = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisFolder)) {
					playTrack(0);
				}

				autoPlayOnStart = false;
			}
		}
	}

	// Hand the loaded playlist to the audio service, keeping the current track and state if it is the same list
	private void syncServicePlaylist(Playlist list) {
		// Callers assign the playlist field to list before calling, so the reference test below
		// compares the service's list with the new one.
		if (audioService != null && list != null) {
			Playlist oldList = audioService.getPlaylist();

			if (oldList != null) {
				Playlist.prepare();

				if (oldList != playlist) {
					// A service that is playing a different playlist keeps its own list and is not
					// handed this one.
					if (!oldList.isSamePlaylist(list)) {
						return;
					}

					// Find the corresponding track in the new list
					int trackIndex = oldList.getCurrentIndex();

					// The old index is kept if it still points at the service's current item.
					// Otherwise the item is found in the new list, first by item and then by uri.
					// For example, if the service plays a track now at index 5, the new list's
					// current index becomes 5.
					if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							trackIndex = list.indexOf(item);

							if (trackIndex == -1) {
								trackIndex = list.indexOfUri(item.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (list.isValidIndex(trackIndex)) {
						list.setCurrentIndex(trackIndex);
					}
				}

				// Copy the state (so we can resume at the correct position)
				list.playbackState = audioService.getState();
			}

			// A service with no list yet simply receives the new one.
			audioService.setPlaylist(list);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	// State data
	private SharedPreferences getPrefs() {
		// The file holds the PLAYLIST_MODE and REPEAT_MODE keys.
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode comes from the activity's list, else from the service, else SEQUENTIAL. The saved
	 * PLAYLIST_MODE preference is not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Writes to the activity's own preferences, which is a different file from getPrefs. The
	 * stored values are the first fully visible row (-1 becomes 0), plus the playback state and
	 * current index when there is a list.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to the activity's list, then to the service's list, and stores it
	 * as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// This local variable shadows the field, so the lines below change only the service's
		// list.
		Playlist playlist = null;

		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sends the mode to the service, sets it on the activity's list, and stores it as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares the two lists with isSamePlaylist. Either side missing counts as not playing this
		// playlist.
		return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;

		// StreamInfo.emptyStreamInfo() is compared by reference, so an empty result is treated like a
		// null one. Example title: "Station", a blank line, then the song title.
		if (info != null && info != StreamInfo.emptyStreamInfo()) {
			String line = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + line + line + info.getSongTitle()) : item.title;
			// Live stream info gives five lines: online or offline status (online when info.online
			// is non-zero), current and unique listeners, peak, maximum and bitrate.
			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
				getString(R.string.metadata_max_listeners, info.maxListeners) + line +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		// Stream info carries no tags, so artist, album and year are cleared and the description
		// comes from the item.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	private void playTrack(int index) {
		// The list's current index is set before the adapter lookup. If there is no adapter or no
		// item at that index, nothing is sent to the service.
		int trackIndex = index;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item =
			(adapter != null)
			? adapter.getItem(trackIndex)
			: null;

		if (item == null) {
			return;
		}

		// The service receives the list, the player type and autoplay false before the PLAY
		// intent.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing trackTitleView makes updateServiceState look it up again and rewrite the
			// title.
			trackTitleView = null;

			// If the service is not bound, the play intent is also used to bind it. Otherwise the
			// controls are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateServiceState();
			}
		}
	}

	/**
	 * Set just before each bindService and cleared in onStop. Together with serviceBound it
	 * prevents duplicate binds.
	 */
	private boolean serviceBinding = false;
	/**
	 * The last text given to setTrackTitle. It is saved with the instance state and compared with
	 * no_track when clearing titles.
	 */
	private String statusText;

	/**
	 * Does nothing unless the service plays this playlist. With a track, it sets the title if
	 * needed and the time, and while playing it schedules one progress update a second later.
	 */
	private void updateServiceState() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

				// Removing before posting leaves at most one pending progress update on this view.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by whichButton.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending action is stored first, so onActivityResult can continue it after the settings
	 * screen. Cancel, the negative button or dismissal clear it.
	 */
	private void showWriteSettingsDialog(final int dialogType, int menuItemId) {
		pendingPermissionType = dialogType;
		pendingPermissionId = menuItemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent currentPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							currentPermission.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
							int requestCode = WRITE_SETTINGS_PERMISSION_REQUEST;
							startActivityForResult(currentPermission, requestCode);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionId = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionId = -1;
				}
			});
	}

	/**
	 * With permission already granted, the ringtone action runs at once. Otherwise the group
	 * number doubles as the request code, and onRequestPermissionsResult maps it back to a
	 * ringtone type.
	 */
	private void requestStoragePermission(int saveAsType, int menuItemId) {
		pendingPermissionType = saveAsType;
		pendingPermissionId = menuItemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission again.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE: {
									// pendingPermissionType was set to saveAsType above, so this
									// request code is the same group number.
									ActivityCompat.requestPermissions(Radio87705.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingPermissionType = -1;
									pendingPermissionId = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionId = -1;
						}
					});
			}
			else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveAsType);
			}
		}
		else {
			// Permission has already been granted
			switch (saveAsType) {
				case MENU_GROUP_SET_AS_RINGTONE:
					setAsRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
					setAsRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_GROUP_SET_AS_ALARM_SOUND:
					setAsRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionId = -1;
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE intent starts,
	 * and the manager saves it to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.SAVE", null, this, Radio87705_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87705_playlist.json");
		Radio87705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager loads the JSON file if it is no older than the given age. A result of 0 or an
	 * expired file comes back as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.LOAD", null, this, Radio87705_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87705_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadIntent);
	}

	// Expand playlist from the track resources
	private void expandPlaylist() {
		// An empty list with folder, id and modes is published to the manager. The EXPAND intent
		// then names the resource arrays that fill it and asks for a save afterwards.
		Intent expandIntent = new Intent("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87705_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio87705/radio_playlist_444400_278432_87705";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist list = builder.build();
		Radio87705_PlaylistManager.setCurrentPlaylist(list);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87705_track_files);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87705_track_titles);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87705_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87705_track_types);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87705_playlist.json");
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	private int displayRotation = -1;

	/**
	 * -1 means no swatch color was found, so the control background keeps its color. The text
	 * color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int hexColor, int hexToolbarTextColor) {
		if (hexColor != -1) {
			toolbarColor = hexColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(hexToolbarTextColor);
	}

	/**
	 * Both colors start as mostly opaque white (alpha 0xDF) until applyToolbarTheme sets them.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Opaque white (0xFFFFFFFF) means the theme's primary color should be used instead, and when
	 * the theme attribute is missing textColor keeps its old value. The accent color follows the
	 * text color unless the theme supplies one.
	 */
	private void applyToolbarTheme(int hexToolbarTextColor) {
		if (hexToolbarTextColor == 0xFFFFFFFF) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				hexToolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				textColor = hexToolbarTextColor;
			}
		}
		else {
			textColor = hexToolbarTextColor;
		}

		accentColor = textColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		// Fix up the control items - if any
		ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);

		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and for a ringtone, telephony available. Each failure shows a toast and returns
	 * before SetRingtoneService is started.
	 */
	private void setAsRingtone(int position, int type) {
		// Check whether we have external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Without telephony we can't set the ringtone
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The text is always stored in statusText, even when the layout has no title view to show it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager also counts as telephony. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick alternates the time view between visible and invisible, and does nothing once
		// the view is gone.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the title with any tags in brackets and appends the uri when the item is shareable,
	 * then wraps the result in listening_to. For example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)". An item with no title uses its uri.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else {
						if (hasYear) {
							title += year;
						}
					}

					title += ")";
				}

				if (item.isShareable()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				nowPlayingText = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Called from the StreamInfoTask callback. It clears the task state at once and posts the
	 * dialog change to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and the service's
	 * playback state, off the UI thread. The activity field must be set before execute, because
	 * doInBackground reads that activity's playlist and services.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio87705 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isConnected = NetworkState.isAvailable();
				boolean onWifi = NetworkState.isWifi();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// track, so no row matches it.
					AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioPath = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentAudioItem);

							if (activity.audioCacheService.hasItem(audioPath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioPath);

								// A pinned item stays pinned only while connected and its cache
								// file exists. Otherwise its flag is cleared.
								if (cacheItem.pinned) {
									if (!(isConnected && activity.hasAudioCache(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(audioPath, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Download was complete, but is it still in our cache?
									if (isConnected && activity.hasAudioCache(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(audioPath, true);
									}
									else {
										activity.audioCacheService.setState(audioPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Restart a queued download - if allowed
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked as playing or streaming that is not the
									// service's current track is set to STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setState(audioPath, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If this is the current track in the service, make sure we update the UI
							if (isPlayingThisPlaylist && isCurrentTrack) {
								// The current track's record is set from the service's state:
								// STREAMING or PLAYING while it plays, or PAUSED.
								boolean isPlaying = activity.audioService.isPlaying();

								if (isPlaying) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(audioPath, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setState(audioPath, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(audioPath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// With no service, only the pinned and downloaded checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioPath = item.uri;

							if (activity.audioCacheService.hasItem(audioPath)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioPath);

								if (cacheItem.pinned) {
									if (isConnected && activity.hasAudioCache(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setFlag(audioPath, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Download was complete, but is it still in our cache?
									if (isConnected && activity.hasAudioCache(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(audioPath, true);
									}
									else {
										activity.audioCacheService.setState(audioPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// The result says whether any record changed, so onPostExecute can decide whether to
			// redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// The rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
