/*
 * Shows a fixed radio playlist, built from resource arrays or loaded through a playlist-manager
 * service, and drives playback through a bound audio service and an audio cache service. onStart
 * binds both services and registers local broadcast receivers; onStop unbinds and unregisters
 * them, so service callbacks and broadcasts only reach the screen while it is started. The
 * playlist field is the shared state: PlaylistManagerReceiver replaces it when a load or expansion
 * finishes, syncServicePlaylist hands it to the audio service, and AudioServiceReceiver updates
 * the buttons, title and time only while the service is playing that same list. A track can
 * auto-play on launch, but only once both the playlist and the service exist, which is why
 * onServiceConnected and refreshList both try it. Context-menu actions set a track as a system
 * sound, share it, show its info in a dialog, or drive the cache.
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
 * Listens to its own play, pause and stop buttons and serves as the adapter's click and
 * context-menu listener; refreshList passes this object to the PlaylistAdapter for those roles.
 */
public class Radio87567 extends
		MivorioActivity implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean sharedFlag = true;
	/**
	 * Static, so one helper answers isParentReachable for every instance of the screen.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Background color from the toolbar swatch, kept for the controls layout; only
	 * onToolbarSwatchReady sets it.
	 */
	private int toolbarColor;
	/**
	 * Last text written by setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can save it and onCreate can put it back. It is compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
	 * only clears audioBound, so most code checks this reference for null rather than the bound
	 * flag.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null until the cache connection completes. Many context-menu actions fall back to sending an
	 * intent to AudioCacheService while this is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so a start never registers twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track info dialog. setTrackInfo or the TrackInfoCallback fill them before
	 * dialog 2 is shown, and they survive recreation through the saved-state bundle, so the dialog
	 * can be rebuilt with the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
	 * start the fetch, it is cleared once results arrive or the fetch is cancelled, and
	 * onSaveInstanceState parcels it when non-null.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task, kept so cancelling dialog 3 or destroying the screen can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Value last passed to the stream listener's onError with a bad-page or no-page status.
	 * isHtmlChanged compares a stream URI with it, so a URI that just failed is shown with empty
	 * stream info instead of being fetched again. Volatile, so a write from another thread is seen
	 * at once by the reader.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list needs expanding by the playlist manager. Then the playlist
	 * is loaded from and saved to a JSON file through that service: onCreate loads it, onRestart
	 * reloads or re-expands it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Fresh launches not started from a notification set this in onCreate. It is consumed once, by
	 * onServiceConnected or refreshList, whichever first finds both the playlist and the audio
	 * service; track 0 plays only when the service is stopped or paused on another list.
	 */
	private boolean autoPlayPending;
	// Set while the activity is retained across a configuration change.
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, held only when the menu keeps it. While it is null, startRefreshAnimation
	 * just records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh animation asked for before the menu existed; onCreateOptionsMenu replays it, and
	 * it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
	 * and onCreate uses the saved value to pick a zero cache age when loading.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be the same object the audio service holds, since
	 * onServiceConnected adopts the service's instance when both describe the same list.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Views below are looked up lazily and may be null. onStop drops trackTitleView and seekBar,
	 * and a null trackTitleView is what makes updatePlaybackUi write the now-playing text again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not yet set; onCreate fills it once from AppInfo, and it is passed to
	 * AppInfo.getAppName for the share fallback text.
	 */
	int accentColor = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound action
	 * waiting on a permission step; -1 in both means none. They carry the action across the
	 * asynchronous round trip through dialogs, onRequestPermissionsResult and onActivityResult.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast, so a new message replaces the shown text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors; the primary value tints the controls.
	 */
	private int themeColorPrimary = -536870913;
	private int themeColorSecondary = -536870913;
	private boolean audioBound = false;
	private boolean bindRequested = false; // Avoid a timing window where a bind could be done in two different places.
	/**
	 * Each gates one set-as-sound item: checked both when building the track context menu and
	 * again when its selection is handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the share item in the track context menu; showShareAction decides whether
	 * the options menu shows or removes its share item.
	 */
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean progressBlinkVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there; background
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It takes priority over autoPlayPending and is cleared after one attempt whether
	 * or not the track played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service, bound in onStart or by playTrack.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder is a ServiceBinder whose serviceReference yields the service instance;
			// the code below checks the result for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			isRadio();
			updatePlaybackUi();
			if( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
				startBlinking();

			// Reconcile the two lists: if the service already holds a non-empty list that
			// isSamePlaylist matches, the screen adopts the service's instance so both share one
			// current index and state; if the service holds none or an empty one, it gets this
			// screen's list. A non-empty different list is left playing untouched.
			if( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if( playlist.isSamePlaylist(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// Perform a pending auto-play request now that the service is available.
				boolean desiredPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback may start only when the service is stopped, or paused on a different
				// list. For example, a pause on this same list is left alone so the user can
				// resume it, while a pause on another list is replaced by this one.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !desiredPlaylist);
				// An explicit track wins; the early return keeps the generic autoPlayPending path
				// from also running, and both requests are cleared even when canPlay is false.
				if( autoPlayTrack >= 0 )
				{
					if( canPlay )
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if( autoPlayPending )
				{
					if( canPlay )
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Clearing the flag lets playTrack bind again on its next call.
			audioBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Asks the service to merge audio_cache.dat and then switch to this screen's own cache
			// file; both calls run on every connect.
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87567_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Clears cacheBound so the next onStart binds again.
			cacheBound = false;
			trackInfoLoader = null;
			isCacheEnabled();
		}
	};

	// Blinks the time display while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick shows or hides the time view and flips the flag, so two ticks make one
			// blink; nothing happens until the view has been looked up.
			if( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				progressBlinkVisible = !progressBlinkVisible;
			}
		}
	});

	// Timer to call to update the progress display.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run reposts itself only while the service reports playing, so pausing or
			// stopping ends the chain and updatePlaybackUi must start it again.
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int pos = audioService.getPosition();
					// A position of -1 means none; the text falls back to 0:00 while the seek bar
					// still receives the -1.
					if( pos != -1 )
					{
						seekBar.setProgress( pos );
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress( pos );
						setTimeText("0:00");
					}
					
					// With a seek bar the chain is posted on it and returns; otherwise it
					// continues on the time view below.
					if( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}

				isRadio();
				int pos = audioService.getPosition();
				if( pos != -1 )
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");
				
				if( audioService.isPlaying() )
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Builds "title (album, artist, year)", leaving out missing parts. For example: "Song (Album,
	 * Artist, 1999)", or "Song (Artist, 1999)" with no album. The URL is appended after a space
	 * when isShareable() is true. An empty title falls back to the URL or "". Here detail is never
	 * null, so the result always comes from the listening_to string.
	 */
	private String buildListeningText( AudioItem item )
	{
		String title = "";
		
		// Add the title, followed by album, artist and year (if available)
		String detail = "";
		if( item != null )
		{
			detail = item.title;
			if( detail != null && detail.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if( haveAlbum || haveArtist || haveYear )
				{
					detail += " (";
					// Parts are joined with commas in album, artist, year order. For example album
					// and year without artist give "Song (Album, 1999)", and a year alone gives
					// "Song (1999)".
					if( haveAlbum )
					{
						detail += album;
						if( haveArtist )
						{
							detail += ", ";
							detail += artist;
						}
						if( haveYear )
						{
							detail += ", ";
							detail += year;
						}
					}
					else
					{
						if( haveArtist )
						{
							detail += artist;
							if( haveYear )
							{
								detail += ", ";
								detail += year;
							}
						}
						else if( haveYear )
							detail += year;
					}
						
					detail += ")";
				}

				if( item.isShareable() )
				{
					if( detail.length() > 0 )
						detail += " ";
					detail += item.uri;
				}
			}
			else
			{
				detail = item.uri;
				if( detail == null || detail.length() == 0 )
					detail = "";
			}
		}
		
		if( detail != null )
			title = getString(R.string.listening_to, detail);
		
		return title;
	}

	/**
	 * Starts a set-as-sound action once external storage can be written. requestCode 1, 2 or 3
	 * selects ringtone, notification or alarm, matching the context-menu group ids. Without the
	 * permission it asks for it, after a rationale dialog when the platform says to show one, and
	 * returns; onRequestPermissionsResult then finishes the action with the same code.
	 */
	private void setAsSoundWithPermission( int requestCode, int trackIndex )
	{
		// Stored before any asynchronous step, because the dialog handlers and the permission
		// result read the fields rather than these parameters.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;

		if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Show an explanation to the user first.
				DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int button )
					{
						switch( button )
						{
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored field, which still holds the code passed in
								// unless another action replaced it before the click.
								ActivityCompat.requestPermissions(Radio87567.this, new String[]{ Manifest
										.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// Negative, or any other button, abandons the pending action.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickHandler, cancelHandler);
				return;
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return;
			}
		}

		// We have permission to write external storage.
		switch( requestCode )
		{
			// Permission already held: codes 1 to 3 map to the three RingtoneManager types, any
			// other code only clears the pending fields below.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the playlist manager service to load the playlist JSON file, accepting a stored copy no
	 * older than maxCacheAge milliseconds. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver; callers pass 86400000 (24
	 * hours) or 0.
	 */
	private void loadPlaylist( long maxCacheAge )
	{
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.action.LOAD", null,
				this, Radio87567_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87567_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	/**
	 * Both buttons share clickHandler, which tells them apart by button id; cancelHandler covers
	 * any dismissal that cancels the dialog.
	 */
	private void showPermissionDialog( String message,
									   DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickHandler);
		builder.setNegativeButton(android.R.string.cancel, clickHandler);
		builder.setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	/**
	 * Delivers fetched stream info. The task fields are cleared at once, and the dialog swap is
	 * posted to handler so it runs on the main thread whatever thread calls this: progress dialog
	 * 3 is removed and info dialog 2 is shown scrolled to the top.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo info )
	{
		infoTask = null;
		gettingTrackInfo = null;
		if( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the shuffle mode on this screen's list and on the service's list, which may be the same
	 * object, and stores its name under PLAYLIST_MODE. The toast appears only for a non-empty
	 * message; the options menu passes null, onClick passes text.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode newMode, String message )
	{
		if( playlist != null )
			playlist.shuffleMode = newMode;
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( audioPlaylist != null  )
			audioPlaylist.shuffleMode = newMode;
		
		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null )
			{
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously before returning.
				prefsEditor.commit();
			}
		}
		
		if( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Like setPlaylistMode, but the service is told through setRepeatMode and the name goes under
	 * REPEAT_MODE; onClick cycles through the modes with a message, the options menu sets them
	 * silently.
	 */
	private void setRepeatMode( Playlist.RepeatMode newMode, String message )
	{
		if( audioService != null )
			audioService.setRepeatMode(newMode);
		
		if( playlist != null )
			playlist.repeatMode = newMode;
		
		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null )
			{
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		
		if( message != null && message.length() > 0 )
			showToast(message);
	}

	// Fill in the track info dialog fields from the item and its stream info (if any).
	private void setTrackInfo( AudioItem item, StreamInfo info )
	{
		String shoutcastText;
		// Stream info counts only when it is not the shared empty instance, compared by identity.
		// Then a non-empty song title is added after a blank line, for example "Station A", a
		// blank line, then "Song B", and five lines of status, current and unique listeners, peak,
		// maximum and bitrate are built. Artist, album and year are always emptied, so their
		// dialog sections stay hidden for streams.
		if( info != null && info != StreamInfo.emptyStreamInfo() )
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Adjust the visibility of the play/pause buttons based on the current play state.
	private void updatePlayPauseButtons( boolean playing )
	{
		// Only switch the play/pause if this playlist is the one actually playing.
		boolean isPlaying = playing && isPlayingPlaylist();
		// The buttons are found lazily; exactly one of play and pause is visible, and while
		// another list is playing the play button shows.
		if( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if( playButton != null )
		{
			if( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if( pauseButton != null )
		{
			if( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isDetailsView()
	{
		return false;
	}

	/**
	 * True for a non-null URI that differs from the last failed one; with no failure recorded, any
	 * non-null URI counts as changed.
	 */
	private boolean isHtmlChanged( String html )
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not connected or the path is empty; otherwise checks that
	 * the file at the service's path for it exists. CacheSyncTask calls this from its background
	 * thread.
	 */
	private boolean isCachedFilePresent( String path )
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * Used before set-as-sound when the app may not change system settings. It records the pending
	 * action, and the positive button opens the system write-settings screen for this package with
	 * request code 50; onActivityResult checks the permission again and continues with
	 * setAsSoundWithPermission, which then handles storage permission.
	 */
	private void showWriteSettingsDialog( int requestCode, int trackIndex )
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		
		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int button )
			{
				switch( button )
				{
				case Dialog.BUTTON_POSITIVE:
					// Open the Android settings activity.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
					startActivityForResult(intent, 50);
					break;
					
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickHandler, cancelHandler);
	}

	private void showToast( String message )
	{
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hand the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Does nothing until the service is connected. When the service holds no list, the new one
		// is handed over directly, without index or state copying.
		if( audioService != null && newPlaylist != null )
		{
			Playlist serviceList = audioService.getPlaylist();
			if( serviceList != null )
			{
				Playlist.prepare();
				// When the service holds this screen's current object, the index reconciliation is
				// skipped and only the playback state is copied. When it holds a different list
				// that is not the same playlist, the method returns and the service keeps playing
				// that list.
				if( serviceList != playlist )
				{
					if( !serviceList.isSamePlaylist(newPlaylist) )
						return;

					// The service's current index is trusted only if the new list holds the
					// playing item at that index. Otherwise the item is looked up in the new list,
					// first by item and then by URL. For example, a track the service plays at
					// index 3 that sits at index 5 in the new list becomes current index 5. An
					// index of -1 or one out of range leaves the new list's index unchanged.
					int index = serviceList.getCurrentIndex();
					if( index == -1 || !newPlaylist.isValidIndex(index) ||
							!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null )
						{
							index = newPlaylist.indexOf(currentItem);
							if( index == -1 )
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state, so it reports the state
				// the service is in.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean isRadio()
	{
		return true;
	}

	/**
	 * A color of -1 asks for the toolbar theme's primary color; if the theme attribute does not
	 * resolve, the previous themeColorPrimary stays. The secondary color is computed from the
	 * theme's accent and the primary, but only the primary tints the buttons and texts below.
	 */
	private void applyThemeColors( int color )
	{
		if( color == -1 )
		{
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if( themeAttr != 0 )
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
				themeColorPrimary = color;
			}
		}
		else
			themeColorPrimary = color;
		themeColorSecondary = themeColorPrimary;
		
		int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if( themeAttr != 0 )
			themeColorSecondary = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColorPrimary);

		ImageView playView = (ImageView)findViewById(R.id.play);
		if( playView != null )
			playView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if( pauseView != null )
			pauseView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if( titleView != null )
			titleView.setTextColor(themeColorPrimary);
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if( timeView != null )
			timeView.setTextColor(themeColorPrimary);
		
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if( stopView != null )
			stopView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * for ringtones a device with telephony. Each failure shows a long toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound( int trackIndex, int type )
	{
		if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if( playlist != null )
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						// A live stream can't be used as a sound.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if( !isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The sound is set by a background service.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}
	
	private void setTimeText( String text )
	{
		if( timeCurrentView == null )
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if( timeCurrentView != null )
			timeCurrentView.setText(text);
	}

	private static boolean hasNowPlayingText()
	{
		return true;
	}

	/**
	 * Selects index in this screen's list first, so the service receives the list already pointing
	 * at that track. Nothing is sent unless the adapter has an item at index and the service
	 * exists.
	 */
	private void playTrack( int index )
	{
		if( playlist != null )
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( (adapter != null ? adapter.getItem(index) : null) != null && audioService != null )
		{
			// Pass the playlist to the audio service, then tell it to play at the given index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
			// Started as well as bound, so playback keeps going after onStop unbinds.
			startService(intent);
			// Clearing the view reference makes updatePlaybackUi write the new now-playing text.
			trackTitleView = null;
			// When not bound, bind with the same intent; onServiceConnected then updates the
			// controls, so the direct update below is skipped.
			if( !audioBound )
			{
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle( String title )
	{
		statusText = title;
		if( trackTitleView == null )
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if( trackTitleView != null )
			trackTitleView.setText(title);
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. Callers pass only the three.
	 */
	private String getRingtoneTypeName( int type )
	{
		int nameId;
		if( type != RingtoneManager.TYPE_ALARM )
		{
			switch( type )
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
			nameId = R.string.alarm_sound;
		return getString(nameId);
	}

	/**
	 * Loaded and expanded playlists take this value, so they start with repeat off whatever
	 * REPEAT_MODE holds.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	// Generate our own event name for analytics.
	private static String getAnalyticsEventName()
	{
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the resource track arrays into a playlist and save it to
	 * the JSON file. The template built here carries the folder, source, current shuffle mode,
	 * repeat off and the class name as id, and is placed in the manager's shared slot before the
	 * service starts. The result arrives as PLAYLIST_EXPANDED; the refresh animation runs until
	 * then or until an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio87567_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio87567/radio_playlist_444400_278432_87567";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio87567_PlaylistManager.setSharedPlaylist(builder.build());
		
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87567_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87567_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87567_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio87567_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87567_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current list, then scrolls to
	 * the row saved by savePlaylistState. It then tries a held auto-play request with the same
	 * rule as onServiceConnected; if the service is not connected yet, the request stays for
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if( recyclerView == null )
			return;

		if( recyclerView.getAdapter() == null )
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87567));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist(playlist);
		}

		// getPreferences is private to this activity, unlike the named file used for the playback
		// modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null )
		{
			int index = prefs.getInt("listIndex", 0);
			if( layoutManager != null )
				layoutManager.scrollToPosition(index);
		}
		
		// If we're holding an auto-play request, perform it now.
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean desiredPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !desiredPlaylist) )
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// No request pending: return before clearing anything.
				if( !autoPlayPending )
					return;
				boolean desiredPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !desiredPlaylist) )
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Precedence: this screen's list, then the service's shuffle mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if( mode == null )
		{
			if( playlist != null )
				return playlist.shuffleMode;
			if( audioService != null )
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) as listIndex, plus the list's playback
	 * state name and current index, in the activity's private preferences. Runs from onPause and
	 * before a manual refresh, so refreshList can scroll back after the list is rebuilt.
	 */
	private void savePlaylistState()
	{
		if( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == RecyclerView.NO_POSITION )
				index = 0; // Default to the first item, if none are visible.

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( prefs != null )
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if( prefsEditor != null )
				{
					prefsEditor.putInt("listIndex", index);
					if( playlist != null )
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * False when either the service or the list is missing.
	 */
	private boolean isPlayingPlaylist()
	{
		// See if the playlist we are showing is the one the audio player is using.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stops the blink and forces the time visible, since a tick may have left it hidden; does
	 * nothing before the time view is looked up.
	 */
	private void stopBlinking()
	{
		if( progressBlinker != null && timeCurrentView != null )
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 (M) there is no runtime check for writing settings, so it reports true.
	 */
	private boolean canWriteSettings() 
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		else
			return true;
	}
	
	/**
	 * A missing telephony manager counts as capable; only PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh icon with an indeterminate progress view. Before the menu exists the
	 * request is only remembered, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation()
	{
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void resetProgress()
	{
		if( seekBar == null )
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null )
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Restores the icon and drops any remembered request, so a later menu build does not restart
	 * the animation.
	 */
	private void stopRefreshAnimation()
	{
		if( refreshMenuItem != null )
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while the service plays this screen's list. The title is written only when
	 * trackTitleView is null, which happens after onStop or playTrack. The progress updater is
	 * removed before being posted, so repeated calls leave a single chain on the time view.
	 */
	private void updatePlaybackUi()
	{
		if( audioService != null && isPlayingPlaylist() )
		{
			if( audioService.hasTrack() )
			{
				if( trackTitleView == null )
					setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				if( audioService.isPlaying() && timeCurrentView != null )
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts the current list in the manager's shared slot and asks the service to save it to the
	 * JSON file; the receiver listens for PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.action.SAVE", null, this,
				Radio87567_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87567_playlist.json");
		Radio87567_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if( progressBlinker != null )
			progressBlinker.start();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row plays at
	 * once.
	 */
	@Override
	public final void onItemClick( int position )
	{
		if( position < 0 )
			return;

		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87567");
	}
	
	/**
	 * Builds the row's menu: the group id names the action and the item id carries the row
	 * position, which onContextItemSelected decodes. Track info needs a valid item; the ringtone
	 * item also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int position )
	{
		if( playlist == null || !playlist.isValidIndex(position) )
			return;
		
		AudioItem item = playlist.getItem(position);
		if( item != null )
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if( ringtoneAllowed && isPhoneCapable() )
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		
		if( notificationAllowed )
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if( alarmAllowed )
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
		if( shareAllowed )
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87567_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the write-settings screen. resultCode is not consulted; the permission is
	 * queried again, and if it is now held the stored action resumes, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == 50 ) 
		{
			if( canWriteSettings() )
			{
				if( pendingPermissionRequest != -1 && pendingPermissionType != -1 )
					setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick( View v )
	{
		Intent intent = null;
		
		if( v != null )
		{
			switch( v.getId() )
			{
			// Play hands this screen's list to the service and starts it at the list's current
			// index, or 0 with no list; startService keeps playback alive after unbinding.
			case R.id.play:
				if( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87567");
				}
				break;
				
			case R.id.pause:
				if( audioService != null )
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if( audioService != null )
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Previous and next go to the service only when it plays this list; otherwise they
			// just move this list's cursor and redraw the rows without starting playback.
			case R.id.prev:
				if( isPlayingPlaylist() )
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.next:
				if( isPlayingPlaylist() )
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if( playlist != null )
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
			case R.id.indicator_shuffle:
				if( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
				
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the cycle
			// starts from OFF, so the first press selects ONE_TRACK.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch( repeatMode )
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
				break;
			}
		}
	}

	// This is the callback for the context menu.
	@Override
	public boolean onContextItemSelected( final MenuItem item )
	{
		// The item id is the row position set in onCreateTrackMenu; NO_POSITION goes to the
		// superclass.
		final int currentPosition = RecyclerView.NO_POSITION;
		int position = item.getItemId();
		if( position == currentPosition )
			return super.onContextItemSelected(item);
		
		switch( item.getGroupId() )
		{
		// Groups 1 to 3 set a track as ringtone, notification or alarm. Permission to write
		// settings is settled first, then storage permission inside setAsSoundWithPermission.
		case 1:
			if( ringtoneAllowed )
			{
				if( canWriteSettings() )
					setAsSoundWithPermission(1, position);
				else
					showWriteSettingsDialog(1, position);
				return true;
			}
			break;
			
		case 2:
			if( notificationAllowed )
			{
				if( canWriteSettings() )
					setAsSoundWithPermission(2, position);
				else
					showWriteSettingsDialog(2, position);
				return true;
			}
			break;
			
		case 3:
			if( alarmAllowed )
			{
				if( canWriteSettings() )
					setAsSoundWithPermission(3, position);
				else
					showWriteSettingsDialog(3, position);
				return true;
			}
			break;
			
		// Share sends plain text; the fallback names the app when the built text is empty.
		case 4:
			if( shareAllowed )
			{
				Intent shareIntent = null;
				if( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if( audioItem != null )
					{
						String shareText = buildListeningText(audioItem);
						if( shareText.length() == 0 )
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if( shareIntent != null )
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;

		// Track info: showing progress dialog 3 makes onPrepareDialog start the fetch for
		// gettingTrackInfo. The selection counts as handled even when no item is found.
		case 6:
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null )
				{
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
			
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(position);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio87567");
			return true;
			
		// Pause (16) and stop (17) act only when the service plays this list and the row is its
		// current track; otherwise the selection falls to the final return true.
		case 16:
			if( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position) )
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
			
		case 17:
			if( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position) )
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
			
		// Stops the row if it is the current track of this list, and resets the row's cache
		// progress to 0 when the cache service is connected; the rows are redrawn when anything
		// changed.
		case 18:
		{
			boolean needRefresh = false;
			if( audioService != null && playlist != null )
			{
				if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
	
					// Reset the item's cache progress to 0.
					if( audioCacheService != null )
						audioCacheService.updateProgress(playlist.getUri(position), 0);
					needRefresh = true;
				}
				else if( audioCacheService != null )
				{
					audioCacheService.updateProgress(playlist.getUri(position), 0);
					needRefresh = true;
				}
				
				if( needRefresh )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
		}
			break;
			
		// Downloads a downloadable, non-live track and plays it when cached: through the bound
		// cache service, or with a DOWNLOAD intent and AUTOPLAY true when it is not connected.
		case 11:
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
				{
					// Create the intent that plays the track once it is cached.
					int requestCode = IdGenerator.next();
					
					// The play intent names the track index, the player type, this playlist's id,
					// the manager's action prefix, the title when present, and a pending intent
					// built from the manager's load intent for the JSON file.
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					if( currentPlaylist != null )
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
							Radio87567_PlaylistManager.getActionPrefix());
					if( trackTitle != null && !trackTitle.isEmpty() )
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", trackTitle);
					Intent loadIntent = Radio87567_PlaylistManager.createLoadIntent(this, "Radio87567_playlist.json");
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// Separate IdGenerator codes keep the two pending intents apart;
					// PendingIntent.getService with the same code and an equal intent would return
					// the existing one.
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if( pendingIntent != null )
					{
						if( audioCacheService != null )
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio87567");
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			return true;
			
		// Queue the download without auto-play, again with an intent fallback when the cache
		// service is not connected.
		case 12:
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
				{
					if( audioCacheService != null )
						audioCacheService.queueDownload(audioItem.uri);
					else
					{
						Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}
			}
			break;

		// Cancel needs the bound service; without it the selection falls through to the final
		// return true.
		case 13:
			if( playlist != null && audioCacheService != null )
			{
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null )
				{
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;

		// Delete the cached copy, by direct call or by DELETE intent.
		case 19:
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(position);
				if( audioItem != null )
				{
					if( audioCacheService != null )
					{
						audioCacheService.deleteCache(audioItem.uri);
						return true;
					}
					else
					{
						Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected( item );
		}
		
		return true;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87567_activity_title);
		
		// The controls stub is inflated with radio_controls; NO_ID leaves the inflated root with
		// the id from its own layout. If inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if( stub != null )
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if( inflatedView == null )
				stub.setVisibility(View.GONE);
		}
		
		if( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}
		
		if( stopButton == null )
			stopButton = (ImageButton)findViewById(R.id.stop);
		if( stopButton != null )
		{
			stopButton.setOnClickListener(this);
		}
		
		// The list view is assumed present; later calls use recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if( accentColor == -1 )
			accentColor = AppInfo.getAppNameResId(this);
		
		// Restore the pending track info dialog state, if any.
		boolean needTrackInfo;
		// Restoring order: the dialog flags and texts first, then the title text, then the
		// menu-animation and expansion flags. A saved gettingTrackInfo also marks that track info
		// is wanted.
		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if( gettingTrackInfo != null )
				needTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null )
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			needTrackInfo = false;

		boolean autoPlay = true;
		boolean fromNotification = false;
		Intent intent = getIntent();
		if( intent != null )
		{
			// See if this intent auto plays a track. It will not play until the playlist is loaded.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a fresh start not opened from a notification; a recreation
		// after rotation never auto-plays.
		autoPlay = (savedInstanceState == null && !fromNotification);
		autoPlayPending = autoPlay;
		
		// When the manager is idle, either load the expandable list through it, answered by
		// broadcast, or build the list directly from the four resource arrays and show it at once.
		// When it is busy, the list stays null until its broadcast arrives.
		if( !Radio87567_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87567_track_types,
					R.array.Radio87567_track_files);
			if( playlistExpandable )
			{
				needRefreshAction = true;
				// Maximum cache age: 86400000 ms, one day, normally; 0 when the track info dialog
				// is showing or pending.
				long cacheTimeout = !showingTrackInfo && !needTrackInfo ? 86400000L : 0L;
				loadPlaylist(cacheTimeout);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Radio87567/radio_playlist_444400_278432_87567";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withResources(this, R.array.Radio87567_track_files,
						R.array.Radio87567_track_titles, R.array.Radio87567_track_descriptions,
						R.array.Radio87567_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; after recreation the saved flags are
			// kept.
			if( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87567_track_types,
						R.array.Radio87567_track_files);
				needRefreshAction = playlistExpandable;
			}

			// See if we're in the middle of expanding the playlist.
			if( Radio87567_PlaylistManager.isExpanding(this) )
				startRefreshAnimation();
		}
		
		// Hardware volume keys then adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the banner ad.
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null )
			displayRotation = display.getRotation();

		// The theme color isn't known until the swatch is picked.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		
		switch( id )
		{
		// Dialog 2 shows track info; its text is filled in onPrepareDialog each time it is shown.
		// OK and cancel both clear showingTrackInfo.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running task and
		// removes the dialog, so the next showDialog(3) builds a new one.
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( DialogInterface dlg )
				{
					if( infoTask != null )
					{
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction the share item is always shown in the action bar with its icon;
		// otherwise it is removed.
		if( showShareAction )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keep a reference to the refresh menu item so the refresh animation can run.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A request made before the menu existed starts now.
			if( startProgressWhenReady )
				startRefreshAnimation();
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
		if( infoTask != null )
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		if( progressBlinker != null )
			progressBlinker.stop();

		// Dropping the service reference makes later null checks on it fail.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch( item.getItemId() )
		{
		// The item only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// Save the scroll row first so refreshList can restore it after expansion.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio87567");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// Share text prefers the service's now-playing text, skipping the no_track placeholder,
		// plus the item URI when shareable. This path is taken whenever the service has a track,
		// even one from another list. Without a service track, the current item of this list is
		// described; an empty result falls back to the app name.
		case R.id.share:
			{
				// Get the current title.
				String title = "";
				
				if( audioService != null && audioService.hasTrack() )
				{
					String audioTitle = audioService.getNowPlayingText();
					if( audioTitle != null && audioTitle.length() > 0
							&& !audioTitle.equals(getString(R.string.no_track)) )
						title = getString(R.string.listening_to, audioTitle);

					// Add the streaming URL if it is shareable.
					AudioItem audioItem = audioService.getCurrentItem();
					if( audioItem != null && audioItem.isShareable() )
					{
						if( title.length() > 0 )
							title += " ";
						title += audioItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					title = buildListeningText(playlist.getCurrentItem());
				}
				
				String shareText = title.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : title;
	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
			}
			break;

		// Shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Stop always counts as handled, even with no service.
		case R.id.stop:
			if( audioService != null )
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}
		
		if( handled )
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Save the recycler view position and the player state.
		savePlaylistState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog(id, dialog);
		
		switch( id )
		{
		case 2:
			// Each of the five sections shows its heading, divider and text only when its text is
			// non-empty, and hides all three otherwise; an empty title shows track_has_no_title
			// instead.
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView textView;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if( textView != null ) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( artistHeading != null ) artistHeading.setVisibility(View.VISIBLE);
					if( artistLine != null ) artistLine.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( artistHeading != null ) artistHeading.setVisibility(View.GONE);
					if( artistLine != null ) artistLine.setVisibility(View.GONE);
					if( textView != null ) textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( albumHeading != null ) albumHeading.setVisibility(View.VISIBLE);
					if( albumLine != null ) albumLine.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( albumHeading != null ) albumHeading.setVisibility(View.GONE);
					if( albumLine != null ) albumLine.setVisibility(View.GONE);
					if( textView != null ) textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( yearHeading != null ) yearHeading.setVisibility(View.VISIBLE);
					if( yearLine != null ) yearLine.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( yearHeading != null ) yearHeading.setVisibility(View.GONE);
					if( yearLine != null ) yearLine.setVisibility(View.GONE);
					if( textView != null ) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.VISIBLE);
					if( shoutcastLine != null ) shoutcastLine.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.GONE);
					if( shoutcastLine != null ) shoutcastLine.setVisibility(View.GONE);
					if( textView != null ) textView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( descriptionHeading != null ) descriptionHeading.setVisibility(View.VISIBLE);
					if( descriptionLine != null ) descriptionLine.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the dialog is laid out; a scroll
						// before layout has no content height to move within. trackInfoScrollY is
						// 0 for a new fetch and the restored offset after recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null )
						{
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
					if( descriptionHeading != null ) descriptionHeading.setVisibility(View.GONE);
					if( descriptionLine != null ) descriptionLine.setVisibility(View.GONE);
					if( textView != null ) textView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
		{
			// Dialog 3 starts the fetch for gettingTrackInfo. Live streams use StreamInfoTask
			// unless their URI just failed, in which case the info dialog opens with empty stream
			// info. Other items go through AssetInfoTask for assets or MetadataTask for anything
			// else; each successful path ends by replacing dialog 3 with dialog 2.
			final AudioItem trackItem = gettingTrackInfo;
			if( trackItem != null )
			{
				if( trackItem.type.isLiveStream() )
				{
					if( isHtmlChanged(trackItem.uri) )
					{
						gettingTrackInfo = trackItem;
						// onStreamInfo goes through showTrackInfo, which posts the dialog swap to
						// the main thread.
						StreamInfoTask.ItemListener infoListener = new StreamInfoTask.ItemListener() 
						{
							@Override
							public void onStreamInfo( StreamInfo trackInfo )
							{
								Radio87567.this.showTrackInfo(trackItem, trackInfo);
							}

							// Only codes -3 and -1 keep the uri in lastBadHtml; other errors are
							// dropped.
							@Override
							public void onError( String html, int status )
							{
								if( status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_NO_PAGE )
									lastBadHtml = html;
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ trackItem.uri });
						return;
					}
					showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
					return;
				}

				gettingTrackInfo = trackItem;
				// Shared by both non-stream tasks. info may be null; then the item's title is
				// shown and album, artist and year are empty. The work is posted to handler so
				// dialog calls run on the main thread.
				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo( final TrackInfo info )
					{
						infoTask = null;
						gettingTrackInfo = null;
						if( handler != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = info != null ? info.title : trackItem.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if( trackItem.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try
					{
						String assetPath = trackItem.uri;
						// The asset path is folder/uri, for example
						// Radio87567/radio_playlist_444400_278432_87567/a.mp3; an empty or null
						// folder uses the uri alone.
						String assetFolder = playlist != null ? playlist.folder : "Radio87567/radio_playlist_444400_278432_87567";
						String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
					}
					catch( IOException e )
					{
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfo = null;
						if( handler != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									setTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}

				MetadataTask task = new MetadataTask(callback);
				infoTask = task;
				task.execute(new String[]{ trackItem.uri });
				return;
			}

			// No item: dialog 3 is removed by a posted call, after onPrepareDialog has returned.
			if( handler != null )
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
			break;
		}
			
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 finish the stored action when the first result is a grant. The pending fields
	 * are cleared afterwards for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
											String permissions[],
											int[] grantResults )
	{
		switch( requestCode )
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			break;
		}

		case 2:
		{
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
			
		case 3:
		{
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		if( playlistExpandable )
		{
			AdManager.resume();
			
			// The manager's stored status decides: EXPANDED expands again, SAVED reloads with a
			// one-day maximum age, and any other status does nothing.
			PlaylistStatus status = Radio87567_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED )
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedState )
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);
				
		if( gettingTrackInfo != null )
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		// Key names match those read in onCreate, including LastBad7Html.
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise onCreate reads
		// the default 0.
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null )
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

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while playTrack's bind is still pending; onStop clears
		// it only when a connection had completed.
		if( !audioBound && !bindRequested )
		{
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// Cache binding has no pending guard; cacheBound becomes true only on connect.
		if( !cacheBound )
		{
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if( audioServiceReceiver == null )
		{
			// Receivers use the app-local broadcast manager, so only this app's broadcasts arrive.
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// Refresh the controls in case the service connection is already up.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved by a service because the audio service may not be running.
		if( playlistExpandable && !Radio87567_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();
		
		// Everything started in onStart is undone here: services unbound, receivers unregistered,
		// the progress chain on the time view removed, and the cached views dropped so the next
		// updatePlaybackUi rewrites the title.
		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if( audioBound )
		{
			unbindService(playlistConnection);
			audioBound = false;
			bindRequested = false;
		}
		if( cacheBound )
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		if( timeCurrentView != null )
			timeCurrentView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int primaryColor )
	{
		// A background of -1 means no swatch color; the primary color is passed on, and -1 there
		// makes applyThemeColors use the theme default.
		if( backgroundColor != -1 )
		{
			toolbarColor = backgroundColor;

			// The controls layout gets a background color that matches the swatch.
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if( controlsLayout != null )
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(primaryColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context contxt, Intent intent )
		{
			String action = intent.getAction();

			if( !"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				"net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context contxt, Intent intent )
		{
			// A load or expansion installs the manager's shared playlist, a failed load triggers
			// expansion, and an expansion error stops the refresh animation.
			String action = intent.getAction();

			if( "net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed before the playlist is replaced, because afterwards isSamePlaylist would
				// compare the service's list with the new playlist instead of the one that was
				// showing.
				boolean resume = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// Make sure the replacement playlist has the desired order imposed upon it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The shuffle mode is read from the list still showing, before it is replaced, so
				// it carries over; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio87567_PlaylistManager.getSharedPlaylist();
				if( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service first gets the new list with its index
					// reconciled, then refreshList may auto-play from it, and then the list is
					// saved back to the JSON file.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					// resume covers a service with no list or one playing the old list; it is then
					// given the new list outright.
					if( resume )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isDetailsView();
					isRadio();
					updatePlaybackUi();
					if( audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused )
						startBlinking();
					isCacheEnabled();
				}
				return;
			}
			if( "net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				expandPlaylist();
				return;
			}
			// Same as a load, except the list is not saved again here, and the refresh animation
			// stops whether or not a list arrived.
			if( "net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean resume = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
						
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio87567_PlaylistManager.getSharedPlaylist();
				if( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if( resume )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				
				stopRefreshAnimation();
				return;
			}
			// Only ERROR reaches this branch. The status extra is parsed with valueOf, which
			// throws IllegalArgumentException for an unknown name; an expansion error stops the
			// refresh animation.
			if( !"net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app444400.Radio87567.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if( status != null )
				{
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch( statusValue )
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
						
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context contxt, Intent intent )
		{
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive( Context contxt, Intent intent )
		{
			String action = intent.getAction();

			// Only process broadcasts for the tracks in this playlist.
			if( !isPlayingPlaylist() )
				return;

			if( "net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateSerialized = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button with zeroed progress; Stopped resets progress,
				// shows play and blanks the title unless it shows no_track; Playing restarts the
				// progress updates; Paused starts the blink. Every state change ends by redrawing
				// all rows.
				switch( AudioService.PlaybackState.valueOf(stateSerialized) )
				{
				case Preparing:
					if( audioService != null )
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if( seekBar != null )
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
					
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						setTrackTitle("");
					break;
					
				case Playing:
					isDetailsView();
					isRadio();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
						
				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
			// Position updates set the seek bar when one is known and always set the time text; a
			// missing extra reads as 0.
			if( "net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action) )
			{
				if( seekBar != null )
				{
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				isRadio();
				int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(pos));
				return;
			}
			// An empty text shows no_track. While the service is stopped, new text blanks the
			// title unless it already shows no_track, matching the Stopped handling above.
			if( "net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				hasNowPlayingText();
				String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				if( message == null || message.length() == 0 )
					message = getString(R.string.no_track);
				else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)) )
				{
					message = "";
				}
				setTrackTitle(message);
				return;
			}
			// Only ERROR acts here: its message replaces the title. TRACK_CHANGED needs nothing.
			if( !"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action) )
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if( errorMessage != null )
					setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache state of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Screen whose playlist and services the task reads; the loops read owner.playlist and the
		 * services directly from the background thread.
		 */
		Radio87567 owner;

		@Override
		protected final Object doInBackground( Object[] arguments )
		{
			Playlist currentPlaylist = owner.playlist;
			boolean changed = false;
			// Needs a playlist and a cache service. Network state is read once per run: wifi
			// decides whether cached files are kept, online whether queued items are queued again.
			if( currentPlaylist != null && owner.audioCacheService != null )
			{
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isAvailable();
				if( owner.audioService != null )
				{
					// With a service, each item's cache entry is also checked against the current
					// track. An entry for the current track of this list gets STREAMING, PLAYING
					// or PAUSED from the service state, or is skipped when the service is stopped.
					boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if( audioItem != null )
						{
							String url = audioItem.uri;
							boolean sameTrack = audioItem.isSameAs(current);
							if( owner.audioCacheService.hasItem(url) )
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								// A pinned entry stays only on wifi with its file present;
								// otherwise setFlag gets false. An unpinned DOWNLOADED entry gets
								// setFlag true under those same conditions, or falls back to NONE.
								// For example, on mobile data every pinned entry changes and
								// changed becomes true.
								if( cacheItem.pinned )
								{
									if( !(wifi && owner.isCachedFilePresent(cacheItem.fileName)) )
									{
										owner.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( wifi && owner.isCachedFilePresent(cacheItem.fileName) )
										owner.audioCacheService.setFlag(url, true);
									else
										owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are queued again when online and the item is
								// downloadable and not live; PLAYING or STREAMING entries that are
								// not the current track become STOPPED.
								if( online && state == CacheItem.CacheState.QUEUED )
								{
									if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
										owner.audioCacheService.queueDownload(audioItem.uri);
								}
								else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !sameTrack) )
								{
									owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// This is the current track.
							if( playingThis && sameTrack )
							{
								CacheItem.CacheState newState;
								if( owner.audioService.isPlaying() )
								{
									if( owner.audioService.isStreaming() )
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if( !owner.audioService.isPaused() )
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setState(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and DOWNLOADED rules run; the continue
					// statements skip entries that need no change, so changed stays false for
					// them.
					int count = owner.playlist.size();
					changed = false;
					for( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if( audioItem != null )
						{
							String url = audioItem.uri;
							if( owner.audioCacheService.hasItem(url) )
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if( cacheItem.pinned )
								{
									if( wifi && owner.isCachedFilePresent(cacheItem.fileName) )
										continue;
									owner.audioCacheService.setFlag(url, false);
								}
								else
								{
									if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
										continue;
									if( wifi && owner.isCachedFilePresent(cacheItem.fileName) )
										owner.audioCacheService.setFlag(url, true);
									else
										owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if( owner.playlist != null )
			{
				AudioCacheService service = owner.audioCacheService;
			}
			// changed tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when the run changed something and was not cancelled.
			if( !isCancelled() && changed && owner.recyclerView != null )
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
