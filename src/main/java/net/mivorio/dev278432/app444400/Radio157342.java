/*
 * Shows a radio playlist built from resource arrays, plays it through a bound AudioService and
 * manages downloads through a bound AudioCacheService. A playlist that isExpandable accepts is
 * loaded or expanded by Radio157342_PlaylistManager, which answers with local broadcasts handled
 * by PlaylistManagerReceiver; other playlists are built directly in onCreate. onStart binds both
 * services and registers the receivers, and onStop saves state and undoes all of it, so the
 * receivers only update the screen between those calls. The playlist field, the audioService
 * reference and the autoPlay/autoPlayTrack pair are shared by the connection callbacks, the
 * receivers and updateAdapter. Track info runs through pendingItem, then the progress dialog, then
 * a background task, then showTrackInfo, then the info dialog.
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
 * Acts as the click listener for the control buttons and as the row click and context menu
 * listener that PlaylistAdapter is given in updateAdapter.
 */
public class Radio157342 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context menu actions travel as the menu item's group id, while the item id carries the row
	 * position. The three sound values are also used as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound was asked for.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_SEEK = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_CLEAR = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Ids passed to showDialog. DIALOG_GETTING_TRACK_INFO is the spinner shown while a track info
	 * task runs, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the ACTION_MANAGE_WRITE_SETTINGS screen; its result arrives in
	 * onActivityResult and not in onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// player type value used by the audio service for streams
	private static final int STREAM_PLAYER_TYPE = 3;

	/**
	 * Set as the playlist builder's folder, and used in onPrepareDialog as the asset path prefix
	 * when the playlist is null.
	 */
	private static final String PLAYLIST_ID = "Radio157342/radio_playlist_444400_278432_157342";

	/**
	 * File name the playlist manager uses to load, save and re-create this playlist, including the
	 * load intent packed into download-and-play requests.
	 */
	private static final String PLAYLIST_SAVE_FILE = "Radio157342_playlist.json";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Shuffle and repeat modes are stored in the file from getPrefs; list index, playback state
	 * and current track go to the activity's own getPreferences file.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_INDEX = "listIndex";
	private static final String PREF_STATE = "playerState";
	private static final String PREF_TRACK = "currentTrack";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Action of the play intent that the cache service fires through a PendingIntent after a
	 * download-and-play request finishes downloading.
	 */
	private static final String ACTION_PLAY = "net.mivorio.dev278432.app444400.audio.action.PLAY";

	private static final String DOWNLOAD_ACTION = "net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD";

	/**
	 * Bundle keys for startProgress and needRefresh, so a pending spinner and the refresh menu
	 * entry survive recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static boolean initialFlag = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Taken from the binder in audioConnection. onStop unbinds but leaves the reference, and only
	 * onDestroy nulls it, so code that runs between those calls can still reach the last service
	 * instance.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private Radio157342.CacheSyncTask cacheSyncTask;

	/**
	 * This may be replaced by the service's own instance in onServiceConnected or by the manager's
	 * loaded playlist in PlaylistManagerReceiver, so code holding an older reference can diverge
	 * from it.
	 */
	private Playlist playlist;
	/**
	 * Chooses between loading through the manager and building in place in onCreate; it also
	 * decides whether onRestart reloads and whether onStop asks for a save.
	 */
	private boolean playlistExpandable;

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it from the trackInfo fields below, which
	 * are saved in the bundle so an open info dialog is refilled after recreation.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private boolean retainingInstance;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending. It is saved in the
	 * bundle, and onCreate then treats the info dialog as already showing.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Compared by isNewHtml against a live stream's uri to decide whether stream info is fetched
	 * again. The field is volatile, so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private String statusText;
	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyAccentColor
	 * replaces it with a theme or swatch color.
	 */
	private int accentColor = 0xdfffffff;
	private int alternateColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves it through AppInfo; the share text uses it for the app name
	 * fallback.
	 */
	int appId = -1;

	private TrackInfoLoader trackInfoLoader;

	/**
	 * serviceBinding is set before bindService so a second onStart before the connection arrives
	 * does not bind again. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean showingTrackInfo;
	/**
	 * Read from PodcastPreferences in onStart, but every intent and service assignment here uses
	 * STREAM_PLAYER_TYPE.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * onCreateTrackMenu adds an entry only when its flag is true. With the values set here, it
	 * adds the share entry and not the three sound entries.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True on a fresh launch that did not come from a notification. It is consumed once, by
	 * onServiceConnected or updateAdapter, whichever first sees both a playlist and a service.
	 */
	private boolean autoPlay;
	/**
	 * Refresh menu item that holds the spinner action view; it is null while the menu is not built
	 * or the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it sees it.
	 */
	private boolean startProgress;
	private boolean needRefresh;

	private boolean cacheBound;

	/**
	 * Sound type and row kept across the permission dialogs and the settings screen; -1 in both
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the dialog removals go through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Row requested by the launching intent's "AutoPlayTrack" extra. It is read only on fresh
	 * creation, is -1 when absent, and takes priority over autoPlay.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// AudioService; the result can be null, which every use below checks.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused track on this screen's playlist starts the time blinker at once, without
			// waiting for a state broadcast.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// If the service already holds a playlist that isSamePlaylist accepts as ours, we adopt
			// the service's instance so the index and state shown here match what is playing. An empty or
			// missing service playlist is replaced with ours. A different non-empty one is left
			// alone, so another screen's playback is not interrupted.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = STREAM_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent wins over plain autoplay. Both are
				// cleared so playback starts only once, even if the service reconnects later.
				// Like updateAdapter, it plays only when the service is stopped, or is paused on
				// some other playlist.
				boolean permitted = (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive()));
				if (autoPlayTrack >= 0) {
					if (permitted) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					if (permitted) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		// Called when the service connection gets disconnected by an error
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};  // audioConnection

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// On every connect the merge request for "audio_cache.dat" is sent before switching
			// the service to this screen's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestMerge("audio_cache.dat");
			cacheService.switchCache("Radio157342_cache.dat");
		}

		// Called when the service connection gets disconnected by an error
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The connection's loss also drops trackInfoLoader.
			trackInfoLoader = null;
		}
	};

	/**
	 * Both analytics getters return fixed values; the title comes from this screen's string
	 * resource.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio157342_activity_title);
	}


	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started from another screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and resets the seek bar and the time to zero.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and makes the time text blink until another
					// state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the "no track"
						// text, so that text stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so their icons match the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and the time text get the same value, with 0 when the extra is
				// missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A non-empty text that
				// arrives while the service is stopped is blanked unless the status already shows
				// "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);
			} else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}  // AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // AudioCacheServiceReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	} // SetRingtoneReceiver

	/**
	 * Applies playlists the manager has loaded or expanded, and moves the refresh spinner in step
	 * with the manager's results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so isSamePlaylist compares against the
				// old list. A service with no playlist at all also counts as wasPlaying, so it
				// receives the new one.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// A loaded playlist always starts with repeat OFF and keeps the shuffle mode of
				// the list it replaces, or the service's mode, or sequential.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio157342_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first so the new list takes the service's current
					// index and state before the adapter shows it and the manager saves it.
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylistState();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM_PLAYER_TYPE;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved copy to load, the playlist is rebuilt from resources by an expand
				// request, which also starts the spinner.
				refreshPlaylist();
			} else if ("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except there is no save request here and the spinner is
				// stopped even when no playlist came back.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio157342_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = STREAM_PLAYER_TYPE;
					}
				}
				stopRefreshSpinner();
			} else if ("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner. valueOf throws on
					// a status string that is not a PlaylistStatus name.
					PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
					switch (pstatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}

		}
	}  // PlaylistManagerReceiver

	/**
	 * Each tick flips the time text between visible and invisible. Whenever the blinker is stopped
	 * here, the text is also set back to visible so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				if (blinkOn) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});


	/**
	 * Polls the service position once a second. It reschedules itself only while the service is
	 * playing, so it ends on its own after a pause or stop, and onStop removes it from both views
	 * it may be posted on.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// -1 means the service has no position; the time then shows "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	}; // progressRunnable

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

	/**
	 * The parent screen counts as reachable only if the shared ParentChecker accepts "material"
	 * for this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Order matters: the controls are inflated before the buttons are looked up, the bundle is
	 * read before the playlist path is chosen, and the playlist path needs needRefresh and
	 * showingTrackInfo already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio157342_activity_title);
		// The radio_controls layout goes into the music_controls stub. With NO_ID the inflated
		// root keeps its own id, which onToolbarSwatchReady later finds as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id given in radio_controls.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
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
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingAlready = false;

		if (appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}

		// showingAlready becomes true when the info dialog was open or an info fetch was pending,
		// which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingAlready = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO_ITEM);
			if (pendingItem != null) {
				showingAlready = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			boolean expandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
			playlistExpandable = expandable;
		}

		boolean autoIndex = false;

		Intent i = getIntent();
		if (i != null) {
			// The track extra is read only on fresh creation, so recreation after rotation does
			// not start playback again.
			autoPlayTrack = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			autoIndex = i.getBooleanExtra("fromNotification", false);
		}
		// Example: a plain launch gives autoPlay true; a launch with fromNotification true, or any
		// recreation, gives false.
		autoPlay = (savedInstanceState == null && !autoIndex);

		// If the manager is not busy, an expandable playlist is requested from the saved file.
		// Otherwise it is built synchronously from the four resource arrays and shown at once.
		if (!Radio157342_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio157342_track_types, R.array.Radio157342_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// maxAge is 0 while the info dialog is involved, which rules out any saved copy;
				// otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = (showingAlready || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_ID;
				Playlist.PlaylistBuilder resBuilder = builder.withResources(this,
						R.array.Radio157342_track_files,
						R.array.Radio157342_track_titles,
						R.array.Radio157342_track_descriptions,
						R.array.Radio157342_track_types);
				resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resBuilder.shuffleMode = getShuffleMode();
				resBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resBuilder.id = this.getClass().getName();
				playlist = resBuilder.build();
				updateAdapter();
			}
		} else {
			// While the manager is already loading, the expandable check is redone only on fresh
			// creation; after recreation the bundle value stands, and PLAYLIST_LOADED will deliver
			// the list.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio157342_track_types, R.array.Radio157342_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio157342_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyAccentColor take the color from the toolbar theme until the swatch
		// callback supplies one.
		applyAccentColor(-1);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(PENDING_TRACK_INFO_ITEM, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds both services and registers the three local receivers once per start; onStop releases
	 * each of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and the stream player type ride on the bind intent;
			// BIND_AUTO_CREATE creates the service if needed.
			Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound becomes true only in the connection callback, so this bind runs again on
			// any start where the previous connection never arrived.
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app reach them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service reference is held; a later connection
		// callback refreshes them again.
		updateNowPlayingUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist the manager's stored status is checked. EXPANDED triggers a fresh
	 * expand, SAVED a load that accepts a saved copy up to one day old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio157342_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				requestPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback index are stored on every pause so updateAdapter can
		// scroll back to them.
		savePositionState();
		retainingInstance = false;
	}

	/**
	 * Releases everything onStart acquired. The views are nulled so the next setTitleText or state
	 * broadcast looks them up again, and a pending spinner request is cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving it.
		if (playlistExpandable && !Radio157342_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress runnable may be posted on either view, so it is removed from both.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and pendingItem cleared so a late result does not try to show
		// a dialog on a dead activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means no swatch; the controls keep their background, but the text color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Uses the managed-dialog API: dialogs are created once per id and refreshed in
	 * onPrepareDialog on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner cancels the task and clears pendingItem. The dialog is
				// removed rather than dismissed, so the next request builds it anew.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dlg = progress;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
		}
		if (dlg != null) {
			return dlg;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its string is non-empty and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					View view = trackInfoView;
					TextView titleText = (TextView) view.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					{
						View artistTag = view.findViewById(R.id.artist_heading);
						View artistLine = view.findViewById(R.id.artist_line);
						TextView artistText = (TextView) view.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistTag != null) {
								artistTag.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistTag != null) {
								artistTag.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumTag = view.findViewById(R.id.album_heading);
						View albumLine = view.findViewById(R.id.album_line);
						TextView albumText = (TextView) view.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumTag != null) {
								albumTag.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumTag != null) {
								albumTag.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearTag = view.findViewById(R.id.year_heading);
						View yearLine = view.findViewById(R.id.year_line);
						TextView yearText = (TextView) view.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearTag != null) {
								yearTag.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearTag != null) {
								yearTag.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutCastTag = view.findViewById(R.id.shoutcast_heading);
						View shoutCastLine = view.findViewById(R.id.shoutcast_line);
						TextView shoutCastText = (TextView) view.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutCastTag != null) {
								shoutCastTag.setVisibility(View.VISIBLE);
							}
							if (shoutCastLine != null) {
								shoutCastLine.setVisibility(View.VISIBLE);
							}
							if (shoutCastText != null) {
								shoutCastText.setText(trackInfoShoutcast);
								shoutCastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutCastTag != null) {
								shoutCastTag.setVisibility(View.GONE);
							}
							if (shoutCastLine != null) {
								shoutCastLine.setVisibility(View.GONE);
							}
							if (shoutCastText != null) {
								shoutCastText.setVisibility(View.GONE);
							}
						}
					}
					{
						View descriptionTag = view.findViewById(R.id.description_heading);
						View descriptionLine = view.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionTag != null) {
								descriptionTag.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The saved scroll offset is applied through post so it runs after
								// the text has been laid out.
								final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionTag != null) {
								descriptionTag.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Chooses the info source: a live stream gets a StreamInfoTask, a bundled asset an
				// AssetInfoTask on its file descriptor, and anything else a MetadataTask on its
				// uri.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Stream info is fetched only when the uri differs from lastBadHtml;
						// otherwise the dialog shows the title and description without stream
						// status.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							final StreamInfoTask.ItemListener callback = new Radio157342StreamInfoListener(this, item);
							StreamInfoTask stask = new StreamInfoTask(callback);
							infoTask = stask;
							stask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.emptyStreamInfo());
						}
					} else {
						pendingItem = item;
						final TrackInfoCallback callback = new Radio157342TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask atask = new AssetInfoTask(callback);
							infoTask = atask;
							try {
								String path;
								String name = item.uri;
								// Example: with folder F and uri "a.mp3" the asset path is
								// "F/a.mp3"; an empty folder leaves just "a.mp3".
								String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + name;
								} else {
									path = name;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								atask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							MetadataTask dtask = new MetadataTask(callback);
							infoTask = dtask;
							dtask.execute(item.uri);
						}
					}
				} else {
					// A spinner prepared with no pending item, for example one restored after
					// recreation, is removed the same deferred way.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row that is being removed, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio157342");
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// No menu is built for an invalid row. The row index becomes each entry's item id, and the
		// action becomes its group id.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony hardware, as reported by isPhoneAvailable.
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Cases that break out of the switch still reach the final return true, so the event counts as
	 * handled even when the row or service was missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 is not a row position, so the item is passed to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem share = playlist.getItem(position);
					if (share != null) {
						share.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = share;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				// Each sound type first needs the system write-settings grant; with it,
				// setRingtoneWithPermission checks the storage permission next.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent i = null;
					AudioItem share = null;
					if (playlist != null) {
						share = playlist.getItem(position);
						if (share != null) {
							// The share text is built from the row's title, album, artist, year
							// and, if shareable, its uri; the app name is used when that text is
							// empty.
							String nowPlayingText = getNowPlayingText(share);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
						return true;
					}
				}
				break;
			// Only downloadable, non-live rows qualify. The play intent is wrapped in a
			// PendingIntent that the cache service fires after the download, carrying the playlist
			// id, manager prefix, title and a load intent so the service can rebuild this
			// playlist.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem share = playlist.getItem(position);
					if (share != null && share.isDownloadable() && !share.type.isLiveStream()) {
						// Separate IdGenerator values are used as request codes because
						// PendingIntents whose intents differ only in extras would otherwise be
						// the same one.
						int id = IdGenerator.next();
						Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio157342_PlaylistManager.getActionPrefix());
						String title = share.title;
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}
						Intent loadIntent = Radio157342_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILE);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the autoplay extras.
							if (cacheService != null) {
								cacheService.startDownload(share.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(DOWNLOAD_ACTION,
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", share.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio157342");
							return true;
						}
						// When no PendingIntent was obtained, the user is told the audio service
						// could not be started.
						Toast.makeText(Radio157342.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// Queueing goes straight to the bound service, or falls back to a DOWNLOAD
						// intent with autoplay false.
						if (cacheService != null) {
							cacheService.queueDownload(item1.uri);
							return true;
						}
						Intent downloadIntent = new Intent(DOWNLOAD_ACTION,
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item1.uri);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_SEEK:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio157342");
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = STREAM_PLAYER_TYPE;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case CONTEXT_MENU_CLEAR:
				// When the row is not current, progress is reset only if the cache service is
				// bound. The adapter is redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Clearing resets the cache entry's progress to 0. If the row is the current
					// track in the service, playback is stopped first.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = STREAM_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						// Deletion goes to the bound service, or falls back to a DELETE intent
						// sent to AudioCacheService.
						if (cacheService != null) {
							cacheService.deleteCache(item1.uri);
							return true;
						}
						Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item1.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this screen's playlist to the service and starts the current index, or 0
			// with no playlist, even if the service was playing another list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = STREAM_PLAYER_TYPE;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio157342");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves the track; otherwise only the
				// local current index moves, and the rows are redrawn to show it.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist it
				// starts from OFF.
				Playlist.RepeatMode ripeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (ripeat) {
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
	}


	/**
	 * Stores the request, then asks before opening the system screen for this package's
	 * write-settings grant. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, int track) {
		pendingType = type;
		pendingTrack = track;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingTrack = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Runs the second gate: without the storage permission it asks for it, using the sound type as
	 * request code, with a rationale dialog first when Android asks for one. With the permission
	 * it sets the sound at once and clears the pending request.
	 */
	private void setRingtoneWithPermission(final int type, int track) {
		pendingType = type;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is the request code, so the answer reaches the
								// matching case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio157342.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case CONTEXT_MENU_RINGTONE:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Android calls this method if the user responds to a permission request.
	// The request code tells which kind of sound was requested.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The pending request is cleared after every answer, granted or not, so a later unrelated
		// result cannot reuse it.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Back from the settings screen, a granted write-settings permission resumes the stored
	 * request, which then goes through the storage permission check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					setRingtoneWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share action is pinned to the toolbar when enabled. The refresh entry exists only when
	 * needRefresh is set, and a spinner that was deferred while the menu was missing starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Entries left unhandled are offered to the base class; the two shuffle entries set handled
	 * false on purpose, so the base class sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		String message;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry always just shows the "no current track" toast.
				message = getString(R.string.no_current_track);
				Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
				t.show();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				// Example: while the service plays "Song" from a shareable item with uri U, the
				// text is the listening_to string for "Song", a space, then U. With no service
				// track the playlist's current item is used, and the app name is the last
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, track);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(i);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first so it can be restored once the rebuilt
				// playlist arrives.
				savePositionState();
				refreshPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio157342");
				break;
			default:
				handled = false;
				break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Puts an empty playlist with this screen's folder, id and modes into the manager, then asks
	 * it to expand the resource arrays and save the result to PLAYLIST_SAVE_FILE. The outcome
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio157342_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio157342_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio157342_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio157342_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio157342_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio157342_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The manager loads PLAYLIST_SAVE_FILE only if it is younger than maxAgeMillisecs; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.action.LOAD",
				null, this, Radio157342_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylistState() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157342.PlaylistManager.action.SAVE",
				null, this, Radio157342_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		// The manager takes the playlist from setLoadedPlaylist, so it is set before the save
		// request is sent.
		Radio157342_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Brings a newly loaded playlist in line with the one the audio service is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist aps = audioService.getPlaylist();
			if (aps != null) {
				Playlist.prepare();
				// When the service still holds this screen's previous instance, index matching is
				// skipped and only the playback state is copied.
				if (aps != playlist) {
					if (!aps.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if its item matches the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by uri; if it is not found, the new list keeps its
					// index.
					int trackIndex = aps.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(aps.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = STREAM_PLAYER_TYPE;
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The view is looked up on first use because onCreate may run before the controls exist.
	 */
	private void setTimeText(String max) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(max);
		}
	}

	/**
	 * statusText is stored even when no title view exists, so the text is saved in the bundle and
	 * shown after recreation.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist accepts as this screen's.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when
	 * titleView is null, that is after playTrack or onStop reset it, so a title set by broadcast
	 * is not overwritten.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				// Callbacks are removed before posting so the runnable never runs twice at once.
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets the local index, then starts playback through the service's play action. Nothing plays
	 * when the adapter or service is missing or the row has no item.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter tha = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (tha != null) {
			// The item is fetched from the adapter, so before updateAdapter has run no track can
			// be started.
			item = tha.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = STREAM_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			titleView = null; // reset
			// If the service is not bound, the play intent doubles as the bind intent, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	} // playTrack

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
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
	 * Applies the mode to both the local and the service playlist, then stores it with commit,
	 * which writes synchronously. The toast appears only for a non-empty name, so the menu paths
	 * that pass null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String name) {
		Playlist aps = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		if (this.audioService != null) {
			aps = this.audioService.getPlaylist();
		}
		if (aps != null) {
			aps.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (name != null && name.length() > 0) {
			showToast(name);
		}
	}

	/**
	 * The service applies the mode through setRepeatMode, the local list gets it directly, and it
	 * is stored like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String name) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (name != null && name.length() > 0) {
			showToast(name);
		}
	}

	/**
	 * Example: active true while the service plays another screen's list becomes false, so play
	 * stays visible and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean active) {
		active = (active && isPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1 the color comes from the toolbar theme's primary color, and if no theme resolves,
	 * the last accent is kept. alternateColor is derived from the accent through the theme.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		alternateColor = accentColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			alternateColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Can be called from any thread: the fields are cleared at once, and the dialog work is posted
	 * to the main thread handler.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem newItem = item;
			final StreamInfo newInfo = info;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String status;
					// The comparison is by identity with StreamInfo.emptyStreamInfo(). Only that
					// instance counts as no data, and it leaves the status text blank.
					if (newInfo != null && newInfo != StreamInfo.emptyStreamInfo()) {
						String nl = System.getProperty("line.separator");
						// Example: item title "Radio" with stream song "Tune" gives "Radio", two
						// line breaks, then "Tune"; with no song title it is just "Radio".
						if (newInfo.getSongTitle().length() > 0) {
							trackInfoTitle = newItem.title + nl + nl + newInfo.getSongTitle();
						} else {
							trackInfoTitle = newItem.title;
						}
						// The stream status is five lines: online or offline (any non-zero online
						// counts as online), current and unique listeners, peak, maximum and
						// bitrate.
						status = getString(newInfo.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl + getString(R.string.metadata_current_listeners, newInfo.currentListeners, newInfo.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, newInfo.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, newInfo.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, newInfo.bitrate);
					} else {
						trackInfoTitle = newItem.title;
						status = "";
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = newItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(newItem.uri);
				} // run
			});
		}
	}

	/**
	 * Example: title "Song", album "A" and artist "B" give "Song (A, B)", with the uri appended
	 * after a space if the item is shareable. A row without a title uses its uri. The result is
	 * always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Below Android M the write-settings grant is not a runtime check, so it counts as given.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as a phone being present.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams and, on devices without
	 * telephony, the ringtone type are refused with a toast; otherwise SetRingtoneService receives
	 * the item, folder and type.
	 */
	private void setAsRingtone(int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}


	/**
	 * Without a refresh item the request is kept in startProgress, and onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean defer = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			defer = false;
		}
		startProgress = defer;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgress = false;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * position. A pending autoplay runs only when the service is stopped, or paused on another
	 * list.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio157342));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isCurrent;
			boolean permitted;
			if (autoPlayTrack >= 0) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				permitted = (audioService.isStopped() || (audioService.isPaused() && !isCurrent));
				// autoPlayTrack is cleared even when playback was not permitted.
				if (permitted) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlay) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				permitted = (audioService.isStopped() || (audioService.isPaused() && !isCurrent));
				if (permitted) {
					playTrack(0);
				}
			} else {
				// With no autoplay pending there is nothing more to do.
				return;
			}
			autoPlay = false;
		}
	}

	/**
	 * A named preferences file shared by every activity that uses this name, unlike
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and, when a playlist
	 * exists, its playback state and current index.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_STATE, playlist.playbackState.name());
						editor.putInt(PREF_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the message instead of
	 * stacking toasts.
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
	 * Returns "radio_event".
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Background pass that brings the cache service's entries in line with the files on disk and
	 * with the service's playback. It reads everything through owner, so owner must be set before
	 * execute, and onPostExecute redraws the rows if any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio157342 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// A file counts as existing only while NetworkState.isAvailable is true; otherwise
				// every existence check below is false.
				boolean streamingEnabled = NetworkState.isAvailable();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, a placeholder item stands in for the
					// current one in the comparison below.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int cnt = owner.playlist.size();
					for (int i = 0; (i < cnt) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemFile = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.cacheService.hasItem(itemFile)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(itemFile);
								// A flagged entry whose file is gone gets setFlag false; an
								// unflagged DOWNLOADED entry gets setFlag true if its file exists
								// and is reset to NONE if not.
								if (cacheItem.pinned) {
									boolean exists = streamingEnabled &&
											(owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists());
									if (!exists) {
										owner.cacheService.setFlag(itemFile, false);
										dirty = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = streamingEnabled &&
												(owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists());
										if (exists) {
											owner.cacheService.setFlag(itemFile, true);
										} else {
											owner.cacheService.setState(itemFile, CacheItem.CacheState.NONE);
										}
										dirty = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are queued again only when downloads are allowed
								// and the item is downloadable and not live.
								if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING entries that are not the service's
									// current item are marked STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
										owner.cacheService.setState(itemFile, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; a stopped service leaves its state alone.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(itemFile, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setState(itemFile, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(itemFile, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}  // for
				} else {
					// Without an audio service only the file existence checks run; playback states
					// are left as they are.
					int cnt = owner.playlist.size();
					for (int i = 0; (i < cnt) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemFile = item.uri;
							if (owner.cacheService.hasItem(itemFile)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(itemFile);
								if (cacheItem.pinned) {
									boolean exists = streamingEnabled &&
											(owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists());
									if (!exists) {
										owner.cacheService.setFlag(itemFile, false);
										dirty = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = streamingEnabled &&
												(owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(owner.cacheService.getCacheFilePath(cacheItem.fileName)).exists());
										if (exists) {
											owner.cacheService.setFlag(itemFile, true);
										} else {
											owner.cacheService.setState(itemFile, CacheItem.CacheState.NONE);
										}
										dirty = true;
									}
								}
							}
						}
					}  // for
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a Boolean; unboxing it gives dirty, and cancelled runs
			// never redraw.
			boolean dirty = (boolean) result;
			if (!isCancelled() && dirty) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
