/*
 * Runs a radio screen that shows a playlist in a RecyclerView and plays it through a bound
 * AudioService, with per-track actions for track info, sharing, cache downloads and setting a
 * track as a system sound. onCreate builds the playlist straight from resource arrays, or, when it
 * is expandable, asks Radio114518_PlaylistManager to load or expand it, and the result comes back
 * as a local broadcast to PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so service
 * references and receivers are live only between those two calls. AudioServiceReceiver turns
 * playback broadcasts into button, title and time updates. Track info is fetched by background
 * tasks started from onPrepareDialog, and its text is kept in fields saved with the instance state
 * so the dialog survives recreation.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev278432.app444400.Playlist.RepeatMode;
import net.mivorio.dev278432.app444400.Playlist.ShuffleMode;

/**
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the PlaylistAdapter, so every user action on the screen lands in this class.
 */
public class Radio114518 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances and used only by isParentReachable to test reachability of the
	 * "material" parent.
	 */
	private static ParentChecker helper = new ParentChecker();

	private static boolean enabled = true;

	/**
	 * -1 means not resolved yet; onCreate fills it once from AppInfo, and the share actions use it
	 * to build the fallback "listening to" text with the app name.
	 */
	int appIconId = -1;
    /**
     * Holds the request across the write-settings screen and the permission dialog, which return
     * through separate callbacks; -1 in either field means nothing is pending, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, the context-menu path stores the track position here, and it reaches
     * setTrackAsSound as the playlist index.
     */
    private int pendingSoundType = -1;

    /**
     * Rows come from a PlaylistAdapter created once in updatePlaylistView; later playlists are
     * swapped into that same adapter.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Every receiver below is registered with this local manager, so it sees only broadcasts sent
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text passed to setTrackTitle; it is saved with the instance state and checked by the
	 * Stopped handling to decide whether to blank the title.
	 */
	private String statusText;
	private int toolbarColor;

    /**
     * The activity's own playlist object; after service connection or a load it may be the very
     * object the service holds, so index or mode changes made here can also be seen by the
     * service.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh menu item is kept; it is set once loading or expansion is
	 * started.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once refreshItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Set only on a fresh start not launched from the notification; cleared once a first play
	 * decision is made, whether or not anything played.
	 */
	private boolean autoPlayPending;

	private AudioService audioService;
    private AudioCacheService audioCacheService;
	/**
	 * audioBound is set by the connection callback, while audioBinding marks a bind already
	 * requested, so onStart does not call bindService twice before the service connects.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop; nothing in this class creates it, so it stays null unless
	 * set from outside.
	 */
	private CacheSyncTask cacheTask;

	private boolean retaining;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private SeekBar seekBar;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; track
	 * info results use it to show dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * One Toast is reused so rapid mode toggles replace the text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Default text and icon tint until applyToolbarColor replaces it from the theme or the toolbar
	 * swatch.
	 */
	private int textColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;

	/**
	 * True while the track info dialog is meant to be on screen; saved so a recreated activity
	 * knows to restore the dialog content and its scroll position.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched; non-null means a fetch is running, and it is parcelled
	 * into the saved state so the fetch can be restarted after recreation.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl to decide whether a live stream's Shoutcast stats are fetched; it is
	 * restored from and written back to the saved state.
	 */
	volatile String lastUrl;

	/**
	 * The track info text lives in these fields rather than in views so onSaveInstanceState can
	 * persist it and onPrepareDialog can refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Track index asked for by the launching intent, or -1; it is read only on a fresh start and
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, which makes the time blink
	 * while playback is paused; the Preparing, Playing and Stopped states stop it and force the
	 * view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Adopts the service's playlist when it is the same list, otherwise hands the service ours,
	 * then carries out any autoplay that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder exposes the service through a reference that can yield null, so the code
			// after this checks audioService before each use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			updatePlaybackUi();

			// If the service is already paused on this playlist when we connect, blinking starts
			// right away because no Paused broadcast will arrive for a state that already exists.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// When the lists match, the activity switches to the service's object so both
					// share the same current index and state, and the adapter is repointed to it.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
					}
				}
				else {
                    // A service with no playlist or an empty one is given ours, so the play button
                    // works at once.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
				}

                if (autoPlayTrack >= 0) {
                    // Java precedence reads this as stopped, or paused on a different list; e.g.
                    // paused on this same list means nothing restarts, while paused on another
                    // list starts this one.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not a track started, so a later reconnect
                    // never replays the launch request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// Only the bound flag is cleared; the audioService reference and audioBinding keep
			// their values.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
            // The merge request is sent before switching to this screen's own cache file, and both
            // run each time the cache service connects.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio114518_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
            // The loader is dropped on disconnect so a fresh one is made after rebinding.
            playlistLoader = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114518_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the "material" key to the shared helper; the answer comes
		// wholly from ParentChecker.
		return helper.isReachable(this, "material");
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub is inflated before the buttons are looked up, and
		// the playlist view exists before any code path calls updatePlaylistView.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114518_activity_title);

		// The controls layout is swapped into the stub; NO_ID keeps the inflated root's own id so
		// later findViewById calls for music_controls still work.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if still null and its listener is set only if found, so a
		// layout without that button is tolerated.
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip a relayout of itself when
		// the adapter reports changes.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appIconId == -1) {
			appIconId = AppInfo.getAppNameResId(this);
		}

		boolean restoring = false;

		// Restore the track info dialog text and the refresh state; restoring becomes true when
		// the dialog was showing or a fetch was still running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
			restoring = showingTrackInfo;

			lastUrl = savedInstanceState.getString(LAST_URL_KEY);

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackInfo != null) {
				restoring = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				// setTrackTitle is used rather than setting the view directly so statusText is
				// filled in again as well.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// An autoplay index is honoured only when there is no saved state, so rotating the
			// screen does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_INDEX_EXTRA, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		// Autoplay the first track only on a fresh start that did not come from the notification
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, for example for a previous instance of this screen,
		// no second load is started and the receiver waits for its broadcast.
		if (!Radio114518_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114518_track_types, R.array.Radio114518_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A fresh start allows a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms
				// old; when the track info dialog is being restored, 0 is passed instead.
				long maxAge = !showingTrackInfo && !restoring ? 24 * 60 * 60 * 1000L : 0L; // A day
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so it is ready before onStart binds the service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio114518/radio_playlist_444400_278432_114518";
				Playlist.PlaylistBuilder defaultBuilder = builder.withResources(this,
						R.array.Radio114518_track_files,
						R.array.Radio114518_track_titles,
						R.array.Radio114518_track_descriptions,
						R.array.Radio114518_track_types);
				defaultBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				defaultBuilder.shuffleMode = getShuffleMode();
				defaultBuilder.repeatMode = RepeatMode.OFF;
				// The class name serves as the playlist id, which is what isSamePlaylist
				// comparisons against the service's list rely on.
				defaultBuilder.id = getClass().getName();
				playlist = defaultBuilder.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start during a running load, expandability is still worked out so the
			// refresh item appears; after recreation the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114518_track_types, R.array.Radio114518_track_files);
				refreshPending = playlistExpandable;
			}
			// An expansion already under way resumes the spinner; if the menu is not built yet,
			// startRefreshAnimation defers it.
			if (Radio114518_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Have the system manage the volume while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same attach later.
        AdManager.attachBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded when the display is available.
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme rather than
        // from a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Starts the manager service with the playlist file name and a maximum age; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which is only received while the
	 * receivers are registered.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.action.LOAD", null, this, Radio114518_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// The playlist object is handed over through the manager's static slot before the service
		// starts, since the intent carries only the file name.
		Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.action.SAVE", null, this, Radio114518_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio114518_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument; back or
	 * outside touch goes to cancelListener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then offers the system write-settings screen; onActivityResult
	 * with REQUEST_WRITE_SETTINGS continues the chain, and declining or cancelling clears both
	 * pending fields.
	 */
	private void requestWriteSettingsThen(final int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app's own package
						// rather than the general list.
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
                        pendingSoundType = -1;
						break;

					default:
						pendingRequestCode = -1;
                        pendingSoundType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
                pendingSoundType = -1;
			}
		};

		showChoiceDialog(message, listener, cancelListener);
	}

	/**
	 * Sound setting needs WRITE_EXTERNAL_STORAGE; when it is missing, the request goes out and
	 * onRequestPermissionsResult finishes the work, otherwise the track is set here directly.
	 */
	private void checkSoundPermission(final int requestCode, int soundType) {
		pendingRequestCode = requestCode;
        pendingSoundType = soundType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown first when the system asks for it; the later
			// requestPermissions call reads pendingRequestCode at click time.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.requestPermissions(Radio114518.this, permissions, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
                                pendingSoundType = -1;
								break;

							default:
								pendingRequestCode = -1;
                                pendingSoundType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
                        pendingSoundType = -1;
					}
				};

				showChoiceDialog(message, listener, cancelListener);
			} else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }

			// Returning here leaves the pending fields set, because the permission result callback
			// needs them.
			return;
		}

		// soundType here holds the track position from the context menu, so it is passed as the
		// index, and the request code picks the RingtoneManager type.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION:
				setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM:
				setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
				break;
		}

		// After a direct success both fields are cleared so a stray result cannot repeat the
		// action.
		pendingRequestCode = -1;
        pendingSoundType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the settings screen, permission is checked again; if writing is now
		// allowed the storage check runs with the saved request, otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    checkSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was interrupted, and it is treated as a
		// refusal.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending fields are cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
        pendingSoundType = -1;
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings grant, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

    /**
     * A missing TelephonyManager counts as a phone; only a manager reporting PHONE_TYPE_NONE
     * returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a phone present; each failure shows its own toast and stops.
	 */
	private void setTrackAsSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selected != null) {
					if (selected.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Equivalent to no phone and a ringtone type; notification and alarm sounds
                    // are still allowed on devices without a phone.
                    if (!(isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE)) { // Can't set a ringtone on WiFi-only device
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The copy and registration happen in SetRingtoneService; its success or error
                    // comes back as a broadcast to SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", selected);
					ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(ringtoneIntent);
					return;
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The argument is combined with isPlayingPlaylist, so pause shows only when the service plays
	 * this list; e.g. passing false always shows play and hides pause.
	 */
	private void updatePlayControls(boolean updatePlaylist) {
		boolean isPlaying = updatePlaylist && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url is never new; otherwise any url different from lastUrl, including any url while
	 * lastUrl is null, counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastUrl);
	}

	/**
	 * Requires the bound cache service and a non-empty name, then checks that the mapped cache
	 * path exists on disk.
	 */
	private boolean isFileInCache(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * The flag is set first and cleared only if the spinner could be attached, so a call before
	 * the menu exists is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = true;

		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// Passing a null view gives the plain refresh icon back.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * A color of -1 means read the primary color from the toolbar theme; an opaque white given as
	 * an int also equals -1 and takes that same path.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			textColor = color;
		}

		// activeColor starts as the text color and is replaced by the theme's accent when a
		// toolbar theme resolves.
		activeColor = textColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		// Views are looked up by id each time rather than through the cached fields, so this also
		// works before those fields are filled.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is reread on each start so changes made while the screen was
		// hidden take effect.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the extra player type is
		// the same value written to playerType elsewhere.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls
		// them, which keeps registrations one per start.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes controls right away if the service is already bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

  @Override
  protected void onPause() {
    super.onPause();

    // The list position is stored on every pause so the next updatePlaylistView can scroll back to
    // it.
    saveListPosition();

    retaining = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
      // Alongside the track info fields, the refresh flags and status text are saved so onCreate
      // can rebuild the same state without reloading.
      super.onSaveInstanceState(outState);

      if (gettingTrackInfo != null) {
          outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
      }

      outState.putString(LAST_URL_KEY, lastUrl);

      outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
      // Scroll offset is read only while the dialog is showing; otherwise the earlier
      // trackInfoScrollY is not written.
      if (showingTrackInfo && trackInfoView != null) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
              trackInfoScrollY = scrollView.getScrollY();
              outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
          }
      }
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

      outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_KEY, refreshPending);
      outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);

      outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
	protected void onStop() {
		// Teardown mirrors onStart: save an expandable playlist, cancel the sync task, unbind both
		// services, unregister the receivers and stop progress updates.
		super.onStop();

		// A save already in progress is not started again.
		if (playlistExpandable && !Radio114518_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// progressUpdater may be posted on either view, so callbacks are removed from both to end
		// the once-a-second loop.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Clearing trackTitleView makes the next updatePlaybackUi fetch the now-playing text,
		// since it only sets the title when this view is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On coming back to an expandable playlist, an EXPANDED status leads to another expansion
		// and a SAVED status to a load allowing one day of age.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio114518_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // A day
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and its item dropped so no result arrives for a destroyed
		// activity; the blink timer is stopped for the same reason.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause sets it back to
		// false.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdLayout);
    }

    /**
     * Copies the service position into the seek bar or time text and posts itself again after 1000
     * ms only while playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet; the seek bar gets -1 and
					// the time shows 0:00.
					if (position != -1) {
						int seekPosition = position;
						seekBar.setProgress(seekPosition);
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
						// With no seek bar the loop runs through currentTimeView instead, the same
						// view updatePlaybackUi posts on.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Does nothing unless the service is playing this screen's playlist, so another screen's
	 * playback never shows here.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single update loop even when this runs
					// several times.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			// Passing isPlaying makes the play and pause buttons match the service.
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The adapter is created once and later given new playlists; the saved scroll index is
	 * reapplied each time.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114518));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to 0, the top, when nothing was stored by saveListPosition.
			int listIndex = preferences.getInt(INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Runs the same autoplay test as onServiceConnected; whichever of the two runs when both
		// the playlist and the service exist starts the track.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Returning here leaves autoPlayPending untouched; it is already false on this
					// path.
					return;
				}
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Brings the service's playlist in line with a newly loaded one, keeping its current track
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds this activity's own object, no index remapping is
				// needed; only the state is copied.
				if (servicePlaylist != playlist) {
					// A service playing some other list is left alone entirely, including its
					// playlist.
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}

					// When the service's index is unset or no longer points at the item the
					// service is playing, the item is looked up in the loaded list by identity and
					// then by URI; e.g. current item at index 4 found at 2 in the new list gives
					// index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not found, -1, leaves the loaded list's own current index
					// unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so saved state and row rendering agree with
				// what is playing.
				loaded.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist, so a first load is handed to the
			// service.
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	// Create and populate the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menu_id = R.menu.radio_list_options_menu;

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menu_id, menu);

        // The share item is shown as an action with its icon when sharing is visible, otherwise
        // removed.
        if (shareMenuVisible) {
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

		// The refresh item exists only for playlists that were loaded or expanded; holding its
		// reference lets a deferred spinner start now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload gets the inflater and menu so it can add its own items.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handler for menu clicks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text plus a shareable URI, then the
                // activity's current track, then the app name; e.g. title "Jazz Hits" gives
                // "listening to" Jazz Hits, followed by the URI if shareable.
                String describeText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        describeText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (describeText.length() > 0) {
                            describeText += " ";
                        }
                        describeText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    describeText = describeTrack(playlist.getCurrentItem());
                }

                if (describeText.length() == 0) {
                    describeText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, describeText);

                startActivity(intent);
                break;
            }

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
                // handled stays false after the mode change so the superclass also sees these
                // items.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

			case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

			// Repeat items are handled here only when a playlist exists; otherwise the superclass
			// gets them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before expansion so the refreshed list can return
				// to the same place.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio114518");
                break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through an intent to the service rather than a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

			default:
                handled = false;
                break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

        return true;
	}

	/**
	 * Writes the mode to the activity's playlist, the service's playlist if different, and the
	 * shared audio preferences; commit writes synchronously before returning.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Update activity playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Update service playlist
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		// Update preferences
        SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = prefs == null ? null : prefs.edit();
		if (editor != null) {
			editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
            showToast(message);
		}
	}

	/**
	 * Preferences shared under a fixed name, so modes written here are read by any code using that
	 * same file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True only when the service is bound and its playlist is the same list as ours by
	 * isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Takes the activity's playlist first, then the service, then SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * The service is told through setRepeatMode, the playlist by field; both and the preferences
	 * get the same value.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = prefs == null ? null : prefs.edit();
		if (editor != null) {
			editor.putString(REPEAT_MODE_KEY, repeatMode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
            showToast(message);
		}
	}

	/**
	 * Empty or null messages are ignored.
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

	// Activity handlers
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Play first hands the service our playlist, so tapping play always switches the service
		// to this list at its current index, or 0 without a playlist.
		if (view.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio114518");
            }
		}
		else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (view.getId() == R.id.prev) {
			// When the service plays another list, previous and next only move this screen's
			// selection and redraw the rows without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, based on whatever getShuffleMode resolves.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (view.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
			// starting mode counts as OFF.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio114518");
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, int viewPosition) {
		// Invalid positions get no menu entries at all.
		if (playlist == null || !playlist.isValidIndex(viewPosition)) {
			return;
		}

		AudioItem currentItem = playlist.getItem(viewPosition);
		if (currentItem != null) {
			menu.setHeaderTitle(currentItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, viewPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// With the field defaults, only track info and share entries appear; the ringtone entry
		// also needs a phone.
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(MENU_GROUP_set_ringtone, viewPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_set_notification, viewPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_set_alarm, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
        if (shareEnabled) {
            menu.add(MENU_GROUP_share, viewPosition, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// INVALID_POSITION is -1 and no track entry uses it, so such items go to the superclass.
		if (position == ListView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						AudioItem.MediaType source = selectedItem.type;
						if (source.isLiveStream()) {
							// Both branches record the item and show the progress dialog;
							// onPrepareDialog then decides between stream stats and file tags.
							gettingTrackInfo = selectedItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						} else {
							gettingTrackInfo = selectedItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				}
				break;
			}

			case MENU_GROUP_TRACK_PLAY:
            case MENU_GROUP_TRACK_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio114518");
                break;

			case MENU_GROUP_TRACK_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this list and the row is its
                    // current track, so other rows do nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
				break;

			case MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
				break;

			// For the list the service is playing, playback is stopped before the cache entry's
			// progress is reset to 0. For any other list, only the progress is reset, and only
			// while the cache service is bound.
			case MENU_GROUP_TRACK_OFFLINE: {
                boolean didStop = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        didStop = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            didStop = true;
                        }
                    }

                    if (didStop) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
			}

			// With the cache service bound the entry is deleted directly; otherwise an intent asks
			// the service to do it on start.
			case MENU_GROUP_TRACK_DELETE_CACHE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			case MENU_GROUP_DOWNLOAD_TRACK: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Downloading applies only to downloadable, non-live items; live streams are
					// skipped silently.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						break;
					}
				}
				break;
			}

			case MENU_GROUP_PLAY_WHEN_CACHED: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, since
						// PendingIntents matching on request code and intent would be reused and
						// carry the first extras.
						int newId = IdGenerator.next();

						Intent playWhenCachedIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
						playWhenCachedIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
						playWhenCachedIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playWhenCachedIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                        }
                        playWhenCachedIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio114518_PlaylistManager.getActionPrefix());
                        if (selectedItem.title != null && !selectedItem.title.isEmpty()) {
                            playWhenCachedIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", selectedItem.title);
                        }

                        // A PendingIntent to reload the saved playlist travels with the play
                        // request, alongside the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio114518_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playWhenCachedIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, newId, playWhenCachedIntent, 0);
                        // If no PendingIntent could be made the download is not started.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The download is started with the autoplay intent so playback begins once
                        // caching completes.
                        if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
						} else {
							Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
							cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio114518");
					}
				}
				break;
			}

			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			case MENU_GROUP_set_ringtone:
				// When writing settings is allowed the storage check runs now; otherwise the
				// settings screen is offered first and the chain resumes in onActivityResult.
				if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(REQUEST_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsThen(REQUEST_SET_RINGTONE, position);
					}
				}
				break;

			case MENU_GROUP_set_notification:
				if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsThen(REQUEST_SET_NOTIFICATION, position);
					}
				}
				break;

			case MENU_GROUP_set_alarm:
				if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(REQUEST_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettingsThen(REQUEST_SET_ALARM, position);
					}
				}
				break;

            // A missing item or playlist ends with a toast and true, so the superclass never
            // handles it.
            case MENU_GROUP_share: {
                if (shareEnabled) {
                    String describeText = "";
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            describeText = describeTrack(currentItem);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // describeTrack always wraps its text in the listening_to string, so this
                    // fallback applies only if that string itself is empty.
                    if (describeText.length() == 0) {
                        describeText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, describeText);

                    startActivity(shareIntent);
                }
                break;
            }

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * The index is set on the playlist before the service gets it, so the service starts from the
     * right track; the adapter decides whether the index has an item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi refresh the title from the
            // service.
            trackTitleView = null; // Force update
            // Without a binding yet, the play intent itself is used to bind; the UI is then
            // updated from onServiceConnected.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		// Only a fully visible row counts, so a half-scrolled top row is skipped in favour of the
		// next one.
		int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION means no row is fully visible, such as an empty list, and it is stored as 0.
		if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
			firstVisibleItemIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences == null ? null : preferences.edit();
		if (editor != null) {
			editor.putInt(INDEX_KEY, firstVisibleItemIndex);

			if (playlist != null) {
				// Along with the scroll index, the playback state name and the current track index
				// are written to the activity's preferences.
				editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
				editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying folder, modes and id, then asks it to fill
	 * it from the resource arrays and save it; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114518_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio114518/radio_playlist_444400_278432_114518";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio114518_PlaylistManager.setLoadedPlaylist(builder.build());

		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114518_track_files);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114518_track_titles);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114518_track_descriptions);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114518_track_types);

		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// SAVE_AFTER_EXPANDING asks the manager to write the result to PLAYLIST_FILENAME, so the
		// next start can load instead of expanding.
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		startRefreshAnimation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both dismiss paths clear showingTrackInfo, so a later save does
								// not restore the dialog.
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

			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running fetch and removes the dialog so the next show builds
				// a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	// Shows or hides one heading/line/text group of the track info dialog; returns the text view when shown
	private TextView showTrackInfoField(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);

		boolean visible = value != null && value.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;

		if (heading != null) {
			heading.setVisibility(visibility);
		}
		if (line != null) {
			line.setVisibility(visibility);
		}
		if (text != null) {
			if (visible) {
				text.setText(value);
			}
			text.setVisibility(visibility);
		}

		// Returning null for a hidden field lets the caller skip the scroll restore.
		return visible ? text : null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// Without a title, the track_has_no_title string is shown.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				TextView descriptionView = showTrackInfoField(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription);

				if (descriptionView != null) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog lays out its content;
						// before that there is nothing to scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem selected = gettingTrackInfo;
			if (selected != null) {
				if (selected.type.isLiveStream()) {
					// A stream URL not equal to lastUrl gets a Shoutcast fetch; the listener
					// reports back through showShoutcastInfo.
					if (isNewUrl(selected.uri)) {
						gettingTrackInfo = selected;
						StreamInfoTask.ItemListener shoutcastListener = new Radio114518StreamInfoListener(this, selected);
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{selected.uri});
						return;
					}

					// A repeat URL is shown at once with the shared empty info, giving the item's
					// title and description only.
					showShoutcastInfo(selected, StreamInfo.emptyStreamInfo());
					return;
				}

				gettingTrackInfo = selected;
				TrackInfoCallback infoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						// An empty title from the file tags falls back to the playlist title. The
						// Shoutcast text is cleared so an earlier station's stats do not show.
						// Without tags, artist, album and year are blank.
						trackInfoTitle = info != null && info.title.length() > 0 ? info.title : selected.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = selected.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};

				// Asset tracks are opened from the app's assets under the playlist folder; e.g.
				// folder "radio" and uri "a.mp3" give "radio/a.mp3".
				if (selected.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String url = selected.uri;
						String folder = playlist != null ? playlist.folder : "Radio114518/radio_playlist_444400_278432_114518";
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									setShoutcastTrackInfo(selected, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets have their tags read from the URI
				// by MetadataTask.
				MetadataTask urlTask = new MetadataTask(infoListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{selected.uri});
				return;
			}

			// With no item recorded, the progress dialog is simply dismissed on the next loop
			// turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state at once, then posts the swap from progress dialog to info dialog
	 * through handler so it runs on the activity's thread.
	 */
	void showShoutcastInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields for a stream; artist, album and year are always blank here, and
	 * the description comes from the playlist item.
	 */
	private void setShoutcastTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// Identity comparison with StreamInfo.emptyStreamInfo(). That shared object, like null,
		// means no station data, and only the item's own title is shown.
		if (info != null && info != StreamInfo.emptyStreamInfo()) {
			String separator = System.getProperty("line.separator");
			// With a current song, the title becomes the station title, a blank line and the song;
			// e.g. "Station", blank line, "Song".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Reconciles cache entries for each track with the network state and the service's playback,
	 * then refreshes the rows on the main thread if anything changed; activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio114518 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean didChange = false;

			Playlist currentList = activity.playlist;

			if (currentList != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				boolean backgroundAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another list a placeholder item is used, so no track here matches the
					// playing one.
					AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked per item so onStop's cancel ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;

						boolean isSameItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							// A pinned entry stays pinned only on Wi-Fi with its file present;
							// otherwise the flag is cleared.
							if (cacheItem.pinned) {
								if (!(onWifi && activity.isFileInCache(cacheItem.fileName))) {
									activity.audioCacheService.setFlag(url, false);
									didChange = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi && activity.isFileInCache(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}

								didChange = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries are sent to the download queue only while background
							// downloads are allowed, and only for downloadable, non-live items.
							if (backgroundAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameList || !isSameItem)) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								didChange = true;
							}
						}

						// The current item takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isSameList && isSameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								didChange = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								didChange = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							if (cacheItem.pinned) {
								if (onWifi && activity.isFileInCache(cacheItem.fileName)) {
									continue; // Keep it
								}

								activity.audioCacheService.setFlag(url, false);
								didChange = true;
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && activity.isFileInCache(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
							}
						}
					}
				}
			} else {
            	if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return new Boolean(didChange);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			Boolean didChange = (Boolean)result;
			if (!isCancelled() && didChange) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions; both branches take no action.
	 */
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The check is made before the playlist is replaced, so it compares the service's
				// list with the old playlist.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always gets repeat OFF while keeping the shuffle mode resolved
				// before the swap.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio114518_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// A freshly loaded list is saved back at once, which rewrites the file and its
					// status.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio114518_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no expanded playlist was available.
				stopRefreshAnimation();
			} else if (!"net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen reflects only its own
			// list.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");

				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing resets the position to 0:00, shows the new title and stops any
					// blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayControls(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayControls(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						// After onStop the seek bar field is null, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked when stopping unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

                // Every state change redraws the rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a real title that arrives while
				// stopped is blanked unless no_track is already showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends the URI for
     * shareable items; e.g. title "Song", album "Live" and year "1999" give "Song (Live, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String describeText = "";
        if (item == null) {
            // A null item still yields the listening_to wrapper with an empty argument.
            return getString(R.string.listening_to, describeText);
        }

        String title = item.title;
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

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
                }
                else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            if (item.isShareable()) {
                describeText = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                describeText = title;
            }
        }
        else {
            // Without a title the URI alone is used, and an item with neither gives empty text
            // inside the wrapper.
            String url = item.uri;
            if (url != null && url.length() > 0) {
                describeText = item.uri;
            }
        }

        return getString(R.string.listening_to, describeText);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * statusText is updated even when no title view exists, so saved state and the Stopped check
     * stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		int messageId = -1;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(messageId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Request codes for the permission and settings callbacks; they are matched in
	 * onRequestPermissionsResult and checkSoundPermission.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs, used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * File name the manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Radio114518_playlist.json";

	private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String LAST_URL_KEY = "LastBad7Html";

	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static final String STATUS_TEXT_KEY = "StatusText";

	private static final String PLAYER_STATE_KEY = "playerState";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String TRACK_KEY = "currentTrack";
	private static final String INDEX_KEY = "listIndex";

	/**
	 * Group ids must stay distinct because onContextItemSelected dispatches on the group alone.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_TRACK_PLAY = 14;
	private static final int MENU_GROUP_TRACK_RESUME = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
	private static final int MENU_GROUP_TRACK_OFFLINE = 18;
	private static final int MENU_GROUP_TRACK_DELETE_CACHE = 19;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_PLAY_WHEN_CACHED = 11;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_set_ringtone = 1;
	private static final int MENU_GROUP_set_notification = 2;
	private static final int MENU_GROUP_set_alarm = 3;
    private static final int MENU_GROUP_share = 4;

	/**
	 * Intent extras read in onCreate: a track index to autoplay and whether the launch came from
	 * the notification.
	 */
	private static final String AUTOPLAY_INDEX_EXTRA = "AutoPlayTrack";

	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
}
