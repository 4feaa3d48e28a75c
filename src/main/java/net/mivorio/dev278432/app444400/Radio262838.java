/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * hands it to a bound AudioService, which does the playing, while local broadcasts from the
 * service keep the title, clock, seek bar and buttons in step. Loading, saving and expanding the
 * playlist from resource arrays happen in Radio262838_PlaylistManager, and its PLAYLIST_*
 * broadcasts replace the playlist field and resync the service. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop saves, unbinds and unregisters
 * them again. Long-press actions send a row index to playback, cache downloads, sharing,
 * track-info dialogs or a permission chain that sets ringtones.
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
import android.text.format.DateUtils;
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
 * Serves as the adapter's row-click and context-menu listener and as the click listener for the
 * transport buttons, so onItemClick, onCreateTrackMenu and onClick are where taps from the list
 * and the control bar arrive.
 */
public class Radio262838 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True when Playlist.isExpandable says the track resource arrays must be expanded by the
     * manager. It decides whether onRestart re-expands or reloads and whether onStop saves, and it
     * goes into the saved-state bundle so a rotated instance keeps the same route.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Either
     * refreshList or the service connection uses it up by playing row 0 once when the service is
     * idle, after which it is false.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    private static boolean defaultEnabled = true;
    /**
     * Static, so all instances of this activity share it; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    //
    // === Inner Classes ================================================================= Start ===
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors AudioService broadcasts into the control bar. Every broadcast is dropped unless
         * the service is playing this screen's playlist, so playback started from another screen
         * cannot overwrite these views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            // The STATE extra holds a PlaybackState constant name as text; Enum.valueOf throws
            // IllegalArgumentException for a name that is not a constant and NullPointerException
            // when the extra is missing.
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)){
                String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Stopped zeroes the seek bar and clock, brings back the play button and keeps
                    // the clock blinking. The seek bar is looked up again here because onStop sets
                    // the field to null.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when some status other than the no-track
                        // message is showing, so that message stays on screen after a stop; a null
                        // status is also left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text and the pause button at once
                    // and resets position to zero before any position broadcast comes in.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlVisibility(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing hands the title, clock and buttons to refreshNowPlaying, which also
                    // starts the one-second progressUpdater.
                    case Playing:
                        refreshNowPlaying();
                        updateControlVisibility(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused stops the blinker, which leaves the clock in whatever visibility the
                    // last blink tick gave it.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
               }

                // After any state change every row is redrawn so the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value feeds the seek bar and TimeFormatter.format; the
                // clock is updated even when the seek bar field is null, as it is after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text is shown as the no-track message rather than
                // as a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // don't change the message
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing for now

            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; buttons, clock and seek bar are left
                // as they were.
                String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // todo: can do something here if required
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
                // todo: can do something here if required
            }
        }
    }

    /**
     * Applies results from Radio262838_PlaylistManager. The new playlist is read from the
     * manager's static getCurrentPlaylist, not from the intent, and when that holder is null the
     * LOADED and EXPANDED branches change nothing apart from EXPANDED stopping the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean propagateChanges;
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced below, so isSamePlaylist()
                // compares the service's list with the list shown until now. A service with no
                // playlist at all also receives the new list.
                propagateChanges = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load, while shuffle carries over from the
                // current playlist, then the service, then SEQUENTIAL, in the order
                // getPlaylistMode checks them.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio262838_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so the index copied from the
                    // service is in place when the adapter and the auto-play check see the list;
                    // savePlaylist then puts it in the manager's slot and starts a SAVE.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (propagateChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlaying();
                    // When the service is paused on this playlist the clock stops blinking,
                    // matching what the Paused branch of AudioServiceReceiver does.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }

            } else if ("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from resources
                expandPlaylist();

            } else if ("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except that no SAVE is sent, because expandPlaylist already
                // set SAVE_AFTER_EXPANDING, and the refresh spinner stops whether or not a
                // playlist arrived.
                propagateChanges = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio262838_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (propagateChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();

            } else if ("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing for now

            } else if ("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // action here, ending the spinner that expandPlaylist started; load and save
                // errors leave the screen as it was.
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
    //
    // === Inner Classes =================================================================== End ===
    //

    //
    // === Instance Variables ============================================================ Start ===
    //
    int themeResId = -1;
    /**
     * Background colour for the music controls, stored by onToolbarSwatchReady whenever it
     * receives a colour other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * Ringtone request kept across the permission dialogs: 1 ringtone, 2 notification, 3 alarm,
     * the same numbers as the context-menu group ids, and it is also passed as the permission
     * request code. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending ringtone request is for; -1 when nothing is pending, and
     * onActivityResult continues only when both pending fields differ from -1.
     */
    private int pendingRequestIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, saved in
     * onSaveInstanceState and reapplied in onCreate, and the state handlers compare it with the
     * no-track message.
     */
    private String statusText;

    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; together with
     * serviceBound it keeps onStart from binding a second time while a connection is pending or
     * lost.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It is used up as soon as refreshList or the service connection sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown on screen. It is replaced by the manager's loaded or expanded list, and by
     * the service's own instance when the service already holds the same playlist, so edits to it
     * then reach the service directly.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;
    /**
     * Layout inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState while the dialog
     * is shown and restored by a posted scrollTo in onPrepareDialog; showTrackInfoDialog resets it
     * to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections, set by showTrackInfoDialog and written to the saved
     * state so onPrepareDialog can rebuild the same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to choose a task, it
     * is parcelled into the saved state, and a non-null value restored in onCreate makes the
     * playlist load with max age 0.
     */
    AudioItem pendingTrack;

    /**
     * The running info task; the wait dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfoDialog clears it when results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live item's URI by isDifferentFromLast to decide whether stream info is
     * fetched; volatile, and saved across rotation.
     */
    volatile String lastBad7Html;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, null until onCreateOptionsMenu finds it and null again
     * when the menu drops the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * showRefreshProgress remembers a spinner request made before the menu exists so
     * onCreateOptionsMenu can apply it; needRefreshAction decides whether the refresh item stays
     * in the menu. Both go into the saved state.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;

    /**
     * A single Toast reused by showToast so each new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;

    private TrackInfoLoader trackInfoLoader;

    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * True from showTrackInfoDialog until the dialog's OK or cancel; onPrepareDialog fills the
     * dialog only while it is set, and it is saved across rotation.
     */
    boolean showingTrackInfo;

    /**
     * Context-menu switches. With these starting values the ringtone, notification and alarm
     * entries are not offered and sharing is; ringtone also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by every blinker tick; the tick shows the clock when it is true and hides it when it
     * is false.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here for the dialogs run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    //
    // === Instance Variables ============================================================= End ====
    //

    //
    // === Lifecycle ===================================================================== Start ===
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched here, before onStart registers any receiver with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262838_activity_title);
        // Set the music controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID); // ViewStub does not refer to inflated layout
            View musicControls = viewStub.inflate(); // This ViewStub cannot be used again after this
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated because they belong to radio_controls;
        // missing ones stay null, and later uses check for null before touching them.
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means the app name's resource id is not resolved yet; it is resolved once
        // per instance.
        if (themeResId == -1)
            themeResId = AppInfo.getAppNameResId(this);

        // isValid is true when a track-info fetch was pending at save time. With it, or with the
        // info dialog open, the playlist is loaded with max age 0 instead of one day.
        boolean isValid = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            isValid = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status is reapplied at once so the title does not flash empty before the
            // service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Spinner and refresh-action flags come back from the saved state; the menu is rebuilt
            // later and applies them in onCreateOptionsMenu.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch; a recreated activity
            // sees the same intent again, so -1 is used to avoid replaying the request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch with fromNotification set to true gives false here, so whatever the
        // service is already doing is left untouched.
        autoPlayOnStart = savedInstanceState == null
                && !fromNotification;
        // If the manager is already loading, this new instance keeps a null playlist and receives
        // it later through PlaylistManagerReceiver.
        if (!Radio262838_PlaylistManager.isLoading(this)) {
            // Expandable resources go through the manager asynchronously; a plain resource
            // playlist is built here synchronously and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262838_track_types, R.array.Radio262838_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With neither the info dialog open nor a fetch pending, a saved file up to
                // DateUtils.DAY_IN_MILLIS old, 86,400,000 ms, is requested.
                loadPlaylist(showingTrackInfo || isValid ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Finish initializing
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder, source, modes and class-name id match what expandPlaylist sets, so
                // both routes build playlists with the same settings.
                builder.folder = "Radio262838/radio_playlist_444400_278432_262838";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio262838_track_files,
                        R.array.Radio262838_track_titles, R.array.Radio262838_track_descriptions,
                        R.array.Radio262838_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While a load is running, expandability is recomputed only for a fresh launch; a
            // restored instance keeps the flags read from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio262838_track_types, R.array.Radio262838_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back, or the request is remembered
            // until the menu exists.
            if (Radio262838_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the primary colour of the toolbar theme instead of a
        // given colour.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies audio_main, the layout in which onCreate looks up the recycler, the controls stub
     * and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expansion, SAVED reloads a file up to a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio262838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks Radio262838_PlaylistManager, as a started service, to read Radio262838_playlist.json no
     * older than maxAge; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver expands from resources on the latter.
     */
    private void loadPlaylist(long maxAge) {
        // Load the saved playlist
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.LOAD", null,
                this, Radio262838_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262838_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not through the
     * intent, so it is put there before the SAVE service call starts.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.SAVE", null,
                this, Radio262838_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262838_playlist.json");
        Radio262838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a playlist built without resources but with this screen's
     * folder, id and modes, then passes the four resource array ids and the file name with
     * SAVE_AFTER_EXPANDING set to true. PLAYLIST_EXPANDED or an ERROR broadcast later ends the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio262838_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio262838/radio_playlist_444400_278432_262838";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio262838_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262838_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262838_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262838_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262838_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262838_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * While the menu is not built the request is only remembered in showRefreshProgress; once the
     * item exists its action view becomes the indeterminate progress layout.
     */
    private void updateRefreshProgress() {
        showRefreshProgress = refreshMenuItem == null;
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    }

    /**
     * Puts the plain refresh icon back and drops any remembered request, so a rebuilt menu does
     * not show the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        showRefreshProgress = false;
    }

    // Brings the service's playlist in line with the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (sourcePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's own playlist object, its index is
                // left as is and only the playback state is copied.
                if (sourcePlaylist != playlist) {
                    // A service holding a different playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!sourcePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // The service's index is kept only if its item matches the service's current
                    // item; otherwise that item is searched for in the new list, first by indexOf,
                    // then by URI. Example: index -1 while the service plays an item whose URI
                    // sits at row 2 of the new list gives row 2.
                    int sourceCurrentIndex = sourcePlaylist.getCurrentIndex();
                    if (sourceCurrentIndex == -1 ||
                            !AudioItem.areSame(sourcePlaylist.getItem(sourceCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            sourceCurrentIndex = loadedPlaylist.indexOf(currentItem);
                            if (sourceCurrentIndex == -1)
                                sourceCurrentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            sourceCurrentIndex = -1;
                        }
                    }
                    // Only an index that isValidIndex accepts is applied; otherwise the new list
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(sourceCurrentIndex))
                        loadedPlaylist.setCurrentIndex(sourceCurrentIndex);
                }
                // Copying the service's state lets the list mark the playing or paused row without
                // waiting for the next broadcast.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    // Called when no playlist exists or the resources have been expanded
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and menu listener; later
        // calls give the existing adapter the new playlist with setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio262838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row saved by savePlaybackState in onPause; without a saved
        // value the list scrolls to row 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int firstVisible = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only while the service is stopped, or is paused on a
            // different playlist, so a track already playing from this list is not restarted. In
            // every case the track request is used up.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; playlistConnection then fills audioService,
        // adopts or hands over the playlist and handles auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where cacheBound is false; its connection
        // merges the shared index and switches to this screen's cache file.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so a null field means not registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match, as do broadcasts with no category.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a later start audioService still holds the reference from the previous binding,
        // because onStop does not clear it, so the controls update before the new connection
        // arrives; on the first start it is null and this does nothing.
        refreshNowPlaying();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for refreshList, plus the
     * playlist's playback state name and current index, in this activity's private preferences;
     * commit writes them synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio262838_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding leaves audioService pointing at the service object; only onDestroy sets it to
        // null.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister broadcast receivers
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
        // Progress ticks may have been posted on either the clock or the seek bar, so both queues
        // are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these views makes setTrackTitle, refreshNowPlaying and the Stopped handler look
        // them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    
    /**
     * Cancels any running info task and forgets the pending item and service before the base class
     * tears the activity down; the blinker is stopped so no tick runs on a dead screen.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise nothing
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A colour of -1 means no swatch, so the controls background is left alone; applyToolbarColor
     * still runs with the text colour, and a text colour of -1 makes it fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicView != null) {
                musicView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Picks the tint for the transport buttons, title and clock. With -1 the primary colour of the
     * toolbar theme is used when that attribute resolves to a non-zero resource; otherwise
     * toolbarColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        // All five controls get the same tint; the buttons use SRC_IN so only the icon shape takes
        // the colour.
        int phoneTint = toolbarColor;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(phoneTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(phoneTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(phoneTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(phoneTint);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(phoneTint, PorterDuff.Mode.SRC_IN);
        }

    }

    //
    // === Lifecycle ======================================================================= End ====
    //


    //
    // === Service Binding =============================================================== Start ===
    //

    private ServiceConnection playlistConnection = new ServiceConnection() {

        // The service instance comes from the binder's serviceReference and may be null; every use below
        // checks for that.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Three cases for the service's playlist: none or empty, so this list is handed over;
            // the same playlist, so this screen adopts the service's instance with its index and
            // state; or a different one, which is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // canPlay is worked out after the hand-off. In the empty case the service now
                // holds this list, so isSame is true and a paused service is not restarted.
                // Example: a fresh launch with AutoPlayTrack 2 and a stopped service plays row 2
                // and clears both requests.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                    if (canPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only serviceBound is cleared; serviceBinding stays true until onStop, so onStart does
        // not bind again in between.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The shared index in audio_cache.dat is asked to merge first, and switchCache then
            // switches to Radio262838_cache.dat. Swapping the two calls changes which file is read.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set before the merge and switch so that onStop unbinds the connection
            // even if they fail.
            cacheBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio262838_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache connection also drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    //
    // === Service Binding ================================================================= End ====
    //

    //
    // === UI Event Handling ============================================================= Start ===
    //

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling the dialog goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Second step of the ringtone chain, reached once writing settings is allowed. With
     * WRITE_EXTERNAL_STORAGE already granted it sets the sound at once and clears the pending
     * request; otherwise it asks, possibly after a rationale dialog, using the type 1 to 3 as
     * request code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermissionForRingtone(final int type, final int index) {
        // remember the pending request
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                // Show the dialog
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the permission request; Cancel or any other button
                        // clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission to write to external storage
                                ActivityCompat.requestPermissions(Radio262838.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Do the action (already have permission)
            switch (type) {
                // Types map to RingtoneManager kinds: 1 ringtone, 2 notification, 3 alarm. Any
                // other type does nothing, yet the pending request is still cleared below.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types, and the pending index saved before asking
     * chooses the row; other codes go to the base class. The pending request is cleared in every
     * case, so after a denial the user starts again from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the action
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the action
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the action
                    setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
     * code is ignored and canWriteSettings is checked again; when allowed, the chain continues to
     * the storage step with the remembered type and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // Make sure the request was successful
            if (canWriteSettings()) {
                // The user has given permission to modify system settings, let's get started
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermissionForRingtone(pendingRequestType, pendingRequestIndex);
                }
            } else {
                // get out ... no permission
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the ringtone chain when settings cannot be written yet: remembers type and
     * row, explains the need, and on OK opens the system page for managing write-settings access
     * for this package with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // remember the pending request
        pendingRequestType = type;
        pendingRequestIndex = index;

        // Show the dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(permIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrack and logs a play
     * event.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        // Play this track
        if (itemIndex < 0)
            return;
        playTrack(itemIndex);
        analyticsLogPlayEvent();

    }

    /**
     * Builds the long-press menu. Every entry's item id is the row index and its group id names
     * the action that onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The phone-ringtone entry also needs a device with a phone type; notification and alarm
        // sounds do not.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Named preferences file where setRepeatMode and setShuffleMode store REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode of the screen's playlist, else the service's shuffle mode, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    // True when the cached file for the given path exists on disk
    private boolean isCachedFileAvailable(String path) {
        // A null or empty path and an unbound cache service both count as not available, so
        // callers treat them like a missing file.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist URI with the
     * device's network state and the service's playback. owner must be set before execute, since
     * doInBackground reads everything through it. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262838 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return new Boolean(changed);
            }
            // Network conditions are sampled once and used for every row of the pass.
            boolean isWifi = NetworkState.isWifi();
            boolean isNetwork = NetworkState.isDownloadAllowed();
            if (owner.audioService != null) {
                // Only when the service plays this playlist is its current item taken as the
                // playing one; otherwise rows are compared with AudioItem.empty().
                boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem playingItem;
                if (isPlayingThisPlaylist) {
                    playingItem = owner.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }
                int size = owner.playlist.size();
                // The loop checks isCancelled on each row, so onStop's cancel ends the pass early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    boolean isThisPlayingItem = item.isSameAs(playingItem);
                    if (owner.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                        // A pinned record gets setFlag(uri, false) unless the device is on Wi-Fi
                        // and its cached file exists. A downloaded record that is not pinned gets
                        // setFlag(uri, true) under that same condition, else its state goes back
                        // to NONE.
                        if (cacheItem.pinned) {
                            if (!(isWifi && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                owner.audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (isWifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                owner.audioCacheService.setFlag(uri, true);
                            } else {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // A QUEUED record is sent to queueDownload when data is allowed; a record
                        // still marked PLAYING or STREAMING is set to STOPPED unless it is the
                        // item the service is playing from this playlist.
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued download starts only when data is allowed and the item is
                        // downloadable and not live.
                        if (isNetwork && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.queueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!isPlayingThisPlaylist || !isThisPlayingItem)) {
                            owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The playing item then gets its live state: STREAMING or PLAYING while the
                    // service plays, PAUSED while it is paused; a stopped service writes nothing
                    // here.
                    if (isPlayingThisPlaylist && isThisPlayingItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no service, only the pin and download checks run; play states stay as
                // recorded.
                int size = owner.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    if (owner.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                            if (!(isWifi && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                owner.audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (isWifi && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                owner.audioCacheService.setFlag(uri, true);
                            } else {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws every row only when the pass reported a change and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean aBoolean = (Boolean) result;
            if (!isCancelled()) {
                if (aBoolean && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Updates title, clock and buttons from the service, but only while it plays this playlist.
     * The title is read from the service only when trackTitleView is null, as after onStop or
     * playTrack; otherwise broadcasts keep it current. A position of -1 shows 0:00.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any earlier post is removed before posting again, so repeated calls do not
                    // stack several updaters one second apart.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, on the seek bar when it
     * exists and on the clock view otherwise; it stops by not re-posting, and onStop removes
     * pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
                    int position = audioService.getPosition();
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
     * Each tick flips the clock between visible and invisible; BlinkTimer sets the timing, and the
     * playback-state handlers start and stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Pause replaces play only when asked to show and the service is playing this playlist; in
     * every other case play is shown and pause hidden. Views missing from the layout are skipped.
     */
    private void updateControlVisibility(boolean show) {
        if (show && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text through R.string.listening_to. A null track formats an empty string,
     * and a track without title uses its URI, or an empty string when there is none, whether or
     * not the item is shareable.
     */
    private String getListeningToText(AudioItem track) {
        String listeningTo = "";
        if (track == null) {
            // No track: return the default message
            return getString(R.string.listening_to, listeningTo);
        }
        String trackTitle = track.title;
        if (trackTitle == null || trackTitle.length() <= 0) {
            // No title: use the path, if there is one
            if (track.uri != null && track.uri.length() > 0) {
                listeningTo = track.uri;
            }
            return getString(R.string.listening_to, listeningTo);
        }
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        String attribution;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Attribution lists album, artist and year in that order, comma-separated inside
        // parentheses. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
        // 1999)", then a space and the URI when the item is shareable.
        if (hasAlbum || hasArtist || hasYear) {
            attribution = " (";
            if (hasAlbum) {
                attribution += album;
                if (hasArtist)
                    attribution += ", " + artist;
                if (hasYear)
                    attribution += ", " + year;
            } else if (hasArtist) {
                attribution += artist;
                if (hasYear)
                    attribution += ", " + year;
            } else if (hasYear){
                attribution += year;
            }
            attribution += ")";
        } else {
            attribution = "";
        }
        listeningTo = trackTitle + attribution;
        // Add the path
        if (track.isShareable()) {
            if (listeningTo.length() > 0) {
                listeningTo += " ";
            }
            listeningTo += track.uri;
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches
     * onSaveInstanceState and the state handlers.
     */
    private void setTrackTitle(String toString) {
        statusText = toString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(toString);
        }
    }

    /**
     * The clock view is looked up once and cached until onStop or the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the row current on the screen's playlist before any check, so the index moves even when
     * playback cannot start. With an item and a service it hands over the list and sends the
     * service's play action with TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Include the track index
        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
        // Starting the service, not only binding to it, keeps it running after onStop unbinds.
        startService(playIntent);

        // Clearing the title view makes refreshNowPlaying read the new title from the service.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            // When not bound, the same play intent is used to bind, and the connection callback
            // refreshes the controls instead of the else branch.
            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshNowPlaying();
        }
    }

    /**
     * Item id carries the row index and group id the action; an item id of -1 goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        int contextMenuId = item.getGroupId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent;
        switch (contextMenuId) {
            case 14: // play
            case 15:
                playTrack(itemIndex);
                analyticsLogPlayEvent();
                break;

            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current one; other rows do nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 18:
                // Resets the cache progress of this row to 0. When the row is the one playing,
                // the service's player is released first.
                boolean isDirty = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        isDirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        isDirty = true;
                    }
                    if (isDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Each sound type goes through write-settings access first and storage permission
            // second; when settings are already writable the first dialog is skipped.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Live streams and items that cannot be downloaded are never downloaded. Without a bound
                        // cache service, an explicit DOWNLOAD intent carries the request.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Wraps a PLAY intent for AudioService in a PendingIntent so the cache
                        // service can start playback later without this activity; a second
                        // PendingIntent that loads the saved playlist rides along. Each gets its
                        // own IdGenerator.next() request code so an older PendingIntent with a
                        // matching intent is not handed back instead.
                        int requestCode = IdGenerator.next();
                        // create the intent
                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        // include the track index
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                        // copy over the playlist info
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio262838_PlaylistManager.getActionPrefix());
                        String title = audioItem.title;

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio262838_PlaylistManager.createLoadIntent(this, "Radio262838_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // If no PendingIntent could be made, nothing is downloaded and an error
                        // toast is shown.
                        if (servicePendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, servicePendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                startService(serviceIntent);
                            }
                            analyticsLogPlayEvent();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13: // cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Without a bound cache service the deletion is sent as a DELETE intent to
            // AudioCacheService.
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Share text comes from getListeningToText for the row; an empty result falls back to
            // the listening-to line with the app name.
            case 4: // share
                if (shareAllowed) {
                    shareIntent = null;

                    String shareText;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            shareText = getListeningToText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeResId);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Throws IllegalArgumentException for any other value; setRingtoneFromItem passes one of the
     * three RingtoneManager kinds.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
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
     * Last step of the ringtone chain. It needs mounted external storage, a valid row, an item
     * that is not a live stream, and telephony for the phone ringtone; the item, playlist folder
     * and type then go to SetRingtoneService. Each failed check shows a toast naming the reason.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneService = new Intent(Radio262838.this, SetRingtoneService.class);
                            setRingtoneService.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneService.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio262838.this,
                                                   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                                   Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio262838.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False for a null path, so a live item without URI goes straight to the dialog with empty
     * stream info.
     */
    private boolean isDifferentFromLast(String path) {
        return path != null && !path.equals(lastBad7Html);
    }

    /**
     * Ends a track-info fetch: clears the task and pending item, then posts to handler, which runs
     * on the UI thread, to remove the wait dialog, fill the dialog fields and show dialog 2.
     * Artist, album and year are set to empty strings here.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        // Create and show the dialog
        currentTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String property = System.getProperty("line.separator");

                    // Empty info, either null or the emptyStreamInfo instance compared by
                    // reference, shows only the item's title and no stream section.
                    if (info == null || info == StreamInfo.emptyStreamInfo()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Morning" with song title "Talk" gives "Morning", two
                        // line separators, then "Talk".
                        if (info.getSongTitle().length() > 0) {
                            // append the song title to the item's title
                            trackInfoTitle = item.title + property + property + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status (non-zero reads as online), current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + property +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item in both cases, since stream
                    // info carries none.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
    }

    private void analyticsLogPlayEvent() {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262838");
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Managed dialogs: 2 is the track-info view, whose inflated layout is kept in trackInfoView
     * for onPrepareDialog, and 3 is the indeterminate wait shown while a task fetches info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    dialog = builder.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK and cancel both end showingTrackInfo, so onPrepareDialog
                                    // stops filling the dialog and the saved state records it as
                                    // closed.
                                    showingTrackInfo = false;
                                }
                            }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                            )
                            .create();
                    break;
                }

            case 3: // progress while getting track info
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Cancel stops the task and removes the wait dialog only when a task
                            // is still running.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }

                        }

                    });
                    dialog = progressDialog;
                    break;
                }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) shows its
     * heading, divider line and text only when its text is non-empty; otherwise all three are
     * hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post so it runs after the
                            // description text has been set and laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog starts the matching task. Live items fetch stream info
            // when their URI differs from lastBad7Html. Asset items read asset info, and
            // everything else reads metadata. Stream info ends in showTrackInfoDialog, the tags in
            // Radio262838TrackInfoListener; both remove this dialog.
            case 3:
                if (pendingTrack != null) {
                    final AudioItem audioItem = pendingTrack;
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLast(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.ItemListener streamInfoListener = new Radio262838StreamInfoListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        pendingTrack = audioItem;
                        TrackInfoCallback infoListener = new Radio262838TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener); // asset info
                            currentTask = assetInfoTask;
                            try {
                                String audiofilename = audioItem.uri;
                                // Asset paths are resolved under the playlist folder, or the fixed
                                // radio folder when there is no playlist; an empty folder leaves
                                // the URI as is. Example: folder F and URI a.mp3 open F/a.mp3.
                                String folderName = playlist != null ? playlist.folder : "Radio262838/radio_playlist_444400_278432_262838";
                                if (folderName != null && !("".equals(folderName))) {
                                    audiofilename = folderName + "/" + audiofilename;
                                }
                                AssetFileDescriptor asset = getAssets().openFd(audiofilename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{asset});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(audioItem, StreamInfo.emptyStreamInfo());
                                        }
                                    });
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(infoListener);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the wait dialog is
                    // removed in a post rather than during its own preparation.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
            default:
                // do nothing here
                break;
        }
   }

    /**
     * Play hands the playlist to the service and asks it to play the screen's current row, or row
     * 0 without a playlist; pause and stop send the service's actions. Every button needs a
     * service reference.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            // Check if the service is started
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Restore any previous play state
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Set the player type
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsLogPlayEvent();
            }

        } else if (id == R.id.pause) {
            // Check if the service is started
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            // Check if the service is started
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; the repeat button cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /*
    ** internal function for controlling repeat mode change
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and to the screen's playlist and stores REPEAT_MODE;
        // null or empty toast text shows nothing, which the options menu uses.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /*
    ** internal function for controlling shuffle mode change
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Shuffle is written into the screen's playlist and into the service's playlist object
        // directly, then stored as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The Toast is created once with empty text and then reused, so rapid toggles replace the
     * message instead of queueing toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //
    // === UI Event Handling =============================================================== End ====
    //

    //
    // === Menu Handling ================================================================= Start ===
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced into the toolbar while shareMenuVisible is true and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();

        // Inflate menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; its MenuItem is kept for
        // updateRefreshProgress, and a spinner request made before the menu existed is applied
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                updateRefreshProgress();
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
     * The banner is attached again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Check if the service is started
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Refresh saves scroll and playback state, then re-expands from resources;
            // PLAYLIST_EXPANDED later replaces the list and ends the spinner.
            case R.id.refresh:
                // save the playback state
                savePlaybackState();
                expandPlaylist();
                analyticsLogRefreshEvent();
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is the no-track message, then
            // appends the URI of a shareable current item; otherwise the screen's current item is
            // formatted, and an empty result falls back to the app name.
            case R.id.share: {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isShareable()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getListeningToText(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        String appName = AppInfo.getAppName(this, themeResId);
                        shareText = getString(R.string.listening_to, appName);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle items are applied but handled stays false, so the base class also sees
            // them and decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Reports that there is no current track to go to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    private void analyticsLogRefreshEvent() {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio262838");
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no user grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * The device counts as a phone when its phone type is not NONE; without a TelephonyManager the
     * CDMA default makes it count as one.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int simState = telMgr != null ? telMgr.getPhoneType() : TelephonyManager.PHONE_TYPE_CDMA;
        boolean isReady = simState != TelephonyManager.PHONE_TYPE_NONE;
        return isReady;
    }
    //
    // === Menu Handling =================================================================== End ====
    //

}
