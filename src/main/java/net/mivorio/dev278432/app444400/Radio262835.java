/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with AudioCacheService handling downloads. onCreate builds the controls and either asks
 * Radio262835_PlaylistManager to load or expand the playlist, or builds it straight from array
 * resources. The manager answers with local broadcasts that PlaylistManagerReceiver turns into the
 * playlist field. onStart binds both services and registers three local receivers, and onStop
 * saves the playlist, unbinds and unregisters, so code that touches audioService checks it for
 * null. Track context menus route ringtone, share, track info and download actions, and permission
 * flows carry their request across callbacks in pendingRequestType and pendingTrackIndex.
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

/**
 * The activity is its own button click listener and the adapter's item-click and context-menu
 * listener. refreshPlaylistView passes this same object for all three adapter listener arguments.
 */
public class Radio262835 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// ****************************** Parent Checking ************************

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable asks it
	 * about the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Reloaded from PodcastPreferences at the start of each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * One toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the visible toast instead of queuing another one.
	 */
	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only from the binder in onServiceConnected and cleared in onDestroy. It may be null
	 * before binding completes, so callers check it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the moment a bind is requested until onStop. Together with serviceBound it keeps
	 * onStart from issuing a second bind while one is still pending.
	 */
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	private Playlist playlist;
	private TrackInfoLoader pendingDialog;
	/**
	 * -1 means no pending request. setAsSoundWithPermission and requestWriteSettingsPermission set
	 * both fields, and each finish, cancel or denial path resets them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * autoPlayPending asks for track 0 and autoPlayTrack asks for a given index.
	 * onServiceConnected or refreshPlaylistView consumes them, whichever first sees both a
	 * playlist and a bound service, and both are cleared after one attempt.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Whether the track resources need expanding by the playlist manager. It decides between the
	 * load/expand path and direct building, and is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	private int rotation = -1;
	/**
	 * Mirrors the last text given to setTrackTitle so it survives in saved state. Stop handling
	 * compares it with the no_track string.
	 */
	private String statusText;

	/**
	 * needRefreshAction keeps the refresh menu item. progressPending records a refresh animation
	 * requested before the menu existed, and onCreateOptionsMenu replays it once refreshMenuItem
	 * is set.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;

	private MenuItem refreshMenuItem;

	private View trackInfoView;
	/**
	 * These fields are the content of track info dialog 2. onPrepareDialog reads them,
	 * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched and the running lookup task. A cancelled progress
	 * dialog or onDestroy cancels the task, and each finish path nulls both fields.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Only share starts enabled. With the other three false, onCreateTrackMenu adds no ringtone,
	 * notification or alarm entries, and their context cases do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Uri of the last stream whose status page was missing or malformed. isNewHtml skips repeat
	 * lookups for that uri, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while track info dialog 2 is showing. The dialog's OK and cancel callbacks set it back
	 * to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Each BlinkTimer tick shows the time text if blinkVisible is true and hides it otherwise,
	 * then flips the flag, so the paused position flashes on and off.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(android.view.View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(android.view.View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * toolbarColor comes from onToolbarSwatchReady. themeColor starts at -1 and onCreate replaces
	 * it; it is later passed to AppInfo.getAppName for the share fallback text.
	 */
	private int toolbarColor;
	int themeColor = -1;
	private int themeTextColor = -536870913;
	private int themeAccentColor = -536870913;

	/**
	 * Polls the service once a second while playing. Each run writes the position to the seek bar
	 * and time text, then reposts itself only if the service still plays, so polling ends by
	 * itself after pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time text then shows
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// With no seek bar, only the time text is updated and the next run is posted
					// on currentTimeView instead.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Binding callback for AudioService. It adopts the service, hands over or shares the playlist,
	 * then runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * Connected to service, get live audio service object from binder.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service, and get() can return null. The steps
			// below therefore test audioService before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Syncing first makes the title, time and buttons match the service before the
			// playlist handoff. A paused session of this playlist also starts the blinking time
			// text.
			syncPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startProgressBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds no tracks it receives this activity's playlist with
				// autoplay off, so binding alone does not start playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					//
					// The service doesn't have a playlist, but we do. Give it
					// ours.
					//
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service already plays the same playlist, its instance is adopted so
					// both sides and the adapter share one object. When it plays a different
					// playlist, nothing here changes it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						//
						// Service has a playlist and it matches ours. Use the
						// service's instance.
						//
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Example: a fresh launch with AutoPlayTrack 2 calls playTrack(2) when the service
				// is stopped or paused on another playlist. The track is left alone when the
				// service is paused on this playlist or playing, and the request is cleared either
				// way.
				if (autoPlayTrack >= 0)
				{
					if ((audioService.isStopped()) ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if ((audioService.isStopped()) ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Binding callback for the cache service. On connect it requests a merge of the shared
	 * "audio_cache.dat" and then switches to this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/**
		 * Connected to service, get live audio cache service object from binder.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio262835_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache service is gone, so pendingDialog is dropped along with the bound flag.
			pendingDialog = null;
		}
	};

	/**
	 * Builds the "listening to" share text. For example, title "Song", artist "A" and year "2014"
	 * give "Song (A, 2014)". A shareable item also gets its uri appended after a space.
	 */
	private String describeTrack(AudioItem item)
	{
		String details = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// With no artist, album or year the title stands alone, without parentheses.
				if (haveArtist || haveAlbum || haveYear)
				{
					// Format is:
					//  Title (Artist, Album, 2014)
					//  Title (Artist, Album)
					//  Title (Artist, 2014)
					//  Title (Album, 2014)
					//  Title (Artist)
					//  Title (Album)
					//  Title (2014)
					title += " (";
					if (haveArtist)
					{
						// Has artist
						title += (artist);
						if (haveAlbum)
						{
							// Has artist and album
							title += (", " + album);
							if (haveYear)
							{
								// Has artist, album and year
								title += (", " + year);
							}
						}
						else if (haveYear)
						{
							// Has artist and year (No album)
							title += (", " + year);
						}
					}
					else if (haveAlbum)
					{
						// Has album (No artist)
						title += (album);
						if (haveYear)
						{
							// Has album and year (No artist)
							title += (", " + year);
						}
					}
					else if (haveYear)
					{
						// Has year (No artist or album)
						title += (year);
					}
					title += ")";
				}
				details = title;
				if (item.isShareable())
				{
					if (details.length() > 0) details += " ";
					details += item.uri;
				}
			}
			else
			{
				// Without a title, the uri is used on its own and is not appended a second time.
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					details = item.uri;
				}
			}
		}
		// The formatted string is returned even when details is empty, for a null item or one with
		// no title and no uri.
		return getString(R.string.listening_to, details);
	}

	/**
	 * requestType 1, 2 and 3 mean ringtone, notification and alarm, and the same number is the
	 * permission request code, so onRequestPermissionsResult maps it back. The pending fields are
	 * stored first because the rationale dialog and the permission result both read them.
	 */
	private void setAsSoundWithPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The still-set pendingRequestType is the request code, so
										// the result arrives under case 1, 2 or 3.
										ActivityCompat.requestPermissions(Radio262835.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// With no rationale to show, the request goes out directly. The pending fields
				// stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// Permission is already granted, so the sound is set at once. Any other requestType
			// sets nothing, but the pending fields are still cleared.
			switch (requestType)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved json file with the given maximum age. It
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to reloadPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilis)
	{
		Intent pmIntent = new Intent("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.action.LOAD", null,
				this, Radio262835_PlaylistManager.class);
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262835_playlist.json");
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilis);
		startService(pmIntent);
	}

	/**
	 * The same click listener serves both buttons and switches on which. The cancel listener
	 * covers back and outside taps, which press neither button.
	 */
	private void showPermissionRationale(
			String rationale,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Fills the track info fields and shows dialog 2. The work is posted to handler, which was
	 * created with the activity, so it runs on the main thread even when a background task's
	 * listener calls this. The task and item are cleared first so a later cancel finds nothing
	 * left to cancel.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String ls = System.getProperty("line.separator");
					// A result that is the shared empty instance shows only the item title.
					// Otherwise the details text lists online status, current and unique
					// listeners, peak, maximum and bitrate, one line each.
					if (info != null && info != StreamInfo.emptyStreamInfo())
					{
						// A non-empty stream song title is placed under the title after a blank
						// line.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + ls + ls + info.getSongTitle() : item.title;
						String details = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						details += ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						details += ls + getString(R.string.metadata_peak_listeners, info.peakListeners);
						details += ls + getString(R.string.metadata_max_listeners, info.maxListeners);
						details += ls + getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = details;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Blank artist, album and year make onPrepareDialog hide those rows for a
					// stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The scroll position resets to the top for a new result; only a restored
					// position is non-zero.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * statusText is stored even when the view cannot be found yet, so onSaveInstanceState still
	 * has the text.
	 */
	private void setTrackTitle(String msg)
	{
		statusText = msg;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(msg);
		}
	}

	/**
	 * Moves the playlist cursor, then sends the service a play request for that index. Nothing is
	 * sent if the adapter has no item there or the service is not bound yet.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
				// The play request goes through startService, so the service keeps running beyond
				// this activity's binding.
				startService(playIntent);

				// Clear track name so service will set it again.
				trackTitleView = null;
				// syncPlaybackUi rewrites the title only while trackTitleView is null, so the
				// cleared view makes the next sync refresh it. An unbound service is bound with
				// the same intent, otherwise the UI syncs now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value. The callers
	 * here pass only the three RingtoneManager constants.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * telephony for ringtones. Each failure shows a toast and stops. On success SetRingtoneService
	 * gets the item, the playlist folder and the type, and its answer reaches SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(Radio262835.this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Radio262835.this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lower-cases "Radio" and appends the suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		final String eventName = "Radio";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist with the same folder and settings as onCreate and sets it as the
	 * manager's current playlist before starting the EXPAND request. The request names the four
	 * track arrays and asks for a save afterwards, and the refresh animation runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void reloadPlaylist()
	{
		Intent pmIntent = new Intent("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio262835_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This folder and the builder settings match the non-expandable playlist built in
		// onCreate.
		builder.folder = "Radio262835/radio_playlist_444400_278432_262835";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio262835_PlaylistManager.setCurrentPlaylist(builder.build());

		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262835_track_files);
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262835_track_titles);
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262835_track_descriptions);
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262835_track_types);
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262835_playlist.json");
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards. It then
	 * scrolls to the row stored as "listIndex" by savePlaybackState, or row 0.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter;
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio262835);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		//
		// Start autoplay of the requested track, if any.
		//
		if (playlist != null && audioService != null)
		{
			// The same autoplay rule as onServiceConnected. Whichever of playlist-ready and
			// service-connected happens last starts the requested track, and the request is then
			// cleared.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
				// Autoplay here runs only if the service is stopped, or paused on a different
				// playlist. A paused session of this same playlist is left alone.
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !playlistMatches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !playlistMatches))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences store used for the list
	 * position and playback state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the activity's playlist, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION mapped to 0, plus the playlist's state
	 * and current index. commit writes synchronously, so refreshPlaylistView and a refresh from
	 * the options menu read the stored row.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = 0;
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true whenever the service holds a playlist that isSamePlaylist matches, without
	 * looking at whether it is playing. It is false with no service or no playlist of our own.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		Playlist playlist = this.playlist;
		if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(audioServicePlaylist);
		}
		return false;
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, which may be the
	 * same object, and persists it as "PLAYLIST_MODE". The options menu passes a null message, so
	 * no toast appears there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null) playlist.shuffleMode = shuffleMode;

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = shuffleMode;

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

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * A null url counts as not new. Any other url is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only while the cache service is bound, the filename is non-empty and the file exists at
	 * the path the service reports.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCacheFilePath(filename)).exists();
	}

	/**
	 * Pushes the mode to the service and the playlist, persists it as "REPEAT_MODE" and toasts
	 * only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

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

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its position. If the service
	 * holds another playlist of a different identity, it returns without changing the service at
	 * all.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// At the call sites playlist already refers to newPlaylist, so this branch runs
				// when the service holds a separate copy of it.
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it still points at the item being
					// played. Otherwise the item is searched in the new list, first as an item,
					// then by its uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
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
				// The new playlist takes the service's playback state so the rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the playlist as the manager's current one and then asks it to save to the json file.
	 * PLAYLIST_SAVED needs no handling here.
	 */
	private void savePlaylist()
	{
		Intent pmIntent = new Intent("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.action.SAVE", null,
				this, Radio262835_PlaylistManager.class);
		pmIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262835_playlist.json");
		Radio262835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The button pair shows play or pause, never both. Pause shows only when the argument is true
	 * and the service holds this playlist; callers pass isPlaying() or the value implied by a
	 * state broadcast.
	 */
	private void updatePlayPauseButtons(boolean imagesAreReady)
	{
		boolean isPlaying = imagesAreReady && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. Pending progress callbacks are removed
	 * before one is posted, so repeated syncs do not stack several polling loops.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(positionText);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The time view is looked up lazily and cached, and the text is dropped if the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * A textColor of -1 means derive it from the toolbar theme's primary color. Without a toolbar
	 * theme themeTextColor keeps its previous value. The resulting color tints play, pause and
	 * stop and colors the title and time text.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				themeTextColor = textColor;
			}
		}
		else
		{
			themeTextColor = textColor;
		}

		themeAccentColor = themeTextColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeTextColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(themeTextColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(themeTextColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//
	// Handles AudioCacheService broadcasts.
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to AudioService broadcasts. Every action is ignored while the service plays some
	 * other playlist, so another screen's playback never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, because valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						clearProgressBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Progress and buttons reset. The title is blanked unless it is the no_track
					// message, which is kept on screen.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						clearProgressBlink();
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					}
					case Playing:
					{
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						clearProgressBlink();
						break;
					}
					// Paused shows the play button and starts the blinking time text, and Playing
					// and Preparing stop the blinking again.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;
					}
					default:
						break;
				}

				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
			{
				// Current track position has changed. Update time text and progress.
				if (seekBar != null)
				{
					// A missing position extra reads as 0, shown as 0:00.
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					seekBar.setProgress(position);
					setCurrentTimeText(time);
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message. When the service is stopped and the
				// current title is not no_track, the title is blanked instead.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED is consumed with no UI change, and ERROR replaces the title with the
			// error message when one is given.
			if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	//
	// Handles PlaylistManager broadcasts.
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to the playlist manager's broadcasts for load, expand, save and error.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so the test compares against the old
				// playlist. It is true when the service has no playlist or holds the same one.
				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the loaded playlist replaces the field, so the previous shuffle mode
				// carries over while repeat is forced OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio262835_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced, the view refreshed and the loaded playlist saved
					// back. The service gets the new object only if it held none or the same
					// playlist, and a paused session resumes the blinking time.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startProgressBlink();
						}
					}
				}
				return;
			}

			if ("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist exists yet, so it is expanded from the track resources.
				reloadPlaylist();
				return;
			}
			// As for PLAYLIST_LOADED, except there is no save, because the EXPAND request already
			// asked for saving after expanding. The refresh animation stops even when no playlist
			// came back.
			if ("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio262835_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if ("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			if ("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must be a PlaylistStatus name. Only an expanding error
					// stops the refresh animation; load and save errors leave the UI as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Stop refresh, leave toolbar button displayed.
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	//
	// Handles SetRingtoneService broadcasts.
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Below Android M write access needs no runtime grant, so the answer is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * The first stage of setting a sound: on OK the system write-settings page opens for this
	 * package under request code 50. onActivityResult then restarts the flow through
	 * setAsSoundWithPermission, which handles the storage permission second.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Only PHONE_TYPE_NONE, such as on a wifi-only tablet, gives false. A missing TelephonyManager
	 * leaves the answer true.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			int phoneType = telMgr.getPhoneType();
			switch (phoneType)
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					result = false;
					break;
			}
		}
		return result;
	}

	/**
	 * After the write-settings page, the pending request resumes only if both pending values are
	 * still set and access was granted; otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // WRITE_SETTINGS
			{
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
					{
						setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					// Permission denied. User can't set audio as sound.
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons, the prev/next buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			switch (id)
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play hands the service this playlist and starts it at the playlist's
						// current index, or 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						startService(playIntent);

						String analyticsEvent = getAnalyticsEventName();
						String title = getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio262835");
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev:
				{
					if (isCurrentPlaylistPlaying())
					{
						// isCurrentPlaylistPlaying is true only with a non-null audioService, so
						// the service is bound here. Prev and next go to the service only when it
						// holds this playlist; otherwise only the local cursor moves and the rows
						// refresh.
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
						break;
					}
					//
					// The playlist isn't being played by the service, so check
					// that there is a playlist before moving through it.
					//
					if (playlist != null)
					{
						playlist.previous();
						// Tell UI to update
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}
				case R.id.next:
				{
					if (isCurrentPlaylistPlaying())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
						break;
					}
					//
					// The playlist isn't being played by the service, so check
					// that there is a playlist before advancing it.
					//
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						// Tell UI to update
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggle shuffle
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Shuffle flips between SEQUENTIAL and SHUFFLE, and any mode other than
					// SEQUENTIAL counts as on.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Toggle repeat across all modes
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
					// it starts from OFF, so the first tap gives ONE_TRACK.
					switch (repeatMode)
					{
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu item IDs are track indexes (see onCreateTrackMenu), and the group ID
		// selects the action. -1 is not a track, so it goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		//
		// The item ID for each context menu item is the index of the track
		// it was clicked for.
		//
		switch (item.getGroupId())
		{
			// Each sound type first needs write-settings access. When it is missing,
			// requestWriteSettingsPermission runs the settings page first and the storage
			// permission afterwards.
			case 1: // Set as Ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: // Set as Notification
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: // Set as Alarm
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: // Share
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String details = describeTrack(audioItem);
							// An empty share text falls back to the listening_to string built
							// around the app name.
							if (details.length() == 0)
							{
								details = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, details);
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
						break;
					}
				}
				break;
			}
			case 6: // Track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						// Only the item is stored here; onPrepareDialog for dialog 3 starts the
						// actual lookup.
						showDialog(3); // Getting track info
					}
				}
				break;
			}
			// Queues a download whose completion starts playback. Live streams and items that are
			// not downloadable are skipped.
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestId = IdGenerator.next();

						final Playlist thisPlaylist = playlist;
						final String title = audioItem.title;

						// The PLAY intent for AudioService carries the index, player type,
						// playlist id, manager prefix and title. It also holds a PendingIntent
						// that reloads this playlist, so the service can rebuild the list when the
						// download finishes.
						final Intent selectTrackIntent =
								new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
						selectTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
						selectTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null)
						{
							selectTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						selectTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio262835_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							selectTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}

						Intent pmIntent = Radio262835_PlaylistManager.createLoadIntent(this, "Radio262835_playlist.json");
						PendingIntent pmPendingIntent = PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0);
						selectTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise match an
						// earlier one and reuse its old extras.
						PendingIntent sendTrackPendingIntent = PendingIntent.getService(this, requestId, selectTrackIntent, 0);
						if (sendTrackPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, sendTrackPendingIntent);
							}
							else
							{
								// Without a bound cache service, the same download and autoplay
								// request goes through an explicit DOWNLOAD intent instead.
								Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", sendTrackPendingIntent);
								startService(cacheIntent);
							}

							String analyticsEvent = getAnalyticsEventName();
							String analyticsTitle = getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio262835");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // Download without playing
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: // Cancel download
			{
				// Cancelling needs a bound cache service, because there is no intent fallback for
				// it.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: // Play
			case 15: // Play file
			{
				playTrack(trackIndex);

				String analyticsEvent = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio262835");
				break;
			}
			case 16: // Pause file
			{
				// Pause and stop act only when this playlist is the service's and the chosen track
				// is the current one; other rows do nothing.
				if (audioService != null && playlist != null)
				{
					// Pause only if this playlist is being played and the track is the current one.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean pause = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (pause)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: // Stop file
			{
				if (audioService != null && playlist != null)
				{
					// Stop only if this playlist is being played and the track is the current one.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean stop = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (stop)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18: // Clear playback and reset the cache entry's progress
			{
				boolean updateUi = false;
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Playback is cleared only when this playlist is the service's and the track
					// is the current one. Otherwise only the cache entry's progress is reset, and
					// only if the cache service is bound.
					boolean stop = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (stop)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						}
						updateUi = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						updateUi = true;
					}
				}
				if (updateUi)
				{
					// Tell UI to update
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: // Delete track download
			{
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(audioItem.uri);
					}
					else
					{
						Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
				break;
			}
			default:
				// Unknown groups go to the superclass. Handled groups return true even when a
				// disabled feature made them do nothing.
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved state and then obtains
	 * the playlist. That happens through the manager for expandable tracks, or by building it
	 * directly otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio262835_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The music controls stub is replaced by the radio controls layout, and it is hidden
			// if inflation yields no view.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			android.view.View container = stub.inflate();
			if (container == null)
			{
				stub.setVisibility(android.view.View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// A parcelled item means a lookup was running, so it counts as getting track info just
			// like an open dialog.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack is read only on a fresh launch, so recreation after rotation never
			// restarts playback. autoPlayPending also stays off when launched from a notification.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When a load is already running, this start waits for its broadcast instead of starting
		// another. The expandable flag is recomputed only on a fresh start, and a running
		// expansion restarts the refresh animation.
		if (!Radio262835_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio262835_track_types, R.array.Radio262835_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Refresh playlist if it is older than a day.
				long maxAgeMilis = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAgeMilis);
			}
			else
			{
				// Non-expandable tracks are built straight from the four resource arrays with
				// repeat OFF and the current shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio262835/radio_playlist_444400_278432_262835";
				builder = builder.withResources(this,
						R.array.Radio262835_track_files,
						R.array.Radio262835_track_titles,
						R.array.Radio262835_track_descriptions,
						R.array.Radio262835_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio262835_track_types, R.array.Radio262835_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the playlist is expanding, start the refresh animation
			if (Radio262835_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * lookup task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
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
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned to the toolbar, and refresh stays only when needRefreshAction is
	 * set. A refresh animation requested before the menu existed starts now that refreshMenuItem
	 * is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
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
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflator, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adLayout);
	}

	/**
	 * Cancels any track info lookup, stops the blink timer and drops the service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		progressBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before the reload so refreshPlaylistView can
				// restore it afterwards.
				savePlaybackState();
				reloadPlaylist();

				String analyticsEvent = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio262835");
				break;
			}
			// Repeat choices apply only with a playlist; without one the item goes to the
			// superclass. The shuffle choices apply their mode and still pass the item to the
			// superclass.
			case R.id.repeat_mode_off:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					break;
				}
				handled = false;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(Radio262835.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			// Share text comes from the service's now-playing text plus the shareable uri when the
			// service has a track. Otherwise it comes from describeTrack on the playlist's current
			// item, falling back to the app name.
			case R.id.share:
			{
				String details = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						details = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (details.length() > 0) details += " ";
						details += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					details = describeTrack(currentItem);
				}

				if (details.length() == 0)
				{
					details = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, details);
				startActivity(intent); // Let system display details to share.
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		// Saving happens on every pause, so the list position and current track survive the
		// activity being killed.
		configChanging = false;
	}

	/**
	 * Dialog 2 shows each section only when its text is non-empty, and a missing title shows
	 * track_has_no_title. Dialog 3 starts the lookup that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track Info
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						{
							TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
							if (textView != null)
							{
								if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								{
									textView.setText(trackInfoTitle);
								}
								else
								{
									textView.setText(getString(R.string.track_has_no_title));
								}
							}
						}
						{
							View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
							View artistLine = trackInfoView.findViewById(R.id.artist_line);
							TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0)
							{
								if (artistHeading != null) artistHeading.setVisibility(android.view.View.VISIBLE);
								if (artistLine != null) artistLine.setVisibility(android.view.View.VISIBLE);
								if (artistText != null)
								{
									artistText.setText(trackInfoArtist);
									artistText.setVisibility(android.view.View.VISIBLE);
								}
							}
							else
							{
								if (artistHeading != null) artistHeading.setVisibility(android.view.View.GONE);
								if (artistLine != null) artistLine.setVisibility(android.view.View.GONE);
								if (artistText != null) artistText.setVisibility(android.view.View.GONE);
							}
						}
						{
							View albumHeading = trackInfoView.findViewById(R.id.album_heading);
							View albumLine = trackInfoView.findViewById(R.id.album_line);
							TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
							{
								if (albumHeading != null) albumHeading.setVisibility(android.view.View.VISIBLE);
								if (albumLine != null) albumLine.setVisibility(android.view.View.VISIBLE);
								if (albumText != null)
								{
									albumText.setText(trackInfoAlbum);
									albumText.setVisibility(android.view.View.VISIBLE);
								}
							}
							else
							{
								if (albumHeading != null) albumHeading.setVisibility(android.view.View.GONE);
								if (albumLine != null) albumLine.setVisibility(android.view.View.GONE);
								if (albumText != null) albumText.setVisibility(android.view.View.GONE);
							}
						}
						{
							View yearHeading = trackInfoView.findViewById(R.id.year_heading);
							View yearLine = trackInfoView.findViewById(R.id.year_line);
							TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0)
							{
								if (yearHeading != null)
								{
									yearHeading.setVisibility(android.view.View.VISIBLE);
								}
								if (yearLine != null)
								{
									yearLine.setVisibility(android.view.View.VISIBLE);
								}
								if (yearText != null)
								{
									yearText.setText(trackInfoYear);
									yearText.setVisibility(android.view.View.VISIBLE);
								}
							}
							else
							{
								if (yearHeading != null)
								{
									yearHeading.setVisibility(android.view.View.GONE);
								}
								if (yearLine != null)
								{
									yearLine.setVisibility(android.view.View.GONE);
								}
								if (yearText != null)
								{
									yearText.setVisibility(android.view.View.GONE);
								}
							}
						}
						{
							View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
							View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
							{
								if (shoutcastHeading != null)
								{
									shoutcastHeading.setVisibility(android.view.View.VISIBLE);
								}
								if (shoutcastLine != null)
								{
									shoutcastLine.setVisibility(android.view.View.VISIBLE);
								}
								if (shoutcastText != null)
								{
									shoutcastText.setText(trackInfoShoutcast);
									shoutcastText.setVisibility(android.view.View.VISIBLE);
								}
							}
							else
							{
								if (shoutcastHeading != null)
								{
									shoutcastHeading.setVisibility(android.view.View.GONE);
								}
								if (shoutcastLine != null)
								{
									shoutcastLine.setVisibility(android.view.View.GONE);
								}
								if (shoutcastText != null)
								{
									shoutcastText.setVisibility(android.view.View.GONE);
								}
							}
						}
						{
							View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
							View descriptionLine = trackInfoView.findViewById(R.id.description_line);
							TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0)
							{
								if (descriptionHeading != null)
								{
									descriptionHeading.setVisibility(android.view.View.VISIBLE);
								}
								if (descriptionLine != null)
								{
									descriptionLine.setVisibility(android.view.View.VISIBLE);
								}
								if (descriptionText != null)
								{
									descriptionText.setText(trackInfoDescription);
									descriptionText.setVisibility(android.view.View.VISIBLE);

									final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
									if (scrollView != null)
									{
										// Restore the scroll position once the view has been laid out.
										scrollView.post(new Runnable() {
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							}
							else
							{
								if (descriptionHeading != null)
								{
									descriptionHeading.setVisibility(android.view.View.GONE);
								}
								if (descriptionLine != null)
								{
									descriptionLine.setVisibility(android.view.View.GONE);
								}
								if (descriptionText != null)
								{
									descriptionText.setVisibility(android.view.View.GONE);
								}
							}
						}
					}
				}
				break;
			}
			case 3: // Getting track info
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams query their status page with StreamInfoTask. Assets are read
					// through an AssetFileDescriptor, and other uris go to MetadataTask.
					if (item.type.isLiveStream())
					{
						// A live stream whose uri equals lastBadHtml is not queried again; empty
						// stream info is shown straight away.
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.ItemListener uiListener = new StreamInfoTask.ItemListener() {
								@Override
								public void onStreamInfo(final StreamInfo streamInfo)
								{
									// A null info follows onError, which has answered already.
									if (streamInfo != null)
									{
										showTrackInfo(item, streamInfo);
									}
								}

								// A missing (-1) or malformed (-3) status page is kept as
								// lastBadHtml, as in Radio262835StreamInfoListener.
								@Override
								public void onError(final String from, final int code)
								{
									if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML)
									{
										lastBadHtml = from;
									}
									if (handler != null)
									{
										handler.post(new Runnable() {
											@Override
											public void run()
											{
												trackInfoTask = null;
												trackInfoItem = null;
												removeDialog(3);
											}
										});
									}
								}
							};
							StreamInfoTask infoTask = new StreamInfoTask(uiListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { item.uri });
						}
						else
						{
							StreamInfo streamInfo = StreamInfo.emptyStreamInfo();
							showTrackInfo(item, streamInfo);
						}
					}
					else
					{
						trackInfoItem = item;
						TrackInfoCallback uiListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo metadataInfo)
							{
								// A null result is a failed lookup.
								if (metadataInfo == null)
								{
									onError();
									return;
								}
								// Need to do this on the UI thread
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											trackInfoTitle = metadataInfo.title;
											trackInfoAlbum = metadataInfo.album;
											trackInfoArtist = metadataInfo.artist;
											trackInfoYear = metadataInfo.year;
											trackInfoDescription = "";
											trackInfoShoutcast = "";

											// The lengths are read directly, so every TrackInfo
											// field must be non-null here.
											boolean allEmpty = trackInfoTitle.length() == 0
													&& trackInfoAlbum.length() == 0
													&& trackInfoArtist.length() == 0
													&& trackInfoYear.length() == 0
													&& trackInfoDescription.length() == 0;

											// Example: title, album, artist and year all empty
											// give the playlist item's own title, so the dialog is
											// never titled blank.
											if (allEmpty)
											{
												trackInfoTitle = item.title;
											}

											showingTrackInfo = true;
											removeDialog(3);
											showDialog(2);
										}
									});
								}
							}

							void onError()
							{
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											trackInfoTask = null;
											trackInfoItem = null;
											removeDialog(3);
										}
									});
								}
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask infoTask = new AssetInfoTask(uiListener);

							// Get filename of asset but prepend folder if there is one.
							trackInfoTask = infoTask;
							try
							{
								String assetFilename = item.uri;
								// For example, folder "songs" and uri "a.mp3" open the asset
								// "songs/a.mp3".
								String folder = playlist != null ? playlist.folder : "Radio262835/radio_playlist_444400_278432_262835";
								if (folder != null && !"".equals(folder))
								{
									// An empty folder leaves the uri unchanged as the asset name.
									assetFilename = folder + "/" + assetFilename;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetFilename);
								infoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							MetadataTask infoTask = new MetadataTask(uiListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Not getting any data, i.e. null trackInfoItem
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from setAsSoundWithPermission and use the stored track index. The
	 * pending fields are cleared after every result, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // WRITE_EXTERNAL_STORAGE for Ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // WRITE_EXTERNAL_STORAGE for Notification
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // WRITE_EXTERNAL_STORAGE for Alarm
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to an expandable playlist: an EXPANDED status triggers a fresh expansion, and a
	 * SAVED one reloads the file with the one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus loadResult = Radio262835_PlaylistManager.loadStatus(this);
			if (loadResult == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
			}
			else if (loadResult == PlaylistStatus.SAVED)
			{
				long maxAgeMilis = 86400000L;
				loadPlaylist(maxAgeMilis);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll position is captured only while the track info dialog is showing;
	 * otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the local receivers. Binds are skipped when
	 * already bound or binding, and receivers are registered only while their field is null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Make sure we know if we're set to stream or download music
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Watch for audio service messages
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Watch for set ringtone messages
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Watch for playlist manager messages
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio262835.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update UI with current state
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving. It then unbinds,
		// unregisters and stops progress polling, reversing onStart.
		if (playlistExpandable && !Radio262835_PlaylistManager.isSaving(this))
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
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A colorValue of -1 leaves the controls background alone, but the text colors are still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorValue, int textColor)
	{
		if (colorValue != -1)
		{
			toolbarColor = colorValue;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio262835_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);

		String analyticsEvent = getAnalyticsEventName();
		String title = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio262835");
	}

	/**
	 * Builds the long-press menu: the item ID is the track index and the group ID is the action
	 * that onContextItemSelected dispatches on. The ringtone entry also needs telephony, and
	 * invalid indexes get no entries at all.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			int groupId;
			if (audioItem != null)
			{
				String title = audioItem.title;

				menu.setHeaderTitle(title);

				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//
			// The item ID for each context menu item is the index of the track
			// it was clicked for.
			//
			if (ringtoneEnabled && hasTelephony())
			{
				groupId = 1;
				menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				groupId = 2;
				menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				groupId = 3;
				menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				groupId = 4;
				menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void startProgressBlink()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	/**
	 * Blinking stops only once the time view is known, and the view is made visible again because
	 * the blink may have left it hidden.
	 */
	private void clearProgressBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Swaps the refresh item for a progress view. Without a menu yet, the request is remembered in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	//
	// Brings the cache state of the playlist's tracks in line with the
	// cached files and the track playing in the audio service.
	//
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list this task reads and updates.
		 */
		Radio262835 activity;

		/**
		 * Walks the playlist and reconciles each cache entry with storage and playback. Without a
		 * bound cache service it changes nothing and reports false.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cacheUsable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				// With the audio service known, the current item is the service's item only when
				// it plays this playlist; otherwise AudioItem.empty() stands in, which no track is
				// expected to match.
				if (activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String path = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								if (cacheItem.pinned)
								{
									// A pinned flag is kept only while caching is usable and the
									// file still exists. An empty or null filename counts as
									// missing.
									if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlag(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setFlag(path, true);
									}
									else
									{
										activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are queued again while downloading is allowed,
								// skipping live streams and items that cannot be downloaded.
								// PLAYING or STREAMING entries that are not the service's current
								// item become STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentItem))
								{
									activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves it
							// unchanged.
							if (isCurrent && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(path, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the pin check runs. Pinned files that are
					// still usable and unpinned entries that are not DOWNLOADED are skipped.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String path = audioItem.uri;
							if (activity.audioCacheService.hasItem(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								if (cacheItem.pinned)
								{
									if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setFlag(path, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setFlag(path, true);
									}
									else
									{
										activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is refreshed only for a finished pass that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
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
