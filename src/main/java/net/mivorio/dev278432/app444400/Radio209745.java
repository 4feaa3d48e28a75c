/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while an AudioCacheService keeps records of downloaded copies of the tracks. The
 * playlist is either built straight from resource arrays or, when expandable, loaded or expanded
 * by Radio209745_PlaylistManager. The manager's results arrive as local broadcasts in
 * PlaylistManagerReceiver and are then passed to the service and the adapter. onStart binds both
 * services and registers the three local receivers, and onStop undoes all of it, so service
 * callbacks and broadcasts reach the activity only between those two calls. Playback progress
 * comes back through AudioServiceReceiver and a one-second progressUpdater runnable, which update
 * the buttons, title, time text and seek bar, while row context menus open a track info dialog,
 * set ringtones after a permission chain, share tracks or drive cache downloads.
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
 * Serves as the click listener for the buttons wired in onCreate and as the item-click and
 * context-menu listener that PlaylistAdapter rows call back into; these roles lead into playTrack,
 * into intents for AudioService or into the context menu handler.
 */
public class Radio209745
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Request code of the ringtone, notification or alarm request in progress (1, 2 or 3), kept
	 * across the write-settings screen and the runtime permission dialog; -1 when none, and
	 * cancels, denials and completions reset it together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private String statusText;
	/**
	 * Holds the track index of the waiting request; -1 when none.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart; the intents and service fields set in this class
	 * use player type 3 directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when the binding connects and nulled only in onDestroy, so it can outlive an unbind;
	 * uses check it for null first or sit behind isPlayingPlaylist, which does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	// 0xDFFFFFFF until a theme or swatch colour is applied
	private int primaryColor = -536870913;
	/**
	 * The primary colour passed through the toolbar theme's accent lookup; it equals primaryColor
	 * when the toolbar_theme attribute does not resolve.
	 */
	private int toolbarAccentColor = -536870913;
	private Playlist playlist;
	/**
	 * A value of -1 asks for the primary colour of the toolbar_theme attribute's themed context,
	 * keeping the previous primaryColor when that attribute resolves to 0; any other value is used
	 * as given. The colour then tints the play, pause and stop icons with SRC_IN, which keeps each
	 * icon's shape but paints it in the colour, and colours the title and time text. Each view is
	 * null-checked because the controls come from a ViewStub that may not have inflated.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			this.primaryColor = accentColor;
		}
		toolbarAccentColor = primaryColor;
		final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
		}
		final ImageView playView = ((ImageView)findViewById(R.id.play));
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = ((ImageView)findViewById(R.id.pause));
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = ((TextView)findViewById(R.id.track_title));
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		final TextView timeView = ((TextView)findViewById(R.id.time_current));
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		final ImageView stopView = ((ImageView)findViewById(R.id.stop));
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * serviceBound is true only while connected; serviceBinding marks a bindService call in
	 * flight, so onStart does not bind a second time before the first connects. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker dialogHelper = new MivorioActivity.ParentChecker();
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Adopts the service that the binder's serviceReference points to, then refreshes the
		// controls. When the service already holds a non-empty playlist that isSamePlaylist
		// matches, the activity switches to the service's instance and gives it to the adapter so
		// both share one current index. When the service holds nothing, it receives the activity's
		// playlist instead, and a non-empty different playlist is left alone. Afterwards any
		// pending autoplay is run once.
		@Override public final void onServiceConnected(ComponentName what, IBinder what_again) {
			audioService = (AudioService) ((ServiceBinder) what_again).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				pauseTimeBlinker();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Computed before the field is swapped below, so the autoplay checks use whether
				// the service was already on this playlist when it connected.
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over the generic autoplay of track
				// 0, and the early return skips the second check.
				if (pendingAutoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(pendingAutoPlayTrack);
					}
					// Clearing both values here means refreshAdapter will not start the same
					// autoplay again when a playlist broadcast arrives later.
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName what) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Once the cache binder connects, the service is asked to merge the shared audio_cache.dat
		// file and then to switch to this activity's own cache file, in that order.
		@Override public final void onServiceConnected(ComponentName what, IBinder what_again) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) what_again).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio209745_cache.dat");
		}
		@Override public final void onServiceDisconnected(ComponentName what) {
			// trackInfoLoader is dropped along with the cache connection.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * These switches gate both the entries added in onCreateTrackMenu and their handlers in
	 * onContextItemSelected; with the values set here, share is the only one of the four
	 * switchable entries that is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether the share action in the options menu is pinned to the toolbar or removed.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise
	 * getCacheFilePath maps the name to a path and the file's existence on disk decides.
	 */
	private boolean isCacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(android.content.Context context, Intent intent) {
		}
	}
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
	 * current playlist with repeat OFF and the current shuffle mode, then push it to the service
	 * and the adapter. NOT_LOADED starts an expansion from resources, and ERROR only stops the
	 * refresh spinner when the expansion failed. PLAYLIST_SAVED is registered in onStart but has
	 * no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(android.content.Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced below, so isSamePlaylist compares the service's
				// list with the old one. It is true when the service has no list or still plays
				// the old one, which is then swapped for the new one.
				final boolean needsSetPlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist));
				// getDefaultPlaylistMode still reads the old playlist field at this point, so a
				// reload keeps the shuffle mode the user had, while repeat is always reset to OFF.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist newPlaylist = Radio209745_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter redraws. Only the LOADED branch
					// saves, because expandPlaylist asks the manager to save an expansion itself
					// through SAVE_AFTER_EXPANDING.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					// needsSetPlaylist is false whenever audioService was null, so this call only
					// runs with a service.
					if (needsSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						pauseTimeBlinker();
					}
				}
			} else if ("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so the list is rebuilt from the resource
				// arrays; the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as in the LOADED branch, taken before playlist is replaced.
				final boolean needsSetPlaylist = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				final Playlist newPlaylist = Radio209745_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (needsSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not the manager had a playlist, so the spinner does not stay on
				// after an expansion reply.
				stopRefreshAnimation();
			} else if ("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, which throws for a name that is not a
				// PlaylistStatus constant; saving and loading errors are ignored, and only
				// ERROR_EXPANDING stops the spinner.
				final String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
	/**
	 * Hands newPlaylist to the service and carries over the service's position when it plays
	 * another copy of the same playlist. If the service's list is another object and
	 * isSamePlaylist says it is a different playlist, the method returns without touching the
	 * service. A service with no playlist simply receives the new one, and each path that reaches
	 * the end sets player type 3.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the field before calling, so this compares the service's list
				// with the new object; when they are the same object the index is already right
				// and only the playback state is copied.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the old list's index while it still points at the item the service
					// plays; otherwise the service's item is looked up in the new list, first with
					// indexOf and then by uri. Example: the old list reports -1 and the service's
					// item sits at position 6 of the new list, so 6 is used.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
					// An index that was not found (-1) or is out of range leaves the new list's
					// own current index alone.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's current PlaybackState into the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Track index from the "AutoPlayTrack" launch extra on a fresh start, -1 otherwise; whichever
	 * of onServiceConnected and refreshAdapter first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(android.content.Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Applies AudioService broadcasts to the controls. Nothing is done unless the service is
	 * playing this activity's playlist, so broadcasts about another playlist leave the screen as
	 * it is.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(android.content.Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant; a missing or
				// unknown name throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Playing refreshes title and time, shows pause instead of play, and calls
					// blinker.start() with the time made visible.
					case Playing:
						updatePlaybackUi();
						updateControlVisibility(true);
						resetTimeBlinker();
						break;
					// Paused shows play and stops the blinker, leaving the time view in whatever
					// visibility the last tick gave it.
					case Paused:
						updateControlVisibility(false);
						pauseTimeBlinker();
						break;
					// Stopped zeroes the seek bar and time text and shows play.
					case Stopped: {
						resetSeekBar();
						updateControlVisibility(false);
						resetTimeBlinker();
						// A real title is blanked on stop, but the "no track" string is left
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the service's now-playing text, the pause button and zeroed
					// progress before the first position arrives.
					case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlVisibility(true);
							resetTimeBlinker();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						}
						break;
					default:
						break;
				}
				// Each state change redraws all rows so the row of the current track reflects the
				// new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is looked up only by resetSeekBar and is cleared in onStop, so either
				// branch may run; both format the position with TimeFormatter.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text falls back to the "no track" string.
				String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						// While the service is stopped and a real title is showing, new text
						// blanks the title instead, the same rule the Stopped case applies.
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR: the first clause excludes TRACK_CHANGED, which is
				// registered but changes nothing here, and the second requires ERROR. A null
				// message leaves the title as it was.
				final String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; otherwise the tapped
	 * row is played and a Radio/Play analytics event is logged.
	 */
	@Override public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio209745");
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio209745_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * Flipped on each blinker tick; true means the next tick shows the time view, false means it
	 * hides it.
	 */
	private boolean timeToggle = false;
	/**
	 * Created on the activity's thread, so runnables posted to it from background callbacks run on
	 * the UI thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Reads the service's position once a second while it plays, and a position of -1 shows
	 * "0:00". The runnable reposts itself only while isPlaying is true, so the chain ends on pause
	 * or stop. updatePlaybackUi restarts it and onStop removes it from both views it can be posted
	 * on.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * The pause button shows only when bUpdateService is true and the service is on this playlist,
	 * and the play button shows in the other cases. Example: the Paused broadcast passes false, so
	 * play appears even though the same playlist is loaded.
	 */
	private void updateControlVisibility(boolean bUpdateService) {
		final boolean playing = bUpdateService && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Each tick toggles the time view between VISIBLE and INVISIBLE; INVISIBLE keeps the view's
	 * space, so the layout does not shift.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (timeToggle) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeToggle = !timeToggle;
			}
		}
	});
	/**
	 * Does nothing until setTimeText has found the time view, so the blinker is not started before
	 * that view exists.
	 */
	private void resetTimeBlinker() {
		if (blinker != null && timeCurrentView != null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	private void pauseTimeBlinker() {
		if (blinker != null) {
			blinker.stop();
		}
	}
	/**
	 * Looks the seek bar up lazily, since the control layout may not contain one, and sets the
	 * time text to "0:00" in both cases.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	/**
	 * Display rotation read in onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Reconciles the cache service's per-track records with files on disk and with what
	 * AudioService is playing, off the UI thread, and redraws the list only if something changed.
	 * activity must be set before execute, because doInBackground reads all its state through it.
	 */
	final class CacheSyncTask extends AsyncTask<java.lang.Object, java.lang.Object, java.lang.Object> {
		Radio209745 activity;
		@Override protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network state is read once per run, and the cache checks below all use these two
				// values.
				final boolean isWifi = NetworkState.isWifi();
				final boolean isConnected = NetworkState.isAvailable();
				if (activity.audioService != null) {
					// When the service is on another playlist, the comparison target for isSameAs
					// is AudioItem.empty() rather than the service's item.
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked for each item so that onStop's cancel(true) ends the loop early.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String audioUri = item.uri;
						final boolean isPlaying = item.isSameAs(playingItem);

						// Only tracks the cache service knows get the pin and download checks; the
						// playback-state update further down runs for each track.
						if (activity.audioCacheService.hasItem(audioUri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
							// A pinned track keeps its flag only when its file is found, and
							// without Wi-Fi isCached is always false. Example: a pinned track on
							// mobile data with its file on disk still has the flag cleared.
							if (cacheItem.pinned) {
								final boolean isCached = isWifi ? activity.isCacheFileExists(cacheItem.fileName) : false;
								if (!isCached) {
									activity.audioCacheService.setFlag(audioUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded, unpinned track is flagged when its file exists and
								// Wi-Fi is on, and is otherwise reset to NONE; either outcome
								// counts as a change.
								final boolean isCached = isWifi ? activity.isCacheFileExists(cacheItem.fileName) : false;
								if (!isCached) {
									activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setFlag(audioUri, true);
								}
								changed = true;
							}
							// Taken from the cacheItem fetched above.
							final CacheItem.CacheState state = cacheItem.state;
							// A queued download is queued again only with a connection and only
							// for downloadable, non-live items.
							if (isConnected && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A track marked PLAYING or STREAMING that is not the one the
								// service is playing from this playlist is moved to STOPPED.
								if (!playlistIsPlaying || !isPlaying) {
									activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING depending on
						// isStreaming, or PAUSED; when the service is stopped, this track's state
						// is left as it is.
						if (playlistIsPlaying && isPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the pin and download checks run.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String audioUri = item.uri;

						if (activity.audioCacheService.hasItem(audioUri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
							if (cacheItem.pinned) {
								final boolean isCached = isWifi ? activity.isCacheFileExists(cacheItem.fileName) : false;
								if (!isCached) {
									activity.audioCacheService.setFlag(audioUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean isCached = isWifi ? activity.isCacheFileExists(cacheItem.fileName) : false;
								if (!isCached) {
									activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setFlag(audioUri, true);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed for the Object result type; onPostExecute unboxes it.
			return new Boolean(changed);
		}
		@Override protected final void onCancelled() { }
		/**
		 * A cancelled task never redraws, even if the background pass found changes.
		 */
		@Override protected final void onPostExecute(Object result) {
			final boolean updateAdapter = (Boolean)result;
			if (!isCancelled()) {
				if (updateAdapter) {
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
	private CacheSyncTask cacheSyncTask;
	/**
	 * Looks the time view up on first use and caches it; onStop keeps this reference, unlike the
	 * seek bar and title views.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	/**
	 * View of the track info dialog created in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoDialogView;
	/**
	 * The trackInfo fields hold the dialog's content; onSaveInstanceState saves them and onCreate
	 * restores them, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched, and the task fetching it. Both are cleared when the
	 * fetch reports back, is cancelled or fails, and pendingItem is saved so a recreated activity
	 * knows a fetch was running.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * True from the moment dialog 2 is filled until OK or cancel; onPrepareDialog leaves the view
	 * untouched while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri compared in isNewBadHtml; it is saved and restored across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Shows stream info for a live item. The pending fields are cleared at once, and the rest is
	 * posted to the UI thread, which removes the progress dialog, fills the trackInfo fields and
	 * shows dialog 2. Example: item title "Jazz" and song title "Blue" give "Jazz", two line
	 * separators, then "Blue".
	 */
	void fetchTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() { @Override public final void run() {
				removeDialog(3);
				// Null or the shared empty info shows only the item's title and hides the
				// statistics section.
				if (info == null || info == StreamInfo.emptyStreamInfo()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					final String CR = System.getProperty("line.separator");
					StringBuilder sb = new StringBuilder();
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + CR + CR + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// Five lines joined by the platform line separator: online or offline status,
					// current and unique listeners, peak listeners, maximum listeners, then
					// bitrate.
					sb.append(getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(CR).append(
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(CR).append(
							getString(R.string.metadata_peak_listeners, info.peakListeners)).append(CR).append(
							getString(R.string.metadata_max_listeners, info.maxListeners)).append(CR).append(
							getString(R.string.metadata_bitrate, info.bitrate));
					trackInfoShoutcast = sb.toString();
				}
				// Stream info has no artist, album or year, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}});
		}
	}
	/**
	 * True for any non-null uri other than lastBadHtml, so while lastBadHtml is null every live
	 * item with a uri passes.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * Builds the share text for an item. Example: title "Song", album "Live", no artist and year
	 * "1999" give "Song (Live, 1999)", and a shareable item then gets a space and its uri
	 * appended. With no title only the uri is used, and a null item leaves the link empty. The
	 * result is always passed through the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String link = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Only the parts present appear, separated by commas, in album, artist, year
				// order.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				link = title;
				if (item.isShareable()) {
					if (link.length() > 0) {
						link += " ";
					}
					link += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				link = item.uri;
			}
		}
		return getString(R.string.listening_to, link);
	}
	/**
	 * Play hands the playlist to the service and sends the current index, while pause and stop
	 * only send intents. Previous and next go through the service when it plays this playlist and
	 * otherwise only move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A missing playlist sends index 0; a playlist with no current track sends
					// whatever getCurrentIndex reports.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playAction.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
					playAction.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					startService(playAction);
					getEventKey();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio209745");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseAction);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAction);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingPlaylist being true also means audioService is non-null for the intent
				// below.
				if (isPlayingPlaylist()) {
					final Intent prevAction = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevAction);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent nextAction = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextAction);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// getDefaultPlaylistMode returns the playlist's own mode when there is one, so the
				// toggle flips the mode the playlist holds.
				if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Without a playlist the cycle starts as if OFF, so the first tap asks for
				// ONE_TRACK.
				final Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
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
	}
	protected RecyclerView recyclerView;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * playlistExpandable means the playlist goes through the manager instead of being built from
	 * resources in onCreate; needRefreshAction keeps the refresh menu item; progressRunning
	 * records a spinner asked for before the refresh item existed, which onCreateOptionsMenu then
	 * starts.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean progressRunning;
	protected LinearLayoutManager layoutManager;
	/**
	 * True on a fresh launch not opened from a notification; track 0 is played once both a
	 * playlist and the service are available, and the flag is then cleared.
	 */
	private boolean autoPlayPending;
	private void showConfirmDialog(String message, Dialog.OnClickListener okListener, Dialog.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Below Android 6.0 (API 23) there is no runtime write-settings check, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}
	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. Declining, dismissing or cancelling clears both pending values; accepting starts
	 * that screen with request code 50, and onActivityResult continues the chain.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case Dialog.BUTTON_POSITIVE: {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
					startActivityForResult(intent, 50);
					break;
				}
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
			}
		}}, new Dialog.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}});
	}
	/**
	 * Remembers the request so a later permission result can finish it. pendingTrackIndex holds
	 * the track index.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the storage permission the request code doubles as the permission request code,
		// so onRequestPermissionsResult maps it back to a ringtone type; the pending values stay
		// set until then.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							// pendingRequestCode was set at the top of this method, so it equals
							// requestCode here.
							ActivityCompat.requestPermissions(Radio209745.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}}, new Dialog.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Request codes map to type constants: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
				// 3 to TYPE_ALARM, whose value is 4. The work starts at once, so the pending
				// values are cleared right after.
				case 1:
					setRingtone(trackIndex, TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Maps a type constant to its display name; any value other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the track is not live and, for TYPE_RINGTONE, the device has a phone radio; each
	 * failure shows its own toast. When all pass, SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && ringtoneType == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the file name and the
	 * given maximum age in milliseconds; its replies are handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent playlistLoadAction = new Intent("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.LOAD", null, this, Radio209745_PlaylistManager.class);
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio209745_playlist.json");
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(playlistLoadAction);
	}
	/**
	 * Stores the first fully visible row (0 when none is) in this activity's private preferences,
	 * where refreshAdapter reads it back to restore the scroll position, together with the
	 * playlist's state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	/**
	 * Id 2 builds the track info alert around an inflated view kept in trackInfoDialogView, and OK
	 * and cancel both clear showingTrackInfo. Id 3 builds an indeterminate progress dialog whose
	 * cancel stops the running fetch. Contents are filled in onPrepareDialog, which runs before
	 * each showing.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoDialogView)
						.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }})
						.setOnCancelListener(new Dialog.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }})
						.create();
				break;
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling only acts while a task is pending; cancel(true) also interrupts the
				// worker, and removeDialog drops the dialog so it is rebuilt next time.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}});
				result = progress;
				}
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}
	/**
	 * Sets the playlist's current index, then plays only if the adapter has an item at that
	 * position and the service is bound. The playlist goes to the service with autoplay off, and
	 * the play intent carries the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playAction.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
				startService(playAction);
				// Clearing the cached title view makes updatePlaybackUi set the title again, since
				// it only does so when this reference is null.
				trackTitleView = null;
				// If the service is not connected yet, binding with the same intent lets
				// onServiceConnected refresh the controls; otherwise they are refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playAction, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	/**
	 * Fills dialogs before they show. For id 2, each of artist, album, year, statistics and
	 * description shows its heading, divider and text only when its value is non-empty. For id 3
	 * it starts the fetch for pendingItem, whose result later replaces the progress dialog with
	 * dialog 2.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Also skips refilling when the dialog is shown again after OK or cancel has cleared the
		// flag.
		if (id == 2) {
			if (!this.showingTrackInfo) {
				return;
			}
			final View trackInfoView = this.trackInfoDialogView;
			if (trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string.
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll happens after the dialog lays out its text;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// Live streams are queried for stream info unless their uri equals lastBadHtml, in
				// which case the dialog opens at once with the empty info.
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						final StreamInfoTask streamTask = new StreamInfoTask(new Radio209745StreamInfoListener(this, pendingItem));
						pendingTask = streamTask;
						streamTask.execute(new String[]{pendingItem.uri});
					} else {
						fetchTrackInfo(pendingItem, StreamInfo.emptyStreamInfo());
					}
				} else {
					this.pendingItem = pendingItem;
					// Shared by the asset and metadata paths; it clears the pending fields, then
					// on the UI thread removes the progress dialog and shows dialog 2 with the tag
					// values.
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override public void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							Radio209745.this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() { @Override public final void run() {
									removeDialog(3);
									// An empty tag title falls back to the item's title, and the
									// description comes from the item. Without tags, artist, album
									// and year are blank.
									trackInfoTitle = info != null && info.title.length() > 0 ? info.title : pendingItem.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}});
							}
						}
					};
					// Bundled assets are opened through an AssetFileDescriptor; other items are
					// read by MetadataTask from their uri.
					if (pendingItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String uri = pendingItem.uri;
							// The item's uri is relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3", while an empty folder
							// leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : "Radio209745/radio_playlist_444400_278432_209745";
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (final IOException e) {
							// openFd throws IOException when the asset does not exist, and this
							// path clears the pending fetch and removes the progress dialog.
							e.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() { @Override public final void run() {
									removeDialog(3);
								}});
							}
						}
					} else {
						final MetadataTask metadataTask = new MetadataTask(listener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is removed right away.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected reads back. An
	 * invalid position adds nothing.
	 */
	@Override public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone also needs a phone radio, the same check setRingtone makes.
		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	@Override public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position stored by onCreateTrackMenu; -1 is passed on to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Setting pendingItem before showDialog(3) lets onPrepareDialog start the fetch for
			// this track.
			case 6: {
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						playItem.type.isLiveStream();
						pendingItem = playItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Ringtone, notification and alarm share one chain: the write-settings permission
			// first where it is missing, then storage, then setRingtone with the matching type.
			// Each case returns true whether or not its switch allowed it.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			case 4: {
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(trackIndex);
							if (playItem != null) {
								String trackUri = getNowPlayingText(playItem);
								// Falls back to the app name when the built text is empty.
								if (trackUri.length() == 0) {
									trackUri = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, trackUri);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
				}
				return true;
			// Starts a download that plays the track when it is done. The play intent carries the
			// index, player type 3, playlist id, the manager's action prefix, the title and a
			// PendingIntent that reloads the playlist file, and is itself wrapped in a
			// PendingIntent. Fresh IdGenerator request codes keep these PendingIntents distinct
			// from earlier ones, and only downloadable, non-live tracks qualify.
			case 11: {
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						int startListenId = IdGenerator.next();
						final Playlist autoPlayPlaylist = playlist;
						final String title = playItem.title;
						Intent autoPlay = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
						autoPlay.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
						autoPlay.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						if (autoPlayPlaylist != null) {
							autoPlay.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						}
						autoPlay.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio209745_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlay.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio209745_PlaylistManager.createLoadIntent(this, "Radio209745_playlist.json");
						autoPlay.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						// A null PendingIntent stops here with an error toast before any download
						// starts.
						PendingIntent pendingAutoPlay = PendingIntent.getService(this, startListenId, autoPlay, 0);
						if (pendingAutoPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent starts the service with the same autoplay data.
						if (audioCacheService != null) {
							audioCacheService.startDownload(playItem.uri, false, true, pendingAutoPlay);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingAutoPlay);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio209745");
					}
				}
				return true;
			}
			// Queues a download with no autoplay, through the bound service or, when unbound, a
			// start intent.
			case 12: {
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(playItem.uri);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						audioCacheService.cancelDownload(playItem.uri);
					}
				}
				return true;
			// Both groups play the row the same way a tap does.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio209745");
				return true;
			// Pause and stop apply only to the row that is the current track of the playlist the
			// service is playing; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseAction);
				}
				return true;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAction);
				}
				return true;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the service's list playback is also stopped. In both branches the
					// cache progress of the track's uri is reset to 0 and the rows redraw.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached copy through the bound service or, when unbound, with a DELETE
			// intent.
			case 19: {
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(playItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * The share action is pinned or removed by shareMenuEnabled. The refresh item is kept only
	 * when needRefreshAction is set, and if an expansion started before the menu existed,
	 * progressRunning starts its spinner now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	private MenuItem refreshMenuItem;
	/**
	 * Items handled here return true; anything that leaves result false is also passed to the
	 * superclass, whose answer is returned. The shuffle items always do both, and the repeat items
	 * fall through only when there is no playlist.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			// There is no jump to the current track on this screen; the item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAction);
				}
				break;
			case R.id.refresh: {
				// Saves the scroll position before expanding, so refreshAdapter restores it when
				// the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio209745");
			}
			break;
			case R.id.share: {
				String trackUri = "";
				// With a track in the service, the text is its now-playing title plus, for a
				// shareable item, its uri. Example: title "News" and uri "u" give the listening_to
				// text for "News", a space, then "u". Otherwise getNowPlayingText describes the
				// playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackUri = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (trackUri.length() > 0) {
							trackUri += " ";
						}
						trackUri += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem currentItem = playlist.getCurrentItem();
						trackUri = getNowPlayingText(currentItem);
					}
				}
				// An empty result falls back to the app name.
				if (trackUri.length() == 0) {
					trackUri = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				final Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackUri);
				startActivity(share);
			}
			break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			if (!super.onOptionsItemSelected(item)) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Codes 1 to 3 set the ringtone, notification or alarm for the stored track when the first
	 * result is granted, and a denial does nothing. Other codes go to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex is the track index stored when the request started.
					setRingtone(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for each code, so a later result cannot act on an old track.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onUserLeaveHint() { }
	/**
	 * Type values sent to SetRingtoneService; alarm is 4, not 3, so request code 3 is mapped to it
	 * explicitly.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;
	/**
	 * Rebuilds the playlist from resource arrays through the manager. The manager is first given a
	 * playlist built from only the folder, automatic source, current shuffle mode, repeat OFF and
	 * the class name as id. The EXPAND intent then names the files, titles, descriptions and types
	 * arrays and asks for the result to be saved, and the reply comes as PLAYLIST_EXPANDED or
	 * ERROR, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent playlistLoadAction = new Intent("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio209745_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio209745/radio_playlist_444400_278432_209745";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio209745_PlaylistManager.setPlaylist(builder.build());
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio209745_track_files);
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio209745_track_titles);
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio209745_track_descriptions);
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio209745_track_types);
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio209745_playlist.json");
		playlistLoadAction.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistLoadAction);
		startRefreshAnimation();
	}
	/**
	 * Replaces the refresh item's icon with an indeterminate progress view.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		// remembered until the menu item exists
		progressRunning = refreshMenuItem == null;
	}
	/**
	 * Restores the refresh icon and forgets any remembered spinner request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}
	/**
	 * The playlist is handed over with Radio209745_PlaylistManager.setPlaylist before the SAVE
	 * intent is sent, since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent action = new Intent("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.SAVE", null, this, Radio209745_PlaylistManager.class);
		action.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio209745_playlist.json");
		Radio209745_PlaylistManager.setPlaylist(playlist);
		startService(action);
	}
	/**
	 * Prefers the playlist's own mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode defaultMode = null;
		if (defaultMode == null) {
			if (playlist != null) {
				defaultMode = playlist.shuffleMode;
			} else if (audioService != null) {
				defaultMode = audioService.getShuffleMode();
			} else {
				defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return defaultMode;
	}
	/**
	 * True only when both exist and the service holds the same playlist as this screen; most
	 * controls choose between service intents and local changes on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Binds AudioService with a START intent unless it is bound or binding, binds the cache
	 * service unless bound, and registers the three local receivers if they are not registered,
	 * then refreshes the controls. The receivers are created here because onStop unregisters and
	 * nulls them.
	 */
	@Override protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent start = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			start.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			this.bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// While the service is not yet connected this does nothing; onServiceConnected repeats it.
		updatePlaybackUi();
	}
	/**
	 * Acts only when the service is on this playlist. With a track it shows the time and, while
	 * playing, restarts progressUpdater; without one the time reads "0:00". Button visibility
	 * follows isPlaying.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			final boolean hasCurrentItem = audioService.hasTrack();
			if (hasCurrentItem) {
				// The title is only set when no title view is cached, which is after onStop or
				// playTrack cleared it; broadcasts keep it current otherwise.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a single progressUpdater chain running.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}
	/**
	 * The text is also kept in statusText, which the stop checks compare with the "no track"
	 * string and onSaveInstanceState stores.
	 */
	private void setTrackTitle(String trackUri) {
		statusText = trackUri;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackUri);
		}
	}
	/**
	 * Returns "radio_event".
	 */
	private static String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers, stops the progress updates and forgets the
	 * title and seek bar views. unbindService does not call onServiceDisconnected, so the flags
	 * are reset here.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio209745_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * Sets the mode on the service and the playlist, stores it as REPEAT_MODE in the shared audio
	 * preferences, and shows a toast when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = this.getPrefs();
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist object, which may be
	 * another instance, then stores it as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	/**
	 * Named preferences holding the repeat and shuffle settings, separate from the per-activity
	 * preferences used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected void setContentView() { setContentView(R.layout.audio_main); }
	/**
	 * Inflates the radio controls, wires the buttons and the list, restores saved dialog and
	 * refresh state and reads the autoplay request. It then gets a playlist: loaded through the
	 * manager when expandable, built from resources otherwise, or left to a manager load already
	 * running. The ad banner, rotation and toolbar colours are set last.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio209745_activity_title);
		// The stub is replaced by the radio_controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
		boolean showedTrackInfo = false;
		boolean gettingTrackInfo = false;
		// Restores track info, the pending fetch item, the status text and the refresh flags
		// stored by onSaveInstanceState.
		if (savedInstanceState != null) {
			showedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showedTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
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
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		boolean isIntentExtra = false;
		if (intent != null) {
			// The extra is read only on a fresh start, so recreation does not play the track
			// again.
			this.pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isIntentExtra = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launch from a notification sets fromNotification, so no track is started.
		this.autoPlayPending = savedInstanceState == null && !isIntentExtra;
		// When the manager is already loading, its reply arrives through PlaylistManagerReceiver
		// and nothing new is started.
		if (!Radio209745_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio209745_track_types, R.array.Radio209745_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean disabled = showingTrackInfo || gettingTrackInfo;
				// one day, or always reload while track info is pending
				loadPlaylist(disabled ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio209745/radio_playlist_444400_278432_209745";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio209745_track_files, R.array.Radio209745_track_titles, R.array.Radio209745_track_descriptions, R.array.Radio209745_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// A recreated activity has already restored these flags from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio209745_track_types, R.array.Radio209745_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running gets its spinner back.
			if (Radio209745_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		this.applyToolbarColor(-1);
	}
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved row and runs any pending autoplay once both a playlist and the service exist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio209745);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (!(layoutManager == null)) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && not current). A
				// stopped service always gets the track, a paused one only when it holds another
				// playlist, and a playing service gets nothing. The pending values are
				// cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Returning to a stopped activity re-reads the manager's status: an expanded playlist is
	 * expanded again and a saved one is loaded with a one-day limit (86400000 ms).
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio209745_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override protected void onResume() {
		super.onResume();
	}
	/**
	 * Stores the scroll row each time the activity leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Stores the dialog and fetch state that onCreate reads back. A saved pendingItem makes
	 * onCreate treat a fetch as running and load the playlist with age 0, and the scroll offset is
	 * read from the dialog only while it shows.
	 */
	@Override public void onSaveInstanceState( Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoDialogView != null) {
			final View scroller = trackInfoDialogView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle) ;
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum) ;
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist) ;
		savedInstanceState.putString("TrackInfoYear", trackInfoYear) ;
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast) ;
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription) ;
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning) ;
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction) ;
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Cancels any running fetch, stops the blinker and drops the service reference before the
	 * superclass tears down.
	 */
	@Override protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}
	@Override protected boolean isParentReachable() {
		return dialogHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean isDetailActivity() { return false; }
	// Class names of the parent activities, from the resource array
	@Override public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * A swatch colour of -1 leaves the control bar background alone; the body text colour goes to
	 * applyToolbarColor, where -1 means the theme colour.
	 */
	@Override protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}
	/**
	 * Request 50 returns from the write-settings screen; with the permission now granted the
	 * stored request moves on to the storage step, otherwise it is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: {
				// returning from the write-settings screen
				if (canWriteSettings()) {
					// Both values must still be set; a request already cleared does nothing.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reuses one Toast, created on first use, and only updates its text before showing it; empty
	 * or null messages are ignored.
	 */
	private void showToast(final String message) {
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
}
