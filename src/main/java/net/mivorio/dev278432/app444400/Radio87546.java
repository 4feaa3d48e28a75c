/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls that drive a bound
 * AudioService, and keeps each row's cache state in step with a bound AudioCacheService. onCreate
 * builds the playlist from resource arrays when it needs no expansion; otherwise it asks
 * Radio87546_PlaylistManager to load or expand it. The result comes back as a local broadcast,
 * while the Playlist object itself passes through the manager's static loaded-playlist slot.
 * onStart binds both services and registers three local receivers, and onStop undoes each of
 * these. Playback broadcasts change the UI only while the service is playing this activity's
 * playlist. Context menu groups lead to a track info dialog, setting a system sound through a
 * permission flow, sharing, and cache download actions.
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
 * The activity is the click listener for the transport buttons, and also the item and context menu
 * listener for the PlaylistAdapter that updateAdapter creates with this as its listeners.
 */
public class Radio87546 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Brings the cache state of every playlist item in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {

		/**
		 * doInBackground reads the outer activity's fields through this reference without a null
		 * check, so it must be assigned before execute.
		 */
		Radio87546 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Network state is read once per run, so every item in one pass is judged against
				// the same online and Wi-Fi values.
				boolean online = NetworkState.isAvailable();
				boolean wifi = NetworkState.isWifi();
				if (activity.audioService != null) {
					// When the service plays a different playlist, currentItem is
					// AudioItem.empty(), and active stays false, so the playing-state block
					// further down never runs for any item in this pass.
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop also ends early once the task is cancelled, which onStop does when
					// it leaves.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								// A pinned entry keeps its flag only while the device is online
								// and its cache file exists. For example, going offline with a
								// pinned item leads to setFlag(path, false) and a repaint.
								if (cacheItem.pinned) {
									if (!(online && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setFlag(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (online && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setFlag(path, true);
									} else {
										activity.cacheService.setState(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued entries are handed to queueDownload only on Wi-Fi, and
								// only for downloadable items that are not live streams. A PLAYING
								// or STREAMING entry that is not the service's current item is
								// reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (wifi && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the active playlist takes its state from the
							// player: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped player leaves that entry's state as it is.
							if (active && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the pinned and downloaded checks run. The
					// continue statements skip the changed flag for entries that need no update,
					// so changed is set only when the cache service was told something.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.pinned) {
									if (online && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setFlag(path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (online && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setFlag(path, true);
									} else {
										activity.cacheService.setState(path, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService unused = activity.cacheService;
			}
			// The flag is boxed because AsyncTask's raw Object result is cast back to Boolean in
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// This runs on the UI thread after the background pass. The whole list is redrawn only
			// when at least one entry changed and the task was not cancelled in the meantime.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Registered in onStart for the five PlaylistManager broadcasts. The playlist itself is not
	 * carried in the intent; it is read from Radio87546_PlaylistManager.getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so it compares the service's
				// playlist with the old one. The service is handed the new playlist only if it had
				// none or was playing the old one.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is always forced OFF on load. Shuffle is read while playlist still holds
				// the old object, so the previous shuffle mode carries over to the loaded
				// playlist.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio87546.this.getShuffleMode();
				Playlist loaded = Radio87546_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio87546.this.playlist);
					updateAdapter();
					// After a LOADED broadcast the freshly loaded playlist is written back to the
					// JSON file. The EXPANDED branch below skips this, because the expand request
					// already asked the manager to save afterwards.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						// Every path that gives the service this activity's playlist also sets
						// playerType to 3.
						audioService.playerType = 3;
					}
					updateUiFromService();
					// A service that is already paused on this playlist gets its blinking time
					// text back after the reload.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// If no saved playlist could be loaded, the playlist is rebuilt from the resource
			// arrays through an EXPAND request.
			if ("net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startRefreshService();
				return;
			}
			// Handled like LOADED, but without saving or refreshing the UI from the service. The
			// refresh spinner is stopped even when the manager has no playlist to hand over.
			if ("net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio87546.this.getShuffleMode();
				Playlist loaded = Radio87546_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio87546.this.playlist);
					updateAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no handling. For ERROR, the STATUS extra must name a
			// PlaylistStatus constant, or valueOf throws. Only ERROR_EXPANDING stops the refresh
			// spinner.
			if (!"net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio87546.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the five AudioService broadcasts, and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another playlist, so another
			// screen's playback never changes these controls.
			if (!Radio87546.this.isPlaylistActive()) {
				return;
			}
			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; Enum.valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {

					// When a new track starts preparing, its text is shown, the pause button
					// appears, blinking stops, and the seek bar and time go back to zero.
					case Preparing: {
						if (Radio87546.this.audioService != null) {
							Radio87546.this.setTrackTitle(Radio87546.this.audioService.getNowPlayingText());
						}
						Radio87546.this.updatePlayButtons(true);
						Radio87546.this.stopBlinking();
						if (Radio87546.this.seekBar != null) {
							Radio87546.this.seekBar.setProgress(0);
						}
						Radio87546.this.setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						Radio87546.this.resetProgress();
						Radio87546.this.updatePlayButtons(false);
						Radio87546.this.stopBlinking();
						// The title is cleared on stop unless it already shows the no_track text,
						// so that message stays visible after stopping.
						if (Radio87546.this.statusText != null && !Radio87546.this.statusText.equals(Radio87546.this.getString(net.mivorio.dev278432.app444400.R.string.no_track))) {
							Radio87546.this.setTrackTitle("");
						}
						break;
					}

					case Playing: {
						Radio87546.this.updateUiFromService();
						Radio87546.this.updatePlayButtons(true);
						Radio87546.this.stopBlinking();
						break;
					}

					case Paused: {
						Radio87546.this.updatePlayButtons(false);
						Radio87546.this.startBlinking();
						break;
					}

					default:
						break;
				}
				// The list is redrawn after every state change so each row can show the new
				// playback state.
				RecyclerView.Adapter adapter = Radio87546.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The time text is updated in both branches; the seek bar is moved only when it has
			// been looked up.
			if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio87546.this.seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					Radio87546.this.seekBar.setProgress(position);
					Radio87546.this.setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
				Radio87546.this.setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			// An empty text becomes the no_track string. A non-empty text that arrives while the
			// service is stopped blanks the title, unless the title already shows no_track.
			if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Radio87546.this.getString(net.mivorio.dev278432.app444400.R.string.no_track);
				} else if (Radio87546.this.audioService != null && Radio87546.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio87546.this.statusText != null && !Radio87546.this.statusText.equals(Radio87546.this.getString(net.mivorio.dev278432.app444400.R.string.no_track))) {
					text = "";
				}
				Radio87546.this.setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED needs no handling here. An ERROR broadcast puts its message in the
			// title area when the message is present.
			if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio87546.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	private static boolean enabled = true;

	/**
	 * Visibility for the next blink tick: true means the next tick shows the time text, and false
	 * means it hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
	 * means none. Whichever of onServiceConnected or updateAdapter first finds both a playlist and
	 * a service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate stores the value from AppInfo.getAppNameResId. The share paths pass
	 * that value back to AppInfo.getAppName.
	 */
	int themeColor = -1;

	/**
	 * Last toolbar color reported by onToolbarSwatchReady; it is also applied as the background of
	 * the music controls.
	 */
	private int toolbarColor;

	/**
	 * Created with the activity on the main thread. Task callbacks post their dialog changes
	 * through it so the dialogs are touched on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the lower-cased category plus a suffix, so "Radio" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String app = "Radio";
		return (app.toLowerCase() + "_event");
	}

	/**
	 * A named preferences file, so the shuffle and repeat choices stored under PLAYLIST_MODE and
	 * REPEAT_MODE are kept apart from this activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		String name = "net.mivorio.dev278432.app444400.AudioActivity";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Returns this playlist's mode, else the service's mode, else SEQUENTIAL. Every caller,
	 * including the shuffle toggle in onClick, sees the current mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Maps a RingtoneManager type to its display label for the storage and live stream toasts. Any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = net.mivorio.dev278432.app444400.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = net.mivorio.dev278432.app444400.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = net.mivorio.dev278432.app444400.R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Treats a missing TelephonyManager as having telephony. Only a phone type of NONE, as on a
	 * Wi-Fi-only tablet, returns false, which hides the ringtone menu entry and refuses ringtone
	 * requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true. From
	 * M on, the user grants it separately, and Settings.System.canWrite reports that grant.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Checks the disk on each call and is called from CacheSyncTask's background thread. It
	 * returns false when the cache service is not bound, or when the name is null or empty, before
	 * any file lookup.
	 */
	private boolean isCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * These flags gate both the context menu entries in onCreateTrackMenu and their handling in
	 * onContextItemSelected. As initialized, ringtone, notification and alarm are off and sharing
	 * is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	// Context menu group of the pending set-sound request
	private int pendingSoundType = -1;

	// Index of selected track
	private int pendingTrackIndex = -1;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop's unbind. It
	 * tells playTrack whether a new bind is needed.
	 */
	private boolean serviceBound = false;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set as soon as a bind is issued, so a second onStart before the connection arrives does not
	 * bind again. onStop resets it after unbinding.
	 */
	private boolean bindRequested = false;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
	 * null, because broadcasts and clicks can arrive before the connection.
	 */
	private AudioService audioService;

	/**
	 * Set in cacheConnection; CacheSyncTask and the cache menu actions fall back to service
	 * intents when it is null.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	private TrackInfoLoader loadingTask;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Created in onCreate and used without null checks by the receivers and click handlers.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. It may be swapped for the service's own Playlist object when both
	 * describe the same list, so index changes made by the service show here.
	 */
	private Playlist playlist;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * True when the track arrays must be expanded by the playlist manager. In that case onStop
	 * saves the playlist and onRestart may reload or re-expand it. It survives rotation through
	 * the bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * True on a fresh launch that did not come from the notification. Track 0 then starts once
	 * both the playlist and the service are ready, unless an explicit autoPlayTrack takes
	 * precedence.
	 */
	private boolean startPlayPending;

	/**
	 * ARGB with alpha 0xDF, roughly 87 percent opaque white, until applyThemeColors replaces it.
	 */
	private int iconColor = 0xDfffffff;

	private int tintColor = 0xDfffffff;

	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists in
	 * onCreate and restored from the bundle.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private boolean startProgressWhenReady;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts reach only receivers inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Does nothing until the layout manager exists. A NO_POSITION visible position is stored as 0. commit
	 * writes synchronously, so the values are on disk before the activity may be killed.
	 */
	private void savePlaybackState() {
		int listIndex = 0;
		int listPos;
		if (layoutManager != null) {
			listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos != RecyclerView.NO_POSITION) listIndex = listPos;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * The playlist is placed in the manager's static slot before the SAVE request starts, because
	 * the request carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.SAVE", null, this, Radio87546_PlaylistManager.class);
		String playlistName = "Radio87546_playlist.json";
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", playlistName);
		Radio87546_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when both sides exist and the service is playing a playlist that isSamePlaylist
	 * matches.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null) return false;
		if (playlist == null) return false;
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Cancelled and cleared in onStop so a pending pass does not touch the list after the activity
	 * stops.
	 */
	private CacheSyncTask syncTask;

	/**
	 * 24 * 60 * 60000 = 86,400,000 ms, which is 24 hours.
	 */
	private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60000;

	/**
	 * Merged into this activity's own cache file each time the cache service connects.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotationValue = -1;

	/**
	 * Asks the manager to read Radio87546_playlist.json. maxAge goes along in milliseconds under
	 * MAX_AGE_MILLISECS; onCreate passes 0 or the 24-hour limit, and onRestart passes the 24-hour
	 * limit.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.LOAD", null, this, Radio87546_PlaylistManager.class);
		String playlistName = "Radio87546_playlist.json";
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Both buttons get okListener, which tells them apart by the which argument; the cancel
	 * listener handles the back key or a touch outside the dialog.
	 */
	private void showPermissionDialog(String explanation,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True while dialog 2 is showing. The dialog's OK and cancel handlers clear it, and onCreate
	 * restores it so the info can be shown again after rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * The track info texts are shown by dialog 2, where onPrepareDialog hides each section whose
	 * string is null or empty. All of them are kept across rotation through the bundle.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * Scroll offset of the info dialog; onSaveInstanceState reads it from the live view, and
	 * onPrepareDialog restores it.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	/**
	 * Item whose info is being fetched for dialog 3. While it is non-null, a request is pending;
	 * it is saved as GettingTrackInfo so onCreate knows a request was under way.
	 */
	AudioItem infoItem;

	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Uri of the last live stream whose info fetch returned null; isNewBadHtml compares against it
	 * so the same failing stream is not queried again. It is volatile, so a write made by a task
	 * callback on another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text given to setTrackTitle, kept even when no view was found, and compared with
	 * no_track by the receiver. Saved as StatusText.
	 */
	private String statusText;

	/**
	 * Takes the service's playlist when it already holds a non-empty playlist for which
	 * isSamePlaylist is true, so index and state follow the service. Otherwise this playlist is
	 * handed to the service without auto-play. A pending explicit track wins over
	 * startPlayPending, and both pending flags are cleared after use.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, and audioService is checked for null below
			// before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateUiFromService();
			// Restores the blinking time text when the service was already paused on this
			// playlist.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					// Playback starts only when the service is stopped, or is paused on a
					// different playlist; a pause on this same playlist is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayPending = false;
					return;
				}
				if (startPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					startPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On each connect, requestMerge is called with the shared CACHE_FILE first, and switchCache
	 * with this activity's Radio87546_cache.dat second.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestMerge(CACHE_FILE);
			cacheService.switchCache("Radio87546_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// loadingTask is dropped together with the cache binding.
			loadingTask = null;
		}
	};

	/**
	 * Each tick flips the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its
	 * layout space, so the row does not jump.
	 */
	private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				TextView view;
				int vis;
				// When blinkOn is true this tick shows the text; the flag is then flipped, so
				// successive ticks alternate between showing and hiding it.
				if (blinkOn) {
					view = currentTimeView;
					vis = View.VISIBLE;
				} else {
					view = currentTimeView;
					vis = View.INVISIBLE;
				}
				view.setVisibility(vis);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the player position and posts itself again after 1000 ms while the service is playing,
	 * so the chain ends by itself once playback stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// It posts on the seek bar when one exists and on the time view otherwise. onStop
				// removes callbacks from both views, so either chain ends there.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * The time view is made visible after stopping, since the last blink tick may have left it
	 * INVISIBLE.
	 */
	private void stopBlinking() {
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily, because onStop clears the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(net.mivorio.dev278432.app444400.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is set only when
	 * trackTitleView is null, which holds after playTrack or onStop clears it; setTrackTitle then
	 * looks the view up again.
	 */
	private void updateUiFromService() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String currentTimeStr;
				int pos = audioService.getPosition();
				if (pos != -1) {
					currentTimeStr = TimeFormatter.format(pos);
				} else {
					currentTimeStr = "0:00";
				}
				setCurrentTimeText(currentTimeStr);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single update chain running when this method
					// is called repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// The buttons follow the real player state, whichever broadcast triggered the refresh.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are shown one at a time: pause only while playing on the active playlist,
	 * play in every other case, including playback of another playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean visible = false;
		if (playing && isPlaylistActive())
			visible = true;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, the spinner request is stored in
	 * startProgressWhenReady, and onCreateOptionsMenu starts it once the item is found.
	 */
	private void startRefreshAnimation() {
		boolean start = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			start = false;
		}
		startProgressWhenReady = start;
	}

	/**
	 * Clears the pending request too, so a later onCreateOptionsMenu does not start a spinner that
	 * was meant to be stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A null uri never counts as new. For example, with lastBadHtml "a", "b" is new and "a" is
	 * not.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		return (currentHtml != null && !currentHtml.equals(lastBadHtml));
	}

	/**
	 * -1 means no swatch color, so the icon color comes from the toolbar theme's primary color.
	 * The tint uses that theme's accent color, with iconColor as the fallback. The icons and texts
	 * of the controls are then recolored.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor != -1)
			iconColor = themeColor;
		else {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev278432.app444400.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		tintColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev278432.app444400.R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		ImageView playIcon = (ImageView)findViewById(net.mivorio.dev278432.app444400.R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(net.mivorio.dev278432.app444400.R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView currentTime = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		ImageView stopIcon = (ImageView)findViewById(net.mivorio.dev278432.app444400.R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds a share line. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
	 * with only album "B" it gives "Song (B)". A shareable item appends a space and its uri.
	 * Without a title the uri alone is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear) details = details + year;
					} else {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(net.mivorio.dev278432.app444400.R.string.listening_to, text);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a row position that no longer exists, are ignored.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87546");
	}

	/**
	 * The local index is set first so the row shows as current. Nothing is sent when the adapter
	 * has no item at that index or no service is bound.
	 */
	private void playTrack(final int trackIndex) {
		AudioItem item;
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) item = adapter.getItem(trackIndex);
		else item = null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes updateUiFromService rewrite the title for the new
			// track.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// The play intent doubles as the bind intent.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateUiFromService();
			}
		}
	}

	/**
	 * The mode goes to the local playlist and to the service's playlist, which may be the same
	 * object, and is stored under PLAYLIST_MODE. A toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl = null;
		if (audioService != null) pl = audioService.getPlaylist();
		if (pl != null) pl.shuffleMode = mode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * The service is told through its own setter, while the local playlist's field is set
	 * directly; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}

	/**
	 * Callers assign playlist to the new playlist first, so the identity check compares the
	 * service playlist with newPlaylist itself. When the service playlist differs from it but
	 * isSamePlaylist holds, the current index is carried over: the service index is kept if it
	 * still points at the service's current item, otherwise the current item is looked up in
	 * newPlaylist, first as an item and then by uri. An index of -1 or out of range leaves
	 * newPlaylist's index unchanged.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service index is 4 but the service's current item is not
					// item 4, the current item is looked up in newPlaylist. If it is found at 6,
					// newPlaylist's index becomes 6.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The playback state is copied whenever the service has a playlist, even when no
				// index was carried over.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service is handed newPlaylist in every case, including when it had no playlist,
			// except when isSamePlaylist failed above and the method returned.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * StreamInfo.emptyStreamInfo() is compared by reference. A real info gives the title, two line
	 * separators and the song title, plus a block of online status, listener counts, peak, max and
	 * bitrate lines. Artist, album and year are blanked because streams have none here.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		if (info != null && info != StreamInfo.emptyStreamInfo()) {
			String lf = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0 ? item.title + lf + lf + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? net.mivorio.dev278432.app444400.R.string.metadata_status_online
							: net.mivorio.dev278432.app444400.R.string.metadata_status_offline)).append(lf)
					.append(getString(net.mivorio.dev278432.app444400.R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lf)
					.append(getString(net.mivorio.dev278432.app444400.R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lf)
					.append(getString(net.mivorio.dev278432.app444400.R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lf)
					.append(getString(net.mivorio.dev278432.app444400.R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * The task and item are cleared before the post, so a later onPrepareDialog for dialog 3 does
	 * not treat this request as pending. The posted runnable closes the progress dialog, fills the
	 * fields, and opens dialog 2 at the top.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The text is stored in statusText even when the view is missing, so onSaveInstanceState and
	 * the receivers still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void showToast(String text) {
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

	/**
	 * The pending type and index are kept for onActivityResult, where request code 50 resumes the
	 * request. The positive button opens this package's system write-settings page; every other
	 * outcome clears the pending request.
	 */
	private void showWriteSettingsDialog(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(net.mivorio.dev278432.app444400.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The permission request code is the menu group (1 to 3), and onRequestPermissionsResult maps
	 * it back. Group 3 becomes ringtone type 4.
	 */
	private void setSoundWithPermission(final int soundType, final int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		// Without storage permission, the method returns while the request is still pending. The
		// grant result arrives in onRequestPermissionsResult under the menu group as request code,
		// either through the rationale dialog's OK button or by asking directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(net.mivorio.dev278432.app444400.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio87546.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			return;
		}
		switch (soundType) {
			case 1:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reached only when the permission was already granted, so the request is complete.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refuses in this order: storage not mounted, no playlist, invalid index, live stream, then a
	 * ringtone request on a device without telephony. Otherwise SetRingtoneService gets the item,
	 * the playlist folder and the type, and reports back with RINGTONE_SET or ERROR.
	 */
	private void startSetSoundService(int trackIndex, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(net.mivorio.dev278432.app444400.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(net.mivorio.dev278432.app444400.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An empty playlist with this folder, id and modes goes into the manager's static slot. The
	 * EXPAND request names the four resource arrays and the file to save to afterwards. The result
	 * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void startRefreshService() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87546_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		String prefsKey = "Radio87546/radio_playlist_444400_278432_87546";
		builder.folder = prefsKey;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist pl = builder.build();
		Radio87546_PlaylistManager.setLoadedPlaylist(pl);
		int res = net.mivorio.dev278432.app444400.R.array.Radio87546_track_files;
		int titleRes = net.mivorio.dev278432.app444400.R.array.Radio87546_track_titles;
		int descRes = net.mivorio.dev278432.app444400.R.array.Radio87546_track_descriptions;
		int typesRes = net.mivorio.dev278432.app444400.R.array.Radio87546_track_types;
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", res);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", titleRes);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descRes);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
		String playlistName = "Radio87546_playlist.json";
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and later only handed the new playlist. The list scrolls to the
	 * listIndex saved by savePlaybackState. A pending auto-play is then consumed under the same
	 * rule as in onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev278432.app444400.R.layout.audio_list_row_radio87546));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		boolean sameAs = false;
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlayPending) {
				sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
					playTrack(0);
				}
			}
			else {
				// Nothing is pending, so the flags are left as they are.
				return;
			}
			startPlayPending = false;
		}
	}

	/**
	 * The menu item id is the row position and the group id is the action: 6 is info, 1 to 3 are
	 * ringtone, notification and alarm, and 4 is share. onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(net.mivorio.dev278432.app444400.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(net.mivorio.dev278432.app444400.R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int resId = net.mivorio.dev278432.app444400.R.string.Radio87546_activity_title;
		return getString(resId);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(net.mivorio.dev278432.app444400.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * These are managed dialogs: showDialog builds each id once through onCreateDialog, then calls
	 * onPrepareDialog before every show. removeDialog(3) makes the next request for 3 build a
	 * fresh progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dlgId) {
		Dialog dialog;
		switch (dlgId) {

			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(net.mivorio.dev278432.app444400.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops the fetch and forgets the item, so
						// no result opens the info dialog afterwards.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}

			case 2: {
				int layoutResId = net.mivorio.dev278432.app444400.R.layout.audio_track_info;
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(layoutResId, null);
				int titleResId = net.mivorio.dev278432.app444400.R.string.track_info_dialog_title;
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(titleResId)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			default: {
				dialog = super.onCreateDialog(dlgId);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dlgId, Dialog dialog) {
		super.onPrepareDialog(dlgId, dialog);
		View w;
		TextView w1;
		// For dialog 2, each section (artist, album, year, stream info, description) has a
		// heading, a divider and a text. All three are shown when the text is non-empty and set to
		// GONE otherwise. An empty title shows track_has_no_title instead.
		if (dlgId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				w = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.title_text);
				w1 = (TextView) w;
				if (w1 != null) {
					String titleText = trackTitle;
					String title;
					if (titleText != null && titleText.length() > 0) {
						title = trackTitle;
					}
					else {
						title = getString(net.mivorio.dev278432.app444400.R.string.track_has_no_title);
					}
					w1.setText(title);
				}
				w = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.artist_heading);
				View w2 = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.artist_line);
				w1 = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (w != null) {
						w.setVisibility(View.VISIBLE);
					}
					if (w2 != null) {
						w2.setVisibility(View.VISIBLE);
					}
					if (w1 != null) {
						w1.setText(trackArtist);
						w1.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (w != null) {
						w.setVisibility(View.GONE);
					}
					if (w2 != null) {
						w2.setVisibility(View.GONE);
					}
					if (w1 != null) {
						w1.setVisibility(View.GONE);
					}
				}
				w = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.album_heading);
				w2 = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.album_line);
				w1 = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (w != null) {
						w.setVisibility(View.VISIBLE);
					}
					if (w2 != null) {
						w2.setVisibility(View.VISIBLE);
					}
					if (w1 != null) {
						w1.setText(trackAlbum);
						w1.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (w != null) {
						w.setVisibility(View.GONE);
					}
					if (w2 != null) {
						w2.setVisibility(View.GONE);
					}
					if (w1 != null) {
						w1.setVisibility(View.GONE);
					}
				}
				w = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.year_heading);
				w2 = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.year_line);
				w1 = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.year_text);
				if (this.trackYear != null && trackYear.length() > 0) {
					if (w != null) {
						w.setVisibility(View.VISIBLE);
					}
					if (w2 != null) {
						w2.setVisibility(View.VISIBLE);
					}
					if (w1 != null) {
						w1.setText(trackYear);
						w1.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (w != null) {
						w.setVisibility(View.GONE);
					}
					if (w2 != null) {
						w2.setVisibility(View.GONE);
					}
					if (w1 != null) {
						w1.setVisibility(View.GONE);
					}
				}
				w = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.shoutcast_heading);
				w2 = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.shoutcast_line);
				w1 = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (w != null) {
						w.setVisibility(View.VISIBLE);
					}
					if (w2 != null) {
						w2.setVisibility(View.VISIBLE);
					}
					if (w1 != null) {
						w1.setText(trackShoutcast);
						w1.setVisibility(View.VISIBLE);
					}
				}
				else {
					int visibility = View.GONE;
					if (w != null) {
						w.setVisibility(visibility);
					}
					if (w2 != null) {
						w2.setVisibility(visibility);
					}
					if (w1 != null) {
						w1.setVisibility(visibility);
					}
				}
				w = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.description_heading);
				w2 = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.description_line);
				w1 = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (w != null) {
						w.setVisibility(View.VISIBLE);
					}
					if (w2 != null) {
						w2.setVisibility(View.VISIBLE);
					}
					if (w1 != null) {
						w1.setText(trackDescription);
						w1.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (w != null) {
						w.setVisibility(View.GONE);
					}
					if (w2 != null) {
						w2.setVisibility(View.GONE);
					}
					if (w1 != null) {
						w1.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (dlgId == 3) {
			// Opening dialog 3 starts the fetch for infoItem. Live streams use StreamInfoTask,
			// assets use AssetInfoTask, and other items use MetadataTask. With no item, the
			// progress dialog is removed again.
			final AudioItem item = infoItem;
			if (item != null) {
				if (item.type.isLiveStream())  {
					if (isNewBadHtml(item.uri)) {
						infoItem = item;
						StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
							// The failed uri is kept when onStreamInfo(null) follows.
							public final void onError(String url, int code) {
							}

							public final void onStreamInfo(StreamInfo info) {
								if (info == null) {
									lastBadHtml = item.uri;
									infoTask = null;
									infoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
											}
										});
									}
								}
								else {
									showTrackInfoDialog(item, info);
								}
							}
						};

						StreamInfoTask info = new StreamInfoTask(listener);
						infoTask = info;
						info.execute(new String[]{item.uri});
						return;
					}
					// The same stream failed before, so the dialog opens with the item's own
					// fields and no stream data, instead of fetching again.
					StreamInfo emptyInfo = StreamInfo.emptyStreamInfo();
					showTrackInfoDialog(item, emptyInfo);
					return;
				}
				infoItem = item;
				// The file's tags come back as TrackInfo, which the track info listener shows as
				// artist, album and year.
				TrackInfoCallback metadataListener = new Radio87546TrackInfoListener(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetInfo = new AssetInfoTask(metadataListener);
					infoTask = assetInfo;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio87546/radio_playlist_444400_278432_87546";
						// For example, folder "Radio87546/radio_playlist_444400_278432_87546" and
						// uri "a.mp3" give "Radio87546/radio_playlist_444400_278432_87546/a.mp3".
						// A null or empty folder leaves the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						infoTask = null;
						infoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				MetadataTask metadataTask = new MetadataTask(metadataListener);
				infoTask = metadataTask;
				metadataTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Steps run in this order: inflate the controls, wire the buttons and the list, restore the
	 * saved fields, read the launch extras, and pick the playlist source. The controls must exist
	 * before the theme colors are applied at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(net.mivorio.dev278432.app444400.R.string.Radio87546_activity_title);

		ViewStub stub = (ViewStub)findViewById(net.mivorio.dev278432.app444400.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(net.mivorio.dev278432.app444400.R.layout.radio_controls);
			// View.NO_ID leaves the inflated layout's own id in place, so
			// onToolbarSwatchReady can still find music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(net.mivorio.dev278432.app444400.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(net.mivorio.dev278432.app444400.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(net.mivorio.dev278432.app444400.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		RecyclerView recycler = (RecyclerView)findViewById(net.mivorio.dev278432.app444400.R.id.recycler);
		recyclerView = recycler;
		recycler.setHasFixedSize(true);

		LinearLayoutManager layout = new LinearLayoutManager(this);
		layoutManager = layout;
		recycler.setLayoutManager(layout);

		if (themeColor == -1) {
			int color = AppInfo.getAppNameResId(this);
			themeColor = color;
		}

		// True when a track info request was pending at save time. Together with showingTrackInfo,
		// it makes the load pass 0 instead of the 24-hour age.
		boolean created = false;
		if (savedInstanceState != null) {
			boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The bundle keys, including "LastBad7Html", must match those written in
			// onSaveInstanceState exactly.
			String lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.lastBadHtml = lastBadHtml;
			AudioItem gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			this.infoItem = gettingTrackInfo;
			created = gettingTrackInfo != null;
			String trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackTitle = trackTitle;
			String trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackAlbum = trackAlbum;
			String trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackArtist = trackArtist;
			String trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackYear = trackYear;
			String trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackShoutcast = trackShoutcast;
			String trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackDescription = trackDescription;
			int trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = trackInfoScrollY;
			String statusText = savedInstanceState.getString("StatusText");
			this.statusText = statusText;
			if (statusText != null) setTrackTitle(statusText);
			boolean showAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			startProgressWhenReady = showAction;
			boolean refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.needRefreshAction = refreshAction;
			boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.playlistExpandable = expandable;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only when there is no saved state, so a rotation does not start the same track
			// again.
			int autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			this.autoPlayTrack = autoPlayTrack;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		boolean startPlay = false;
		if (savedInstanceState == null && !fromNotification) startPlay = true;
		startPlayPending = startPlay;

		// While the manager is still loading, the playlist will arrive by broadcast, so no new
		// request is made; the spinner is only restored if an expansion is under way.
		if (!Radio87546_PlaylistManager.isLoading(this)) {
			boolean expandable = Playlist.isExpandable(this,
					net.mivorio.dev278432.app444400.R.array.Radio87546_track_types,
					net.mivorio.dev278432.app444400.R.array.Radio87546_track_files);
			playlistExpandable = expandable;
			if (expandable) {
				needRefreshAction = true;
				long maxAge = 0;
				if (!showingTrackInfo && !created) {
					maxAge = MAX_PLAYLIST_AGE;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that needs no expansion is built directly from the four resource
				// arrays with the same folder, id and modes, and is shown at once without the
				// manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				String prefsKey = "Radio87546/radio_playlist_444400_278432_87546";
				builder.folder = prefsKey;
				Playlist.PlaylistBuilder resourceBuilder  = builder.withResources(this,
						net.mivorio.dev278432.app444400.R.array.Radio87546_track_files,
						net.mivorio.dev278432.app444400.R.array.Radio87546_track_titles,
						net.mivorio.dev278432.app444400.R.array.Radio87546_track_descriptions,
						net.mivorio.dev278432.app444400.R.array.Radio87546_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				Playlist pl = resourceBuilder.build();
				playlist = pl;
				updateAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this,
						net.mivorio.dev278432.app444400.R.array.Radio87546_track_types,
						net.mivorio.dev278432.app444400.R.array.Radio87546_track_files);
				this.playlistExpandable = expandable;
				needRefreshAction = expandable;
			}
			if (Radio87546_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout 	= (LinearLayout) findViewById(net.mivorio.dev278432.app444400.R.id.contentAdLayout);
		AdManager.attachBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotationValue = rotation;
		}

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(net.mivorio.dev278432.app444400.R.id.contentAdLayout));
	}

	/**
	 * The info task is cancelled and the service reference dropped; unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		progressTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist and the current index, or 0 without a playlist,
			// and does nothing while the service is not bound.
			if (id == net.mivorio.dev278432.app444400.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) index = playlist.getCurrentIndex();
					intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
					intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87546");
				}
			}
			else if (id == net.mivorio.dev278432.app444400.R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == net.mivorio.dev278432.app444400.R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == net.mivorio.dev278432.app444400.R.id.prev) {
				// With the service on this playlist, previous and next are sent to the player.
				// Otherwise only the local index moves, and the list is redrawn to mark the new
				// current row.
				if (isPlaylistActive()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == net.mivorio.dev278432.app444400.R.id.next) {
				if (isPlaylistActive()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == net.mivorio.dev278432.app444400.R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode
				// returns.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(net.mivorio.dev278432.app444400.R.string.audio_shuffle_is_on));
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(net.mivorio.dev278432.app444400.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == net.mivorio.dev278432.app444400.R.id.indicator_repeat) {
				// Without a playlist, the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				switch (mode) {

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev278432.app444400.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev278432.app444400.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev278432.app444400.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionHandled = true;
		int itemId = item.getItemId();

		switch (itemId) {

			case net.mivorio.dev278432.app444400.R.id.goto_current_track: {
				Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// The scroll position is saved before the playlist is rebuilt, so updateAdapter can
			// scroll back to it.
			case net.mivorio.dev278432.app444400.R.id.refresh: {
				savePlaybackState();
				startRefreshService();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87546");
				break;
			}

			// While the service has a track, the share text is the listening_to form of its
			// now-playing text, followed by the item's uri when it is shareable. Otherwise the
			// local current item is described. An empty result falls back to the app name.
			case net.mivorio.dev278432.app444400.R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(net.mivorio.dev278432.app444400.R.string.no_track))) {
						shareText = getString(net.mivorio.dev278432.app444400.R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(net.mivorio.dev278432.app444400.R.string.listening_to, AppInfo.getAppName(this, themeColor))
						: shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}

			case net.mivorio.dev278432.app444400.R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				// Returning false from the switch lets the base class also see the shuffle and
				// repeat items.
				optionHandled = false;
				break;
			}

			case net.mivorio.dev278432.app444400.R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				optionHandled = false;
				break;
			}

			case net.mivorio.dev278432.app444400.R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else optionHandled = false;
				break;
			}

			case net.mivorio.dev278432.app444400.R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else optionHandled = false;
				break;
			}

			case net.mivorio.dev278432.app444400.R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else optionHandled = false;
				break;
			}

			case net.mivorio.dev278432.app444400.R.id.stop: {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default: {
				optionHandled = false;
				break;
			}
		}

		if (!optionHandled) {
			optionHandled = super.onOptionsItemSelected(item);
		}

		return optionHandled;
	}

	/**
	 * The item id is the track index. Groups 1 to 4 and 6 come from onCreateTrackMenu, and the
	 * cache and playback groups 11 to 19 are handled here as well.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroup = item.getGroupId();
		switch (itemGroup) {

			// The info request is stored in infoItem, and showDialog(3) starts the fetch through
			// onPrepareDialog.
			case 6: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						selected.type.isLiveStream();
						infoItem = selected;
						showDialog(3);
					}
				}
				break;
			}

			case 1: {
				if (ringtoneAllowed) {
					// Write-settings access is secured first; its result in onActivityResult
					// continues into the storage permission step.
					if (canWriteSettings()) setSoundWithPermission(1, itemId);
					else showWriteSettingsDialog(1, itemId);
				}
				break;
			}

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) setSoundWithPermission(2, itemId);
					else showWriteSettingsDialog(2, itemId);
				}
				break;
			}

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) setSoundWithPermission(3, itemId);
					else showWriteSettingsDialog(3, itemId);
				}
				break;
			}

			// Shares the selected row's description, with the app name as fallback, and shows an
			// error toast when there is no playlist or the row has no item.
			case 4: {
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String nowPlaying = buildNowPlayingText(selected);
							String shareText = nowPlaying.length() == 0
									? getString(net.mivorio.dev278432.app444400.R.string.listening_to, AppInfo.getAppName(this, themeColor))
									: nowPlaying;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}

			case 11: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// Each PendingIntent gets its own IdGenerator request code, so the play
						// and load intents do not replace one another. When the download finishes,
						// the play intent restarts AudioService on this track with this playlist's
						// id.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
								Radio87546_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}
						Intent loadIntent = Radio87546_PlaylistManager.createLoadIntent(this, "Radio87546_playlist.json");
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingAutoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingAutoplay == null) {
							Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service starts the download directly. Otherwise a DOWNLOAD
						// intent carries the same uri and auto-play intent to the service.
						if (cacheService != null) {
							cacheService.startDownload(selected.uri, false, true, pendingAutoplay);
						}
						else {
							Intent download = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							download.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selected.uri);
							download.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
							download.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingAutoplay);
							startService(download);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio87546");
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(selected.uri);
							return true;
						}
						Intent download = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						download.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selected.uri);
						download.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
						startService(download);
					}
				}
				break;
			}

			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87546");
				break;
			}

			// Pause and stop apply only when the service plays this playlist and the row is its
			// current track; any other row is ignored.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Playback is reset only for this playlist's current track, while the cache progress
			// is reset whenever the cache service is bound.

			case 18: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						needRefresh = true;
					}
					else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteCache(selected.uri);
							return true;
						}
						Intent delete = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						delete.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selected.uri);
						startService(delete);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Share is pinned to the action bar. The refresh item is removed unless the playlist is
	 * expandable, and when kept it is stored so a remembered spinner request can start on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(net.mivorio.dev278432.app444400.R.menu.radio_list_options_menu, menu);
			if (shareMenuEnabled) {
				MenuItem item = menu.findItem(net.mivorio.dev278432.app444400.R.id.share);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (item != null) {
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						item.setIcon(net.mivorio.dev278432.app444400.R.drawable.ic_share_black_24dp);
					}
				}
			}
			else menu.removeItem(net.mivorio.dev278432.app444400.R.id.share);
			if (!needRefreshAction) {
				refreshMenuItem = null;
				menu.removeItem(net.mivorio.dev278432.app444400.R.id.refresh);
			}
			else {
				refreshMenuItem = menu.findItem(net.mivorio.dev278432.app444400.R.id.refresh);
				if (startProgressWhenReady) startRefreshAnimation();
			}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the menu groups passed by setSoundWithPermission, and group 3 becomes type
	 * 4. An empty grantResults or a value other than PERMISSION_GRANTED does nothing. The
	 * pending request is cleared either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 comes from the write-settings screen. If access is now granted and a request
	 * is pending, the flow continues into the storage permission check; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * -1 means no toolbar color, and the controls keep their background. music_controls can be
	 * found by id because onCreate inflated the stub with NO_ID.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(net.mivorio.dev278432.app444400.R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the screen leaves the foreground,
		// before it may be killed.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
	 * sync pass, unbinds both services, unregisters the three receivers, and stops the progress
	 * chains.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio87546_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// The cached views are dropped so they are looked up again after the next start, and the
		// title is rewritten then.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The scroll offset is read from the live dialog and stored only while the info dialog is
	 * showing; onCreate falls back to 0 without it.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (infoItem != null) {
			bundle.putParcelable("GettingTrackInfo", infoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binding uses the START action with player type 3. bindRequested prevents a second bind while
	 * one is still pending. The final UI refresh does nothing until the service has connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			String stateBroadcast = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter statusIntentFilter = new IntentFilter(stateBroadcast);
			stateBroadcast = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			statusIntentFilter.addAction(stateBroadcast);
			stateBroadcast = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_SAVED";
			statusIntentFilter.addAction(stateBroadcast);
			stateBroadcast = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			statusIntentFilter.addAction(stateBroadcast);
			stateBroadcast = "net.mivorio.dev278432.app444400.Radio87546.PlaylistManager.broadcast.ERROR";
			statusIntentFilter.addAction(stateBroadcast);
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
			}
		}
		updateUiFromService();
	}

	/**
	 * For expandable playlists the manager's stored status decides what happens: EXPANDED runs the
	 * expansion again, SAVED reloads with the 24-hour limit, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio87546_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startRefreshService();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

}
