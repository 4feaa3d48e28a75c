/*
 * Shows a radio playlist in a RecyclerView and turns taps, control buttons and menu choices into
 * intents for the playback service, the audio cache service, the playlist manager service and the
 * ringtone service. The playlist is built straight from string-array resources, or, when those
 * resources are expandable, loaded or expanded by the playlist manager, whose broadcasts replace
 * the activity's playlist and pass it on to the playback service. The playback service reports
 * back through local broadcasts, which drive the play and pause buttons, the elapsed-time text and
 * its pause blinker, the seek bar and the title line. Both service bindings and all three
 * receivers are set up in onStart and removed in onStop, so service callbacks only reach a started
 * activity. Track info uses two managed dialogs in turn: progress dialog 3 starts a background
 * lookup, and the lookup's result fills the fields shown by dialog 2.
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
 * Implements the adapter's two callback interfaces plus View.OnClickListener, so row taps, row
 * context menus and the control-bar buttons all arrive here; onClick tells the buttons apart by
 * view id.
 */
public class Radio87564 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance in the process; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate replaces it with AppInfo.getAppNameResId, and both share
     * paths later pass it to AppInfo.getAppName for their fallback text.
     */
    int themeId = -1;

    /**
     * True when the resource playlist reports itself expandable; it then comes through the
     * playlist manager, is saved in onStop and reloaded in onRestart. It is kept in the instance
     * state so a recreated activity keeps the same mode.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag: true only on a fresh launch that did not come from the notification.
     * playerConnection or updateRecyclerList clears it after trying to play track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a non-configuration instance; onPause resets it to false.
     */
    private boolean retainedForConfigChange;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission, or
     * -1 when nothing is waiting. The same number is used as the runtime permission request code,
     * so onRequestPermissionsResult can map the result back to a sound type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that goes with pendingPermissionRequest; every path that ends or abandons a
     * permission flow resets both fields to -1 together.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Obtained once in onCreate; onStart registers all three receivers with it and onStop
     * unregisters them, so only in-process local broadcasts reach this activity.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Non-null only between onStart and onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A running cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the options menu shows it, otherwise null; updateRefreshProgress
     * uses null to defer the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's view of the playlist. It can be replaced by the service's playlist when both
     * describe the same list, or by the one the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Created once and reused, so a new message replaces the text of the toast on screen instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Set by playerConnection and kept after onServiceDisconnected; only onDestroy clears it,
     * which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; the download and cache menu actions call it directly when it is set
     * and fall back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the spinner. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    /**
     * applyThemeColors replaces this when a theme color is found. Otherwise this starting value is
     * the tint applied to the controls.
     */
    private int themeTint = -536870913;
    /**
     * Accent derived from themeTint in applyThemeColors; it falls back to themeTint when the theme
     * has no toolbar attribute.
     */
    private int resolvedTint = -536870913;
    /**
     * Tracks the cache binding so onStart binds at most once and onStop unbinds only what was
     * bound.
     */
    private boolean cacheBound;
    /**
     * True while connected to the playback service; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart while a connection is still pending
     * does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * With these starting values onCreateTrackMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores those groups; sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The three buttons are looked up lazily and looked up again wherever they are still null,
     * because the controls come from a ViewStub inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blinker tick, so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Found lazily in setTimeText; the blinker and progressRunnable use it only after that lookup.
     */
    private TextView timeCurrentView;
    /**
     * The last text given to setTrackTitle. It is saved with the instance state so the title
     * survives recreation, and it is compared with the no_track string before the title is cleared
     * on Stopped.
     */
    private String statusText;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and set to null in onStop, so
     * progressRunnable usually falls back to timeCurrentView.
     */
    private SeekBar seekBar;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * every Runnable posted through it runs on the UI thread even when posted from a lookup
     * callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * playTrack and onStop set this to null on purpose; refreshPlaybackUi copies the service's
     * now-playing text into the title only while it is null, and setTrackTitle then fills it
     * again.
     */
    private TextView trackTitleView;
    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. The first place that sees a bound service uses it once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader nowShowingDlg;
    /**
     * True while track-info dialog 2 is up; its OK button and cancel set it back to false. It is
     * saved, so onCreate can tell that the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view. It is saved only while the dialog is showing,
     * and restored by a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The strings shown in dialog 2; all are saved and restored, and onPrepareDialog hides a
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 shows. It is parcelled under
     * "GettingTrackInfo", so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup (stream, asset or metadata task); cancelled when dialog 3 is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Holds the value the stream lookup reported with a bad-page or no-page error. isNewHtml
     * compares a stream's uri against it, and a match shows empty stream info with no network
     * lookup. volatile makes a write from the task's callback visible to other threads.
     */
    volatile String lastBadHtml;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The tick does nothing until setTimeText or refreshPlaybackUi has found the time
            // view.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility is applied, so the next tick does the
                // opposite. Callers that stop the blinker set the view VISIBLE themselves, so it
                // is never left hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binding is started in onStart and released in onStop; audioCacheService is usable only after
     * onServiceConnected has run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; the cast assumes the bound
            // service is an AudioCacheService.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The merge of the shared "audio_cache.dat" file is requested before the switch, and
            // the switch then points the service at this activity's own cache file.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio87564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and the dialog reference are cleared; audioCacheService keeps its old
            // value, so later calls may still use it.
            cacheBound = false;
            nowShowingDlg = null;
        }
    };

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the layout through the setContentView() override, so the
        // findViewById calls below can only run after this call.
        super.onCreate(savedInstanceState);

        // When the activity was opened from the playback notification, autoPlayOnStart ends up
        // false, so opening it does not restart playback.
        boolean startedFromNotification = false;
        // True when a track-info dialog or lookup is being restored. The playlist load then passes
        // a maximum cached age of 0 instead of one day.
        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87564_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                // If inflation returns no view, the stub is hidden so it takes no space.
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // All control buttons share this activity as their listener, and onClick picks the
            // action by view id.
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

        // Improves performance.
        recyclerView.setHasFixedSize(true);
        // The same layout manager is used to save the first fully visible row in savePlaybackState
        // and to scroll back to it in updateRecyclerList.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeId == -1)
        {
            // Resolved once; share messages fall back to the app name built from this id.
            themeId = AppInfo.getAppNameResId(this);
        }

        // Each key here must match the one written in onSaveInstanceState exactly, including
        // "LastBad7Html"; a key that differs reads back as null, false or 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was interrupted; it counts as getting info,
            // so the playlist load below passes a maximum age of 0.
            if (pendingTrackItem != null)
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
            // Restoring through setTrackTitle also writes the text into the title view, not just
            // into statusText.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play settings from the launching intent.
        Intent intent = getIntent();
        if (intent != null)
        {
            // The intent extra is honoured only when there is no saved state, so rotating the
            // screen does not start the requested track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: launched from the launcher gives true; recreated after a rotation gives false;
        // opened from the notification gives false.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        // If the manager is already loading, no second load is started; the running one finishes
        // with a broadcast that PlaylistManagerReceiver handles.
        if (!Radio87564_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87564_track_types, R.array.Radio87564_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists get a refresh action. The playlist itself arrives later
                // through PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED, which triggers an
                // expansion.
                needRefreshAction = true;
                // Normally a cached playlist file up to one day old (86,400,000 ms) is accepted;
                // while restoring track info, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // Ordinary playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder, source, modes and id must match what refreshPlaylist builds for the same
                // playlist.
                builder.folder = "Radio87564/radio_playlist_444400_278432_87564";
                // withResources reads the four parallel string arrays; the playlist builds one
                // track from each position across them.
                builder = builder.withResources(this, R.array.Radio87564_track_files, R.array.Radio87564_track_titles, R.array.Radio87564_track_descriptions, R.array.Radio87564_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id, the same as in refreshPlaylist.
                builder.id = getClass().getName();
                playlist = builder.build();
                // On a new instance audioService is still null here because binding starts in
                // onStart, so updateRecyclerList only attaches the adapter and playerConnection
                // handles the auto play later.
                updateRecyclerList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh launch works out expandability here; a recreated activity already
                // restored playlistExpandable and needRefreshAction from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87564_track_types, R.array.Radio87564_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87564_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet, so this only sets startProgressWhenReady, and
                // onCreateOptionsMenu starts the spinner.
                updateRefreshProgress();
            }
        }

        // Volume keys pressed while this activity is in front change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is attached again in onDelayedAdLoad.
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * With -1, the tint comes from the primary color of the theme named by the toolbar_theme
     * attribute, and if that attribute is missing (0) themeTint keeps its old value. Any other
     * argument becomes themeTint directly. Play, pause, stop, the title and the elapsed time are
     * then tinted with themeTint, while resolvedTint is worked out only as an accent.
     */
    private void applyThemeColors(int swatchTintColor)
    {
        if (swatchTintColor == -1)
        {
            int swatchTint = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (swatchTint != 0)
            {
                swatchTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchTint));
                themeTint = swatchTintColor;
            }
        }
        else
        {
            themeTint = swatchTintColor;
        }

        // resolvedTint starts as themeTint, so it stays equal to themeTint when the theme has no
        // toolbar attribute.
        resolvedTint = themeTint;
        int swatchTint = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (swatchTint != 0)
        {
            resolvedTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchTint), themeTint);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's shape and paints it entirely in the tint.
            playView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeTint);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeTint);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for one item and always wraps it in the listening_to format string, so
     * a null item still gives that string around an empty message.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            // e.g. Title (Album, Artist, Year)
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                message = title;
                // Parentheses appear only when at least one of album, artist or year is non-empty.
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; title alone gives "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    message += " (";
                    if (hasAlbum)
                    {
                        message += album;
                        if (hasArtist)
                        {
                            message += ", " + artist;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            message += artist;
                            if (hasYear)
                            {
                                message += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                message += year;
                            }
                        }
                    }
                    message += ")";
                }
                // For a shareable item the uri is added after a space, for example "Song (Band) "
                // followed by the uri.
                if (item.isShareable())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else
            {
                // No title. Just use file name.
                if (item.uri != null && item.uri.length() > 0)
                {
                    // With no title and no uri the message stays empty.
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Records the sound type and track, then gets WRITE_EXTERNAL_STORAGE if needed before setting
     * the sound. The type doubles as the permission request code, so onRequestPermissionsResult
     * can finish the job. If the permission is already granted, the sound is set at once.
     */
    private void requestSoundPermissionThenSet(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog is shown first when the system reports that the user refused
            // before; only its OK button goes on to the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the stored type (1 to 3), the same
                                        // codes that onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio87564.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Cancel or any other button drops the pending request, so
                                        // a later permission result cannot act on a stale track.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or a tap outside the dialog counts as Cancel.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types 1 to 3 are the same numbers as the context-menu groups for ringtone,
            // notification and alarm, mapped here to RingtoneManager types; any other type sets
            // nothing.
            switch (type)
            {
                case 1:
                {
                    setTrackAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setTrackAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setTrackAsSoundType(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after the immediate set, since there is no permission result to wait for.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Writes the mode into the activity's playlist and into the service's playlist, which may be
     * the same object, then stores it under PLAYLIST_MODE in the settings preferences. A toast
     * appears only for a non-empty message; the options menu passes null, so its shuffle choices
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPrefs = getSettingsPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the mode is on disk before
                // the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is updated through its setRepeatMode method; the activity's
     * playlist field and the REPEAT_MODE preference follow. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPrefs = getSettingsPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * False for null and for the value recorded by the last stream-info error, so a stream that
     * failed last time gets no new network lookup.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service; the service maps the cached file name to a path, and the file
     * must exist there. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and the service holds this activity's playlist;
        // in every other case the play button shows, so exactly one of the two is visible.
        boolean visible = playing && isPlayingOurPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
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
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call super class so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            // The pending item is parcelled only while a lookup is running; onCreate reads its
            // presence as "a lookup was under way".
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while dialog 2 shows; otherwise no
        // scroll key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saving statusText lets onCreate put the title back without waiting for the service to
        // broadcast it again.
        savedInstanceState.putString("StatusText", statusText);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, so callers may pass a message that is absent.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // The toast is created once with empty text and given the real text before each
                // show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // Codes 1 to 3 come from requestSoundPermissionThenSet; an empty result array (a
            // cancelled request) or a denial sets nothing.
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Request codes this activity does not own go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including the ones passed to super, so
        // each permission flow ends here.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Used when the app cannot write system settings. After an explanation dialog, OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * picks the flow up again on return. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data uri tells the settings screen which app's
                                // permission to show.
                                intent.setData(Uri.parse("package:" + "net.mivorio.dev278432.app444400"));
                                // Request code 50 is the only code onActivityResult handles
                                // itself.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        boolean hasPermission = false;
        // Before API 23 (M) there is no runtime check, so this returns true; from M on it asks
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        else
        {
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // resultCode is not looked at; the permission is checked again directly. If it is
                // granted and a request is still pending, the flow goes on to the
                // storage-permission step.
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    {
                        requestSoundPermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a cached file
     * no older than the given age in milliseconds. The outcome comes back as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCachedAgeMillisecs)
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.action.LOAD", null, this, Radio87564_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87564_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCachedAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, an item at the index, not a
     * live stream, and a phone radio for ringtones. Only then does it start SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. Each failed check shows a
     * long toast instead.
     */
    private void setTrackAsSoundType(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An index the playlist rejects, such as the -1 left after a cleared permission
                // flow, leaves item null and gives the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams have no file to copy, so the message names the sound type
                        // that could not be set.
                        Toast.makeText(Radio87564.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds are still allowed there.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Radio87564.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Radio87564.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder goes with the item, so the service can find the
                            // file the item refers to.
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio87564.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio87564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio87564.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value; callers pass only those three constants.
     */
    private String soundTypeName(int type)
    {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    /**
     * Moves the activity's playlist to the index and takes the item from the adapter. Only if both
     * the item and audioService exist does it hand the playlist to the service and send the play
     * intent. With no service the index still moves but nothing plays.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The same player type value 3 that is sent in the PLAYER_TYPE extras in this
                // activity.
                audioService.playerType = 3;
                // Auto play is turned off because this call asks for a specific track itself.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio87564.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view makes refreshPlaybackUi copy the new now-playing text into the
                // title.
                trackTitleView = null;
                // audioService can still be set after onServiceDisconnected cleared serviceBound;
                // the play intent is then reused to bind again, and the UI refresh waits for the
                // new connection.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * On connect: store the service, refresh the UI, start the blinker if our playlist is paused,
     * reconcile playlists, then try a one-shot auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Radio87564.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null)
            {
                // Blinking is started only for this activity's playlist; when the service is
                // paused on another playlist the time stays steady.
                if (isPlayingOurPlaylist())
                {
                    // Our playlist is paused; blink the elapsed time.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            // We may be attaching to an active audio service that is already playing a playlist.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty playlist on the service is adopted only if it is the same list;
                    // a different one is left alone, so the service keeps what it was playing.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // Is it the same playlist as this activity's playlist?
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Yes. Use the service's playlist and its current position. Do not auto play.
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
                    else
                    {
                        // An empty or missing service playlist is replaced with ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrack >= 0)
                    {
                        // && binds tighter than ||. Examples: stopped gives play; paused on
                        // another playlist gives play; paused on ours gives no play; playing
                        // anything gives no play.
                        if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist)
                        {
                            playTrack(autoPlayTrack);
                        }
                        // A requested track wins over the start-of-launch auto play; both flags
                        // are cleared and the return skips the track-0 block.
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist)
                        {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True only when the service exists, the activity has a playlist, and the playlist says it is
     * the same as the service's.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Attaches a new adapter the first time and later swaps the playlist into it. It then scrolls
     * to the row saved in onPause, and if the service is bound it uses up the pending auto play
     * once.
     */
    private void updateRecyclerList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as the context and as the item-click and
            // context-menu listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87564));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing
            // was saved.
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // A requested track is tried before the start-of-launch track 0, and both end with
                // autoPlayOnStart cleared below.
                if (autoPlayTrack >= 0)
                {
                    // Play the track requested by the launching intent.
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||: this plays when the service is stopped, or when it
                    // is paused on a different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnStart)
                {
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist)
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // Nothing is pending, so there is nothing to clear.
                    return;
                }
                // Both branches reach this line, so auto play is attempted at most once per
                // launch.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the service. When the service holds a different
     * object for the same list, the service's current track carries over; when it holds a
     * different list, the method returns without changing the service. A service with no playlist
     * gets the new one directly.
     */
    private void setCurrentPlaylistOnService(Playlist newPlaylist)
    {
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
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // A stored index can be missing or point at a different item than the one the
                    // service plays. The current item is then searched for in the new list, first
                    // as an item and then by uri. Example: the service says index 4, but its
                    // current item sits at 6 in the new list, so 6 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    // An index that is still invalid leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show playing or paused right away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        // Every play path logs the same category, action and label.
        Analytics.logEvent("Radio", "Play", "Radio87564");
    }

    private SharedPreferences getSettingsPrefs()
    {
        // This named file holds the shuffle and repeat modes. The list position and player state
        // go to getPreferences, a separate file.
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: the activity's playlist mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode()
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
     * Stores the first fully visible row, falling back to 0, and when a playlist exists also its
     * playback state name and current index, in the activity's own preferences; updateRecyclerList
     * reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                // Save list position, player state and current track.
                SharedPreferences.Editor editor = sharedPrefs.edit();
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
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving in onPause keeps the position even if the process is killed while the activity is
        // in the background.
        savePlaybackState();

        retainedForConfigChange = false;
    }

    @Override
    protected void setContentView()
    {
        // This layout provides the ids onCreate looks up: recycler, the music_controls stub and
        // contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker with the "material" key.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    public void onClick(View button)
    {
        if (button == null)
        {
            return;
        }

        int id = button.getId();

        // Play hands the playlist to the service and plays its current index, or index 0 when
        // there is no playlist; pause and stop just send the service's own actions.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio87564.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87564");
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio87564.this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio87564.this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // While the service plays our playlist, previous and next are done by the service.
            // Otherwise only the activity's playlist index moves and the rows are redrawn, with
            // nothing played.
            if (isPlayingOurPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio87564.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio87564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingOurPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio87564.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio87564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with
            // its toast.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle starts
            // from OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * The group id of each entry says which action it is and the item id carries the track index;
     * onContextItemSelected reads both back. Nothing is added for an index the playlist rejects.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    // Set title.
                    menu.setHeaderTitle(item.title);
                    // Track info (group 6) is offered only when the row has an item; the header
                    // then shows its title.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Add menu items.
                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackMenu; the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackMenu; -1 marks an entry this activity
        // did not create.
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Remembers the item and shows progress dialog 3; onPrepareDialog(3) starts the lookup
            // that later opens dialog 2.
            case 6:
            {
                // Track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
            {
                // Each sound type first makes sure the app can write system settings, then goes
                // through the storage permission, and finally sets the sound.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionThenSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionThenSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionThenSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                            {
                                // Falls back to a listening-to message naming the app.
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Radio87564.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio87564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        Radio87564.this.startActivity(sendIntent);
                    }
                }
                break;
            }
            // Downloads the track and plays it when the download completes. A play intent for
            // AudioService carries the index, the player type, the playlist id, the manager's
            // action prefix, the title and a nested PendingIntent that reloads the saved playlist,
            // and the cache service fires it after the download.
            case 11:
            {
                // Download the track and play it when the download completes.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so equal
                        // intents made for different downloads do not collapse into one
                        // PendingIntent.
                        int pendingIntentRequestCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playTrackIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, Radio87564.this, AudioService.class);
                        playTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (servicePlaylist != null)
                        {
                            playTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        playTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87564_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio87564_PlaylistManager.buildLoadIntent(Radio87564.this, "Radio87564_playlist.json");
                        playTrackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                pendingIntentRequestCode, playTrackIntent, 0);
                        // With no PendingIntent the download is not started; the event counts as
                        // handled.
                        if (autoplayPendingIntent == null)
                        {
                            Toast.makeText(Radio87564.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes to it as a DOWNLOAD intent that starts it.
                        if (audioCacheService != null)
                        {
                            // Start the download.
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87564");
                    }
                }
                break;
            }
            case 12:
            {
                // Download.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Only downloadable non-stream items are queued; the others are ignored
                        // without a message.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Start the download.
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
                }
                break;
            }
            case 13:
            {
                // Cancel download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87564");
                break;
            }
            case 16:
            {
                // Pause.
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when the service plays our playlist and the chosen
                    // row is its current track.
                    if (isPlayingOurPlaylist && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio87564.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                // Stop.
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingOurPlaylist && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio87564.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18:
            {
                // Resets the saved progress of the track to 0. If that track is the one playing
                // from our playlist, playback is stopped first, and the rows are redrawn only when
                // something changed.
                boolean changed = false;
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingOurPlaylist && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete the downloaded file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletion works bound or unbound; unbound it goes through a DELETE intent
                        // to the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

        // Every handled group reaches this line, so the event counts as consumed.
        return true;
    }

    private boolean hasPhoneService()
    {
        // Starts as true, so a missing TelephonyManager counts as having phone service;
        // PHONE_TYPE_NONE is reported by devices without a telephony radio.
        boolean hasService = true;
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null)
        {
            hasService = tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user navigates away to another activity.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is an always-shown action with a share icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share item from the options menu.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and stored so the spinner can be put in its
        // place. A spinner that was asked for before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            // Remove refresh item from the options menu.
            menu.removeItem(R.id.refresh);
        }
        // The base-class overload gets the inflater and true along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Anything not handled here goes to super.onOptionsItemSelected, and its answer becomes
        // the result.
        boolean handled = false;

        switch(item.getItemId())
        {
            // Always shows the no-current-track toast; it does not scroll the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat choices need a playlist; without one they stay unhandled and go to
                // super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the refresh, so updateRecyclerList can scroll
                // back to it when the expanded playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87564");

                break;
            }
            case R.id.share:
            {
                String message = "";
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, and a shareable current item adds its uri. With no service track, the
                // activity's current item is described instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                {
                    // An empty message falls back to a listening-to message naming the app.
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio87564.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            boolean systemHandled = super.onOptionsItemSelected(item);
            if (systemHandled)
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Puts an empty template playlist with folder, modes and id into the manager's static slot,
     * then asks the manager to expand the four resource arrays and save the result to the JSON
     * file. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87564_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87564/radio_playlist_444400_278432_87564";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The template is stored before the intent is sent, so it is already in place when the
        // service handles EXPAND.
        Radio87564_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87564_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87564_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87564_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87564_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87564_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Replaces the refresh item with an indeterminate spinner; with no menu item yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshProgress()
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

    /**
     * Puts the normal refresh icon back and drops any deferred spinner request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio87564_activity_title);
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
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

    private void refreshPlaybackUi()
    {
        // Does nothing without a service, and only updates the controls while the service holds
        // this activity's playlist.
        if (audioService == null)
        {
            return;
        }

        if (isPlayingOurPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is copied only while trackTitleView is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null)
                {
                    // Attach to an active audio service.
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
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
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps repeated calls from stacking several
                        // once-a-second tickers.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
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
     * Puts the activity's playlist into the manager's static slot and sends SAVE for the JSON
     * file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.action.SAVE", null, this, Radio87564_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87564_playlist.json");
        Radio87564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Playback broadcasts about another playlist leave this screen alone.
            if (!isPlayingOurPlaylist())
            {
                // Only react to broadcasts about our playlist.
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    // Playing: refresh the controls, show pause, and stop the blinker with the
                    // time left visible.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused: show play and start blinking the elapsed time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped: reset the seek bar and time to zero, stop the blinker, and clear
                    // the title unless it already says no_track.
                    case Stopped:
                    {
                        // No time strings now. Set to "0:00".
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing: show the new title and the pause button, and reset the progress
                    // for the new track.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                }
                // Rows are redrawn after any state change so their icons follow playback.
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
                    // The seek bar and the elapsed-time text are both set from the same
                    // SEEK_POSITION extra.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title shows no_track.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a missing message leaves the title as it is.
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds one the same as the activity's old playlist.
                boolean playlistEquivalent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with repeat OFF and keeps the current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The loaded list is read from the manager's static slot, not from the broadcast
                // intent.
                Playlist loadedPlaylist = Radio87564_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: carry the service's current track over, rebind the adapter, write the
                    // list to the file, then give it to the service when the old lists matched.
                    setCurrentPlaylistOnService(playlist);
                    updateRecyclerList();
                    savePlaylist();
                    if (playlistEquivalent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // As in playerConnection, the controls are refreshed and a paused playlist
                    // starts blinking.
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingOurPlaylist())
                        {
                            // Our playlist is paused; blink the elapsed time.
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is expanded from the resources.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that nothing is saved here. The spinner
                // stops even when the manager's slot is empty.
                boolean playlistEquivalent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist expandedPlaylist = Radio87564_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(playlist);
                    updateRecyclerList();
                    if (playlistEquivalent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // STATUS must name a PlaylistStatus constant. Only an expansion error stops
                    // the spinner; loading and saving errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {

                            break;
                        }
                        case ERROR_LOADING:
                        {

                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the user comes back.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            // serviceBinding keeps a second start from binding while an earlier bind is still
            // waiting for onServiceConnected.
            if (!serviceBinding)
            {
                // Bind to the audio service, starting it if needed.
                serviceBinding = true;
                // BIND_AUTO_CREATE starts the service if it is not running; the START action and
                // player type 3 are sent with the bind.
                Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is bound the same way; cacheConnection then switches it to this
            // activity's cache file.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            // The filter adds the default category, so broadcasts that carry it can still match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // After a restart audioService may still hold the earlier reference, so the controls
        // update at once; on a first start this returns early and playerConnection refreshes
        // later.
        refreshPlaybackUi();

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is attached again once the delayed ad load finishes.
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio87564_PlaylistManager.isSaving(this))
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
            // Both binding flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering undoes onStart; the receivers are set to null so onStart creates and
        // registers new ones.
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

        if (timeCurrentView != null)
        {
            // The ticker may be posted on either view, so it is removed from both.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping these views makes the next update look them up again and copy the now-playing
        // text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its callback does not open dialog 2 for a
        // finished activity.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        // The blinker is stopped so its ticks stop touching the time view.
        blinker.stop();
        audioService = null;

        super.onDestroy();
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
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded. An EXPANDED status expands again; a SAVED status
        // loads the file, accepting one up to a day old.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio87564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor)
    {
        // -1 means no toolbar swatch; otherwise the control bar takes its color.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A themeColor of -1 makes applyThemeColors resolve the color from the theme instead.
        applyThemeColors(themeColor);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // These are managed dialogs: showDialog creates each id once through this method and calls
        // onPrepareDialog before every show, until removeDialog drops it.
        switch(id)
        {
            case 2:
            {
                // Track info.
                AlertDialog.Builder builder;

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                AlertDialog trackInfoDlg = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // OK and cancel both clear the flag, so a closed dialog is
                                        // not restored after recreation.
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
                           }
                        ).create();
                dialog = trackInfoDlg;
            }
            break;

            case 3:
            {
                // Getting info.
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup and removes dialog 3, so the next request builds a
                // fresh progress dialog; with no task running, cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                       {
                                           @Override
                                           public void onCancel(DialogInterface dialogInterface)
                                           {
                                               if (infoLoadTask != null)
                                               {
                                                   infoLoadTask.cancel(true);
                                                   infoLoadTask = null;
                                                   pendingTrackItem = null;
                                                   removeDialog(3);
                                               }
                                           }
                                       }
                );
                dialog = progressDialog;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // Track info.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title is replaced with the track_has_no_title string instead of
                        // being hidden.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved scroll position is applied after the new
                                // text has been laid out.
                                scrollView.post(new Runnable()
                                {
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
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // Getting info.
                if (pendingTrackItem != null)
                {
                    // The lookup depends on the item: a live stream uses StreamInfoTask, an asset
                    // uses AssetInfoTask on an asset file descriptor, and anything else uses
                    // MetadataTask on the uri. Each stores itself in infoLoadTask, so a cancel can
                    // stop it.
                    boolean isStreaming = pendingTrackItem.type.isLiveStream();
                    if (isStreaming)
                    {
                        // A stream whose uri matches the last bad-page value gets empty info at
                        // once, with no network request.
                        if (isNewHtml(pendingTrackItem.uri))
                        {
                            final AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            StreamInfoTask loader = new StreamInfoTask(new StreamInfoTask.ItemListener()
                            {
                                @Override
                                public void onStreamInfo(final StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String html, final int code)
                                {
                                    // Only the bad-page and no-page codes are remembered; the
                                    // failing value becomes lastBadHtml.
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE)
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            infoLoadTask = loader;
                            loader.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingTrackItem, StreamInfo.emptyStreamInfo());
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        // For files the tags the lookup reads fill artist, album and year; the
                        // title and description are the item's own.
                        TrackInfoCallback listener = new Radio87564TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoLoadTask = task;
                            try
                            {
                                String path = item.uri;
                                // Without a playlist the folder falls back to the same literal the
                                // builders use.
                                String folder = playlist != null ? playlist.folder : "Radio87564/radio_playlist_444400_278432_87564";
                                if (folder != null && !"".equals(folder))
                                {
                                    // The asset path is the folder and the item's uri joined by
                                    // "/", for example "folder/a.mp3"; an empty folder leaves the
                                    // uri as it is.
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                infoLoadTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(
                                            new Runnable()
                                            {
                                                public void run()
                                                {
                                                    showTrackInfo(item, StreamInfo.emptyStreamInfo());
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else
                        {
                            MetadataTask loader = new MetadataTask(listener);
                            infoLoadTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up, so dialog 3 is removed in
                    // a post that runs after onPrepareDialog returns.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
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
            break;
        }
    }

    /**
     * May be called from a lookup callback. The pending state is cleared at once, and the dialog
     * work is posted to the UI thread: remove progress dialog 3, fill the fields, then show dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTrackItem = null;
        infoLoadTask = null;
        if (uiHandler != null)
        {
            uiHandler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            // Compared by reference with StreamInfo.emptyStreamInfo().
                            if (info != null && info != StreamInfo.emptyStreamInfo())
                            {
                                // Have a stream info with some data.
                                String crlf = System.getProperty("line.separator");
                                // The song title goes below the item's title after a blank line.
                                // Example: item "Station" and song "Tune" give "Station", an empty
                                // line, then "Tune"; an empty song leaves just "Station".
                                trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                                // Any non-zero online value counts as online; the listener counts
                                // and bitrate are put into their format strings one per line.
                                String current = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                current += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                current += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                                current += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                                current += crlf + getString(R.string.metadata_bitrate, info.bitrate);
                                trackInfoShoutcast = current;
                            }
                            else
                            {
                                // No stream info.
                                trackInfoTitle = item.title;
                                // With no stream info the section is empty, so onPrepareDialog
                                // hides it.
                                trackInfoShoutcast = "";
                            }
                            // This path never fills artist, album or year, so those sections stay
                            // hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showingTrackInfo is set before showDialog(2), so onPrepareDialog
                            // fills the fields.
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view cannot be found, so the text is still saved
        // with the instance state.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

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
     * Refreshes the seek bar and elapsed time from the service and posts itself again after 1000
     * ms while the service keeps playing; once playback stops it stops posting itself. It posts on
     * the seek bar when one is known, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 from the service shows as "0:00".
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
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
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
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Reconciles the cache state of each track with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the UI thread. It walks the playlist and brings each cached track's flag and
         * state into line with the files on storage and the service's playback, then returns
         * whether anything changed so onPostExecute can redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isAvailable();
                if (audioService != null)
                {
                    boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The cancel check on each pass lets onStop end a long walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A flagged item whose file is gone, or whose storage is
                                // unavailable, has its flag cleared.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again only while the network is up,
                                // and only for downloadable non-stream items.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !isCurrent))
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. If the service is neither playing nor paused, the continue
                            // skips the change mark.
                            if (playingOurPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run: flagged items lose the
                    // flag when their file is gone, and downloaded items are flagged or reset to
                    // NONE.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Runs on the UI thread; rows are redrawn only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
