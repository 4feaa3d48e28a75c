/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which it drives with play, pause, stop, next and previous intents. The playlist is either built
 * directly from resource arrays or, when it can be expanded, loaded and expanded by the
 * Radio140766_PlaylistManager service. That service replies with local broadcasts, which
 * PlaylistManagerReceiver handles, while AudioServiceReceiver turns playback broadcasts into
 * button, title and time updates. onStart binds the audio and cache services and registers the
 * three receivers, and onStop undoes each step, so the shared audioService and audioCacheService
 * fields may be null and most methods check them first. Context menus open track info dialogs 2
 * and 3, share a track, or set it as a ringtone, notification or alarm sound after write-settings
 * and storage permission prompts, with the pending request kept in pendingRequestCode and
 * pendingTrackIndex.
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
import android.content.res.Resources;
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
 * Acts as the click listener for its own transport buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or the controls enters through onClick,
 * onItemClick, onCreateTrackMenu or onContextItemSelected.
 */
public class Radio140766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" tag.
	 */
	private static final ParentChecker parentChecker = new ParentChecker();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored across recreation, and is compared with the no_track string before the title is
	 * blanked on stop.
	 */
	private String statusText;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate stores the app name resource id here; the share paths pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	int colorTheme = -1;
	/**
	 * Request code of a ringtone action waiting for a permission answer: 1 ringtone, 2
	 * notification, 3 alarm, and -1 when none is pending. Each dialog outcome, permission result
	 * and completed set resets it together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the track waiting on that permission answer; onRequestPermissionsResult
	 * and onActivityResult read it back, because the system callbacks carry only the request code.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tint for the control icons and texts until applyToolbarTheme replaces it with a
	 * color from the toolbar theme or from the toolbar swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	private Playlist playlist;
	private MenuItem refreshItem;
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These four flags decide which entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone entry also needs hasTelephony to be true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of dialog 2. showTrackInfo fills them, onPrepareDialog
	 * shows them, and onSaveInstanceState and onCreate carry them across recreation, with the
	 * scroll offset restored after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is being fetched. A non-null value restored in onCreate counts as a
	 * pending info request and makes the playlist load with a max age of 0.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	/**
	 * Uri of the last stream whose info request failed with no page or bad HTML. isNewUrl reads it
	 * to avoid fetching that uri again. It is volatile because the stream info task's error
	 * callback writes it.
	 */
	volatile String lastBadHtml;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private TrackInfoLoader cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean playlistExpandable;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private boolean needRefresh;
	private boolean progressWhenReady;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it is tied to that thread's looper, and
	 * runnables posted from task callbacks run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Name of the app-level preferences file that stores the shuffle and repeat modes, separate
	 * from getPreferences, which holds the list position and playback state.
	 */
	private static final String PREFS_NAME_RADIO = "net.mivorio.dev278432.app444400.AudioActivity";
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Either
	 * onServiceConnected or refreshList consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheBound;
	/**
	 * Each tick flips the current-time view between visible and invisible, so the time blinks
	 * while playback is paused. The timer is started on Paused and stopped on Preparing, Playing,
	 * Stopped and in onDestroy, and those stop paths set the view back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position about once a second. It posts itself again only while the service
	 * reports isPlaying, so polling ends on its own once playback pauses or stops, and
	 * updateNowPlaying restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and 0:00 is shown in that case
				// instead of a formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				// The repost uses the seek bar when it exists and the time view otherwise, because
				// that is the view still attached in each branch.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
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
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds the share text for one item. Artist, album and year are appended in brackets,
	 * skipping empty parts, and a shareable item's uri is added after a space. Example: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item with no title
	 * falls back to its uri, and the result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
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
				// Within the brackets the first present part has no leading comma. With only an
				// album and a year present, the text becomes "(album, year)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
								title += ", " + year;
						}
						else
						{
							if (hasYear)
								title += year;
						}
					}
					title += ")";
				}
				if (item.isShareable())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				description = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
	 * one, is handed to the service and is redrawn. A failed load triggers an expansion from the
	 * resource arrays, and an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needResume is computed before the playlist field is replaced, so it checks
				// whether the service was empty or playing the old copy of this playlist. Only
				// then does the service get the new instance.
				boolean needResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is reassigned, so the incoming list keeps the shuffle mode
				// of the list it replaces. Repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio140766_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);

					refreshList();
					// Writes the loaded list straight back through the manager; savePlaylist also
					// makes it the manager's last playlist.
					savePlaylist();

					if (needResume)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// When the service is paused on this playlist, the time display starts
					// blinking, the same as after a fresh service connection.
					if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays; that
				// reply arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio140766_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike the loaded branch, nothing is saved here, because expandPlaylist
					// already asks the manager to save after expanding.
					applyServicePlaylist(playlist);

					refreshList();

					if (needResume)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager returned no playlist, so the spinner started by
				// expandPlaylist is cleared either way.
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that matches no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Hands newPlaylist to the service and carries over its current index and playback state where
	 * the service already has the same playlist. It returns early without touching the service
	 * when either is null, or when the service holds an unrelated playlist.
	 */
	private void applyServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// When the service holds this activity's own playlist object, the index-matching step
			// is skipped and only the playback state is copied.
			if (servicePlaylist != playlist)
			{
				// Service has different playlist -- don't restore state
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				// Reached only when the service holds another instance of the same playlist as the new list.
				// The service's own index is kept only while it still points at the item the
				// service is playing. Otherwise that item is looked up in the new list, first by
				// item and then by its URI.
				int selection = servicePlaylist.getCurrentIndex();
				if (selection == -1 || !AudioItem.areSame(servicePlaylist.getItem(selection), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						selection = newPlaylist.indexOf(item);
						if (selection == -1)
							selection = newPlaylist.indexOfUri(item.uri);
					}
					else
					{
						selection = -1;
					}
				}
				if (newPlaylist.isValidIndex(selection))
					newPlaylist.setCurrentIndex(selection);
			}
			// Reached only when the service has a playlist that is this activity's instance or the
			// same playlist, so the state it copies belongs to that list.
			newPlaylist.playbackState = audioService.getState();
		}
		// Each hand-off in this class sets playerType to 3 right after setPlaylist.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Checks the storage permission before setting a sound. When it is missing, the code either
	 * explains and asks through a dialog or asks directly, and onRequestPermissionsResult later
	 * receives the same request code. When it is granted, the code maps 1, 2 or 3 to the
	 * RingtoneManager type at once and clears the pending fields.
	 */
	private void setRingtoneWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog only asks; the real request happens on OK, and cancel or any
			// other button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which still equals
								// requestCode unless another request started while the dialog was
								// open.
								ActivityCompat.requestPermissions(Radio140766.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// With no rationale needed the request goes straight out, and the pending fields stay
			// set until the result arrives.
			ActivityCompat.requestPermissions(Radio140766.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// A code other than 1, 2 or 3 sets nothing, but the pending fields are still cleared
			// below.
			switch (requestCode)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, passing maxAgeInMilliseconds as its
	 * age limit (86400000 is 24 hours). The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent playlistIntent = new Intent("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.LOAD", null, this, Radio140766_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140766_playlist.json");
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(playlistIntent);
	}

	/**
	 * OK and Cancel share one listener, so each caller switches on the button constant. Dismissing
	 * the dialog reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows the result of an info request in dialog 2. It is called from task callbacks, so the UI
	 * work is posted to handler. The pending task and item are cleared first, so the progress
	 * dialog's cancel listener no longer finds a task to cancel.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// emptyStreamInfo is compared by reference, so only that shared empty object
					// or null falls through to the title-only display.
					if (info != null && info != StreamInfo.emptyStreamInfo())
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is placed under the station title after a blank
						// line; otherwise only the item title is shown.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which reads the fields set just above, so
					// they must be filled before this call.
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be the same object, then stores it under "PLAYLIST_MODE" with a synchronous commit. A null
	 * or empty message skips the toast, which is how the options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
	 * mode is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * True for any non-null uri other than the last one that failed. onPrepareDialog uses it to
	 * skip a new stream fetch and show the empty info for a uri already known to fail.
	 */
	private boolean isNewUrl(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The two buttons swap: pause is shown while playing and play otherwise. The playing flag is
	 * forced false when the service is not on this playlist, so another list's playback does not
	 * show as playing here.
	 */
	private void updatePlayButtons(boolean playing)
	{
		playing = playing && isServicePlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a dialog explaining the write-settings request. On OK it opens the system screen that
	 * lets this package modify settings, with request code 50, and onActivityResult resumes the
	 * pending ringtone request from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is kept and its text replaced, so quick repeated toggles update the toast already
	 * on screen instead of queueing new ones.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the time view up lazily, because onCreate does not fetch it and the layout may not
	 * contain it.
	 */
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * A textColor of -1 means the color is taken from the toolbar theme attribute. If that
	 * attribute does not resolve, the earlier color, initially 0xDFFFFFFF, is kept. The accent is
	 * derived from the same theme with the text color as fallback, and the text color then tints
	 * the play, pause and stop icons and the title and time texts.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = textColor;
		}

		accentTint = this.textColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.textColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.textColor);
		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and a ringtone needs telephony. Each failure shows its
	 * own long toast. Only when all pass does SetRingtoneService get the item, the playlist folder
	 * and the type.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text in statusText first, so the text is kept for saving and comparison even when
	 * the title view does not exist.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Plays one row. It selects the index, hands the playlist to the service and sends a play
	 * intent with TRACK_INDEX. Nothing happens without a bound service or an adapter item at that
	 * index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view lets updateNowPlaying, which sets the title only while this
			// view is null, take the new track's title from the service.
			trackTitleView = null;
			// If the service is not bound yet, it is bound here, and onServiceConnected then
			// refreshes the display; otherwise the refresh happens now.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Receives the bound AudioService. It refreshes the display, adopts the service's copy when
	 * both hold the same playlist, and then uses up any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder wraps a reference that get() may return as null, which is why the steps
			// below check audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this activity's list. If it holds the same playlist, the
				// activity switches to the service's instance, so both share one index and state,
				// and the adapter is pointed at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				boolean needResume = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !needResume). Example: with the service
				// paused on this same playlist, canPlay is false, so auto-play is used up without
				// restarting the paused track.
				boolean canPlay = audioService.isStopped() || audioService.isPaused() && !needResume;
				if (autoPlayTrack >= 0)
				{
					if (canPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service reference. On connect it first calls requestMerge with
	 * "audio_cache.dat" and then switchCache with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio140766_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Turns a RingtoneManager type into its display label for the error toasts; any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Returns "radio_event", "Radio" lower-cased plus a suffix; the callers in this class discard
	 * the result.
	 */
	private static String getAnalyticsEventName()
	{
		String name = "Radio".toLowerCase();
		return name + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays, save it after
	 * expanding, and report back with PLAYLIST_EXPANDED or ERROR. The refresh spinner is shown
	 * until one of those arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140766_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Radio140766/radio_playlist_444400_278432_140766";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = currentShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.id = getClass().getName();
		// Registers an empty playlist carrying this activity's folder, source, modes and id as the
		// manager's last playlist before the expand intent is sent.
		Radio140766_PlaylistManager.setLastPlaylist(pb.build());

		// Only resource ids go in the intent; the manager reads the arrays itself, so the arrays
		// must stay parallel across files, titles, descriptions and types.
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140766_track_files);
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140766_track_titles);
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140766_track_descriptions);
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140766_track_types);
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140766_playlist.json");
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		updateRefreshItem();
	}

	/**
	 * Binds the playlist to the list, creating the adapter the first time, and scrolls to the
	 * saved "listIndex" row, 0 if none was saved. With the service connected it then uses up a
	 * pending auto-play request under the same stopped-or-paused-elsewhere rule as
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio140766));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean needResume = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !needResume)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean needResume = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !needResume)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS_NAME_RADIO, MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in this order: the activity's playlist, then the service, then
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Saves the first fully visible row, and, when a playlist exists, its playback state name and
	 * current index, into the activity's own preferences. onPause calls it, and refresh calls it
	 * before expanding.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		// NO_POSITION means no row is fully visible; it is stored as 0 so refreshList scrolls to
		// the top.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Handles the transport buttons and mode indicators. Play, pause and stop go to the service as
	 * intents, and play also hands over the playlist and its current index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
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
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio140766");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next are sent to the service only when it is on this playlist.
			// Otherwise they just move the selection in the local list and redraw it, without
			// starting playback.
			if (isServicePlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isServicePlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as shuffled, so a tap turns it back to
			// SEQUENTIAL.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
			// mode is read as OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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

	/**
	 * Builds a row's context menu. The group id names the action and the item id is the row
	 * position, which onContextItemSelected decodes. Invalid positions get no menu entries, and
	 * the info entry needs a non-null item.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio; notification, alarm and share depend only
		// on their flags.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		// The group id picks the action and the item id carries the track position, as added in
		// onCreateTrackMenu. Cases that break rather than return end at the final return true,
		// except itemId -1, which goes to super.
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Groups 1 to 3 route through the write-settings prompt first when that permission is
			// missing. Both routes reach setRingtoneWithPermission with the same code and
			// position.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null)
						{
							// describeItem wraps its text in listening_to; the app-name text is
							// used only when the result is empty.
							String description = describeItem(selectedItem);
							if (description.length() == 0)
								description = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Group 6 only stores the item and shows progress dialog 3; onPrepareDialog for that
			// dialog starts the actual lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						pendingInfoItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Each PendingIntent below gets a fresh request code from IdGenerator.
						// PendingIntents whose intents differ only in extras count as equal, so
						// distinct codes keep one from replacing another.
						int saveCode = IdGenerator.next();
						Playlist currentPlaylist = Radio140766.this.playlist;
						String title = trackItem.title;

						Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
								null, Radio140766.this, AudioService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio140766_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);

						// The playback intent carries a PendingIntent that reloads the saved
						// playlist, so the service can restore the list when it starts from the
						// download.
						Intent loadIntent = Radio140766_PlaylistManager.createLoadIntent(this, "Radio140766_playlist.json");
						intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Radio140766.this, IdGenerator.next(), loadIntent, 0));

						PendingIntent intentPlay = PendingIntent.getService(Radio140766.this, saveCode, intent, 0);
						if (intentPlay != null)
						{
							// With the cache service bound, the download starts directly with
							// intentPlay to run when it is done. Without it, the same request goes
							// out as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(trackItem.uri, false, true, intentPlay);
							}
							else
							{
								intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
								intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", intentPlay);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio140766");
						}
						else
							Toast.makeText(Radio140766.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			case 12:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Like group 11 but with AUTOPLAY false, so the track is only downloaded.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(trackItem.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				if (playlist != null)
				{
					// Cancelling is done only through a bound cache service; without one this case
					// does nothing but still reports the item as handled.
					if (audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio140766");
				return true;
			case 16:
			{
				if (audioService != null)
				{
					// Groups 16 and 17 act only when the row is the current track of the same
					// playlist in the service. Otherwise they break, and the method still returns
					// true at its end.
					boolean needResume = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						needResume = true;
					if (needResume)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null)
				{
					boolean needResume = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						needResume = true;
					if (needResume)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 18:
			{
				// Resets the row's stored progress to 0, first stopping playback when the row is
				// the service's current track. The list is redrawn only when something was
				// actually changed.
				boolean needRefresh = false;
				if (audioService != null && playlist != null)
				{
					boolean needResume = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						needResume = true;
					if (needResume)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
						needRefresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(itemId), 0);
							needRefresh = true;
						}
					}
				}
				if (needRefresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(trackItem.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity. Most
	 * display updates and the service broadcasts depend on this check.
	 */
	private boolean isServicePlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Request 50 comes back from the write-settings screen. If the permission is now granted and a
	 * request is pending, it continues with the storage check; otherwise the pending request is
	 * dropped. super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings permission, so the answer is
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio140766");
	}

	/**
	 * Counts a device as having telephony unless the manager exists and reports PHONE_TYPE_NONE,
	 * so a null manager gives true.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the indeterminate spinner in place of the refresh item. If the menu has not been
	 * created yet, progressWhenReady makes onCreateOptionsMenu show it later.
	 */
	private void updateRefreshItem()
	{
		boolean needRefresh = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			needRefresh = false;
		}
		progressWhenReady = needRefresh;
	}

	/**
	 * Restores the normal refresh icon and cancels any deferred spinner.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Syncs the title, time and buttons with the service, but only while it plays this playlist.
	 * The title is taken only while trackTitleView is null, so an existing title is left alone
	 * here.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isServicePlaylist())
			return;
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
				setTimeText("0:00");
			if (audioService.isPlaying() && currentTimeView != null)
			{
				// The earlier post is removed first so only one polling chain runs at a time.
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] result = res.getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio140766_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	/**
	 * Registers the current list as the manager's last playlist and then asks it to save to the
	 * JSON file. The order matters because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.SAVE", null, this, Radio140766_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140766_playlist.json");
		Radio140766_PlaylistManager.setLastPlaylist(playlist);
		startService(playlistIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reconciles each playlist row's cache entry with files and the service's state on a
	 * background thread, returning whether anything changed. onPostExecute then redraws the list
	 * unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio140766 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean isWifi = NetworkState.isWifi();
				boolean isCarrierNetwork = NetworkState.isCellular();
				if (activity.audioService != null)
				{
					// With the service on this playlist, its current item is compared against each
					// row; otherwise a placeholder item from AudioItem.empty is used.
					boolean needResume = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem selected = needResume ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean selectedItem = item.isSameAs(selected);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is gone is unpinned. A
								// DOWNLOADED entry is promoted to pinned when its file exists, and
								// reset to NONE otherwise.
								if (cacheItem.pinned)
								{
									// local file
									boolean hasFile = isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (!hasFile)
									{
										changed = true;
										activity.audioCacheService.setFlag(uri, false);
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									changed = true;
									boolean hasFile = isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (hasFile)
										activity.audioCacheService.setFlag(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// On a cellular network a QUEUED entry is queued again if its item
								// can be downloaded and is not a live stream. A PLAYING or
								// STREAMING entry that is not the service's current item is marked
								// STOPPED.
								if (isCarrierNetwork && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!needResume || !selectedItem)
									{
										changed = true;
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// or PAUSED while paused, so its row matches the live state.
							if (needResume && selectedItem)
							{
								if (activity.audioService.isPlaying())
								{
									changed = true;
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
								{
									changed = true;
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the pinned and downloaded checks run; play
					// states are left unchanged.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// local file
									boolean hasFile = isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (!hasFile)
									{
										changed = true;
										activity.audioCacheService.setFlag(uri, false);
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									changed = true;
									boolean hasFile = isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (hasFile)
										activity.audioCacheService.setFlag(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Turns audio service broadcasts into UI updates and ignores all of them while the service is
	 * on another playlist. After a state change the whole list is redrawn, so row indicators
	 * follow the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServicePlaylist())
				return;

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, since null or unmatched
				// names are rejected by Enum.valueOf.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState)
				{
					// Preparing shows the new title, the pause button, a steady time display and a
					// zeroed seek bar, before any position update arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						{
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position extra defaults to 0 when missing, giving 0:00.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text that arrives while stopped is
				// blanked instead, unless the title already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress dialog shown while info is
	 * fetched. Both flags reset on OK or cancel, so the info dialog is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling stops the running task and removes the dialog, so the
							// next showDialog(3) creates a new one and onPrepareDialog starts a
							// new fetch.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(3);
							}
						}
					});
					return dialog;
				}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Sets up the controls and the list, restores saved state, reads the auto-play request, and
	 * then either loads, expands or builds the playlist. It finishes by setting the music volume
	 * stream, attaching the ad banner and applying the toolbar theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio140766_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name's resource id is looked up once and kept for the activity's lifetime.
		if (colorTheme == -1)
			colorTheme = AppInfo.getAppNameResId(this);

		boolean getTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				getTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent activityLaunchIntent = getIntent();
		if (activityLaunchIntent != null)
		{
			// The launch intent's auto-play track is used only on a fresh start; after recreation
			// it is -1, so a restored activity does not start the track again.
			autoPlayTrack = savedInstanceState == null ? activityLaunchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = activityLaunchIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is queued only on a fresh start not opened from the
		// notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, no new request is sent; its broadcast will deliver
		// the list, and the spinner is shown if it is expanding.
		if (!Radio140766_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio140766_track_types, R.array.Radio140766_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAgeMilliseconds = 0L;
				// A max age of 0 is passed when the info dialog was open or being fetched;
				// otherwise 86400000 ms, that is 24 hours.
				if (!showingTrackInfo && !getTrackInfo)
					maxAgeMilliseconds = 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
			else {
				// A list that cannot be expanded is built at once from the resource arrays with
				// repeat OFF, so refreshList can show it without a manager round trip.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Radio140766/radio_playlist_444400_278432_140766";
				Playlist.PlaylistBuilder resourceBuilder = pb.withResources(this, R.array.Radio140766_track_files, R.array.Radio140766_track_titles,
						R.array.Radio140766_track_descriptions, R.array.Radio140766_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio140766_track_types, R.array.Radio140766_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio140766_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the info task, stops the blink and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is pinned to the action bar with its icon or removed. The refresh item is
	 * kept only when needRefresh is set, and a spinner requested before the menu existed is
	 * applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				updateRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handles the options menu. The shuffle cases leave handled false, so
	 * super.onOptionsItemSelected also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio140766");
				handled = true;
				break;
			}
			case R.id.share:
			{
				// The share text uses the service's now-playing text plus the stream's uri when
				// shareable, otherwise the playlist's current item, and finally the app name.
				String description = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.isShareable())
					{
						if (description.length() > 0)
							description += " ";
						description += streamItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					description = describeItem(playlist.getCurrentItem());
				if (description.length() == 0)
					description = getString(R.string.listening_to, AppInfo.getAppName(this, colorTheme));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Only for an expandable playlist: a status of EXPANDED triggers another expansion, and SAVED
	 * reloads the saved list with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio140766_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mirrors the keys read in onCreate. The info dialog's scroll offset is read from the live
	 * view only while it is showing; otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state every time the activity leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the services and registers the receivers that onStop releases. serviceStartRequested
	 * stops a second bind before the first connection arrives, and each receiver is registered
	 * only while its field is null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// audioService may still hold the reference kept from before the last onStop, so the
		// display can update before the new connection arrives.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
	 * task, unbinds both services and unregisters the receivers, clearing each field so onStart
	 * sets it up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio140766_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// Reset with the bind flag, so the next onStart binds the service again.
			serviceStartRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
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
		// Stops the position polling and drops cached views, so they are looked up again after the
		// activity returns.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object result = null;
		retainingInstance = true;
		result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * For dialog 2, fills each section from the trackInfo fields and hides heading, line and text
	 * together when a field is empty. For dialog 3, starts the lookup that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text.setText(trackInfoTitle);
					else
						text.setText(getString(R.string.track_has_no_title));
				}

				int vis = View.GONE;
				View visLine = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					vis = View.VISIBLE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(vis);
					}
				}
				else
				{
					vis = View.GONE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
						text.setVisibility(vis);
				}
				visLine = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					vis = View.VISIBLE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(vis);
					}
				}
				else
				{
					vis = View.GONE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
						text.setVisibility(vis);
				}
				visLine = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					vis = View.VISIBLE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(vis);
					}
				}
				else
				{
					vis = View.GONE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
						text.setVisibility(vis);
				}
				visLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					vis = View.VISIBLE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(vis);
					}
				}
				else
				{
					vis = View.GONE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
						text.setVisibility(vis);
				}
				visLine = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					vis = View.VISIBLE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(vis);
						// The scroll is posted so it runs after the dialog lays out the new text;
						// scrolling before layout would measure against the old content.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					vis = View.GONE;
					if (visLine != null)
						visLine.setVisibility(vis);
					if (line != null)
						line.setVisibility(vis);
					if (text != null)
						text.setVisibility(vis);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingInfoItem;
			if (item != null)
			{
				// Live streams use StreamInfoTask unless their uri already failed, in which case
				// the empty info is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewUrl(item.uri))
					{
						pendingInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ItemListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only a missing page or bad HTML marks the uri as bad.
								if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML)
									lastBadHtml = url;
							}
						});
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.emptyStreamInfo());
					}
				}
				else
				{
					pendingInfoItem = item;
					// The tags come back as TrackInfo, which the listener shows with the item's
					// title and description.
					TrackInfoCallback listener = new Radio140766TrackInfoListener(this, item);
					// Assets are read through a file descriptor and other uris through
					// MetadataTask. Both report to a listener bound to this item.
					if (item.isAsset())
					{
						AssetInfoTask assetInfo = new AssetInfoTask(listener);
						infoTask = assetInfo;
						try
						{
							String uri = item.uri;
							String baseUri = playlist != null ? playlist.folder : "Radio140766/radio_playlist_444400_278432_140766";
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
							// null or empty folder uses the uri as is.
							String assetPath = baseUri != null && !"".equals(baseUri) ? baseUri + "/" + uri : uri;
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor. The catch then clears the pending state and shows the
							// title-only dialog.
							assetInfo.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch(IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, StreamInfo.emptyStreamInfo());
									}
								});
							}
						}
					}
					else
					{
						MetadataTask metadata = new MetadataTask(listener);
						infoTask = metadata;
						metadata.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no pending item, as after a restore, the progress dialog is removed on the
				// next loop pass.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match the codes used by setRingtoneWithPermission, and the track comes from
	 * pendingTrackIndex. The pending fields are cleared after any result, including codes passed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as this activity's layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * A backgroundColor of -1 leaves the controls' background unchanged. textColor is passed on
	 * unchanged, and -1 there makes applyToolbarTheme take the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}
}
