/*
 * Runs a radio screen that lists the tracks of a Playlist in a RecyclerView. It binds to
 * AudioService for playback and to AudioCacheService for downloads, and it reacts to local
 * broadcasts from both services and from Radio140763_PlaylistManager. onCreate either builds a
 * static playlist from resource arrays or asks the playlist manager service to load a saved JSON
 * file. When the manager's LOADED or EXPANDED broadcast arrives, the receiver replaces the
 * playlist field and hands it to the audio service. onStart binds both services and registers
 * three receivers, and onStop saves, unbinds and unregisters them. Track info is fetched through
 * managed dialogs 3 (in progress) and 2 (result), and sound assignment carries its request across
 * permission screens in pendingRequestCode and pendingTrackIndex.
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
 * The activity is its own click listener for the play, pause and stop buttons. PlaylistAdapter,
 * which receives this activity three times in updateAdapter, routes row taps to onItemClick and
 * row context menus to onCreateTrackMenu.
 */
public class Radio140763 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	// ------------------------------------------------------------
	// Member Variables

	  private static boolean initialFlag = true;
	  /**
	   * A static checker shared by every instance of this activity. isParentReachable asks it
	   * about the "material" parent.
	   */
	  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * The background colour cached from onToolbarSwatchReady and painted onto the music controls
	 * layout. It is only replaced when the swatch value is not 0xffffffff.
	 */
	private int toolbarSwatchColor;
	/**
	 * A value of -1 means the app-name source has not been resolved yet. onCreate fills it from
	 * AppInfo, and both share paths use it for the fallback "listening to" text.
	 */
	int appTitleSource = -1;


	/**
	 * Taken from the binder's serviceReference, which can yield null, so every use is
	 * null-checked. onServiceDisconnected does not clear it; only onDestroy sets it back to null.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Read from PodcastPreferences in onStart. The intents and service calls in this class pass
	 * the literal player type 3 instead of this field.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Mirrors the last text given to setTrackTitle, even when the view was missing. It is saved in
	 * the Bundle and compared with the no_track string by the Stopped and NOW_PLAYING_TEXT_CHANGED
	 * handlers.
	 */
	private String statusText;

	// View fields
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private ImageButton stopButton;
	private MenuItem refreshMenuItem;

	private View trackInfoView;

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The vertical scroll offset of the track info dialog's scroll view. It is read in
	 * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 when new info
	 * is shown.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackDescription feed the sections of dialog 2. They are written by
	 * setTrackInfo or by the info listener that receives this activity, and they are restored from
	 * the Bundle in onCreate.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The running info fetch. Cancelling dialog 3 and onDestroy cancel it, and showTrackInfo
	 * clears it once a result is being displayed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The last stream uri whose info page failed as missing or as bad HTML. hasNewHtml uses it to
	 * skip refetching that uri. volatile makes a write from the callback's thread visible to later
	 * reads.
	 */
	volatile String lastBadHtml;
	/**
	 * A non-null value means info was requested for this item and not yet shown. It is saved as
	 * "GettingTrackInfo", so a recreated activity reopens the fetch and uses a playlist max age of
	 * 0.
	 */
	AudioItem trackInfoItem;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	// Options
	private int tintColor = 0xdfffffff;
	/**
	 * Set by applyToolbarColor to the theme's accent colour for the toolbar theme, or to tintColor
	 * when no toolbar theme resolves.
	 */
	private int toolbarColor = 0xdfffffff;
	/**
	 * True when the track resource arrays describe an expandable playlist. It decides between
	 * loading a saved file and building a static playlist in onCreate, saving in onStop, and
	 * reloading or re-expanding in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected or updateAdapter first sees both playlist and service tries to play track
	 * 0 and then clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the framework asks to retain state across a configuration change, and reset to
	 * false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu starts the spinner when it finds this set, and the flag survives
	 * restarts through the Bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	// Options menu
	private boolean ringtoneMenuEnabled = false;
	/**
	 * These flags, together with ringtoneMenuEnabled, gate the context menu entries twice: once
	 * when onCreateTrackMenu adds them and again when onContextItemSelected handles a selection.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	/**
	 * Null until a playlist is built or loaded. The manager's LOADED and EXPANDED broadcasts
	 * replace this reference, so code should not hold an older instance.
	 */
	private Playlist playlist;

	// Flags
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while a bind is in flight. The flag stays
	 * true after connecting and is reset only in onStop after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private boolean shareAsAction = true;

	/**
	 * True while dialog 2 is meant to be visible. It is saved so that onCreate reloads the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private TrackInfoLoader pendingLoader;

	/**
	 * Flipped on every blink tick. Because the current value picks the visibility before the flip,
	 * the first tick after a reset hides the time text.
	 */
	private boolean textBlinkState = false;

	/**
	 * Created while the activity is constructed, so its posted runnables run on that thread's
	 * looper. The dialog operations in showTrackInfo and onPrepareDialog rely on this.
	 */
	private final Handler handler = new Handler();

	// To handle screen rotation
	private int lastRotation = -1;

	/**
	 * Index from the launch intent's "AutoPlayTrack" extra, taken only when there is no saved
	 * state; -1 means none. It takes priority over autoPlayOnStart and is reset to -1 after one
	 * attempt.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		// Order on connect: record the service, refresh the UI, resume the pause blinker,
		// reconcile the two playlists, then consume any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// called when the service comes into contact
			// our Service object and use it to call methods in the Service
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service already paused on this playlist gets the blinking time display that the
			// Paused broadcast would otherwise have started.
			if (audioService != null && isPlayingPlaylist())
			{
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

			// Sync the playlist with the service
			if (playlist != null && audioService != null)
			{
				// See if the service has a playlist
				Playlist playlist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that isSamePlaylist matches,
				// the activity adopts the service's instance. Its current index and state then
				// match playback, and the adapter is pointed at it.
				if (playlist != null && playlist.size() != 0)
				{
					if (Radio140763.this.playlist.isSamePlaylist(playlist))
					{
						// Update our playlist to match the running service.
						Radio140763.this.playlist = playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						RecyclerView view = recyclerView;
						final PlaylistAdapter adapter = (view != null ? (PlaylistAdapter)view.getAdapter() : null);
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives the activity's
					// playlist without auto-play.
					audioService.setPlaylist(Radio140763.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// && binds tighter than ||, so canAutoPlay is stopped || (paused && other
				// playlist). For example, a service paused on this same playlist is left paused,
				// while a stopped one may start.
				boolean samePlaylist = Radio140763.this.playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				// An explicit track from the intent wins over autoPlayOnStart. Both are cleared
				// whether or not playback started, so auto-play is tried once per launch.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// called when the service comes into contact
			// our Service object and use it to call methods in the Service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// On every connect the cache service is asked to merge the shared audio_cache.dat, and
			// only then to switch to this screen's own cache file.
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio140763_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The pending loader is dropped with the binding because it cannot complete without
			// the cache service.
			pendingLoader = null;
		}

	};

	// Helper to manage the time display blinker
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		// Each blink tick toggles the time view between visible and invisible. With textBlinkState
		// false the tick hides the view and sets the flag to true, so the next tick shows it
		// again.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}

	});

	// Updates the progress indicator while playing

	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the seek bar and the time text from the service position. It reposts itself
		// every 1000 ms while the service reports playing, so the loop ends on its own after pause
		// or stop.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Update the seekbar
					int position = audioService.getPosition();
					// A position of -1 means the service has no position to report, and the time
					// text falls back to "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						// Update the time display
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The next tick is posted on whichever view exists: the seek bar when
						// present, otherwise the time view. onStop removes callbacks from both.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Update the time display
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Builds share text for an item. The title is followed by the non-empty artist, album and year
	 * in parentheses, and the uri is appended when the item is shareable. An item with no title
	 * falls back to its uri. The result is wrapped in the listening_to string even when the inner
	 * text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					// Append the details in parentheses
					String details = title + " (";
					// The artist comes first when present, followed by ", album" and ", year" as
					// available. Example: title "Song", artist "A", no album, year "1999" gives
					// "Song (A, 1999)". With only the album "B" the result is "Song (B)".
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A shareable item gets a space and its uri after the title. Example: "Song (B) "
				// followed by the uri.
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * pendingRequestCode and pendingTrackIndex carry the request across the asynchronous
	 * permission dialog, the rationale dialog and the system settings screen. Every exit path
	 * resets both to -1, and -1 means nothing is pending.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		// Both values are stored before any check, so the dialog callbacks and
		// onRequestPermissionsResult can recover them after the asynchronous round trip.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		// Storage write permission is needed before SetRingtoneService can be started. Once it is
		// granted, the code falls through to the switch immediately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The same listener serves both dialog buttons, so which tells them apart.
						// Only the positive button goes on to the system permission request,
						// reusing the stored code.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Radio140763.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						}
						else
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}

				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
				return;
			}
			// requestCode is 1, 2 or 3 and comes back in onRequestPermissionsResult, which maps it
			// to a sound type and uses pendingTrackIndex as the position.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Codes 1, 2 and 3 select the ringtone, notification and alarm types. Any other code does
		// nothing, but the pending pair is still reset.
		switch (requestCode)
		{
			case 1:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the JSON file if it is younger than maxAge
	 * milliseconds. The answer comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.action.LOAD", null,
				this, Radio140763_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140763_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * A single click listener is attached to both OK and Cancel, and a separate cancel listener
	 * covers dismissal by back or an outside tap. Every exit path therefore reaches one of the
	 * two.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the request state at once, then posts the dialog swap to the handler. Progress dialog
	 * 3 is removed before setTrackInfo fills the fields and dialog 2 is shown with its scroll
	 * reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}

			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be a
	 * different instance. It then persists the mode name under "PLAYLIST_MODE" in the audio
	 * preferences. The options menu passes a null message, so only the shuffle indicator shows a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service is changed through setRepeatMode while the local playlist field is set directly.
	 * The mode name is persisted under "REPEAT_MODE", and a toast is shown only when a message is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * When info is present and is not the shared empty instance (checked by reference), the title
	 * gains the current song and a five-line listener summary is built. Artist, album and year are
	 * blanked, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		if (info != null && info != StreamInfo.emptyStreamInfo())
		{
			String newline = System.getProperty("line.separator");
			// Example: station title "Station" and song "Tune" give "Station", two line
			// separators, then "Tune". An empty song title leaves only the item title.
			trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button replaces play only when the service is playing and its playlist is this
		// screen's. Playback of another list shows play here.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True unless the uri is null or is the last uri whose page failed. A false result makes
	 * onPrepareDialog show empty stream info without fetching.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Shows a rationale, then opens the system write-settings screen for this app's package with
	 * request code 50. onActivityResult matches that code and resumes through
	 * setSoundWithPermission with the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
					startActivityForResult(intent, 50);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}

		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * Null or empty messages are ignored. The Toast is created once with empty text, and its text
	 * is swapped on each later call.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Passes the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The method returns early, leaving the service untouched, when the service holds a
		// different instance that isSamePlaylist rejects. If the service has no playlist, the new
		// one is handed over without index matching.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Try to match the currently playing track
					int index = servicePlaylist.getCurrentIndex();
					// When the service's own index is unset or no longer points at its current
					// item, the item is searched in the new playlist, first as an equal item and
					// then by uri. An index that is still invalid leaves the new playlist's
					// current index alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new playlist reports the same state as the
				// running service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A foreground swatch of 0xffffffff means none was supplied, and the toolbar theme's primary
	 * colour is used instead. Without a resolvable toolbar theme, the previous tintColor is kept,
	 * starting at 0xdfffffff. The play, pause and stop icons are tinted with SRC_IN, and the title
	 * and time text are recoloured.
	 */
	private void applyToolbarColor(int swatchFgColor)
	{
		if (swatchFgColor == 0xffffffff)
		{
			// Select from the theme
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				swatchFgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				tintColor = swatchFgColor;
			}
		}
		else
		{
			tintColor = swatchFgColor;
		}

		this.toolbarColor = this.tintColor;

		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
		}

		// Tint the control icons
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the title
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		// Tint the time
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

	}

	/**
	 * Checks run in this order, each ending in its own toast: external storage mounted, playlist
	 * present, index valid with an item, not a live stream, and telephony present for ringtones.
	 * Only then is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int position, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up lazily and cached. Until it exists the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The current index is set before the checks, so the local cursor moves even when nothing
	 * plays. Playback starts only if the adapter has an item at position and the service is known.
	 * When unbound, the play intent is also used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
			startService(intent);
			// updatePlaybackUi sets the title only when trackTitleView is null, so clearing the
			// cached view forces the new track's text to be shown.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so the text still reaches
		// onSaveInstanceState and the stop checks.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio140763_PlaylistManager.class);
		// The manager is given a playlist built with only its settings: folder, automatic source,
		// the current shuffle mode, repeat off and the class name as id. It is set before EXPAND
		// starts, together with the resource array ids.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio140763/radio_playlist_444400_278432_140763";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio140763_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio140763_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio140763_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio140763_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio140763_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140763_playlist.json");
		// The manager saves the expanded playlist to the same JSON file. The result returns as
		// PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started by
		// updateRefreshMenu.
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist. It scrolls to the
	 * row saved by saveListPosition. When both playlist and service are present, it consumes
	 * pending auto-play with the same rules as onServiceConnected.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140763));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service paused on another playlist gives true and playback starts;
				// service paused on this one gives false and nothing happens. autoPlayTrack is
				// cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending track or autoPlayOnStart there is nothing to consume, so the
				// method returns before the flag reset below.
				if (!autoPlayOnStart)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A preferences file shared by name, separate from the activity's own getPreferences file used
	 * for the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is taken from the activity's playlist, then from the service, then defaults to
	 * SEQUENTIAL. It is read before a loaded playlist replaces the old one, which carries the mode
	 * over.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}
			// getPreferences is this activity's own file, separate from getAudioPreferences.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The playback state name and current index are stored alongside the list
						// row. This runs in onPause and before a refresh.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when a service exists and its playlist is the same as this screen's. It
		// filters service broadcasts and UI updates.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this
		// return false, which hides the ringtone menu entry and blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenu()
	{
		// If the menu item exists, the spinner replaces it now. Otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Nothing is updated unless the service is playing this playlist. The title is refreshed
		// only when trackTitleView is null, which onStop and playTrack arrange.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Pending ticks are removed first so repeated calls keep one progress loop
					// instead of stacking several 1000 ms chains.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.action.SAVE", null,
				this, Radio140763_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140763_playlist.json");
		// The playlist is handed over through the manager's static current-playlist slot before
		// SAVE starts. The result arrives as PLAYLIST_SAVED.
		Radio140763_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private PendingIntent buildPlaylistPostDownloadAutoplayIntent(int position, String title)
	{
		// Each PendingIntent gets its own IdGenerator request code. PendingIntents whose intents
		// differ only in extras are matched, and so reused, when their request codes are equal.
		int requestCode = IdGenerator.next();
		Playlist currentPlaylist = this.playlist;
		Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
		playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
		if (currentPlaylist != null)
		{
			playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
		}
		playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
				Radio140763_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
		}
		// A nested service PendingIntent that reloads this screen's playlist file is packed into
		// the play intent beside the playlist id and the manager prefix.
		Intent loadIntent = Radio140763_PlaylistManager.createLoadIntent(this, "Radio140763_playlist.json");
		playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		return PendingIntent.getService(this, requestCode, playIntent, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order: inflate the controls stub, wire the buttons and the list, restore the Bundle,
		// read the launch intent, start or reuse the playlist load, then pick the volume stream,
		// ad banner, rotation and tint.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		this.setToolbarTitle(R.string.Radio140763_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// Must set the view ID to NO_ID to keep the inflation from re-using this stub.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Get the list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
		// lets it skip relayout of itself.
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get how the app title is to be displayed.
		if (appTitleSource == -1)
		{
			appTitleSource = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;

		// Restore the saved state
		if (savedInstanceState != null)
		{
			// Get the track info dialog state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog also counts as getting info, so the playlist below is loaded
			// with a max age of 0.
			gettingTrackInfo = showingTrackInfo;

			// Get the last HTML we couldn't parse
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Are we getting the track info?
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			// Reget the track info
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// These keys must match the ones written in onSaveInstanceState.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If we have an intent, see if we need to play a track right away
		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// The extra is ignored when restoring, so a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Check for the from notification flag
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Nothing restored and not from notification: must be a autoplay
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		boolean reloadPlaylist = true;
		// If the manager is already loading, no second request is sent and its broadcast will
		// deliver the playlist. On a fresh start, expandability is recomputed here because no
		// Bundle supplies it.
		if (Radio140763_PlaylistManager.isLoading(this))
		{
			// During any sort of restart, we need to get that info back from the PlaylistManager.
			reloadPlaylist = false;
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio140763_track_types,
						R.array.Radio140763_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio140763_PlaylistManager.isExpanding(this))
			{
				// An expansion already in progress shows the refresh spinner, or queues it until
				// the menu exists.
				updateRefreshMenu();
			}
		}

		if (reloadPlaylist)
		{
			// Read in the playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio140763_track_types, R.array.Radio140763_track_files);
			if (playlistExpandable)
			{
				// Load the saved playlist
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A saved playlist older than that is not loaded, and the
				// NOT_LOADED answer triggers expansion.
				long maxAge = 86400000L;

				// While track info is shown or being fetched, use a max age of zero.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Read the static playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Non-expandable playlists are built directly from the four resource arrays with
				// the same settings that expandPlaylist uses.
				builder.folder = "Radio140763/radio_playlist_444400_278432_140763";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Radio140763_track_files,
						R.array.Radio140763_track_titles,
						R.array.Radio140763_track_descriptions,
						R.array.Radio140763_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// On first creation audioService is still null here, since binding starts in
				// onStart. Auto-play therefore waits for onServiceConnected.
				updateAdapter();
			}
		}

		// Make sure audio takes place on the media channel, not the incoming ring channel.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Record current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation seen at creation.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Apply the tintColor.
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio140763_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static checker shared by all instances.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// If configured, make the share item an action button
		if (shareAsAction)
		{
			// When shareAsAction is set, the share item is forced into the toolbar with the share
			// icon; otherwise it is removed.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the item
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested earlier,
		// while the menu did not exist, is applied now that the item is found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			// Remove the item
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
					// Refresh the playlist
					saveListPosition();
					expandPlaylist();
					Analytics.logEvent("Radio", "Refresh", "Radio140763");
					handled = true;
			}
			break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.share:
			{
					String message = "";
					// The service's now-playing text is used unless it equals no_track, with the
					// item's uri appended when shareable. Without a service track, the playlist's
					// current item is used. The app-name message is the last fallback.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null)
						{
							if (item1.isShareable())
							{
								if (message.length() > 0)
								{
									message = message + " ";
								}
								message = message + item1.uri;
							}
						}
					}
					else if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							message = buildNowPlayingText(playlist.getCurrentItem());
						}
					}

					// If there's no message, just use the default message
					if (message.length() == 0)
					{
						message = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleSource));
					}

					Intent sharing = new Intent(Intent.ACTION_SEND);
					sharing.setType("text/plain");
					sharing.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(sharing);
					handled = true;
			}
			break;

			case R.id.stop:
			{
					// Start stopping
					if (audioService != null)
					{
						// Stopping is sent as a service intent rather than a direct call.
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
			}
			break;

		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		// Play sends the playlist's current index, or 0 without a playlist, after handing the
		// service this playlist with player type 3.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
				startService(intent);
				Analytics.logEvent("Radio", "Play", "Radio140763");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service when it plays this playlist. Otherwise they only
			// move the local cursor and redraw the rows.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE from the resolved mode and shows a toast for
			// the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			// Without a playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, so a tap that resolves to no row does nothing.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		// Track user intent
		Analytics.logEvent("Radio", "Play", "Radio140763");
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position)
	{
		// Each entry uses the row position as its item id and a group id for the action: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);

		// Show the item title and offer track info
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);

			// Offer track information
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Offer to set as ringtone if allowed and the device has a phone
		if (ringtoneMenuEnabled && hasTelephony())
		{
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Offer to share if allowed
		if (shareMenuEnabled)
		{
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// The item id is the playlist position set in onCreateTrackMenu. A value of -1 is not
		// one of this activity's entries.
		int position = item.getItemId();
		// Group ids select the action and the item id carries the playlist position. Groups 11 to
		// 19 cover download, playback and cache actions on the row's item.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// The item is stored before showDialog(3), because onPrepareDialog reads trackInfoItem
			// to start the fetch.
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1: // Ringtone
				if (ringtoneMenuEnabled)
				{
					// The write-settings grant is checked first. setSoundWithPermission then
					// handles the storage permission.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						// Warn the user and get permission to modify system settings.
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // Notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						// Warn the user and get permission to modify system settings.
						requestWriteSettingsPermission(2, position);
					}

				}
			}
			break;

			case 3: // Alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						// Warn the user and get permission to modify system settings.
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // Share this item
			{
					if (shareMenuEnabled)
					{
						intent = null;

						if (playlist != null)
						{
							// Get the item selected
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);

								// If there's no message, just use the default message
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleSource));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
			}
			break;

			case 11: // Download and play
				// Only downloadable, non-live items qualify. The bound cache service is used
				// directly when available; otherwise a DOWNLOAD intent carries the autoplay
				// PendingIntent.
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						PendingIntent postDownloadIntent = buildPlaylistPostDownloadAutoplayIntent(position, selectedItem.title);
						if (postDownloadIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri, false, true, postDownloadIntent);
							}
							else
							{
								// Ask the cache service to download, then play
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", postDownloadIntent);
								startService(downloadIntent);
							}
							Analytics.logEvent("Radio", "Play", "Radio140763");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Without a bound cache service, the download is requested through an
						// intent with AUTOPLAY set to false.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case 13: // Stop download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15: // Play
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio140763");
				break;

			case 16: // Pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 18: // Reset track position
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// When this list is playing, the service releases its player as well as resetting the stored
					// position, which is set to 0.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						// A row that is not playing only has its stored progress reset to 0.
						// Nothing changes when the cache service is unbound.
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19: // Delete download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletion goes to the bound cache service if present, otherwise through a
						// DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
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
	protected void onStart()
	{
		super.onStart();
		// The service is bound with a START intent carrying player type 3; serviceBinding blocks a
		// duplicate bind before onServiceConnected. The cache service is bound whenever cacheBound
		// is false.
		playerType = PodcastPreferences.getPlayerType(this);

		// Try launching the requested service
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Set up receiver for track info changes
		if (audioServiceReceiver == null)
		{
			// Receivers are registered with LocalBroadcastManager, so they get in-process
			// broadcasts only. Each is created once and unregistered in onStop.
			IntentFilter iFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			iFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			iFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			iFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		// Set up receiver for ringtone changes
		if (ringtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		// Set up receiver for playlist changes
		if (playlistReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		// Display the current state
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-expand or reload the playlist depending on its saved status
		if (playlistExpandable)
		{
			AdManager.resume();
			// The manager's saved status picks the step: EXPANDED re-expands from resources, and
			// SAVED reloads the file with the same 24-hour limit (86400 * 1000 ms).
			PlaylistStatus playlistStatus = Radio140763_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// Need to re-expand
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400 * 1000L);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if the user could possibly have modified it.
		if (playlistExpandable && !Radio140763_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service, but don't try to stop it
		if (serviceBound)
		{
			// Unbinding does not stop the service; intents sent with startService keep it running.
			// Both flags are cleared so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Release receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop may be posted on either view, so callbacks are removed from both.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// Clearing the cached views makes the next updatePlaybackUi reset the title. The spinner
		// is stopped because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Any fetch still running is cancelled, and the blinker is stopped before the activity
		// goes.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		blinkHelper.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track info
				// The info view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. Both OK and cancel clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}

				}).create();

			case 3: // Getting track info
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the task and removes dialog 3, so
						// the next showDialog(3) creates a new one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							Radio140763.this.removeDialog(3);
						}
					}

				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog. For dialog 2 it refills the sections; for
		// dialog 3 it starts a new fetch each time.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A null or empty title shows the track_has_no_title string.
					if (trackTitle == null || trackTitle.length() <= 0)
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						textView.setText(trackTitle);
					}
				}
				// Each section has a heading, a divider line and a text view. All three are hidden
				// when the value is empty and shown with the text otherwise.
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist == null || trackArtist.length() <= 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum == null || trackAlbum.length() <= 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear == null || trackYear.length() <= 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast == null || trackShoutcast.length() <= 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() <= 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView scroller = scrollView;
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scroller.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams use StreamInfoTask unless their uri last failed, which shows empty
				// info at once. Other items read tags from an asset file descriptor or through
				// MetadataTask.
				if (audioItem.type.isLiveStream())
				{
					if (hasNewHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;
						StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only a missing page or bad HTML marks the uri as failed.
								if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML)
								{
									lastBadHtml = url;
								}
							}

						};

						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
					}
				}
				else
				{
					trackInfoItem = audioItem;

					// The tags come back as TrackInfo, which the listener shows with the item's
					// title and description.
					TrackInfoCallback listener = new Radio140763TrackInfoListener(this, audioItem);

					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String path = audioItem.uri;
							// Asset paths are folder plus uri. Example: folder "F" and uri "a.mp3"
							// open "F/a.mp3". An empty folder leaves the uri as the path.
							String folder = playlist != null ? playlist.folder : "Radio140763/radio_playlist_444400_278432_140763";
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, empty info is posted so dialog 3 is
							// still replaced by dialog 2.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
									}

								});
							}
						}
					}
					else
					{
						MetadataTask task = new MetadataTask(listener);
						infoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// With no pending item, for example after a restore with nothing to fetch, the
				// progress dialog is removed in a post that runs after this callback.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}

					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);

		// Remember if we're getting track info
		if (trackInfoItem != null)
		{
			// The pending item is saved so a recreated activity reopens the fetch.
			saveState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Remember the last HTML that couldn't be parsed
		saveState.putString("LastBad7Html", lastBadHtml);

		// Show track info dialog?
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown. Otherwise
		// the previous value is kept in the field and not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the scroll position of the description
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the current track info text
		saveState.putString("TrackInfoTitle", trackTitle);
		saveState.putString("TrackInfoAlbum", trackAlbum);
		saveState.putString("TrackInfoArtist", trackArtist);
		saveState.putString("TrackInfoYear", trackYear);
		saveState.putString("TrackInfoShoutcast", trackShoutcast);
		saveState.putString("TrackInfoDescription", trackDescription);

		// Remember if we need to start progress after the menu icon gets created
		saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// Does the list provider need to create a refresh action?
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Does this playlist allow expansion and/or refresh?
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Remember the status text
		saveState.putString("StatusText", statusText);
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

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Paired with the reset in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Remember the list position
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchFgColor)
	{
		// Cache the background color
		if (swatchBgColor != 0xffffffff)
		{
			toolbarSwatchColor = swatchBgColor;

			// Tint the background
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(swatchFgColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write settings screen
		if (requestCode == 50)
		{
			// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
			// the grant, the stored request continues through setSoundWithPermission, which may
			// still ask for storage permission. Without it, the pair is cleared.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 map to the three sound types and use the stored track index. A denial or an
		// empty result array sets nothing. The pair is cleared for every code, including those
		// passed to super.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// ------------------------------------------------------------
	// Inner Classes

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		/**
		 * Handles the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast from the PlaylistManager service
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service if it has none or the same one
				boolean wasReadyToPlay = false;
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist. True means the service had none or was on this screen's list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
						playlist)))
				{
					wasReadyToPlay = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				// The shuffle mode is read from the old playlist before replacement. Repeat is
				// reset to OFF on every load.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio140763_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order: sync the service's current track into the new list, rebind the
					// adapter and run auto-play, save the file, hand the list to the service, then
					// refresh the UI and the blinker.
					syncServicePlaylist(playlist);
					updateAdapter();

					savePlaylist();

					if (wasReadyToPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkHelper != null)
								{
									blinkHelper.start();
								}
							}
						}
					}
				}

			}
			else if ("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No playlist: try to create a new one
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the playlist to the service if it has none or the same one
				boolean wasReadyToPlay = false;
				// Handled like LOADED but without saving, since the manager saves after expanding.
				// The refresh spinner is then stopped.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					wasReadyToPlay = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio140763_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateAdapter();

					if (wasReadyToPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app444400.Radio140763.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// An error happened. Get the reason
				String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the UI here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// If we're expanding, reenable the user.
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							// Not much to do without the playlist
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		/**
		 * Both ringtone outcomes are received but change nothing on this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast from the SetRingtoneService
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	/**
	 * Runs in the background to reconcile cache entries with their files and with the player.
	 * onPostExecute redraws the list only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio140763 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... playlists)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// The network state is read once per run, so every item in the loop sees the same
				// values.
				boolean onWifi = NetworkState.isWifi();
				boolean onNetwork = NetworkState.isAvailable();
				if (owner.audioService != null)
				{
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For a playlist other than the service's, AudioItem.empty() stands in as the
					// current item, so isSameAs matches no row.
					AudioItem currentItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

					int count = owner.playlist.size();
					changed = false;
					// The loop checks isCancelled on each item, so cancel(true) from onStop ends
					// it between items.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							// Walk the cached items and update state as needed
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasItem(uri))
							{
								// Item is in the cache, so get the download state
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// fileExists is set only on wifi with a non-empty file name whose
								// cache file exists; otherwise a pinned item is unpinned. A
								// DOWNLOADED item is pinned under the same test, else set to NONE.
								if (cacheItem.pinned)
								{
									// If the file doesn't exist, un-pin it
									boolean fileExists = false;
									if (onWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists())
									{
										fileExists = true;
									}
									if (!fileExists)
									{
										owner.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If we're on wifi AND the file exists, pin it
									boolean fileExists = false;
									if (onWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists())
									{
										fileExists = true;
									}
									if (fileExists)
									{
										owner.audioCacheService.setFlag(uri, true);
									}
									else
									{
										// Couldn't pin it, so set to 'none'
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued, downloadable, non-live item is passed to queueDownload
								// when the network is available.
								if (onNetwork && state == CacheItem.CacheState.QUEUED)
								{
									// If we're on the network and a download is queued: start downloading
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Set to stopped
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem)
							{
								// If the service is playing this item, update the cache state
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and file checks run, and no entry is moved to
					// STOPPED or a playing state.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							// Walk the cached items and update state as needed
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri))
							{
								// Item is in the cache, so get the download state
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// If the file doesn't exist, un-pin it
									boolean fileExists = false;
									if (onWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists())
									{
										fileExists = true;
									}
									if (!fileExists)
									{
										owner.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If we're on wifi AND the file exists, pin it
									boolean fileExists = false;
									if (onWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists())
									{
										fileExists = true;
									}
									if (fileExists)
									{
										owner.audioCacheService.setFlag(uri, true);
									}
									else
									{
										// Couldn't pin it, so set to 'none'
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService audioCacheService = owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Only refresh the view if we made changes
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				final RecyclerView view = owner.recyclerView;
				if (view != null)
				{
					final RecyclerView.Adapter adapter = view.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Receives the audio service's state, position, text, track and error broadcasts. It drops all
	 * of them unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				// Only handle broadcasts for this playlist
				return;
			}
			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the audio state
				String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");

				// Preparing shows the pause button, stops blinking and zeroes the time. Playing
				// refreshes the whole UI. Paused starts blinking. Stopped zeroes the display and
				// clears the title.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkHelper != null)
						{
							if (timeCurrentView != null)
							{
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							// Display the bar as zero
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						// Stop the blinker
						if (blinkHelper != null)
						{
							if (timeCurrentView != null)
							{
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;

					case Paused:
					{
						// Show the play button
						updatePlayPauseButtons(false);

						// Start the blinker
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
					break;

					// The seek bar is looked up lazily here, so later POSITION_CHANGED broadcasts
					// update it as well.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						// Show the play button
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							if (timeCurrentView != null)
							{
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// Clear the status field
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					default:
						break;
				}

				// Rows are redrawn after every state change so each row can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Update the seekbar
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// Update the time display
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					// Update the time display
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String playingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, real text is replaced by "" when
				// a real status is already shown. Example: a status "Song" with a new text "Other"
				// while stopped sets an empty title.
				if (playingText == null || playingText.length() == 0)
				{
					playingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Don't alter the text if we're not playing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						playingText = "";
					}
				}
				setTrackTitle(playingText);
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// The error message replaces the title; a missing extra leaves it unchanged.
					setTrackTitle(error);
				}
			}
		}
	}
}
