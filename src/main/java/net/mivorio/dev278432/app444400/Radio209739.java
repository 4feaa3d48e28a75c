/*
 * Shows a playlist of audio items in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloads and cache state. onCreate either
 * builds the playlist straight from resource arrays or, when the list is expandable, asks
 * Radio209739_PlaylistManager to load or expand it. That result arrives as a local broadcast to
 * PlaylistManagerReceiver, which swaps in the new Playlist and hands it to the service. onStart
 * binds both services and registers three receivers, and onStop undoes each of these. Row taps,
 * transport buttons and context menus send intents to the services, while the transport bar
 * follows the service's state and position broadcasts.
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
import android.view.ViewGroup;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so row actions come back to onItemClick, onCreateTrackMenu and
 * onContextItemSelected.
 */
public class Radio209739 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the activity's private getPreferences file, all written together by savePreferences
     * on every pause and on refresh; refreshList reads the list index back to restore the scroll
     * position after it rebuilds the list.
     */
    private static final String PREF_LISTVIEW_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Asset folder for tracks: set on every playlist this class builds, used as the prefix when
     * opening an asset for track info while no playlist exists, and passed on through
     * playlist.folder to SetRingtoneService.
     */
    private static final String PLAYLIST_FOLDER = "Radio209739/radio_playlist_444400_278432_209739";
    /**
     * File name the playlist manager is given for LOAD, SAVE and EXPAND requests, and for the load
     * intent nested in a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Radio209739_playlist.json";

    /**
     * Named preference file returned by getPrefs, where setShuffleMode and setRepeatMode store the
     * mode enum names under PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity-private file used for the list position.
     */
    private static final String PLAYLIST_PREFS_NAME =
            "net.mivorio.dev278432.app444400.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Intent extra keys: PLAYER_TYPE carries PLAYER_KIND in bind and play intents,
     * EXTRA_TRACK_INDEX carries the row to play, and RINGTONE_TYPE carries one RINGTONE_TYPE_*
     * value to SetRingtoneService.
     */
    private static final String PLAYER_TYPE = "net.mivorio.dev278432.app444400"
            + ".extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev278432.app444400"
            + ".extra.TRACK_INDEX";
    private static final String RINGTONE_TYPE = "net.mivorio.dev278432.app444400"
            + ".SetRingtoneService.RINGTONE_TYPE";

    /**
     * Sent in bind and play intents and set on the service as playerType.
     */
    private static final int PLAYER_KIND = 3;

    /**
     * Ids for the managed dialog calls. Showing GETTING_TRACK_INFO_DIALOG starts the lookup in
     * onPrepareDialog, and showTrackInfo later removes it and shows TRACK_INFO_DIALOG, which
     * onPrepareDialog fills from the trackInfo* fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids. Each entry uses its group to name the action and its item id to
     * carry the row position, which onContextItemSelected reads back; onCreateTrackMenu adds the
     * track info, sound and share groups, and the handler also dispatches the playback, cache and
     * download groups.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CONTINUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * The first three codes go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where each one selects the sound type; REQUEST_WRITE_SETTINGS is
     * the startActivityForResult code for the system write-settings screen and comes back in
     * onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound types sent as the RINGTONE_TYPE extra; soundTypeName turns each into a label and
     * throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker sAppHelper = new MivorioActivity.ParentChecker();

    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog copies each
     * non-empty one into its section, and onSaveInstanceState keeps them so a recreated activity
     * can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up and the task doing it. Both are set just before the
     * lookup starts and cleared by showTrackInfo, by cancelling the progress dialog, on asset open
     * failure and in onDestroy; a non-null pendingItem is saved in the instance state and marks a
     * lookup to resume after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Saved and restored with the instance state and compared with a stream URI by isNewHtml; a
     * live stream whose URI equals it gets the empty-info dialog without a StreamInfoTask being
     * started.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable; the list then
     * comes from the playlist manager through load, expand and save requests instead of being
     * built in onCreate, and onRestart and onStop only talk to the manager in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set for a fresh launch that did not come from the notification; cleared once the service and
     * playlist are both present and the autoplay decision has been made, in refreshList or
     * onServiceConnected, whichever gets there first.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh spinner handling: refreshMenuItem exists only after onCreateOptionsMenu, so until
     * then showRefreshItem sets startProgressWhenReady and the menu callback starts the spinner
     * later. needRefreshAction decides whether the refresh entry stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen; onPrepareDialog only fills the dialog
     * when it is set, the OK button and cancel clear it, and it is saved so the dialog content
     * survives recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so a second start before the first
     * connection does not bind the same connection twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    private TrackInfoLoader refresher;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pending sound request, -1 in both when none. permissionRequestCode holds a REQUEST_* code
     * and permissionRequestType holds the row position passed as the type argument, so the request
     * can resume after the write-settings screen or the permission prompt returns; each way out
     * resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;


    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already created
     * instead of building another.
     */
    private Toast toast = null;
    private String statusText;

    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on a chosen entry; the ringtone entry additionally needs telephony.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Keeps the share entry in the options menu as an always-shown action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Toggled on every blinker tick; starting from false, the ticks set the elapsed-time text
     * invisible, visible, invisible and so on while playback is paused.
     */
    private boolean blinkVisible = false;

    private int rotation = -1;
    /**
     * Row index from the AutoPlayTrack extra, read only on a fresh creation; -1 means none. The
     * first of refreshList or onServiceConnected to see both a playlist and the service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up the views, restores dialog and status state, decides autoplay and then obtains the
     * playlist, built here or requested from the playlist manager; service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio209739_activity_title);


        // The stub is pointed at radio_controls before inflating; with NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and only wired when the layout has it; updateControls
        // repeats the lookup for play and pause if they are still null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not depend on its adapter contents, so
        // item changes do not force a relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app name resource id that has not been set.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Set when a track info lookup was running at save time; like a showing dialog, it makes
        // the playlist load below use a max age of 0.
        boolean restoredDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys match the ones written in onSaveInstanceState, including the spelling of
            // LastBad7Html; renaming a key on one side silently reads null or false on the other.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoredDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is put back before any service connects, so the transport bar shows
            // the last status during recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restoring these lets a spinner request made before the menu existed still be
            // honoured by onCreateOptionsMenu after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh creation; a recreated activity
            // gets the same intent again, and reading it would restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is wanted only on a fresh start that did not come from the
        // notification; AutoPlayTrack, when present, takes precedence in refreshList and
        // onServiceConnected.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle the playlist is obtained now; if the manager is busy,
        // this code only sets up the refresh state and waits for its broadcast.
        if (!Radio209739_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio209739_track_types, R.array.Radio209739_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which triggers expandPlaylist. The max age is 0 while a
                // track info dialog is showing or being restored, else 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || restoredDialog ? 0L : 1000L * 60L * 60L * 24L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat off and the class name as id, the same id expandPlaylist uses;
                // refreshList then attaches it to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio209739_track_files,
                        R.array.Radio209739_track_titles,
                        R.array.Radio209739_track_descriptions,
                        R.array.Radio209739_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh creation neither a playlist nor a service exists yet, so
                // getPlaylistMode yields SEQUENTIAL here.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh creation recomputes the flags; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio209739_track_types, R.array.Radio209739_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A spinner is requested while expansion runs; if the menu does not exist yet,
            // showRefreshItem defers it.
            if (Radio209739_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewGroup vg = (ViewGroup) findViewById(R.id.contentAdLayout);
        // The banner is attached here and again from onDelayedAdLoad.
        AdManager.attachBanner(this, (LinearLayout) vg);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to take the colours from the toolbar theme attribute.
        applyTheme(-1);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio209739_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ViewGroup vg = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, (LinearLayout) vg);
    }

    /**
     * Binds both services and registers the three local receivers, each behind a flag or null
     * check that onStop resets.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is raised before bindService so another onStart before onServiceConnected
        // does not bind again; BIND_AUTO_CREATE creates the service when it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra(PLAYER_TYPE, PLAYER_KIND);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // with these actions and the default category reach them.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls in line with a service reference kept from an earlier start; on the
        // very first start audioService is still null, so nothing happens until
        // onServiceConnected.
        refreshPlayback();
    }

    /**
     * Returning from the stopped state re-reads the manager status for an expandable list:
     * EXPANDED triggers a fresh expand, SAVED a load with the one-day max age of 86,400,000 ms,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio209739_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position and playback state each time the activity leaves the
        // foreground.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so this
        // request does not overlap one in flight.
        if (playlistExpandable && !Radio209739_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption stops the cache pass between tracks, since its loop checks
        // isCancelled before each one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again; audioService itself
        // is kept until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // progressUpdater can be posted through either view, so it is removed through both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping trackTitleView makes the next refreshPlayback reload the now-playing title;
        // seekBar is only looked up again when a Stopped state arrives.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner; while stopped, the playlist receiver is unregistered, and onRestart
        // reads the manager status instead.
        hideRefreshItem();
    }

    /**
     * Creates the two managed dialogs once per id; later showDialog calls reuse the instance and
     * onPrepareDialog refreshes its contents, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills and
                // scrolls it each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // recording a dialog that is no longer wanted.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = b.create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next track info request creates a fresh one; nothing happens if the lookup has
                // already finished and cleared pendingTask.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog: it fills the info dialog from the trackInfo*
     * fields, or starts the lookup that the progress dialog waits for.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title shows the track_has_no_title text instead.
                            String text = trackInfoTitle;
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(text);
                        }

                        // Each optional section below has a heading, a divider line and a text
                        // view that are shown together when the value is non-empty and hidden
                        // together otherwise; when showTrackInfo fills the fields, artist, album
                        // and year are empty, so those sections stay hidden.
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out the new text; trackInfoScrollY is 0 for fresh info and
                                    // the saved offset after recreation.
                                    scrollView.post(new Runnable() {
                                        @Override public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starting the lookup here, not where the dialog is requested, means it runs whenever
            // the progress dialog is prepared with a pendingItem set.
            case GETTING_TRACK_INFO_DIALOG: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a StreamInfoTask only when isNewHtml accepts the URI;
                    // otherwise the info dialog opens at once with the empty stream info, which
                    // leaves the status section hidden.
                    if (item.type.isLiveStream()) {
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new RadioTrackCallback(this, item));
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        RadioTrackInfoLoadedCallback callback =
                                new RadioTrackInfoLoadedCallback(this, item);

                        // Other items are read through an AssetInfoTask on an opened asset
                        // descriptor when they are assets, or through a MetadataTask on the URI;
                        // both report to the same RadioTrackInfoLoadedCallback.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            AssetFileDescriptor afd;
                            try {
                                String path = item.uri;
                                // Assets live under the playlist folder: uri "a.mp3" with folder
                                // "F" opens "F/a.mp3". A null or empty folder uses the uri
                                // unchanged.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + item.uri;
                                }
                                afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is abandoned and a
                                // RadioTrackInfoRefresh for the item is posted to uiHandler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                Handler handler = uiHandler;
                                if (handler != null) {
                                    handler.post(
                                            new RadioTrackInfoRefresh(this, item));
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so a
                    // RadioTrackInfoErrorNotifier is posted instead.
                    Handler handler = uiHandler;
                    if (handler != null) {
                        handler.post(new RadioTrackInfoErrorNotifier(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Vertical scroll offset of the info dialog's scroll view: captured in onSaveInstanceState
     * while the dialog shows, restored in onCreate with 0 when absent, reset to 0 by showTrackInfo
     * and applied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Cancels any lookup still running and stops the blink timer before the activity goes away;
     * the services were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the dialog, status and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is only written while a lookup runs, so its presence alone tells onCreate to
        // treat the playlist load like an open dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh entries, and hands
     * refreshMenuItem to the spinner helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its icon; otherwise the entry is
        // removed from the menu.
        if (showShareAction) {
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

        // refreshMenuItem is captured only when the refresh action is wanted; a spinner requested
        // earlier through showRefreshItem, while the item did not exist, is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; shuffle choices, and repeat choices made without a playlist, are
     * also passed to the base class, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh persists the list position first, then expandPlaylist rebuilds the list
                // from resources and shows the spinner until PLAYLIST_EXPANDED or an expansion
                // error arrives.
                savePreferences();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio209739");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text prefers what the service is playing: listening_to with the
                // now-playing text, then a space and the URI when the current item is shareable.
                // Example: text "News" and a shareable item with URI "u" give listening_to("News")
                // + " u". Text equal to no_track is left out. Without a service track the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            // Stop goes to whichever service is bound, through its own stop action, whatever
            // playlist it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Only the write-settings screen result is handled here: if writing is now allowed and a sound
     * request is pending, it continues with the storage permission step for the same code and row;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Maps each permission request back to its sound type and applies it to the stored row; an
     * empty result array counts as denied, and the pending request is cleared for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Negative positions are ignored, so -1 never reaches playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio209739");
    }

    /**
     * Builds a row's context menu, using the row position as each entry's item id; an invalid
     * position or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well, matching the check setAsSound makes before
        // starting the service.
        if (canSetRingtone && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(MENU_GROUP_SET_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the row; an item id of -1 goes straight
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Each sound action first needs permission to write system settings; when it is
            // missing, requestWriteSettings asks for it and onActivityResult resumes with
            // requestStoragePermission.
            case MENU_GROUP_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettings(
                                REQUEST_RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettings(
                                REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_ALARM_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettings(
                                REQUEST_ALARM_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_CONTINUE:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio209739");
                return true;
            // Pause and stop only act when this row is the current track of the list the service
            // is playing; on other rows nothing is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))) {
                    audioService.playerType = PLAYER_KIND;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))) {
                    audioService.playerType = PLAYER_KIND;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Reset: for the service's current track playback is stopped and the cache entry's
            // progress set back to 0. For any other row only the progress is reset, and only when
            // the cache service is bound.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_KIND;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        doNotify = true;
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Cache removal goes through the bound cache service when connected, or through a
            // DELETE intent that starts it otherwise; cancelling a download needs the bound
            // service.
            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent =
                                    new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Only downloadable, non-live items are queued; AUTOPLAY false on the fallback intent
            // asks for a download without playback.
            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        } else {
                            Intent downloadIntent =
                                    new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Download-and-play wraps a PLAY intent for AudioService, carrying the row, player
            // kind, playlist id, manager prefix, title and a nested load intent for the playlist
            // file, in a PendingIntent handed to the cache service as the autoplay intent.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next; with
                        // a repeated code and flags 0, getService would return an earlier matching
                        // PendingIntent that still carries that one's extras.
                        int requestCode = IdGenerator.next();

                        Playlist queue = playlist;

                        String title = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(PLAYER_TYPE, PLAYER_KIND);
                        if (queue != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", queue.id);
                        }

                        playIntent.putExtra(
                                "net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio209739_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Radio209739_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME);

                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent autoplay =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplay);
                            } else {
                                Intent downloadIntent =
                                        new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                        autoplay);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio209739");
                        } else {
                            // A null PendingIntent means none could be created, so the user is
                            // told the audio service cannot start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            // Storing the item and showing the progress dialog is all that happens here;
            // onPrepareDialog starts the lookup.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Row sharing uses describeItem, with the app name as a fallback; a missing item or
            // playlist shows an error toast instead.
            case MENU_GROUP_SHARE:
                if (canShare) {
                    String message = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeColor));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(intent);
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // A case that broke out without acting still reports the item as consumed.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist; nothing is sent while audioService is null.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_KIND;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
                intent.putExtra(PLAYER_TYPE, PLAYER_KIND);

                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio209739");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise only the
            // local current index moves and the rows are redrawn, and nothing is sent to the
            // service.
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE with a toast naming the
            // new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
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
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so no leave-hint handling from the base class runs.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return sAppHelper.isReachable(this, "material");
    }

    /**
     * Follows playback broadcasts from AudioService; each one is ignored unless the service is
     * playing this activity's playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the service's now-playing text and resets the bar to 0 and
                    // 0:00, ending any blink with the time visible.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing calls refreshPlayback, which schedules progressUpdater one second
                    // later.
                    case Playing:
                        refreshPlayback();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink timer, which flashes the elapsed time until another
                    // state stops it.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets progress and time, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 and is shown through TimeFormatter on the
                // bar and the time text.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos =
                            intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. While the service is stopped, new text
                // is blanked unless the title currently shows no_track; for example a stop
                // followed by text "Song" leaves the title empty.
                String nowPlaying =
                        intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
    }

    /**
     * Reacts to the playlist manager's results for this screen: a loaded or expanded list replaces
     * the field, a failed load triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, because isSamePlaylist must compare against the
                // list the service was given earlier. A service with no list counts as the same,
                // so it adopts the loaded one.
                boolean sameService =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // The shuffle mode is read before the field is replaced, so it carries over from
                // the previous list, else from the service, else SEQUENTIAL; repeat always
                // restarts OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio209739_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service handover happens before the list is redrawn and saved;
                    // setPlaylist is repeated below when sameService was true.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_KIND;
                    }

                    refreshPlayback();

                    // A paused service on this list restarts the elapsed-time blink.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays, with the manager
                // asked to save the result.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameService =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio209739_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_KIND;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                hideRefreshItem();
            } else if ("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignore
            } else if ("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is parsed with valueOf, which throws for an unknown name; only
                // an expansion error has a visible effect, stopping the spinner.
                String statusString =
                        intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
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

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list is the field playlist itself, the index is left alone.
                // Otherwise the new list must share the service list's identity (isSamePlaylist), or the
                // method returns without handing anything over, not even the playback state.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    // The service list's own index is used only when it points at the item the
                    // service actually holds; otherwise the service's current item is searched in
                    // the new list, first as the same item and then by URI. Example: the service
                    // holds an item whose URI sits at row 4 of the new list, so row 4 becomes
                    // current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = current.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = current.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's index unchanged.
                    if (current.isValidIndex(trackIndex)) {
                        current.setCurrentIndex(trackIndex);
                    }
                }
                // The new list also takes over the service's playback state.
                current.playbackState = audioService.getState();
            }

            // Also reached when the service had no list, in which case the new list is handed over
            // with its own index.
            audioService.setPlaylist(current);
            audioService.playerType = PLAYER_KIND;
        }
    }


    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URL for shareable
     * items, and wraps the result in listening_to. Example: title "T", no artist, album "B", year
     * "1999" gives "T (B, 1999)", a space, then the URL. With no title the URL is used alone; with
     * neither, listening_to receives an empty string.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis appears only when at least one of artist, album and year is
                // present, always in that order; with artist "A" and year "1999" only, the title
                // "T" becomes "T (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        message = title + " ";
                    }

                    message += item.uri;
                } else {
                    message = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Label for a sound type in toasts; the callers in this class pass only the three
     * RINGTONE_TYPE_* constants.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "radio_event": "Radio" lowercased, then "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given max age in milliseconds;
     * the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.action.LOAD", null,
                this, Radio209739_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the pending lookup at once, then does the dialog work in a Runnable posted to
     * uiHandler, on the thread that created the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String httpInfo;
                    // Only info that is neither null nor the object returned by emptyStreamInfo()
                    // adds a song title and status block. With item title "T" and song title "S"
                    // the title becomes "T", two line separators, then "S"; the status block has
                    // five lines: online state, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (info != null && info != StreamInfo.emptyStreamInfo()) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + br + br + info.getSongTitle()
                                : item.title;

                        httpInfo =
                                getString(info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + br
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        httpInfo = "";
                    }
                    // Artist, album and year are emptied so their dialog sections hide, and the
                    // scroll resets to the top for the new text.
                    trackInfoShoutcast = httpInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void savePreferences() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION (an empty list, or no row fully visible) is stored as 0. commit() writes
        // synchronously.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LISTVIEW_INDEX, index);
                // Playback state name and current index are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Attaches the playlist to the adapter, restores the saved scroll position, and, once the
     * service is also connected, settles any pending autoplay.
     */
    private void refreshList() {
        RecyclerView recyclerView = Radio209739.this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio209739));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Scrolls to the row saved by savePreferences, or to 0 when none was saved.
            int position = settings.getInt(PREF_LISTVIEW_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // An explicit AutoPlayTrack row wins over first-track autoplay; example: extra 2 with a
        // stopped service plays row 2, then autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
            boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !isCurrentService). A service paused on this same list is left alone, so reopening
            // the screen does not restart it.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentService) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentService) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Both autoplay paths end here clearing autoPlayPending, so autoplay is decided only once.
        autoPlayPending = false;
    }

    /**
     * Seeds the manager with a playlist built without resources, carrying folder, modes and id,
     * then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING; the result
     * comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio209739_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio209739_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio209739_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio209739_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio209739_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio209739_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Puts this activity's playlist in the manager's current slot before sending SAVE for
     * PLAYLIST_FILENAME; a null playlist is handed over as is.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio209739.PlaylistManager.action.SAVE", null,
                this, Radio209739_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio209739_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Shuffle mode taken from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to this list and to the service's list, which may be the same object,
     * persists the enum name under PLAYLIST_MODE, and toasts only when a message is given; the
     * options menu passes null, the indicator passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to this list, and is persisted under
     * REPEAT_MODE; the toast follows the same rule as in setShuffleMode.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so that live
     * stream shows the empty-info dialog.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True when the service's list is this list by isSamePlaylist; it says nothing about whether
     * audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M), writing system settings needs a separate grant checked by
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package; OK opens it for a result under REQUEST_WRITE_SETTINGS, while Cancel or dismissing
     * drops the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(
                                        intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Remembers the request and makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. When the platform wants a rationale, a confirm dialog comes before the system prompt;
     * otherwise the prompt appears directly, and either way the answer arrives in
     * onRequestPermissionsResult. When already granted, the sound is set immediately and the
     * pending request cleared.
     */
    private void requestStoragePermission(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio209739.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(permissionRequestType, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(permissionRequestType, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setAsSound(permissionRequestType, RINGTONE_TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid row exist, the item
     * is not live, and telephony is there for ringtones, each failure ending with a toast; then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra(RINGTONE_TYPE, type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; dismissing without a
     * button calls the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            Toast t = toast;
            if (t == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                t = toast;
            }
            if (t != null) {
                t.setText(message);
                t.show();
            }
        }
    }

    /**
     * Shows an indeterminate progress view in place of the refresh item; before the menu exists
     * the request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh item and cancels any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * With -1, the primary colour of the toolbar theme becomes the text colour, and when the theme
     * attribute resolves to 0 the previous themeTextColor stays. The accent colour is then
     * derived, and the play, pause, stop, title and time views are tinted with themeTextColor.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeTextColor = color;
            }
        } else {
            themeTextColor = color;
        }
        toolbarColorAttr = themeTextColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarColorAttr = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), themeTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls background alone; a textColor of -1 makes
     * applyTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the text is still saved in
     * the instance state and compared by the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Holds the value from AppInfo.getAppNameResId once onCreate sets it, and is passed to
     * AppInfo.getAppName for the share fallbacks.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Both colours start from the same default until applyTheme overwrites them.
     */
    private int themeTextColor = 0xdfffffff;
    private int toolbarColorAttr = 0xdfffffff;

    /**
     * Receives the AudioService through the binder's serviceReference, reconciles the two
     * playlists and settles autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayback();

            if (audioService != null) {
                // A paused service on this list resumes the elapsed-time blink.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets this playlist without autoplay; a
                // service already holding the same list wins instead, and this activity adopts the
                // service's instance so both share one index and state, with the adapter switched
                // over.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_KIND;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = PLAYER_KIND;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Autoplay is allowed when the service is stopped, or paused on another list;
                // example: autoPlayTrack 3 with a stopped service plays row 3. Both autoplay
                // markers are cleared either way.
                boolean isCurrentService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !isCurrentService;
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

        // Only the bound flag drops; audioService keeps the last reference.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is asked to merge audio_cache.dat and then to switch to
     * Radio209739_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio209739_cache.dat");
        }

        // Clears the bound flag and the refresher; audioCacheService keeps the last reference.
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            refresher = null;
        }
    };

    /**
     * Moves the local current index first, then looks the item up through the adapter; with no
     * item or no service it stops there, leaving only the local index changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_KIND;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        startService(intent);

        // Clearing the cached title view makes refreshPlayback reload the now-playing text for the
        // new track.
        trackTitleView = null;
        // If the service is not bound yet, the play intent also binds it, and the connection
        // callback then refreshes the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }

    /**
     * Syncs title, time and buttons with the service, but only when it holds this list.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending run posted through this view is removed first, then one is
                        // scheduled 1000 ms later.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Buttons show playing only when the service holds this list: play hides and pause shows while
     * playing, and the reverse otherwise.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Created with the activity, so its posts run on the thread that constructed the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Runs the visibility toggle on each BlinkTimer tick; state changes call stop and force the
     * time visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself every 1000 ms while playing,
     * through the seek bar when there is one and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            int seekPosition;
            if (seekBar != null) {
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private CacheSyncTask cacheTask;
    /**
     * Background pass that reconciles cache entries with the playlist, the network and the player,
     * returning whether anything changed; onPostExecute then redraws the rows unless cancelled.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Radio209739 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;

            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // wifi decides whether flagged or downloaded entries with a file keep or get their
                // flag.
                boolean wifi = NetworkState.isWifi();
                boolean cellular = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, the comparison item for isSameAs is
                    // AudioItem.empty().
                    AudioItem playerTrackItem =
                            sameList
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int n = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the loop between tracks.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(playerTrackItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged entry keeps its flag only on Wi-Fi with its cache file
                                // present; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(
                                                            cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(
                                                            cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when
                                // NetworkState.isDownloadAllowed() allows it and the track is
                                // downloadable and not live.
                                if (cellular && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this list is set to STOPPED.
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track on this list mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state the track is skipped.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    playerState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED rules apply; continue skips
                    // the changed marker for entries left as they were.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(
                                                    cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(
                                                    cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A change triggers one notifyDataSetChanged on the list's adapter.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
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
