/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService for downloads and cache state. onCreate either builds the playlist directly
 * from resource arrays or asks the Radio262791_PlaylistManager service to load or expand it;
 * results come back as local broadcasts to PlaylistManagerReceiver, which stores the new playlist
 * and hands it to the audio service. onStart binds both services and registers three local
 * receivers, and onStop undoes that, so the service fields and receivers are live only between
 * those two callbacks. Taps on rows, buttons, menus and context menus become intents to
 * AudioService, and AudioServiceReceiver mirrors the resulting playback state into the title, time
 * text, seek bar, play and pause buttons and a blinking paused indicator. Track-info dialogs run
 * background tasks that fill the trackInfo fields, which are kept in the saved-instance bundle so
 * a dialog survives recreation.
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

public class Radio262791 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lowercases the fixed label and appends a suffix, giving "radio_event"; the call sites in
	 * this class discard the result.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio262791_activity_title);
	}

    private static boolean enabled = true;

  	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable passes it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable () {
		return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means not yet set; onCreate fills it once from AppInfo.getAppNameResId, and both share
	 * paths pass it to AppInfo.getAppName when they build their fallback text.
	 */
	int themeColor = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Together with pendingRequestValue this holds the context-menu group (1 to 3) and the track
     * position of a ringtone-type request while a permission or settings dialog is outstanding; -1
     * in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;

    /**
     * onStart overwrites this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so consecutive messages go through one Toast
     * object.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * applyToolbarColors overwrites both values; toolbarThemeColor then tints the play, pause and
     * stop icons and colours the title and time text.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarThemeAccent = -536870913;

    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy; code that uses it
     * checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before a bind is issued and cleared in onStop, so onStart does not issue a second bind
     * while one from playTrack or an earlier onStart is still pending.
     */
    private boolean serviceBindRequested = false;
    private Playlist playlist;

    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound tracks the cache-service binding the same way serviceBound tracks the audio
     * service; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheObserver;
    /**
     * Cancelled and dropped in onStop so a cache pass does not outlive the visible activity.
     */
    private PlaylistCacheTask cacheTask;

 	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * autoPlayPending and autoPlayTrack come from onCreate and are consumed once, by
     * onServiceConnected or refreshList, whichever first sees both a playlist and a connected
     * service; both are reset afterwards whether or not playback started.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle; it survives recreation under "StatusText", and the
     * receivers compare it with the no_track string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Flipped by each blinker tick; decides whether the next tick shows or hides the time text.
     */
    private boolean textBlinkState = false;

    /**
     * needRefreshAction decides whether the refresh menu item is kept; startProgressWhenReady
     * records that the spinner was requested before that item existed, so onCreateOptionsMenu
     * starts it later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Set from Playlist.isExpandable; when true the playlist goes through the manager service, and
     * onStop and onRestart save and reload it.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection for the audio service; it adopts or seeds the service's playlist and then
     * performs the one-time auto-play decision.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference; audioService is checked for
            // null below before it is used.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // The UI is synced before the playlist is reconciled, so the title, time and buttons
            // reflect whatever the service was already doing.
            syncUiWithService();
          	if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
	            startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours with player type 3
                // and auto-play turned off.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
	                audioService.setAutoPlay(false);
                } else {
                    // use the service's playlist if it is the same one, so the controls act on the
                    // playlist the AudioService is actually using
                    boolean sameList = playlist.isSamePlaylist(p);
                    // Adopting the service's own instance, and pointing the adapter at it, makes
                    // the list and the controls read the current index and state the service is
                    // actually using.
                    if (sameList) {
                        playlist = p;
                        audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this is stopped OR (paused AND on a different
                // list); paused on this same list gives false, so reopening the screen does not
                // restart a paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !matchingPlaylist;
                // An explicit track index from the launching intent takes precedence over the
                // generic pending flag; example: AutoPlayTrack 4 with the service stopped plays
                // track 4 and resets both values to -1 and false.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; once bound it issues two requests with fixed file names,
     * requestMerge first and switchCache second.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio262791_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBound lets the next onStart bind again; the observer is cleared with
            // it.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	    @Override
	    public void run() {
		    // With textBlinkState starting false, the first tick hides the time text and the next
		    // shows it again; stopBlinking makes the text visible when blinking ends.
		    if (currentTimeView != null) {
			    currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
			    textBlinkState = !textBlinkState;
		    }
	    }
    });

    /**
     * Receives the manager service's load, expand, save and error broadcasts; registered in
     * onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is on the same list as the old one, which later decides whether the
                // service is switched to the new instance.
                boolean sameTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF while shuffle keeps the mode returned by getPlaybackMode,
                // which at this point still reads the old playlist.
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                // The loaded list is read from the manager's static holder, not from the intent; a
                // null holder leaves everything unchanged.
                Playlist p = Radio262791_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist carries the current index and playback state over; the
                    // list is then redrawn and the loaded playlist written back to storage.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was on this list or had none, it is pointed at the new
                    // instance again with player type 3.
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncUiWithService();
                    // Restarts the blinking indicator if the service is paused on the list that
                    // was just loaded.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was available, so the playlist is rebuilt from the resource arrays
                // through an expand request.
                requestPlaylistExpand();
            } else if ("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist p = Radio262791_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Unlike the loaded case there is no savePlaylist call here, because
                    // requestPlaylistExpand asks the manager to save after expanding.
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
                }
                // The refresh spinner started by requestPlaylistExpand is stopped whether or not a
                // playlist came back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; of the cases, only ERROR_EXPANDING has an effect,
                    // stopping the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Mirrors the audio service's broadcasts into the controls; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service is on this activity's playlist,
            // so playback of another list does not change this screen.
            if (!isPlayingCurrentPlaylist()) return;
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing:
	                    if (audioService != null) {
		                    setTrackTitle(audioService.getNowPlayingText());
	                    }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play button; the title is cleared
                    // unless it currently shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs from the service, which also restarts the once-a-second
                    // progress ticker.
                    case Playing:
                        syncUiWithService();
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
                // The list is redrawn after every state change so the row markers follow playback;
                // recyclerView is dereferenced without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives both the seek bar and the
                    // formatted time text; without a seek bar only the text is updated.
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text becomes the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
	                if (audioService != null) {
		                // While stopped, a non-empty text is replaced by "" unless the title is
		                // currently unset or shows no_track.
		                if (audioService.getState() == AudioService.PlaybackState.Stopped) {
			                // a stopped player does not override the title unless no track is shown
			                if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
				                nowPlaying = "";
			                }
		                }
	                }
	            }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Context-menu group ids; onContextItemSelected dispatches on them, and the item id carries
     * the track position. Values 1 to 3 also serve as runtime-permission request codes in
     * performPermissionedSet and onRequestPermissionsResult.
     */
    public static class ContextMenuGroup {
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;
        static final int SHARE = 4;

        static final int SHOW_TRACK_INFO = 6;

        static final int PLAY_AND_SAVE = 11;
        static final int QUEUE_FOR_CACHE = 12;
        static final int TOGGLE_CACHE = 13;
        static final int PLAY = 14;
        static final int PLAY_START_OF_TRACK = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESET_CACHE = 18;
        static final int DELETE_CACHE = 19;
    }

    /**
     * Ids of the managed dialogs: showing DIALOG_GETTING_TRACK_INFO starts a fetch in
     * onPrepareDialog, and DIALOG_TRACK_INFO displays what the fetch produced.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Item whose information is being fetched; it goes into the saved bundle, and a restored
     * non-null value makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    TrackInfoTask currentTask;
    /**
     * The trackInfo fields below feed the info dialog and are saved and restored across
     * recreation; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri compared by isNewHtml before a stream fetch; declared volatile, so a write on one thread
     * is visible to the next read on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int screenRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services arrive through this manager; onStart and onStop
        // register and unregister on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262791_activity_title);

        // music control bar
        ViewStub controlsPanelStub = (ViewStub) this.findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated root keep its own id from radio_controls;
        // the stub is hidden if inflation yields nothing.
        if (controlsPanelStub != null) {
            controlsPanelStub.setLayoutResource(R.layout.radio_controls);
            controlsPanelStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsPanelStub.inflate();
            if (inflatedView == null) {
                controlsPanelStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached and is wired to this activity's
        // onClick.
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

        // The layout must contain the recycler; later code calls recyclerView.getAdapter() without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
        	themeColor = AppInfo.getAppNameResId(this);
        }

        boolean restoringInstance = false;

        // A restored non-null trackInfoItem marks a fetch that was running, which forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringInstance = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on first creation; on recreation it becomes -1 so a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher with no saved state gives true, so track 0 plays
        // once service and playlist are ready, if the service is stopped; a launch from the
        // notification gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built at once from the resource arrays.
        if (!Radio262791_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262791_track_types, R.array.Radio262791_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; while a track-info dialog is
                // showing or being fetched, 0 is passed instead.
                long maxAge = (showingTrackInfo || restoringInstance) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.folder = "Radio262791/radio_playlist_444400_278432_262791";
                // The four arrays give files, titles, descriptions and types per track; the id is
                // this class's name, so the same list is recognised again later.
                Playlist.PlaylistBuilder builder = b.withResources(this, R.array.Radio262791_track_files, R.array.Radio262791_track_titles, R.array.Radio262791_track_descriptions, R.array.Radio262791_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
       } else {
            // The manager is already loading or expanding: on first creation the expandable flags
            // are computed afresh, and on recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio262791_track_types, R.array.Radio262791_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio262791_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdLayout);

        // Get the display from the window manager (for rotation).
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read from the window manager's default display.
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the share text: title, then album, artist and year in parentheses, then the uri for
     * shareable items. Example: title "Song", album "A", year "1999" and no artist give "Song (A,
     * 1999)". An item without a title contributes its uri, and a null item contributes "" to the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
	    if (item != null) {
		    String songTitle = item.title;
		    if (songTitle != null && songTitle.length() > 0) {
			    String album = item.album;
			    String artist = item.artist;
			    String year = item.year;
			    boolean hasAlbum = (album != null && album.length() > 0);
			    boolean hasArtist = (artist != null && artist.length() > 0);
			    boolean hasYear = (year != null && year.length() > 0);
			    if (hasAlbum || hasArtist || hasYear) {
				    songTitle += " (";
				    if (hasAlbum) {
					    songTitle += album;
					    if (hasArtist) {
						    songTitle += (", " + artist);
					    }
					    if (hasYear) {
						    songTitle += (", " + year);
					    }
				    } else if (hasArtist) {
					    songTitle += artist;
					    if (hasYear) {
						    songTitle += (", " + year);
					    }
				    } else if (hasYear) {
					    songTitle += year;
				    }
				    songTitle += ")";
			    }
			    if (item.isShareable()) {
				    if (songTitle.length() > 0) {
					    songTitle += " ";
				    }
				    songTitle += item.uri;
			    }
			    title = songTitle;
		    } else {
			    String trackTitle = item.uri;
			    if (trackTitle != null && trackTitle.length() > 0) {
				    title = item.uri;
			    }
		    }
	    }
        return getString(R.string.listening_to, title);
    }

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// The menu position is the adapter position; invalid positions get no menu entries.
		if (playlist == null) return;
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// The header uses the item's title; track info is offered only when the item
				// exists.
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuGroup.SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, since hasTelephony reports false only on
			// devices without a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(ContextMenuGroup.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(ContextMenuGroup.SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(ContextMenuGroup.SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ContextMenuGroup.SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position; -1 is passed to the superclass as a menu item that is
        // not a track.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == ContextMenuGroup.SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    // Showing the progress dialog triggers the actual fetch in onPrepareDialog,
                    // which reads trackInfoItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        AudioItem item;
        switch (groupId) {
            case ContextMenuGroup.SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Two gates apply in order: the system write-settings permission, then the
                    // storage permission inside performPermissionedSet; without the first, a
                    // dialog sends the user to the settings screen with the request kept pending.
                    if (canWriteSettings()) {
                        performPermissionedSet(ContextMenuGroup.SET_RINGTONE, index);
                    } else {
                        showWriteSettingsDialog(ContextMenuGroup.SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case ContextMenuGroup.SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        performPermissionedSet(ContextMenuGroup.SET_NOTIFICATION_SOUND, index);
                    } else {
                        showWriteSettingsDialog(ContextMenuGroup.SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            case ContextMenuGroup.SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        performPermissionedSet(ContextMenuGroup.SET_ALARM_SOUND, index);
                    } else {
                        showWriteSettingsDialog(ContextMenuGroup.SET_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;
            case ContextMenuGroup.SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // If the built text is empty, the app-name fallback is shared instead.
                            String title = buildNowPlayingText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case ContextMenuGroup.PLAY_AND_SAVE:
                // Live streams and items that are not downloadable are skipped; this case plays a
                // track once the cache service has downloaded it.
                if (playlist == null) break;
                item = playlist.getItem(index);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) break;
                // Separate request codes from IdGenerator.next() keep the play and load
                // PendingIntents from matching one another.
                int requestCode = IdGenerator.next();
                // The play intent names the track index, player type 3, playlist id and the
                // manager's action prefix, plus the title when one exists.
                Playlist currentPlaylist = playlist;
                String itemTitle = item.title;
                Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio262791_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", itemTitle);
                }
                // A second PendingIntent that reloads the saved playlist is embedded in the play
                // intent, so the service can restore the list when the download finishes.
                Intent loadIntent = Radio262791_PlaylistManager.createLoadIntent(this, "Radio262791_playlist.json");
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent nothing is started and an error toast is shown.
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the service is started with
                // a download intent carrying the same uri and autoplay PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262791");
                return true;
            case ContextMenuGroup.QUEUE_FOR_CACHE:
                // Same guards as PLAY_AND_SAVE, but the download is only queued and nothing plays
                // afterwards.
                if (playlist == null) break;
                item = playlist.getItem(index);
                if (item == null) break;
                if (!(item.isDownloadable() && !item.type.isLiveStream())) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(item.uri);
                } else {
                    Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                    serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case ContextMenuGroup.TOGGLE_CACHE:
                // Needs a bound cache service; the item's download is cancelled by uri.
                if (playlist == null || audioCacheService == null) break;
                item = playlist.getItem(index);
                if (item == null) break;
                audioCacheService.cancelDownload(item.uri);
                return true;
            case ContextMenuGroup.PLAY:
            case ContextMenuGroup.PLAY_START_OF_TRACK:
                // Both play entries start the chosen track through playTrack and log the play
                // event.
                playTrack(index);
	            getEventName();
	            getActivityTitleForAnalytics();
	            Analytics.logEvent("Radio", "Play", "Radio262791");
                return true;
            case ContextMenuGroup.PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; otherwise control falls through to the final return.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case ContextMenuGroup.STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case ContextMenuGroup.RESET_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // If the row is the playing track, playback stops before its saved progress is
                    // set to 0; another row only has its progress reset, which needs a bound cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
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
            case ContextMenuGroup.DELETE_CACHE:
                // Deletes the cached file directly through a bound cache service, or by starting
                // it with a delete intent.
                if (playlist == null) break;
                item = playlist.getItem(index);
                if (item == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(item.uri);
                } else {
                    Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                    startService(serviceIntent);
                }
                return true;
            default:
	            return super.onContextItemSelected(menuItem);
        }
        // Groups that break out of the switch still report the selection as handled.
        return true;
    }

    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background colour, so the controls panel keeps its colour
        // while the text colour is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not act on this destroyed activity,
        // and stops the blink timer.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group passed by performPermissionedSet, and
        // pendingRequestValue holds the track position; both pending values are cleared afterwards
        // whether or not permission was granted.
        switch (requestCode) {
            case ContextMenuGroup.SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenuGroup.SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenuGroup.SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: resultCode is not consulted, canWriteSettings is
        // checked again, and a still-pending request continues to the storage-permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    performPermissionedSet(pendingRequestType, pendingRequestValue);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and cached until removeDialog; the info dialog's view
        // is kept in trackInfoView so onPrepareDialog can fill it on each showing.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing with OK or by cancelling clears showingTrackInfo, so
                                // the dialog is not rebuilt after a later recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and removes the dialog, so
                // the next request re-creates it and onPrepareDialog runs again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filling needs both the flag and the inflated view; each section below is shown when
            // its text is non-empty and hidden with GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                // Artist
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeader != null) {
                        scHeader.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scView != null) {
                        scView.setText(trackInfoShoutcast);
                        scView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeader != null) {
                        scHeader.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scView != null) {
                        scView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // restore the scroll position once the view has been laid out
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be clamped to an unmeasured view.
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy keeps the item reachable in callbacks after the trackInfoItem field is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are fetched only when their uri differs from lastBadHtml; otherwise
                // the dialog opens at once with the empty stream info.
                if (item.type.isLiveStream()) {
	                if (isNewHtml(item.uri)) {
		                trackInfoItem = item;
		                StreamInfoTask.ItemListener streamCallback = new Radio262791StreamInfoListener(this, item);
		                StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
		                currentTask = streamTask;
		                streamTask.execute(new String[] {item.uri});
		                return;
	                }
	                showStreamInfo(item, StreamInfo.emptyStreamInfo());
	                return;
                }
                trackInfoItem = item;
                // The callback clears the fetch state immediately and posts the dialog swap to the
                // handler, so the dialogs are changed on the main thread.
                TrackInfoCallback callback = new TrackInfoCallback() {
	                @Override
	                public void onTrackInfo(final TrackInfo info) {
		                currentTask = null;
		                trackInfoItem = null;
		                if (handler != null) {
			                handler.post(new Runnable() {
				                @Override
				                public void run() {
					                removeDialog(DIALOG_GETTING_TRACK_INFO);
					                // An empty title from the metadata falls back to the playlist
					                // item's title. Without tags, album, artist and year are blank.
					                trackInfoTitle = (info != null && info.title.length() > 0) ? info.title : item.title;
					                trackInfoAlbum = info != null ? info.album : "";
					                trackInfoArtist = info != null ? info.artist : "";
					                trackInfoYear = info != null ? info.year : "";
					                trackInfoShoutcast = "";
					                trackInfoDescription = item.description;
					                trackInfoScrollY = 0;
					                showingTrackInfo = true;
					                showDialog(DIALOG_TRACK_INFO);
				                }
			                });
		                }
	                }
                };
                // Asset items open a descriptor under the playlist folder: folder "F" and uri
                // "a.mp3" give "F/a.mp3", and an empty folder gives "a.mp3" alone.
                if (item.isAsset()) {
	                AssetInfoTask assetTask = new AssetInfoTask(callback);
	                currentTask = assetTask;
	                try {
		                String fileName = item.uri;
		                String playlistFolder = playlist != null ? playlist.folder : "Radio262791/radio_playlist_444400_278432_262791";
		                String assetPath = playlistFolder != null && !"".equals(playlistFolder)
				                ? playlistFolder + "/" + fileName : fileName;
		                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
		                return;
	                } catch (IOException e) {
		                e.printStackTrace();
		                currentTask = null;
		                trackInfoItem = null;
		                if (handler != null) {
			                handler.post(new Runnable() {
				                @Override
				                public void run() {
					                removeDialog(DIALOG_GETTING_TRACK_INFO);
				                }
			                });
		                }
		                return;
	                }
                }
                // Other items have their tags read from the uri by MetadataTask.
                MetadataTask metadataTask = new MetadataTask(callback);
                currentTask = metadataTask;
                metadataTask.execute(new String[] {item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler thread swaps the progress dialog for the
     * info dialog filled from the stream data.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The empty marker is compared by reference with StreamInfo.emptyStreamInfo().
        if (info != null && info != StreamInfo.emptyStreamInfo()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune"; with no song, the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The statistics text has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are blanked so those sections stay hidden for streams.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
     * Shows a message in a reused toast.
     *
     * @param msg message
     */
    void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Set the time text to 'time' (mm:ss).
     *
     * @param time the formatted time
     */
    private void setCurrentTimeText (String time) {
        // The view is looked up lazily on first use and cached.
        if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void applyToolbarColors (int textColor) {
        // -1 means read the primary colour from the toolbar theme attribute; if that attribute is
        // missing, the previous toolbarThemeColor is kept.
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }
        // set toolbar accent color
        toolbarThemeAccent = toolbarThemeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarThemeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // type: 1 ringtone, 2 notification sound, 4 alarm sound
	private void setRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // type.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused, and a ringtone is refused on a device without
                    // telephony.
                    if (item.type.isLiveStream()) {
                        String ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                        	// The item, playlist folder and RingtoneManager type go to
                        	// SetRingtoneService, whose results come back as broadcasts to
                        	// SetRingtoneReceiver.
                        	Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                        	startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // bundle.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
	    getEventName();
	    getActivityTitleForAnalytics();
	    Analytics.logEvent("Radio", "Play", "Radio262791");
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent = null;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play gives the service this playlist and resumes at its current index, or
                    // index 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
	                    getEventName();
	                    getActivityTitleForAnalytics();
	                    Analytics.logEvent("Radio", "Play", "Radio262791");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on this list it steps tracks itself; otherwise only the
                    // local selection moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle = getPlaybackMode();
                    // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to
                    // SEQUENTIAL.
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch (repeat) {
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

    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so no stream fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when
		// showShareAction is false.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; its reference lets the spinner
		// attach, and a spinner requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns the superclass's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad( ) {
    	super.onDelayedAdLoad();
  	    // The banner is attached again after a delayed ad load.
  	    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
 	    AdManager.attachBanner(this, contentAdLayout);
    }

    private void requestPlaylistExpand() {
        // The expand request carries the four resource-array ids and the file name, and asks the
        // manager to save after expanding.
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio262791_PlaylistManager.class);

        // Before the service starts, the manager's static current playlist is seeded with an empty
        // list carrying this activity's folder, modes and id.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
	    b.folder = "Radio262791/radio_playlist_444400_278432_262791";
	    b.source = Playlist.PlaylistSource.AUTOMATIC;
	    b.shuffleMode = getPlaybackMode();
	    b.repeatMode = Playlist.RepeatMode.OFF;
	    b.id = this.getClass().getName();
        Radio262791_PlaylistManager.setCurrentPlaylist(b.build());

        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262791_track_files);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262791_track_titles);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262791_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262791_track_types);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262791_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created on the first call and afterwards only given the new playlist, so
        // scroll and view holders stay in place.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio262791);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first row recorded by savePlaylistState, or row 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same one-time auto-play rule as onServiceConnected, for the case where the playlist
        // arrives after the service has connected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named shared preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position lives
        // separately in this activity's own getPreferences file.
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    private void loadPlaylist(long maxAgeInMs) {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is
        // forwarded to the manager in milliseconds.
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.action.LOAD", null, this, Radio262791_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262791_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(serviceIntent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The mode is applied to the service and the local playlist, then stored by name with
        // commit, which writes synchronously; menu paths pass null and show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
        // Shuffle is set on both the local playlist and the service's playlist, since the two may
        // be different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
	    Playlist p = null;
	    if (audioService != null) {
		    p = audioService.getPlaylist();
	    }
	    // the service may be using another playlist than ours
        if (p != null) {
            p.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare() runs first. When the service holds a different object than ours and
        // it is not the same list, the method returns without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item still matches the playing
                    // item; otherwise the playing item is found in the new list by identity, then
                    // by uri. Example: index -1 while "b.mp3" plays, at position 5 in the new
                    // list, gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the service is
                // switched to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // Needs a bound cache service and a non-empty path, and checks the file at the service's
        // cache path for that name.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to the same listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showWriteSettingsDialog(int type, int value) {
        // The request is stored before the dialog opens; the positive button opens the system
        // write-settings screen for this package, and the result returns to onActivityResult.
        pendingRequestType = type;
        pendingRequestValue = value;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 this permission is granted at install time, so only newer versions are
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void performPermissionedSet(int type, int value) {
        // With storage permission held, the sound is set at once and the pending request cleared;
        // otherwise a rationale dialog or a direct request follows, using the group as request
        // code.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestType = type;
        pendingRequestValue = value;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case ContextMenuGroup.SET_RINGTONE:
                    setRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenuGroup.SET_NOTIFICATION_SOUND:
                    setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenuGroup.SET_ALARM_SOUND:
                    setRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestValue = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The request code is the stored group, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio262791.this, new String[]{permission},
                                        pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps a RingtoneManager type to its display name; types other than ringtone, notification
        // and alarm throw IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        String result = getString(resId);
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it also leaves the time
        // text visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, since onStop drops the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound and its playlist is the same list as ours.
        boolean result = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private void syncUiWithService() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only while trackTitleView is unset, as after playTrack or
                // onStop, because setTrackTitle caches the view.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position of -1 shows 0:00.
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing pending callbacks first keeps a single once-a-second ticker
                    // running.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
	            setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent serviceIntent;
        // Our playlist is published to the manager's static holder before the save request, which
        // reads it from there.
        serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.action.SAVE", null, this, Radio262791_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262791_playlist.json");
        Radio262791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, on the seek bar when present and
     * on the time view otherwise, and stops when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
	            } else {
		            // ProgressBar clamps progress to its range, so -1 shows as an empty bar.
		            seekBar.setProgress(pos);
		            setCurrentTimeText("0:00");
	            }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
        		int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
	            } else {
		            setCurrentTimeText("0:00");
	            }
                if (audioService.isPlaying()) {
	                currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set first so the adapter lookup and the service see the same current
            // track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes syncUiWithService refresh the title for the new
            // track.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind, and the UI sync waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncUiWithService();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
    	// Pause shows only when playing and on our list. Example: the service playing another list
    	// leaves play visible and pause hidden.
    	boolean modify = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
        if (playButton != null) {
            if (modify) {
                 playButton.setVisibility(View.GONE);
            } else {
                 playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
        if (pauseButton != null) {
            if (modify) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Saves the scroll position and playback state whenever the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
    	super.onSaveInstanceState(outBundle);
        if (trackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatSelection;
        Playlist.ShuffleMode shuffleSelection;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll state is saved before the playlist is rebuilt.
                savePlaylistState();
                requestPlaylistExpand();
                getEventName();
	            getActivityTitleForAnalytics();
	            Analytics.logEvent("Radio", "Refresh", "Radio262791");
                break;
            case R.id.stop:
                Intent serviceIntent;
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatSelection = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatSelection, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatSelection = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatSelection, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatSelection = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatSelection, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle entries also leave handled false, so the superclass sees them and its
            // return value decides the result.
            case R.id.shuffle_mode_off:
                shuffleSelection = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleSelection, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleSelection = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleSelection, null);
                handled = false;
                break;
            case R.id.share:
                String title = "";
                // Prefers the service's now-playing text plus the uri of a shareable current item,
                // then the local current item, then the app-name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                    	if (title.length() > 0) {
                    		title += " ";
                    	}
                    	title += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    title = buildNowPlayingText(item1);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playback state name and current index.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
        // with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
	        AdManager.resume();
	        PlaylistStatus status = Radio262791_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            requestPlaylistExpand();
	            return;
	        }
	        if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000L);
	        }
        }
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 unless a binding exists or is pending; the
        // cache service is bound when not yet bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioStateFilter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Does nothing until a service connection has been established.
        syncUiWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio262791_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // Stops the progress ticker on both views, then drops the cached views and the spinner.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // updates the cache state of every playlist item in the background
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Radio262791 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and download availability are read once per pass.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used as the current
                    // item for comparison.
                    AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop ends early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only uris the cache service already knows are reconciled. A pinned
                            // flag is cleared when the file is gone or storage is not ready, and a
                            // DOWNLOADED entry becomes pinned or falls back to NONE.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the cacheItem fetched before the flag
                                // and state updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again when downloads are allowed, and
                                // playing or streaming marks on rows other than the current one
                                // become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of our list gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other service state it is left unchanged.
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded flags are checked against
                    // the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any cache entry changed; onPostExecute redraws the list on the main
            // thread only when the result is true and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
