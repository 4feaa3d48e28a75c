/*
 * Runs a radio playlist screen. It builds or loads a Playlist from resource arrays, shows it in a
 * RecyclerView through PlaylistAdapter, and forwards play, pause, stop, next and previous requests
 * to AudioService by starting it with action intents. onStart binds the audio and cache services
 * and registers three local broadcast receivers; onStop unbinds the services, unregisters the
 * receivers and stops the progress loop, so service calls are guarded by null checks on
 * audioService or audioCacheService. When the track arrays need expanding,
 * Radio91776_PlaylistManager loads, expands and saves the playlist, and its broadcasts swap in the
 * new copy and re-sync the service. Context-menu group ids route a track index to sound-saving,
 * share, download, cache and track-info actions, with permission steps parking the request in
 * pendingType and pendingTrack until a result arrives.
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

public class Radio91776 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills the
     * info dialog or, for the progress dialog, starts the metadata fetch that later replaces it.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * These three codes are both the pending save type and the permission request code, because
     * requestSaveWithPermission passes the type straight to requestPermissions.
     * onRequestPermissionsResult can therefore switch on the code to pick the RingtoneManager
     * type.
     */
    private static final int REQUEST_CODE_SAVE_RINGTONE = 1;
    private static final int REQUEST_CODE_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SAVE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is distinct from the three save codes,
     * so onActivityResult can tell this return apart and resume the pending save.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Created in onCreate. Its adapter is created on the first refreshAdapter call and cast to
     * PlaylistAdapter wherever rows are read or redrawn.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll row in refreshAdapter and to read the first fully
     * visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker ourParentChecker = new MivorioActivity.ParentChecker();
    /**
     * True when the track arrays must be expanded by Radio91776_PlaylistManager. In that case the
     * playlist arrives by broadcast instead of being built in onCreate, and onStop and onRestart
     * save or refresh it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in instance state so
     * a recreated screen shows the same menu.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshItem is found, and both spinner methods reset the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Set only on a fresh launch that did not come from a notification. The first autoplay attempt
     * in onServiceConnected or refreshAdapter clears it, so autoplay is tried once per launch.
     */
    private boolean shouldAutoPlay;
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It takes precedence over
     * shouldAutoPlay and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * The list this screen shows. It is replaced by the service's instance when both are the same
     * playlist, and by the manager's copy after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshSpinner and stopRefreshSpinner test it before changing the action view.
     */
    private MenuItem refreshItem;

    /**
     * Cached control views, looked up lazily so a layout without one of them is tolerated; play
     * and pause swap visibility in updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private String statusText;
    /**
     * Save type and track index waiting on a permission or settings result. -1 means no request is
     * pending, and each result path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Service instance from the binder, used for every transport command. It is set on connect and
     * cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Tracks whether playerConnection is bound, so onStop only unbinds a live binding and
     * playTrack can rebind after a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Cache service from its binder; download, queue, cancel and delete actions use it directly
     * when set, and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called for the player, so a repeated onStart does not bind
     * again while the connection is pending. onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * A single Toast reused by showToast, so each new mode message updates the same toast's text.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread; the task callbacks post dialog changes through
     * it so they run on that thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries, both when the
     * menu is built and when an entry is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item stays in the options menu or is removed.
     */
    private boolean shareVisible = true;
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Blink state that the blinker runnable flips on each tick to alternate the time view's
     * visibility.
     */
    private boolean titleVisible = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheRequest;
    /**
     * Root of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the info dialog, written by showTrackInfo or the metadata callback and saved in
     * instance state, so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog works, and it is
     * saved so onCreate can tell that a fetch was in progress.
     */
    AudioItem getTrackInfoItem;
    /**
     * Running info task. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when a result or failure arrives.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * Uri of the last live stream whose info request failed. isNewUrl compares against it so that
     * stream is not queried again; empty info is shown instead.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should be visible. Its OK and cancel handlers clear it, and it is
     * saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * String id of the app name, resolved once in onCreate and used in share texts when no track
     * text is available.
     */
    int appNameId = -1;

    /**
     * Player connection. On connect it reconciles the playlist with the service and carries out
     * any pending autoplay; on disconnect it only clears serviceBound, so audioService keeps its
     * reference until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference is unwrapped to the service object; the blocks below
            // still test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the title, time and buttons at once; updatePlaybackUi does nothing unless
            // the service holds this playlist.
            updatePlaybackUi();

            // A service already paused on this list starts the blinking time display right after
            // binding, the same effect the Paused state broadcast has later.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service without a playlist, or with an empty one, is handed this screen's
                // playlist with service autoplay switched off.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A track index from the launching intent wins over plain autoplay. Both are
                // cleared so autoplay happens only once, and neither interrupts other audio.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays. If the service is playing another list, canAutoPlay is false, nothing
                // starts, and both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    // Plain autoplay always starts from the first track, under the same condition
                    // that the service is stopped, or paused on a different list.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        // Only the bound flag changes here; bindRequested stays set until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. Once bound, the cache service is asked to merge the shared audio_cache.dat
     * and then to switch to this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio91776_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both the bound flag and the pending cacheRequest are dropped when the cache service
            // goes away.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Runnable that BlinkTimer runs on each tick. It flips the current-time view between visible
     * and invisible, which makes the time blink while playback is paused; the Preparing, Playing
     * and Stopped states stop the timer and force the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * One-second tick that copies the service position into the seek bar and the time text. It
     * reposts itself only while the service reports playing, so a pause or stop ends the loop, and
     * onStop removes any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Position -1 means the service has no position, and the time text falls back
                    // to 0:00.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposted on the seek bar when one exists, otherwise on the time view below;
                    // onStop removes callbacks from both, whichever view carried the post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                // Branch without a seek bar: only the time text is updated, and the repost goes
                // through currentTimeView.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Row tap from PlaylistAdapter. A negative position means the row has no adapter position and
     * is ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int viewPosition) {
        if (viewPosition < 0) {
            return;
        }

        playTrack(viewPosition);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91776");
    }

    /**
     * Builds a row's context menu. Every item id is the track index and every group id names the
     * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
     * these.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int viewPosition) {
        // An index outside the playlist gets no entries at all, not even a header.
        if (playlist != null && playlist.isValidIndex(viewPosition)) {
            AudioItem audioItem = playlist.getItem(viewPosition);

            // The info entry exists only when the index yields an item, whose title becomes the
            // menu header.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, viewPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone type, as checked by
            // hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, viewPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, viewPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, viewPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio91776_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return ourParentChecker.isReachable(this, "material");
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
     * Parent class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and restores saved state, then decides how the playlist arrives. Either it is
     * built at once from resource arrays, or Radio91776_PlaylistManager loads or expands it and
     * PlaylistManagerReceiver installs the result later. Services are bound in onStart, not here.
     * Autoplay therefore happens in whichever of onServiceConnected or refreshAdapter first runs
     * with both a playlist and a service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because onStart registers and onStop
        // unregisters all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91776_activity_title);

        // The controls placeholder is inflated with radio_controls. NO_ID leaves the inflated root
        // with whatever id radio_controls gives it, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached and is wired to this activity's
        // onClick; a control absent from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout when the adapter changes only row
        // contents, which matters for the frequent notifyDataSetChanged calls.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so the lookup happens once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a fetch was in progress at save time. Together with showingTrackInfo,
        // it makes the load below pass a max age of 0.
        boolean restoredShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing key reads as false, null
            // or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            getTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (getTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status line is written back right away so the title survives rotation
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner and refresh-menu flags so the rebuilt menu matches the previous
            // instance.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. The same intent is returned after
            // recreation, so reading the extra again would restart the track on every rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies to a fresh launch only: recreation or a launch from the notification
        // leaves it off.
        shouldAutoPlay = false;

        if (savedInstanceState == null && !fromNotification) {
            shouldAutoPlay = true;
        }

        // When Radio91776_PlaylistManager.isLoadingOrExpanding is false, this screen starts the
        // work itself. Otherwise no request is sent, playlist stays null, and a later manager
        // broadcast supplies it.
        if (!Radio91776_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91776_track_types, R.array.Radio91776_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // With the info dialog showing or being fetched, the max age is 0. Otherwise it is
                // 24*60*60*1000 = 86,400,000 ms, one day. The value travels to the manager as the
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A list that needs no expansion is built at once from the four resource arrays,
                // then shown through refreshAdapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Radio91776/radio_playlist_444400_278432_91776";

                // The folder is set before withResources, and the same folder string is the
                // fallback used for asset paths in the metadata fetch.
                builder = builder.withResources(this, R.array.Radio91776_track_files, R.array.Radio91776_track_titles,
                        R.array.Radio91776_track_descriptions, R.array.Radio91776_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Here playlist and audioService are both still null on a fresh instance, so
                // getPlaylistMode yields SEQUENTIAL.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same id expandPlaylist gives its builder.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability while the manager is busy; after
            // recreation, the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91776_track_types, R.array.Radio91776_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Keeps the refresh spinner in step with an expansion started by an earlier instance.
            if (Radio91776_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is attached here and again in onDelayedAdLoad.
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded for this instance.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means no contrast colour yet, so the controls take the toolbar theme's primary colour
        // until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Swatch callback. A colour of -1 leaves the control bar background unchanged. The contrast
     * colour, or -1, decides the tint through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(contrastColor);
    }

    /**
     * Tints play, pause, stop and the title and time texts with one colour: the contrast colour
     * when given, else the toolbar theme's primary colour. If the theme attribute resolves to 0,
     * themeColor keeps its previous value.
     */
    private void applyToolbarColor(int contrastColor) {
        if (contrastColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            themeColor = contrastColor;
        }

        toolbarTint = themeColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Controls are looked up fresh rather than through the cached fields, so tinting works
        // even before those fields are filled.
        ImageView playControl = (ImageView)findViewById(R.id.play);

        if (playControl != null) {
            playControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView)findViewById(R.id.pause);

        if (pauseControl != null) {
            pauseControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textControl = (TextView)findViewById(R.id.track_title);

        if (textControl != null) {
            textControl.setTextColor(themeColor);
        }

        textControl = (TextView)findViewById(R.id.time_current);

        if (textControl != null) {
            textControl.setTextColor(themeColor);
        }

        ImageView stopControl = (ImageView)findViewById(R.id.stop);

        if (stopControl != null) {
            stopControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Return from the write-settings screen. If the permission is now granted, the parked save is
     * resumed through the storage-permission step; otherwise the pending request is dropped. Every
     * result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; -1 in either means the request was already cleared.
                if (pendingType != -1 && pendingTrack != -1) {
                    requestSaveWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the save type chosen in requestSaveWithPermission, so each case maps to
     * one RingtoneManager type. An empty result array (a cancelled request) or a denial does
     * nothing, and the pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SAVE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SAVE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SAVE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu, then keeps or removes share and refresh. refreshItem is captured
     * here so that a spinner requested earlier, when no menu existed, can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        // Without refreshNeeded the refresh item is removed and refreshItem nulled, so later
        // spinner calls only record startProgressWhenReady.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The banner is attached again once a delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles menu actions locally. Items left with handled false, including both shuffle choices,
     * are passed to the superclass, and its answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This screen always answers with a toast for the current-track item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Stop goes to the service as a STOP action intent; nothing happens while unbound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The scroll row and playback state are saved before a fresh expansion replaces the
            // playlist, so refreshAdapter can restore the row afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91776");
                break;

            // The shuffle choice is applied and persisted without a toast, then the item still
            // reaches the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices are applied only when a playlist exists; otherwise the superclass
            // sees the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            // Builds share text in this order: the service's now-playing text plus the item uri
            // when shareable; else the local current item through formatNowPlaying; else a generic
            // listening line with the app name.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // An empty title, or one equal to the no_track placeholder, adds no listening
                    // line.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // Example: title "Jazz FM" with a shareable item gives the listening line for
                    // "Jazz FM", a space, then the item's uri.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the local list has a current
                    // index.
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                // Last resort, so the share intent never carries empty text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * Marks a teardown for configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the fetch item, the status line and the refresh flags under the
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is written only when present, so onCreate's null check on it shows
        // whether a fetch was running.
        if (getTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", getTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed from the live view only while the info dialog is shown;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info task and clears its item, stops blinking, and drops the service
     * reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }
        getTrackInfoItem = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each pause saves the visible row, the playback state and the current index through
     * savePlaybackState.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the stored fields
     * into the view. For the progress dialog it starts the fetch, so showing that dialog is what
     * triggers the request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream status and description follow one pattern: a
                    // non-empty value shows its heading, divider line and text, and an empty one
                    // hides all three with GONE so no gap remains.
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the description has been laid out and the scroll view has
                            // content to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The fetch reads getTrackInfoItem, which the context handler or a restored instance
            // set before showDialog.
            case DIALOG_ID_GETTING_TRACK_INFO:
                final AudioItem audioItem = getTrackInfoItem;

                if (audioItem != null) {
                    // Live streams ask for stream info unless this uri failed last time. In that
                    // case, empty info is shown at once without a network attempt.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    lastFailedUrl = audioItem.uri;
                                }
                            };

                            // The task is stored so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            getTrackInfoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(listener);
                            getTrackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                        }
                    }
                    else {
                        // Other items have their tags read. The item is kept as the fetch item
                        // until the callback clears it.
                        getTrackInfoItem = audioItem;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                // A null result means the tags could not be read.
                                if (metadata == null) {
                                    onMetadataFailed();
                                    return;
                                }
                                // Tags are copied into the dialog fields. The stream-status text
                                // is set empty so that section hides, and the description comes
                                // from the playlist item, not the tags.
                                getTrackInfoTask = null;
                                getTrackInfoItem = null;
                                trackInfoTitle = metadata.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;

                                // The dialog swap is posted to the handler so removeDialog and
                                // showDialog run on the main thread whichever thread delivers the
                                // callback.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            // Failure only clears the fetch state and removes the progress dialog;
                            // no info dialog is shown.
                            void onMetadataFailed() {
                                getTrackInfoTask = null;
                                getTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are read through a file descriptor. Example: uri "song.mp3"
                        // with the default folder opens
                        // "Radio91776/radio_playlist_444400_278432_91776/song.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            getTrackInfoTask = task;

                            try {
                                String soundPath = audioItem.uri;
                                // The folder prefix is skipped when it is null or empty, and the
                                // uri is then used as the asset path.
                                String folder = playlist != null ? playlist.folder : "Radio91776/radio_playlist_444400_278432_91776";

                                if (folder != null && !"".equals(folder)) {
                                    soundPath = folder + "/" + soundPath;
                                }

                                // openFd throws IOException for a missing asset, which leads to
                                // the catch below and the same cleanup as a failed read.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(soundPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                getTrackInfoTask = null;
                                getTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset items go to MetadataTask with their uri.
                            MetadataTask task = new MetadataTask(listener);
                            getTrackInfoTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else {
                    // With nothing to fetch, the progress dialog is removed on a later handler
                    // turn, after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds each dialog once; removeDialog discards it, so the next showDialog rebuilds it. OK
     * and cancel on the info dialog both clear showingTrackInfo, so the dialog is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Each build replaces trackInfoView, and onPrepareDialog and onSaveInstanceState
                // read the latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the fetch item
                // and discards the dialog. Without a task, it is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            getTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Binds the player and cache services and registers the three local receivers. Each step
     * checks a flag or a null receiver, so a repeated onStart does not double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Binding uses the service's START action and the player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers exactly one of each.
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

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, not-loaded, saved, expanded and error
        // broadcasts, which carry the asynchronous playlist results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when the service is still set from before; a fresh bind
        // refreshes them again in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache task, unbinds both
     * services, unregisters the receivers, stops the progress loop and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding, so a save
        // does not overlap a running one.
        if (playlistExpandable && !Radio91776_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindRequested as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending progress ticks are removed from both views, since the loop may have been posted
        // on either.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached title view makes the next updatePlaybackUi rewrite the title from
        // the service, because it sets the title only when the view is not cached.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from stopped, an expandable playlist is refreshed according to the status the
     * manager reports: EXPANDED starts a new expansion and SAVED loads the saved file with the
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio91776_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Transport buttons send action intents to AudioService; play, pause and stop do nothing while
     * unbound. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play first hands this playlist to the service, then sends the current index, or
                // 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio91776");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist already requires a non-null audioService, so the intent
                // below can use it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Without service playback of this list, only the local current index moves,
                    // and the redraw shows the new selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, with a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when no playlist exists.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item ids carry the track index and group ids select the action, matching the groups used in
     * onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        // An item id of -1 carries no track index and goes to the superclass.
        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 save a track as a system sound. Without write-settings permission,
                // the settings screen is requested first and the save resumes in onActivityResult.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(REQUEST_CODE_SAVE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_RINGTONE, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(REQUEST_CODE_SAVE_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(REQUEST_CODE_SAVE_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SAVE_ALARM_SOUND, index);
                        }
                    }
                    break;
                }

                // Info: the item is stored and the progress dialog shown. onPrepareDialog then
                // starts the fetch for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            getTrackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Share sends the row's formatted now-playing text. Without a playlist or an item
                // at the index, it shows an error toast instead.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        int nMessage = -1;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                nMessage = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            nMessage = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, nMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent,
                // along with a PendingIntent for a playlist load, and handed to the cache service
                // as the autoplay intent for the download. Live streams and non-downloadable items
                // are ignored.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep these PendingIntents
                            // apart from ones created earlier, because flags of 0 would otherwise
                            // return a matching existing PendingIntent.
                            int intentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                    this, AudioService.class);

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio91776_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                            }

                            // The load intent names the same json file that savePlaylist writes.
                            Intent loadIntent = Radio91776_PlaylistManager.createLoadIntent(this, "Radio91776_playlist.json");

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent contentIntent = PendingIntent.getService(this, intentId, intent, 0);

                            if (contentIntent != null) {
                                // A bound cache service starts the download directly; otherwise an
                                // explicit DOWNLOAD intent carries the uri, autoplay true and the
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, contentIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", contentIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio91776");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queue only: the same item checks apply, and autoplay is false on the intent
                // path.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; it has no intent fallback.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row, the same as a row tap.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio91776");
                    break;

                // Pause is sent only when the service holds this playlist and the row is its
                // current index, so pausing another row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                playlist.isCurrentIndex(index) : false;

                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Stop follows the same rule as pause: only the service's current row of this
                // playlist can stop it.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                playlist.isCurrentIndex(index) : false;

                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Resets saved progress to 0 for the row. If the row is playing, playback stops
                // first. The list is redrawn only when something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                playlist.isCurrentIndex(index) : false;
                        boolean refresh = false;

                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete cache uses the bound service when available, otherwise an explicit DELETE
                // intent with the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Called with stream info, or with the empty marker for a known-failing uri. It posts a
     * runnable that replaces the progress dialog with the info dialog. The fetch state is cleared
     * at once, so a cancel arriving before the post finds no task.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        getTrackInfoTask = null;
        getTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // The empty marker is recognised by reference, so it and null both give the
                    // plain title with no status block.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item "City Radio" with song "Blue" gives "City Radio", two line
                        // separators, then "Blue"; an empty song title leaves just "City Radio".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The status block stacks online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, from string resources filled
                        // with the stream values.
                        trackInfoShoutcast = getString(streamInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);

                        trackInfoArtist = "";
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoShoutcast = "";
                    }

                    // Album and year are always blank for streams, so onPrepareDialog hides those
                    // sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri counts as not
     * new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Valid means the cache service is bound, the name is non-empty, and the file at the service's
     * cache path exists.
     */
    private boolean isCacheFileValid(String cacheFilename) {
        return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
                && new File(audioCacheService.getCacheFilePath(cacheFilename)).exists();
    }

    /**
     * Sets the local current index even when nothing can play. It starts playback only if the
     * adapter has an item at the index and audioService is set. After a disconnect, it rebinds
     * with the same play intent instead of refreshing the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi rewrite the title for
            // the new track.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * statusText mirrors the title so it can be saved and compared with the no_track placeholder
     * by the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, which may be separate
     * objects. It persists the mode under PLAYLIST_MODE and shows a toast only when a message is
     * given, which the menu paths omit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies repeat through its own setter, the local list gets the field, and the
     * mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Carries the service's current position over to a newly loaded copy of this playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different instance of the same playlist, the new copy takes over
        // the current index and playback state. A different playlist identity returns early and
        // leaves the service untouched. In every other case, the service ends up holding
        // newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                if (svcPlaylist != playlist) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();

                    // The service index is kept only when its item matches what the service is
                    // actually playing. Example: index 3 no longer holds the playing item, so the
                    // item is searched in the new list by identity and then by uri.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that cannot be found (-1) or is out of range leaves the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied whenever the service has a playlist, including when it
                // already holds this screen's instance.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * No-op unless the service is set and holds this playlist. It writes the title (only when not
     * cached), the elapsed time and the button state, and restarts the progress loop when playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing before reposting keeps a single progress loop even when this
                        // method runs several times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Identity comes from isSamePlaylist, not playback state, so a stopped service holding this
     * list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent is sent, so the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.SAVE", null,
                this, Radio91776_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91776_playlist.json");
        Radio91776_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends LOAD for the shared json file with the caller's max age. The result arrives as a
     * LOADED or NOT_LOADED broadcast, and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.LOAD", null,
                this, Radio91776_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91776_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without resource arrays but carrying the folder, id
     * and modes. It passes the four array ids and the json file name with SAVE_AFTER_EXPANDING
     * set. The EXPANDED or error broadcast, or onStop, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio91776_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio91776/radio_playlist_444400_278432_91776";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.id = getClass().getName();
        Radio91776_PlaylistManager.setCurrentPlaylist(builder.build());

        int resId = R.array.Radio91776_track_files;
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", resId);

        resId = R.array.Radio91776_track_titles;
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", resId);

        resId = R.array.Radio91776_track_descriptions;
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);

        resId = R.array.Radio91776_track_types;
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91776_playlist.json");

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and rebinds it afterwards, restores the scroll row saved by
     * savePlaybackState, then tries any pending autoplay when both playlist and service are
     * available.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio91776);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the named file getPrefs uses
        // for modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Same autoplay rule as onServiceConnected. The intent's track wins, and play happens
            // only when the service is stopped, or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay pending, the method returns before clearing shouldAutoPlay,
                // which is already false.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Without a menu item yet, the request is only recorded so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a stale request never starts a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Play and pause swap visibility. Playing counts only for this playlist, so another list's
     * playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up on first use and cached; blinker and progressUpdater rely on that
     * cached field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API level 23 (M) there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Parks the request, then explains. OK opens the system write-settings screen for this package
     * with the write-settings request code, and cancel, negative or dismissal clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingTrack = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Needs storage permission before saving. With the rationale flag it explains first; otherwise
     * it asks directly. Once granted, it saves at once and clears the pending fields.
     */
    private void requestSaveWithPermission(final int type, final int index) {
        pendingType = type;
        pendingTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the save type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio91776.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Unknown types fall through to default, and the pending fields are cleared either
            // way.
            switch (type) {
                case REQUEST_CODE_SAVE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SAVE_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SAVE_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener serves both buttons; callers switch on which to tell OK from cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener
            buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = null;

        builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Checks mounted external storage, a playlist, a valid item, no live stream and telephony for
     * ringtones, then hands the item, folder and type to SetRingtoneService. Each failed check
     * shows a toast.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int message = R.string.unable_to_set_live_stream;
                        String name = getSoundTypeName(type);

                        Toast.makeText(this, getString(message, name),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int message = R.string.unable_to_set_no_external_storage;
            String name = getSoundTypeName(type);

            Toast.makeText(this, getString(message, name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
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
        else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Returns "radio_event"; the callers here discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, adds the uri when
     * shareable, and wraps the whole in the listening_to string. Example: title "Song", artist
     * "A", year "1999" gives "Song (A, 1999)"; album "B" and year "2001" without an artist gives
     * "Song (B, 2001)".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String track = item.title;

            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";

                    if (hasArtist) {
                        track += artist;

                        if (hasAlbum) {
                            track += ", " + album;
                        }

                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            track += album;

                            if (hasYear) {
                                track += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                track += year;
                            }
                        }
                    }
                    track += ")";
                }

                if (item.isShareable()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }

                nowPlaying = track;
            }
            else {
                // Without a title, only a non-empty uri is used; otherwise the listening line
                // wraps an empty string.
                track = item.uri;

                if (track != null && track.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Empty messages are skipped; the single Toast is created on first use and then only
     * retargeted and shown.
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
     * Takes the mode from the local playlist, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Saves the first fully visible row (0 when none) plus, with a playlist, its playback state
     * name and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Receives playback broadcasts from AudioService. Every action is ignored unless the service
     * holds this playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // State names map to AudioService.PlaybackState constants through valueOf.
                switch (AudioService.PlaybackState.valueOf(serviceState)) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets progress to 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the progress loop through updatePlaybackUi and makes
                        // sure the time view is visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused starts the blinking time display, which the other states stop.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped looks up the seek bar if needed, resets progress, shows play,
                        // stops blinking and blanks the title unless it already shows the no_track
                        // placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing, giving 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. While the service is stopped, a
                // real title is blanked unless the placeholder is already showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line with the message; a null message leaves it
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists delivered by Radio91776_PlaylistManager. LOADED and EXPANDED both replace
     * the playlist and re-sync the service, NOT_LOADED starts an expansion, and ERROR stops the
     * spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlay = false;

                // Computed before the playlist is replaced, so it compares the service with the
                // previous local playlist; a service with no playlist also qualifies.
                shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF, while shuffle is read from the old playlist before the
                // swap, so the user's shuffle choice carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio91776_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced first so the new copy gets the current
                    // index, then the adapter is rebound, then the copy is saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused service on the newly loaded list resumes the blinking display, as
                    // on first bind.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion, whose result arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = false;

                shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio91776_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same install steps as a load but without saving here; the spinner stops even
                    // when the manager had no playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.Radio91776.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");

                if (strStatus != null) {
                    // Only ERROR_EXPANDING needs action, because it is the only error that leaves
                    // a spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background and reconciles each item's cache record with the
     * network type, the file's presence and what the service is playing. It returns whether
     * anything changed so onPostExecute can redraw once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91776 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean shouldNotify = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem updateMarker = null;
                // Both network flags are read once per run, so every item is judged against the
                // same network state.
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isCellular();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean itemIsPlaying = false;

                    // The marker is the service's current item when this list is playing,
                    // otherwise AudioItem.empty(); isSameAs compares each row with it.
                    if (playingThisList) {
                        updateMarker = activity.audioService.getCurrentItem();
                    }
                    else {
                        updateMarker = AudioItem.empty();
                    }
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked on each item so a cancel from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            itemIsPlaying = audioItem.isSameAs(updateMarker);

                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                                if (cacheItem.pinned) {
                                    // A pinned item stays pinned only on Wi-Fi with a valid file;
                                    // otherwise the pin flag is cleared.
                                    if (!(wifi && activity.isCacheFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(filename, false);
                                        shouldNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded item is pinned on Wi-Fi with a valid
                                    // file; otherwise its state resets to NONE. Either way a
                                    // redraw is needed.
                                    if (wifi && activity.isCacheFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    shouldNotify = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // On a cellular connection, queued items that are downloadable and
                                // not live streams are queued again with the cache service.
                                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisList || !itemIsPlaying)) {
                                    // Rows marked PLAYING or STREAMING that are not the current
                                    // item become STOPPED, so only one row keeps a live marker.
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    shouldNotify = true;
                                }
                            }

                            // The current item of this list gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (playingThisList && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldNotify = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    shouldNotify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin rules apply. Example: on Wi-Fi with a valid
                    // file, a pinned item is skipped, and an unpinned downloaded one is pinned.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                                if (cacheItem.pinned) {
                                    if (wifi && activity.isCacheFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(filename, false);
                                }
                                else {
                                    // Unpinned items not in DOWNLOADED state are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && activity.isCacheFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                shouldNotify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(shouldNotify);
        }

        /**
         * Redraws only when the run finished uncancelled, reported a change, and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldNotify = (Boolean)result;

            if (!isCancelled() && shouldNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
