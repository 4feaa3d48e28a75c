/*
 * An activity that shows a radio playlist in a RecyclerView, plays it through a bound AudioService
 * and tracks per-item cache state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Radio87565_PlaylistManager service,
 * which hands the result over through its shared playlist slot and reports by local broadcasts
 * caught in PlaylistManagerReceiver. Playback commands go to the service as started intents, and
 * state comes back through AudioServiceReceiver broadcasts and a one-second progress runnable;
 * both only act while the service holds a playlist that isSamePlaylist as this one. Setting a
 * track as a ringtone, notification or alarm sound runs a permission chain (write settings, then
 * storage) that keeps the request in pendingPermissionRequest and pendingItemIndex until a result
 * arrives. Services are bound and receivers registered in onStart, and all of it is undone in
 * onStop.
 */
package net.mivorio.dev278432.app444400;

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

public class Radio87565 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs: showDialog builds each once in onCreateDialog and refills it in
	 * onPrepareDialog on every show, and removeDialog discards the progress dialog so the next
	 * request builds a new one.
	 */
	private static final int dialog_track_info = 2;
	private static final int dialog_get_track_info = 3;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set only from onToolbarSwatchReady when a real colour (not -1) arrives, then painted on the
	 * music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * as "StatusText" and compared with the no_track string before a title is blanked.
	 */
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and set to null in onDestroy; until the bind
	 * completes it is null, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection callback until onStop unbinds or the service disconnects;
	 * onStart binds only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Cancelled and dropped in onStop so a walk over the playlist stops when the activity is no
	 * longer visible.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated body of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
	 * can reach its text views and scroll view.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the description, saved only while the dialog shows and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the dialog sections; an empty or null value hides that section,
	 * and all of them go into the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a lookup is in flight, which
	 * onSaveInstanceState stores so onCreate can treat the dialog as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the StreamInfoTask error callback and read by isNewBadHtml; volatile makes the
	 * write visible to other threads that read it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays must go through the playlist
	 * manager; it chooses load over direct build in onCreate, and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification, and consumed by whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service; that
	 * caller may start track 0.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when the activity is retained across a configuration change and reset on every pause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheHelper;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate fills it with AppInfo.getAppNameResId, and the share fallbacks pass
	 * it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * -1 means nothing pending; otherwise holds request code 1, 2 or 3 and the row index across
	 * the permission dialogs and the system settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast already on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors before the controls are tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true between connect and onStop or disconnect; serviceBindRequested stops a
	 * second bindService call while the first is in flight; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateTrackMenu adds and are checked again
	 * in onContextItemSelected; the ringtone entry also needs isCellularPhone.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the blink; each blinker tick applies it and then flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so it runs posted work on the main thread; lookup callbacks post
	 * their dialog work through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 for none;
	 * it wins over startPlaybackPending and is used at most once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder wraps a reference to the service; get() may yield null, and the later
			// null checks cover that case.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// refreshPlaybackUi acts only when the service is on this playlist, so another
			// activity's playback leaves these controls alone.
			refreshPlaybackUi();
			// A Paused state may have been broadcast before this activity was listening, so the
			// blink starts from the polled state on connect.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			if (playlist != null && audioService != null)
			{
				final Playlist playerPlaylist;
				playerPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means nothing else is loaded there, so this
				// one is handed over. A non-empty one is adopted only when isSamePlaylist matches. A
				// different playlist already in the service is left untouched.
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(playerPlaylist))
					{
						// Adopting the service's instance puts the activity and service on one
						// Playlist object, so index and mode changes made by either are seen by
						// both.
						playlist = playerPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter;
						adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play row is played only when the service is stopped or paused on
				// another playlist; either way it is used up, and startPlaybackPending is cleared
				// so track 0 does not start after it.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
					return;
				}
				// Same conditions for the fresh-launch start: with the service stopped, a first
				// launch calls playTrack(0); a pause on this same playlist is left as is.
				if (startPlaybackPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// These run in this order on each connect: requestMerge with the shared cache name,
			// then switchCache to this activity's own file.
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87565_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// Dropped with the cache service so it is not used after disconnect.
			cacheHelper = null;
		}
	};

	// toggles the elapsed time view on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (titleBlinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Starting from false, the first tick hides the time and flips to true, the next
				// shows it again, giving one on-off cycle per two ticks.
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// updates the seek bar and elapsed time once per second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// With a seek bar, both the bar and the text update and the next tick is posted on
				// the bar; without one, only the text updates and the tick is posted on the time
				// view.
				if (seekBar != null)
				{
					final int position;
					position = audioService.getPosition();
					// -1 means the service has no position; the text then reads 0:00.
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
					// The runnable reposts itself every 1000 ms only while the service reports
					// playing, so the loop ends by itself on pause or stop; onStop removes any
					// pending post from both views.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Radio87565.this.progressUpdater, 1000L);
					}
					return;
				}
				final int position;
				position = audioService.getPosition();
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
					timeCurrentView.postDelayed(Radio87565.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for sharing a row. A title with details becomes "title
	 * (artist, album, year)" with only the present parts; for example title "Song", artist "A",
	 * year "1999" and no album give "Song (A, 1999)". A shareable item adds a space and its uri.
	 * Without a title the uri alone is used, and with neither the listening_to string gets an
	 * empty argument.
	 */
	private String describeTrack(final AudioItem item)
	{
		String text;
		text = "";
		if (item != null)
		{
			String title;
			title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist;
				artist = item.artist;
				final String album;
				album = item.album;
				final String year;
				year = item.year;
				final boolean hasArtist;
				hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum;
				hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear;
				hasYear = (year != null && year.length() > 0);
				// The bracket is added only when at least one of artist, album or year is
				// non-empty; a bare title is used as is.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details;
					details = title + " (";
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
						// Neither artist nor album: the bracket holds the year alone, as in "Song
						// (1999)".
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
				// Shareable items carry their uri after the description so the receiver gets a
				// link along with the text.
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				final String uri;
				uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					// With no usable title the uri stands in for the whole description.
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Saves the request code and row first, because the rationale dialog,
	 * onRequestPermissionsResult and the settings-screen return all read them from the fields.
	 * With storage permission granted it dispatches at once; otherwise it shows a rationale dialog
	 * or asks the system directly, and the result comes back with the same request code.
	 */
	private void setSoundWithPermission(final int requestCode, final int itemIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						// showPermissionDialog passes this one listener to both buttons, so the
						// switch on which tells OK from Cancel; every outcome except OK clears the
						// pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio87565.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}
							default:
							{
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// No explanation needed: ask directly and leave the pending fields for
			// onRequestPermissionsResult to use and clear.
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		// request codes 1, 2 and 3 stand for ringtone, notification and alarm
		switch (requestCode)
		{
			case 1:
			{
				setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// Cleared after a direct dispatch since no callback will follow.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than ageMillis; the
	 * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * the playlist from resources instead.
	 */
	private void loadPlaylist(final long ageMillis)
	{
		final Intent intent;
		intent = new Intent("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.action.LOAD", null, this, Radio87565_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87565_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		// The same OnClickListener serves the positive and negative buttons, so callers must
		// switch on the button id.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows track info for a live stream from a lookup callback. The task and item are cleared
	 * first, so a later save no longer records a lookup in flight, and the dialog work is posted
	 * to uiHandler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(dialog_get_track_info);
					// The shared empty StreamInfo is compared by reference and treated like null:
					// only the item title is shown and the stream section stays hidden.
					if (info != null && info != StreamInfo.emptyStreamInfo())
					{
						final String ls;
						ls = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// With a song title the heading holds both, separated by a blank line:
							// station "Radio" and song "Tune" give "Radio", an empty line, then
							// "Tune".
							trackInfoTitle = item.title + ls + ls + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The stream section is the online/offline status followed by one line
						// each for current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ ls
							+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
							+ ls
							+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
							+ ls
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
							+ ls
							+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Empty artist, album and year hide those sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the built dialog and calls onPrepareDialog, which copies
					// these fields into the views.
					showDialog(dialog_track_info);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on this activity's playlist and on the service's playlist (possibly
	 * the same object), stores its name under PLAYLIST_MODE in the player preferences, and shows
	 * message only when non-empty; menu items pass null to stay silent.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playerPlaylist;
		if (audioService != null)
		{
			playerPlaylist = audioService.getPlaylist();
		}
		else
		{
			playerPlaylist = null;
		}
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs;
		prefs = getPlayerPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is on disk when the method
				// returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's setter first, then onto this playlist, then into the
	 * preferences under REPEAT_MODE; a null or empty message skips the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs;
		prefs = getPlayerPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor;
			editor = prefs.edit();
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
	 * Keeps exactly one of play and pause visible: pause shows only when playing is true and the
	 * service is on this playlist, so playback started by another activity leaves the play button
	 * here.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean showPause;
		showPause = (playing && isPlaylistPlaying());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when html is non-null and differs from the last value recorded in lastBadHtml;
	 * onPrepareDialog fetches stream info only when this is true and otherwise shows empty info.
	 */
	private boolean isNewBadHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(final String fileName)
	{
		// Needs a bound cache service and a non-empty name; the file path comes from the cache
		// service and existence is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * On Android M and later without write-settings access, the OK button opens the system
	 * write-settings screen for this package with request code 50; onActivityResult then resumes
	 * through setSoundWithPermission using the saved fields.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int itemIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void showToast(final String message)
	{
		// Null or empty messages show nothing; the toast is created once with empty text and then
		// only its text changes.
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

	// carries the player's current track and state over to a newly loaded playlist
	private void mergePlayerState(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist playerPlaylist;
			playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				// Runs only when the service already holds a playlist; with none, the service
				// simply receives the new list at the end.
				Playlist.prepare();
				// When the service holds this activity's own current object, the index is left
				// alone and only the state is copied.
				if (playerPlaylist != playlist)
				{
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index;
					index = playerPlaylist.getCurrentIndex();
					// The old current index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list by equality,
					// then by uri. For example, if the playing track moved from row 3 to row 5,
					// indexOf returns 5.
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem;
						currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// The service always receives the new list at this point, after the early return for a
			// different playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Takes -1 to mean derive the primary colour from the toolbar theme attribute; with no such
	 * attribute primaryColor keeps its previous value. The accent comes from the same theme when
	 * present, else equals the primary. Play, pause and stop are tinted with SRC_IN and the title
	 * and time text recoloured.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			final int styleAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleAttr != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleAttr));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		final int styleAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleAttr != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleAttr), primaryColor);
		}
		final ImageView playView;
		playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView;
		pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView;
		titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		final TextView timeView;
		timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
		final ImageView stopView;
		stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in this order, each failure showing a long toast and returning: storage mounted, a
	 * playlist, a valid row with an item, not a live stream, and for ringtones a device with a
	 * phone. The work itself is done by SetRingtoneService, which receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setSoundFromItem(final int itemIndex, final int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item;
		if (playlist.isValidIndex(itemIndex))
		{
			item = playlist.getItem(itemIndex);
		}
		else
		{
			item = null;
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent;
		intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTimeText(final String message)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(message);
		}
	}

	/**
	 * Sets the current index, then looks the item up through the adapter; with no adapter, item or
	 * service only the index changes. Otherwise the service receives this playlist and a play
	 * intent carrying the row.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter;
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item;
		item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
			startService(intent);
			// refreshPlaybackUi fills the title only when this view is null, so clearing it makes
			// the next refresh read the new now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// Not yet bound: bind with the same play intent, and onServiceConnected refreshes
				// the UI once the connection arrives.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is kept even when the view cannot be found, so it can be saved and compared
	 * later.
	 */
	private void setTrackTitle(final String message)
	{
		statusText = message;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeLabel(final int type)
	{
		final int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty playlist with this activity's folder, shuffle mode, repeat OFF and class-name
	 * id into the manager's shared slot, then sends EXPAND with the resource arrays to fill it and
	 * SAVE_AFTER_EXPANDING set. The receiver handles PLAYLIST_EXPANDED or ERROR_EXPANDING and
	 * stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent;
		intent = new Intent("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87565_PlaylistManager.class);
		final Playlist.PlaylistBuilder pb;
		pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Radio87565/radio_playlist_444400_278432_87565";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.id = getClass().getName();
		Radio87565_PlaylistManager.setSharedPlaylist(pb.build());
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87565_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87565_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87565_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87565_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87565_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved under "listIndex" (0 by default). Last it runs any pending auto-play or
	 * fresh-launch start, mirroring onServiceConnected; whichever runs first with both playlist
	 * and service present uses it up.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87565));
		}
		else
		{
			final PlaylistAdapter adapter;
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int index;
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null)
		{
			final boolean samePlaylistPlaying;
			if (autoPlayTrack >= 0)
			{
				samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service reports isStopped(), or when it is paused
				// on some other playlist. A pause on this same playlist stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!startPlaybackPending)
				{
					// Nothing pending: return without touching the flag.
					return;
				}
				samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistPlaying))
				{
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
	 * the list position and player state.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolution order: this playlist's mode, then the service's mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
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
	 * Saves the first fully visible row, 0 when none is, and with a playlist also its playback
	 * state name and current index; nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position;
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			final SharedPreferences prefs;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor;
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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
	 * Most controls and all service broadcasts are gated on this. It is true only when the
	 * service's playlist is the same playlist as this one (isSamePlaylist).
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void stopTimeBlink()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			// The blink may stop in its hidden phase, so the time is made visible again
			// explicitly.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Below Android M no runtime write-settings grant exists, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCellularPhone()
	{
		final TelephonyManager tm;
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which
		// blocks the ringtone entry and action.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With the refresh item present its action view becomes the progress layout; before the menu
	 * exists the request is remembered in startProgressWhenReady.
	 */
	private void startRefreshAnimation()
	{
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
		setTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Cleared so a later onCreateOptionsMenu does not restart the spinner after loading has
		// finished.
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service is on this playlist. With a track it sets the title when needed
	 * and the elapsed time, and while playing restarts the progress loop; removing before posting
	 * keeps a single loop on the time view.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position;
				position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static shared slot before the SAVE intent,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent;
		intent = new Intent("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.action.SAVE", null, this, Radio87565_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87565_playlist.json");
		Radio87565_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87565");
	}

	/**
	 * Each entry's group id names the action and its item id carries the row, so
	 * onContextItemSelected can decode both: group 6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. For example, a long-press on row 2 adds share as group 4, item 2.
	 */
	@Override
	public void onCreateTrackMenu(final ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item;
			item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isCellularPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87565_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		// 50 is the request code of the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Resumes only when both fields still hold a request; setSoundWithPermission then
				// runs the storage permission step.
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
				{
					setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else
			{
				// The user came back without granting access, so the pending request is dropped.
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v)
	{
		if (v == null)
		{
			return;
		}
		switch (v.getId())
		{
			case R.id.play:
			{
				// Play hands this playlist to the service and sends its current index, or row 0
				// without a playlist, with player type 3.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87565");
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev:
			{
				// When the service is on this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows repaint.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next:
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
				// toggles between the two.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast; without a playlist it starts from OFF.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position;
		position = item.getItemId();
		// The item id carries the row position; -1 marks an entry that is not a track action and
		// goes to the superclass.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int group;
		group = item.getGroupId();
		switch (group)
		{
			// track info
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem ai;
					ai = playlist.getItem(position);
					if (ai != null)
					{
						ai.type.isLiveStream();
						trackInfoItem = ai;
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// lookup for trackInfoItem.
						showDialog(dialog_get_track_info);
					}
				}
				break;
			}
			// ringtone
			case 1:
			{
				// Each sound entry checks its allowed flag again, then needs write-settings access
				// before the storage permission step.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					}
					else
					{
						showWriteSettingsDialog(1, position);
					}
				}
				break;
			}
			// notification sound
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					}
					else
					{
						showWriteSettingsDialog(2, position);
					}
				}
				break;
			}
			// alarm sound
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					}
					else
					{
						showWriteSettingsDialog(3, position);
					}
				}
				break;
			}
			// share
			case 4:
			{
				if (shareAllowed)
				{
					Intent intent;
					intent = null;
					if (playlist != null)
					{
						final AudioItem ai;
						ai = playlist.getItem(position);
						if (ai != null)
						{
							String info;
							info = describeTrack(ai);
							if (info.length() == 0)
							{
								// Falls back to "listening to" the app name when the description
								// comes back empty.
								info = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);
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
				break;
			}
			// cache and play when done
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem ai;
					ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
					{
						// Separate IdGenerator request codes keep the play and load PendingIntents
						// from replacing each other or earlier ones.
						final int requestCode = IdGenerator.next();
						final Playlist pl;
						pl = playlist;
						final String title;
						title = ai.title;
						final Intent autoPlayActionIntent;
						autoPlayActionIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
						autoPlayActionIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
						autoPlayActionIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						if (pl != null)
						{
							autoPlayActionIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", pl.id);
						}
						autoPlayActionIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87565_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							autoPlayActionIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}
						final Intent loadActionIntent;
						loadActionIntent = Radio87565_PlaylistManager.createLoadIntent(this, "Radio87565_playlist.json");
						// The load request travels inside the play intent as a PendingIntent,
						// alongside the playlist id and manager prefix.
						autoPlayActionIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadActionIntent, 0));
						final PendingIntent autoPlayIntent;
						autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayActionIntent, 0);
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent with the same uri, autoplay flag and PendingIntent
						// starts the service.
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(ai.uri, false, true, autoPlayIntent);
							}
							else
							{
								final Intent downloadIntent;
								downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio87565");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// cache
			case 12:
			{
				if (playlist != null)
				{
					final AudioItem audioItem;
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Queues the download without autoplay, through the bound service or a
						// started DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							final Intent intent;
							intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// cancel download
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem;
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// play
			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87565");
				break;
			}
			// pause
			case 16:
			{
				// Pause and stop act only when the row is the current track of this playlist in
				// the service, so a menu on another row does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// stop
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// release player
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed;
					changed = false;
					// The player is released only for the playing list. The cache entry's progress
					// is reset to 0 whenever the cache service is bound, and the list repaints only
					// when something changed.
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
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						final RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// delete download
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem audioItem;
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							final Intent intent;
							intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Order matters: the controls stub is inflated before the buttons are looked up, and the
		// recycler and layout manager exist before any refreshPlaylistView call below.
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio87565_activity_title);
		final ViewStub controlButtons;
		controlButtons = (ViewStub)findViewById(R.id.music_controls);
		if (controlButtons != null)
		{
			controlButtons.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			controlButtons.setInflatedId(View.NO_ID);
			if (controlButtons.inflate() == null)
			{
				// A failed inflate hides the stub rather than leaving an empty area.
				controlButtons.setVisibility(View.GONE);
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
		if (accentColor == -1)
		{
			accentColor = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Track info counts as restoring when the dialog was showing or a lookup was in
			// flight; either way loadPlaylist below gets a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		final Intent intent;
		intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Auto-play is read only on a fresh start, so a rotation does not play the row again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// A fresh launch not from a notification should start track 0 once the service and
		// playlist are ready.
		startPlaybackPending = savedInstanceState == null && !fromNotification;
		// While the manager is already loading, its broadcast will deliver the playlist, so this
		// activity only waits and restarts the spinner if it is expanding.
		if (!Radio87565_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87565_track_types, R.array.Radio87565_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accepts a saved playlist up to 86400000 ms (24 hours) old, or a max age of 0
				// while track info is shown or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				final Playlist.PlaylistBuilder pb;
				pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Radio87565/radio_playlist_444400_278432_87565";
				final Playlist.PlaylistBuilder resourceBuilder;
				resourceBuilder = pb.withResources(this, R.array.Radio87565_track_files, R.array.Radio87565_track_titles, R.array.Radio87565_track_descriptions, R.array.Radio87565_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				// Non-expandable playlists are built straight from the resource arrays and shown
				// at once without the manager.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Recomputed only on a fresh start; after recreation the saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87565_track_types, R.array.Radio87565_track_files);
			}
			if (Radio87565_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display;
		display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds each managed dialog once; the info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case dialog_track_info:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case dialog_get_track_info:
			{
				final ProgressDialog pd;
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup only when one is
						// running, and removes the dialog so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(dialog_get_track_info);
						}
					}
				});
				return pd;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When visible, share is promoted to an always-shown action with its icon; otherwise it is
		// removed from the menu.
		if (shareMenuVisible)
		{
			final MenuItem item;
			item = menu.findItem(R.id.share);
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
		// The refresh item is kept only while the playlist can be refreshed, and a spinner
		// requested before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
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
		// Cancels any lookup so its callback does not show a dialog for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		// Dropping the reference keeps later callbacks from reaching the service through this
		// instance.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding so refreshPlaylistView can restore
				// it when the expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87565");
				return true;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.share:
			{
				String shareText;
				shareText = "";
				// With a service track the text is "listening to" the now-playing text, unless
				// that text is the no_track string, plus the uri for a shareable item; otherwise
				// the playlist's current row is described. For example, now playing "Tune" with a
				// shareable uri gives the listening_to text, a space, then the uri.
				if (audioService != null && audioService.hasTrack())
				{
					final String playing;
					playing = audioService.getNowPlayingText();
					if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, playing);
					}
					final AudioItem currentItem;
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0)
				{
					// With nothing to describe, the app name is shared instead.
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				final Intent shareIntent;
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off:
			{
				// The shuffle items break out of the switch, so the superclass still sees the
				// selection after the mode is set.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
		}
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves list position and player state on every pause, so the next refreshPlaylistView can
		// restore the scroll.
		savePlaylistState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case dialog_track_info:
			{
				// Each section (artist, album, year, stream, description) shows heading, rule and
				// text only when its field is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					final TextView titleTextView;
					titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					final View artistHeadingView;
					artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView;
					artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView;
					artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView;
					albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView;
					albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView;
					albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView;
					yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView;
					yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView;
					yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView;
					shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView;
					shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView;
					shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView;
					descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView;
					descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView;
					descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView;
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll applies after the new text is laid out;
								// scrolling at once would be limited by the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case dialog_get_track_info:
			{
				// Starts the lookup that fits the item: stream info for a live stream, asset
				// metadata for an asset, otherwise MetadataTask on the uri. Each result reaches
				// showTrackInfo or a posted runnable that removes this progress dialog and shows
				// the info dialog.
				final AudioItem item;
				item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose value matches lastBadHtml is not fetched again; the
						// dialog opens at once with empty stream info.
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							final StreamInfoTask.ItemListener infoListener;
							infoListener = new StreamInfoTask.ItemListener()
							{
								@Override
								public final void onStreamInfo(final StreamInfo info)
								{
									showTrackInfo(item, info);
								}

								// A failed lookup is shown by the null result that follows.
								// Codes -3 and -1 keep the uri in lastBadHtml.
								@Override
								public final void onError(final String error, final int code)
								{
									if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE)
									{
										// The error text is stored in lastBadHtml for isNewBadHtml
										// to compare against.
										lastBadHtml = error;
									}
								}
							};
							final StreamInfoTask streamInfoTask;
							streamInfoTask = new StreamInfoTask(infoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, StreamInfo.emptyStreamInfo());
						}
						break;
					}
					trackInfoItem = item;
					final TrackInfoCallback listener;
					listener = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(final TrackInfo info)
						{
							// A null result means no metadata: the dialog is built from the item.
							if (info == null)
							{
								showTrackInfo(item, null);
								return;
							}
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// The progress dialog is removed before the info dialog
										// shows so they do not stack.
										removeDialog(dialog_get_track_info);
										final boolean has_title;
										final boolean has_artist;
										final boolean has_album;
										final boolean has_year;
										final boolean has_description;
										has_title = (info.title != null && info.title.length() > 0);
										has_artist = (info.artist != null && info.artist.length() > 0);
										has_album = (info.album != null && info.album.length() > 0);
										has_year = (info.year != null && info.year.length() > 0);
										has_description = (item.description != null && item.description.length() > 0);
										// Missing tags fall back to the item's title and to empty
										// strings, and the empty strings hide their sections. The
										// description is the item's own.
										if (has_title)
										{
											trackInfoTitle = info.title;
										}
										else
										{
											trackInfoTitle = item.title;
										}
										trackInfoArtist = (has_artist ? info.artist : "");
										trackInfoAlbum = (has_album ? info.album : "");
										trackInfoYear = (has_year ? info.year : "");
										trackInfoShoutcast = "";
										trackInfoDescription = (has_description ? item.description : "");
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(dialog_track_info);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						final AssetInfoTask infoTask;
						infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try
						{
							final String assetName;
							final String assetFolder;
							// Without a playlist the folder falls back to this activity's fixed
							// asset folder.
							assetFolder = playlist != null ? playlist.folder : "Radio87565/radio_playlist_444400_278432_87565";
							// Asset paths get the playlist's folder as prefix when one is
							// set; for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
							assetName = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + item.uri : item.uri;
							// The asset descriptor is opened here on the main thread and handed to
							// the task; an IOException from openFd lands in the catch below.
							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						}
						catch (final IOException e)
						{
							// When the asset cannot be opened, the dialog still appears with the
							// item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(dialog_get_track_info);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(dialog_track_info);
									}
								});
							}
						}
						break;
					}
					final MetadataTask metadataTask;
					metadataTask = new MetadataTask(listener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[] { item.uri });
				}
				else
				{
					// With no item to look up, the dialog shows only the not-available
					// description.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(dialog_get_track_info);
								trackInfoTitle = "";
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = getString(R.string.track_info_not_available);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(dialog_track_info);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Codes 1 to 3 match the ones setSoundWithPermission sends; a denial does nothing, and
		// other codes go to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after any result, granted or not.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: EXPANDED re-runs the expansion and
		// SAVED reloads with the 24-hour max age.
		if (playlistExpandable)
		{
			AdManager.resume();
			final PlaylistStatus status;
			status = Radio87565_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
		// Marks that the instance is being kept for a configuration change; onPause resets it.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A lookup in flight is saved so onCreate treats the info dialog as being restored.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise no scroll value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView;
			scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Player type preference is read fresh on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds the audio service with a START intent unless a bind is active or already
		// requested; onServiceConnected then reconciles playlists.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			final Intent intent;
			intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcaster only when its field is null, and
		// onStop unregisters it and sets the field back to null, so one start pairs with one stop.
		if (audioReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcaster.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcaster.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes from whatever service state is known; when the bind has not completed yet
		// onServiceConnected repeats this.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist unless the manager is still loading, since the shared slot would not
		// hold a finished list then.
		if (playlistExpandable && !Radio87565_PlaylistManager.isLoading(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			// Both bind flags are reset so onStart binds again next time.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Pending progress ticks are removed from both views, since the runnable may be posted on
		// either.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int textColor)
	{
		// -1 means no background colour, leaving the controls bar as it is; the text colour goes
		// to applyThemeColors, where -1 means use the theme.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			final LinearLayout musicControls;
			musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action;
			action = intent.getAction();
			if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded list replaces the current one with
	 * repeat OFF and the previous shuffle mode, takes over the player's current track and state
	 * through mergePlayerState, and is pushed to the service when the service held no list or the
	 * same one. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action;
			action = intent.getAction();
			boolean needsMerge;
			needsMerge = false;
			if ("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, by comparing the service's list
				// with the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					needsMerge = true;
				}
				final Playlist.RepeatMode repeatMode;
				repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode;
				// Read before the field changes, so the old playlist's shuffle mode carries over
				// to the loaded one.
				shuffleMode = getPlaylistMode();
				final Playlist pl;
				pl = Radio87565_PlaylistManager.getSharedPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlayerState(playlist);
					refreshPlaylistView();
					// A loaded list is saved back at once; the expanded branch saves nothing here.
					savePlaylist();
					if (needsMerge)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Restarts the blink when the service is already paused on the new list.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}
			if ("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					needsMerge = true;
				}
				final Playlist.RepeatMode repeatMode;
				repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode;
				shuffleMode = getPlaylistMode();
				final Playlist pl;
				pl = Radio87565_PlaylistManager.getSharedPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlayerState(playlist);
					refreshPlaylistView();
					if (needsMerge)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner whether or not the shared playlist was present.
				stopRefreshAnimation();
				return;
			}
			if (!"net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status;
				status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must be an exact PlaylistStatus constant name, since
					// valueOf throws on anything else; only ERROR_EXPANDING stops the spinner.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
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
	 * Updates the controls from AudioService broadcasts; every action is ignored unless the
	 * service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action;
			action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName;
				stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Preparing shows the pause
				// button and zeroes progress, Stopped resets progress and blanks the title unless
				// it reads no_track, Playing restarts the progress loop, Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
					default:
					{
						break;
					}
				}
				// Rows are repainted after every state change so each row's state display follows.
				final RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int eventPosition;
					// A missing SEEK_POSITION reads as 0, shown as 0:00.
					eventPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(eventPosition);
					setTimeText(TimeFormatter.format(eventPosition));
					return;
				}
				final int eventPosition;
				eventPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(eventPosition));
				return;
			}
			if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackText;
				trackText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty text while stopped is
				// blanked when the title shows something other than no_track.
				if (trackText != null && trackText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackText = "";
					}
				}
				else
				{
					trackText = getString(R.string.no_track);
				}
				setTrackTitle(trackText);
				return;
			}
			if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
				&& "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
			{
				final String errorMessage;
				errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// A non-null error message replaces the track title.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. The host field
	 * must be set before execute, since doInBackground reads it without a null check. The result
	 * is a Boolean telling onPostExecute whether to repaint the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio87565 host;

		@Override
		protected final Object doInBackground(final Object[] args)
		{
			boolean updated;
			updated = false;
			// Nothing to do without both a playlist and a bound cache service; the result is then
			// false.
			if (host.playlist != null && host.audioCacheService != null)
			{
				final boolean wifi;
				wifi = NetworkState.isWifi();
				final boolean online;
				online = NetworkState.isAvailable();
				if (host.audioService != null)
				{
					final boolean samePlaylistPlaying;
					samePlaylistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					final AudioItem currentItem;
					// When another playlist is playing the comparison item is AudioItem.empty(),
					// so rows here are matched against that instead of the service's track.
					currentItem = samePlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
					final int count;
					count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item;
						item = host.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String itemUri;
						itemUri = item.uri;
						final boolean isCurrentTrack;
						isCurrentTrack = item.isSameAs(currentItem);
						if (host.audioCacheService.hasItem(itemUri))
						{
							final CacheItem cacheItem;
							cacheItem = host.audioCacheService.getCacheItem(itemUri);
							// Pinned entries stay pinned only on Wi-Fi with the cached file on
							// disk; otherwise the flag is cleared. Unpinned DOWNLOADED entries
							// become pinned under those same conditions, else fall back to NONE.
							// For example, off Wi-Fi a downloaded track is reset to NONE.
							if (cacheItem.pinned)
							{
								if (!(wifi && host.isCachedFileAvailable(cacheItem.fileName)))
								{
									host.audioCacheService.setFlag(itemUri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (wifi && host.isCachedFileAvailable(cacheItem.fileName))
								{
									host.audioCacheService.setFlag(itemUri, true);
								}
								else
								{
									host.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							final CacheItem.CacheState cacheState;
							cacheState = cacheItem.state;
							// When online, queued downloadable non-live items are queued again;
							// PLAYING or STREAMING entries that are not this list's current track
							// are marked STOPPED.
							if (online && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									host.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylistPlaying || !isCurrentTrack))
							{
								host.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track of this list takes STREAMING or PLAYING from the
						// service, or PAUSED when paused; in any other state it is skipped.
						if (samePlaylistPlaying && isCurrentTrack)
						{
							if (host.audioService.isPlaying())
							{
								if (host.audioService.isStreaming())
								{
									host.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									host.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!host.audioService.isPaused())
								{
									continue;
								}
								host.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
							}
							updated = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the pin and download reconciliation runs,
					// and playback states are left untouched.
					final int count;
					count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item;
						item = host.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String itemUri;
						itemUri = item.uri;
						if (host.audioCacheService.hasItem(itemUri))
						{
							final CacheItem cacheItem;
							cacheItem = host.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.pinned)
							{
								if (wifi && host.isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}
								host.audioCacheService.setFlag(itemUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (wifi && host.isCachedFileAvailable(cacheItem.fileName))
								{
									host.audioCacheService.setFlag(itemUri, true);
								}
								else
								{
									host.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean updated;
			updated = (Boolean)result;
			// Repaints only when something changed and the task was not cancelled, and only while
			// the host still has its RecyclerView.
			if (!isCancelled() && updated && host.recyclerView != null)
			{
				final RecyclerView.Adapter adapter;
				adapter = host.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
