/*
 * Plays one radio playlist through a bound AudioService, lists its tracks in a RecyclerView and
 * offers actions for each track: track info, ringtone, notification or alarm sound, sharing,
 * caching and playback commands. The playlist is either built from resource arrays or loaded,
 * expanded and saved by Radio87549_PlaylistManager, whose results come back as local broadcasts.
 * Service broadcasts and a runnable that fires once a second keep the controls, the title and the
 * elapsed time current. Track info is fetched when the progress dialog is prepared and shown in a
 * second managed dialog. Its fields, the item being fetched and the menu flags survive recreation
 * through the instance state.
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
 * The activity is the click listener for the play, pause and stop buttons, which are wired in
 * onCreate. It also passes itself to the PlaylistAdapter built in refreshPlaylistView, so row taps
 * arrive in onItemClick and long presses arrive in onCreateTrackMenu.
 */
public class Radio87549 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity and survives recreation.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87549_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the music_controls stub, the recycler, the contentAdLayout tile and
        // the play, pause and stop buttons that onCreate looks up. The recycler is used there
        // without a null check, so the layout must contain it.
        setContentView(R.layout.audio_main);
    }

    /**
     * "Radio" lower-cased gives "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * If no TelephonyManager is available, the device is treated as having telephony, so the
     * ringtone option stays offered.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE is what a device without a phone radio reports, such as a Wi-Fi-only
            // tablet, so ringtones are refused there.
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Filled in onCreate from AppInfo.getAppNameResId and passed to AppInfo.getAppName when a
     * share text needs the app-name fallback. -1 means onCreate has not filled it yet.
     */
    int accentColor = -1;

    /**
     * SETRINGTONE_REQUEST is the activity-result code for the write-settings screen.
     * RINGTONE_REQUEST, NOTIFICATION_REQUEST and ALARM_REQUEST double as permission request codes,
     * so onRequestPermissionsResult switches on them to pick the sound type. All four must stay
     * distinct, and codes not listed here are passed to super.
     */
    private final static int SETRINGTONE_REQUEST = 50;
    private final static int RINGTONE_REQUEST = 1;
    private final static int NOTIFICATION_REQUEST = 2;
    private final static int ALARM_REQUEST = 3;
    /**
     * -1 in either field means nothing is pending. The pair carries the user's menu choice across
     * the permission and settings round trips, because the callbacks only get back a request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Below API 23 the WRITE_SETTINGS permission needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so the SDK check also keeps older
        // devices from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. A back
     * press or a tap outside the dialog skips the click listener and reaches the cancel listener
     * instead, so callers pass one that clears their pending state on every way out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending pair is stored before the dialog so onActivityResult can resume the choice. Any
     * outcome other than the positive button clears it, so a later result cannot replay an old
     * choice.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a positive and a negative button are set, so the default branch
                        // just treats anything unexpected like a refusal.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI must name this app's package so the system screen opens
                                // for this app.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                // The result comes back to onActivityResult under
                                // SETRINGTONE_REQUEST. If access was granted by then, the stored
                                // type and index go on to setSoundOrRequestPermission.
                                startActivityForResult(intent, SETRINGTONE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
        });
    }

    /**
     * Writing the sound file needs external-storage write permission. One of three paths is taken:
     * a rationale dialog, a direct request answered in onRequestPermissionsResult, or setting the
     * sound at once. The pending pair is stored first because only the request code comes back.
     */
    private void setSoundOrRequestPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // When the permission is already held, the else branch below sets the sound at once, with
        // no dialog.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has refused the permission before without asking never to
            // be asked again, so an explanation comes before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is read when the button is pressed
                                        // and doubles as the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Radio87549.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
                // Callback is onRequestPermissionsResult.
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Request types other than the three sound types set nothing, but the pending pair
                // is still cleared below.
                case RINGTONE_REQUEST:
                    // No round trip happened on this path, so trackIndex from the argument is used
                    // rather than pendingTrackIndex.
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The track index comes from pendingTrackIndex, not from the callback. An empty grantResults
     * array counts as a denial. The pending pair is cleared on every path, including codes
     * forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // Only the first result is checked because exactly one permission was requested. A
                // denial sets nothing and shows no message, and the pending pair is still cleared
                // below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Other request codes belong to the base activity, so they are forwarded
                // unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used. Whether write-settings access was granted is read back with
        // canWriteSettings.
        if (requestCode == SETRINGTONE_REQUEST) {
            if (canWriteSettings()) {
                // We have permission to adjust settings now.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // On re-entry the storage permission may still be missing, so this can lead to
                    // a second request instead of setting the sound at once.
                    setSoundOrRequestPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // We don't have permission to adjust settings.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, so results other than SETRINGTONE_REQUEST still reach
        // the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once and onPrepareDialog runs
     * on every showDialog. removeDialog discards the instance, so the next showDialog builds it
     * again.
     */
    final private static int TRACK_INFO_DIALOG = 2;
    final private static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so the title can be redrawn
     * after recreation. It is also compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, showTrackInfo sets it before showDialog, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Text for the sections of the track info dialog. onPrepareDialog shows each section only when
     * its text is non-empty. All six are saved and restored with the instance state, so a reopened
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView in pixels. It is read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog. showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog when the track info dialog is first built, and null before that.
     * onPrepareDialog and onSaveInstanceState look up the section views inside it.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, and preparing that dialog starts the fetch. It is cleared when the fetch ends or is
     * cancelled, and it is saved as GettingTrackInfo so recreation restarts the fetch.
     */
    AudioItem currentItem;
    /**
     * The running track info task, held so that cancelling the progress dialog or destroying the
     * activity can cancel it. showTrackInfo and the IOException path clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Saved under LastBad7Html and restored in onCreate. hasDifferentHtml compares an item's uri
     * with it before a stream fetch. volatile makes a write from another thread visible to later
     * reads on the main thread.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader trackInfoLoader;

    /**
     * The list shown in the recycler and handed to the service. It can be replaced by the
     * manager's loaded or expanded playlist, or by the service's own instance when the two match.
     */
    private Playlist playlist;
    /**
     * autoPlayPending asks for track 0 on a fresh launch. autoPlayTrack comes from the
     * AutoPlayTrack extra and names a specific track, with -1 meaning none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service uses
     * these values and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int rotation = -1;

    private boolean retainingInstance;
    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshSpinning remembers a spin
     * that was asked for before the menu existed. playlistExpandable decides whether the playlist
     * is saved on stop and reloaded or expanded on restart. All three are kept in the instance
     * state.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private MenuItem refreshItem;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Control views, looked up once and then reused. onStop drops trackTitleView and seekBar, so
     * they are found again after the next start.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while it is registered. onStart creates it and registers it
     * with the local broadcast manager, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder on connect, kept after a disconnect, and set to null only in
     * onDestroy. This is why callers test it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    /**
     * Assigned only when the cache service connects and never reset in this class, so it can still
     * refer to the service after the binding has ended.
     */
    private AudioCacheService audioCacheService;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    /**
     * Background colour last reported by onToolbarSwatchReady and painted onto the controls bar.
     */
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF: 223 of 255, about 87% opaque.
     */
    private int primaryColor = 0xDfffffff;
    /**
     * Field initializers run in textual order, so primaryColor must stay declared above this line.
     */
    private int secondaryColor = primaryColor;

    private Toast toast = null;

    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * serviceBindRequested stops onStart from binding again while a bind from onStart or playTrack
     * is still pending. onStop resets it together with serviceBound. The cache binding has no such
     * flag and relies on cacheBound alone.
     */
    private boolean serviceBindRequested = false;

    /**
     * Switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu. A false
     * flag hides the matching menu entry and makes its handler return without acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * On connect, the service's playlist is adopted when it matches ours, so both sides share one
     * object and its current index. If the service has no playlist or an empty one, ours is handed
     * to it. A non-matching, non-empty service playlist is left untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // This can be null. The steps below and updatePlaybackUi check audioService before
            // use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist makes the elapsed time blink at once.
                // A pause that began before this activity bound is then shown the same way as one
                // reported by a Paused broadcast.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keeping the service's instance means index changes made by the service
                        // show up in the list without copying.
                        playlist = servicePlaylist;
                        // The service is told player type 3 and has autoplay switched off, as
                        // playTrack also does before it starts a track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the default of track 0.
                // Both flags are cleared so playback starts only once.
                boolean mismatch = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another station's playlist counts as playable, so
                // autoplay starts. A service paused on or playing this playlist is left alone. A
                // service that was just handed this playlist shows no mismatch, so it plays only
                // if it is stopped.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && mismatch);
                if (autoPlayTrack >= 0) {
                    if (canPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag changes here. The audioService reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceReference, the same way as
            // for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // A merge of audio_cache.dat is requested first, and then the cache switches to
            // Radio87549_cache.dat, the file named for this activity.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio87549_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time view's visibility, making the time blink while paused. blinkVisible
     * is read only when the task runs, so its later declaration does not matter.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Starts false, so the first tick hides the time view and the second shows it again.
     * stopBlinking forces the view visible whatever the phase.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so it posts onto the main
     * looper. Track info results, fallbacks and errors are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable reposts itself every 1000 ms only while the service is playing, so the updates
     * stop on their own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // postDelayed on a view runs the runnable on the main thread. Because the
                    // runnable reposts itself, updatePlaybackUi removes any queued copy before
                    // posting a new one.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Without a seek bar only the time text changes, and the repost goes through
                // currentTimeView instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    }};

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time view is forced visible so it does not stay hidden if the blinking stopped during an
     * off phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * seekBar is looked up again because onStop sets it to null.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // True when the cached file for the given path exists on disk.
    private boolean isCacheFileAvailable(String path) {
        // False when the cache service is not bound or the path is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is one instance per process. onStart registers the three
        // receivers with it and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87549_activity_title);

        // The controls are inflated first so the lookups of play, pause and stop below can find
        // views placed inside them.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own id in place.
            controlsStub.setInflatedId(View.NO_ID);
            // ViewStub.inflate puts the inflated layout in the stub's place and can run only once
            // per stub, so it happens here rather than in onStart.
            View controls = controlsStub.inflate();
            if (controls == null) controlsStub.setVisibility(View.GONE);
        }

        // Each button is looked up only when not yet cached and gets this activity as its click
        // listener. onClick tells the buttons apart by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);

        recycler.setHasFixedSize(true); // improve performance
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means the app name's resource id has not been loaded yet.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // The managed-dialog restore brings the track info dialog back, and onPrepareDialog
            // refills it only while this flag is true.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info fetch was running when the state was saved. The
            // restored progress dialog restarts it through onPrepareDialog.
            gettingTrackInfo = currentItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default is 0 because the scroll key is written only when the dialog was showing
            // and its ScrollView existed at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // onCreateOptionsMenu reads refreshSpinning and refreshNeeded later. It runs after
            // onCreate and restarts a spin that was running before recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // Example: a fresh launch with AutoPlayTrack 4 gives autoPlayTrack 4. After rotation
            // getIntent returns the same intent, but the saved state forces -1, so track 4 is not
            // started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch. It does not happen after recreation
        // (savedInstanceState present) or when the activity is opened from the playback
        // notification.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // While the manager is already loading or expanding, no second request is started. Its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist instead.
        boolean managerActive = Radio87549_PlaylistManager.isLoading(this);
        if (managerActive == false) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio87549_track_types, R.array.Radio87549_track_files);
            // No expansion is needed, so the playlist is built directly from the resource arrays.
            if (playlistExpandable == false) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string is set in expandPlaylist and used as the asset-folder
                // fallback in onPrepareDialog, so all three places must change together.
                builder.folder = "Radio87549/radio_playlist_444400_278432_87549";
                builder = builder.withResources(this, R.array.Radio87549_track_files,
                        R.array.Radio87549_track_titles, R.array.Radio87549_track_descriptions,
                        R.array.Radio87549_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is also the id that expandPlaylist gives its template, so
                // playlists from both paths carry the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // In a new instance audioService is still null here. refreshPlaylistView therefore
                // only shows the list and leaves autoplay to onServiceConnected.
                refreshPlaylistView();
            } else {
                boolean cacheLoad = showingTrackInfo || gettingTrackInfo;
                // 0 when the track info dialog is being restored. Otherwise 86,400,000 ms, which
                // is 24 × 60 × 60 × 1000, one day.
                long maxage = cacheLoad ? 0 : 86400000;  // 24 hours
                // An expandable playlist keeps the refresh item in the options menu.
                refreshNeeded = true;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver, which onStart registers after onCreate returns.
                loadPlaylist(maxage);
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio87549_track_types, R.array.Radio87549_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio87549_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front,
        // rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adTile = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adTile);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady reports real
        // ones.
        applyToolbarTheme(-1);
    }

    /**
     * -1 means "take the primary colour from the toolbar theme attribute". As an int, -1 is
     * 0xFFFFFFFF, which is opaque white, so opaque white cannot be passed explicitly. If the theme
     * attribute resolves to 0, primaryColor keeps its earlier value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor falls back to primaryColor whenever no toolbar theme is set.
        secondaryColor = primaryColor;
        // The theme attribute is resolved again, so an accent colour is derived even when an
        // explicit colour was passed in.
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints primaryColor over every opaque pixel of the icon and leaves the
            // transparent areas clear, so the icon keeps its shape in the new colour.
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' colour alone. A foreground of -1 makes
     * applyToolbarTheme fall back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * The file name must match the one used by savePlaylist, expandPlaylist and the cache-and-play
     * load intent.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.action.LOAD", null, this, Radio87549_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87549_playlist.json");
        // onCreate passes 0 while a track info dialog is being restored and one day otherwise.
        // onRestart always passes one day.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binding happens once per start, guarded by serviceBindRequested. All three receivers are
     * local broadcasts, registered here and unregistered in onStop, so updates arrive only while
     * the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null,
                    this, AudioService.class);
            // 3 is the value used throughout this class for both the PLAYER_TYPE extra and
            // the service's playerType.
            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the audio service, the cache bind has no pending flag, so only cacheBound
        // prevents a repeated bind.
        if (cacheBound == false) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so a second onStart without an onStop in between
        // registers nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Brings the controls up to date at once when the service is already known, before any
        // broadcast arrives.
        updatePlaybackUi();
    }

    /**
     * This does nothing unless the service is bound and playing this playlist. The title is
     * written only when trackTitleView is null, which onStop and playTrack arrange.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // -1 from getPosition means no position and shows as "0:00".
                setCurrentTimeText(pos != - 1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one progressRunnable queued on the
                    // view, so repeated calls do not multiply the once-a-second updates.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The buttons are updated whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while the service plays this activity's playlist. If it
        // plays another one, the play button stays visible.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the service is unbound, there is no local playlist, or the two playlists do not
     * match.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * An expandable playlist is saved on stop, unless the manager is already saving or expanding.
     * The bound service and all receivers are released here, so onStart must redo them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean mgrBusy = Radio87549_PlaylistManager.isSaving(this);
            if (!mgrBusy) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread. doInBackground checks isCancelled
            // before each track, so the pass stops early.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Only a connected service is unbound, and onServiceConnected is what sets
            // serviceBound.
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the once-a-second updates. On the next start, updatePlaybackUi posts them again if
        // the service is playing.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops while the activity is hidden. When the manager reports EXPANDED,
        // onRestart starts an expansion again, and the spinner with it.
        stopRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's last playlist, so it must be set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.action.SAVE", null, this, Radio87549_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87549_playlist.json");
        Radio87549_PlaylistManager.setLastPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The last playlist carries only name, modes and id. The tracks come from the resource
     * arrays named in the extras, and the manager saves after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87549_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87549/radio_playlist_444400_278432_87549";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio87549_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87549_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87549_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87549_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87549_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87549_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR
        // broadcast with status ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu calls
     * this again. refreshSpinning stays true only while a spin is still waiting to start.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // The (View) cast picks the View overload, and null removes the progress view so the
            // normal icon returns.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist. The
     * saved scroll position is reapplied each time.
     */
    private void refreshPlaylistView() {
        if (recycler == null) return;

        // The first call sets an adapter with this activity as context and listener. Later calls
        // only swap in the new playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87549));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, so the list
            // reopens on the same row. It is 0 when nothing was saved.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // When the service is not yet bound, pending autoplay is left for onServiceConnected to
        // carry out.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean mismatch = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or when it is paused on a
                // different playlist. Otherwise the request is dropped: autoPlayTrack
                // and autoPlayPending are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && mismatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean mismatch = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && mismatch)) {
                    playTrack(0);
                }
            } else return;
            // Reached after either autoplay branch, so a request is used once, whether or not it
            // played.
            autoPlayPending = false;
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast. The actual work runs
     * in SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range index ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Example: TYPE_ALARM on a live stream shows unable_to_set_live_stream
                        // with the alarm_sound text filled in.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony. Notification and alarm sounds are set on
                    // Wi-Fi-only devices too.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // The outcome comes back as a RINGTONE_SET or ERROR local broadcast, the two
                    // actions SetRingtoneReceiver listens for.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * When no row is fully visible, -1 becomes 0 so restoring scrolls to the top. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The playback state is stored by its enum name, so renaming a constant
                    // changes what earlier saves refer to.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's status decides the step: EXPANDED expands again, and SAVED reloads with a
        // 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio87549_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // 24 hours
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is written on every pause, so the next refreshPlaylistView scrolls
        // back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The track info dialog is built once. onPrepareDialog refills it through trackInfoView each
     * time it is shown. Dismissing or cancelling clears showingTrackInfo so the dialog is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container through
                // setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate, so the dialog shows a spinner without a percentage.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch. The dialog is removed
                // only when a task existed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            currentItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For TRACK_INFO_DIALOG, each section is shown only when its text is non-null and non-empty.
     * For GETTING_TRACK_INFO_DIALOG, this is where the fetch starts, so showing that dialog,
     * including its automatic reshow after recreation, triggers the load.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled in when the dialog is not meant to be showing or its view was
            // never inflated.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title falls back to track_has_no_title. The other sections are
                // hidden instead of getting placeholder text.
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View lineView;
            View headingView;
            TextView textView;
            // Artist, album, year, shoutcast and description all follow one pattern. The heading,
            // divider line and text become VISIBLE together or GONE together, so an empty section
            // takes no space in the layout.
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout, when the description's height
                    // is known. It restores the offset saved in onSaveInstanceState.
                    if (scrollView != null) scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                    }});
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // A local copy is taken because the branches below reset or clear currentItem while
            // the item is still needed.
            final AudioItem item = currentItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For a live stream, station info is fetched only when the uri differs from
                    // lastBadHtml. A null uri or one equal to lastBadHtml shows the item's own
                    // text with empty stream info.
                    if (hasDifferentHtml(item.uri)) {
                        // currentItem stays set while the fetch runs, so onSaveInstanceState can
                        // save it and the fetch restarts after recreation.
                        currentItem = item;
                        StreamInfoTask.ItemListener listener = new Radio87549StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // The task is stored before execute so that cancelling the progress dialog
                        // can stop it.
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        // This path still goes through showTrackInfo, which removes the progress
                        // dialog and clears infoTask and currentItem.
                        showTrackInfo(item, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    currentItem = item;
                    TrackInfoCallback listener = new Radio87549TrackInfoListener(this, item);
                    // An asset path gets the playlist folder prepended when one is set. For
                    // example, folder "audio" and uri "a.mp3" become "audio/a.mp3". If openFd
                    // fails, the fetch state is cleared and the item's own text is shown with
                    // blank tags.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio87549/radio_playlist_444400_278432_87549";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException subclass when the asset is missing or
                            // stored compressed in the package, and that lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            currentItem = null;
                            if (handler != null) {
                                // Posting defers the fallback until onPrepareDialog has returned,
                                // so the progress dialog is removed only after its preparation is
                                // complete.
                                handler.post(new Radio87549TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        // Any other item is read from its uri by MetadataTask, with the same
                        // listener as the asset path.
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to fetch, for example after recreation without a running fetch, the
                // progress dialog is taken down again and the failure is reported.
                if (handler != null) {
                    handler.post(new Radio87549TrackInfoError(this));
                }
            }
        }
    }

    private boolean hasDifferentHtml(String html) {
        // Example: with lastBadHtml null, any non-null uri counts as different. A uri equal to
        // lastBadHtml does not, and neither does a null uri.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * emptyStreamInfo is compared by identity and means "no station data". With data, the station
     * name follows the item title after a blank line, e.g. "Title", blank, "Station". The listener
     * figures make up five separate lines.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch fields are cleared at once on the calling thread. All field and dialog changes
        // run later on the main thread through the handler.
        infoTask = null;
        currentItem = null;
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                String shoutcast = "";
                if (info != null && info != StreamInfo.emptyStreamInfo()) {
                    // line.separator is "\n" on Android, so the blocks are separated by plain
                    // newlines.
                    String line = System.getProperty("line.separator");
                    // The stream's song title is appended only when non-empty. Each listener
                    // figure goes through a formatted string resource: for example,
                    // currentListeners and uniqueListeners fill the two arguments of
                    // metadata_current_listeners.
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + line + line + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero online value counts as online.
                    shoutcast =
                        getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                        line + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        line + getString(R.string.metadata_max_listeners, info.maxListeners) +
                        line + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                // Stream items never have artist, album or year on this path, so those are always
                // blanked.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                hasDifferentHtml(item.uri);
            }
        });
    }

    /**
     * The keys here must match the ones read in onCreate. GettingTrackInfo is written only while a
     * fetch runs. A missing key restores currentItem as null, so no fetch restarts.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (currentItem != null) outstate.putParcelable("GettingTrackInfo", currentItem);
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        // refreshSpinning is saved under StartProgressWhenActionReady and refreshNeeded under
        // NeedRefreshAction. onCreate reads the same keys, so the two lists must stay in step.
        outstate.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outstate.putBoolean("NeedRefreshAction", refreshNeeded);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All custom fields come back in onCreate. super restores the view hierarchy and the
        // managed dialogs, and that restore is what prepares the dialogs again.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id encodes the action and the item id encodes the track index;
     * onContextItemSelected reads both back. The numbers 1, 2, 3, 4 and 6 must match the cases
     * there. An invalid index adds no entries at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            // A null item still gets the generic header and any sound or share entries, but no
            // track info entry.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. setAsSound refuses a ringtone without
            // one as well.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        // The track plays and the Play event is logged whether or not playTrack finds an item at
        // the index.
        playTrack(index);
        getAnalyticsEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87549");
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". If isShareable
     * is true, a space and the uri follow. With no title, the uri alone is used. The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String descriptor = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String titleText = item.title;
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                // Example: title "Song" with only album "B" gives "Song (B)". With no artist,
                // album or year, the result is just "Song".
                boolean appendArtistName = artistName != null && artistName.length() > 0;
                boolean appendAlbumName = albumName != null && albumName.length() > 0;
                boolean appendYear = year != null && year.length() > 0;
                if (appendArtistName || appendAlbumName || appendYear) {
                    descriptor = titleText + " (";
                    if (appendArtistName) {
                        descriptor += artistName;
                        if (appendAlbumName) {
                            descriptor += ", " + albumName;
                        }
                        if (appendYear) {
                            descriptor += ", " + year;
                        }
                    } else if (appendAlbumName) {
                        descriptor += albumName;
                        if (appendYear) {
                            descriptor += ", " + year;
                        }
                    } else if (appendYear) {
                        descriptor += year;
                    }
                    descriptor += ")";
                } else {
                    descriptor = titleText;
                }
                if (item.isShareable()) {
                    if (descriptor.length() > 0) descriptor += " ";
                    descriptor += item.uri;
                }
            } else {
                // With neither title nor uri, the descriptor stays empty and listening_to is
                // formatted around an empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    descriptor = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, descriptor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu. -1 is not a track and goes to
        // super.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        // Every handled case returns true, even when its flag is off or its checks fail, so those
        // selections never reach super.
        switch(item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. The storage permission is handled
                    // afterwards by setSoundOrRequestPermission.
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(RINGTONE_REQUEST, index);
                    } else {
                        requestSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                return true;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(NOTIFICATION_REQUEST, index);
                    } else {
                        requestSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                return true;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(ALARM_REQUEST, index);
                    } else {
                        requestSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                return true;
            case 4: { // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            // ACTION_SEND with text/plain lets the user choose any app that
                            // accepts shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 6: { // Show Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // currentItem is set before showDialog because the progress dialog's
                        // onPrepareDialog reads it to start the fetch and reports a failure when
                        // it is null.
                        currentItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }
            case 11: { // Cache and Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be cached. Others fall
                    // through, and the selection is still reported as handled.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own fresh request code. Two getService calls
                        // with equal intents and the same code would yield the same PendingIntent,
                        // so one track's cached playback could replace another's.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, player type 3, the playlist id, the
                        // manager's action prefix, the title when non-empty, and a PendingIntent
                        // that starts the manager's load of Radio87549_playlist.json.
                        Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (playlist != null) intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87549_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        Intent playlistManagerLoadIntent = Radio87549_PlaylistManager.createLoadIntent(this, "Radio87549_playlist.json");
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistManagerLoadIntent, 0));
                        PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playbackIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            // With the cache service bound, the item is queued directly. Otherwise
                            // a download intent starts the service, and the same PendingIntent
                            // plays the track once it is cached.
                            audioCacheService.startDownload(audioItem.uri, false, true, playbackIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", playbackIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87549");
                    }
                }
                return true;
            }
            case 12: { // Cache without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A bound cache service is asked directly. Otherwise a DOWNLOAD intent
                            // with AUTOPLAY false starts the service, so the file is cached
                            // without playback.
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: { // Cancel Download
                // Cancelling needs a bound cache service, and without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14: // Play
            case 15: // Resume Playing
                // Play and Resume both go through playTrack, which selects the row and sends the
                // PLAY intent.
                playTrack(index);
                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87549");
                return true;
            case 16: // Pause
                // Pause and Stop act only when the service plays this playlist and the chosen row
                // is its current track. Otherwise they do nothing but still report the selection
                // as handled.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18: { // Stop Downloading
                // Progress 0 on the track's uri resets its cache entry. If this playlist's current
                // track is the one, its player is released first.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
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
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: { // Delete Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // As with caching, a bound service is called directly and an unbound
                            // one is reached with a DELETE intent that names the uri.
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The refresh item survives only when refreshNeeded. Otherwise refreshItem is set to null so
     * the animation methods do not touch a removed item.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spin asked for before the menu existed starts now that refreshItem is set.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu (mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView scrolls back to the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87549");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when there is a playlist. Without one
                // they go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                // The service's track title is used unless it is the no_track placeholder. Without
                // a service track, the playlist's current item is described. The app name is the
                // last fallback.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A shareable current item adds its uri after a space, or the uri stands alone
                    // when no title text was used.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so super is also called after the mode
                // has been set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The options-menu stop sends the service's stop action even when the service
                // plays another playlist.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // The service receives this playlist and its current index, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    // Player type 3 travels in the intent as well as being set on the service.
                    startService(intent);
                    getAnalyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87549");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is not playing this playlist, only the local index moves and
                // the list is redrawn.
                if (isPlaylistActive()) {
                    // isPlaylistActive has already shown audioService to be non-null, so the
                    // service's previous action can be used here.
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The indicator flips between SEQUENTIAL and SHUFFLE and shows a toast with the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist it counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Once the delayed load is signalled, the banner is attached again to the same tile as in
        // onCreate.
        LinearLayout adTile = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adTile);
    }

    /**
     * The fetch is cancelled so its listener does not post work for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        currentItem = null;
        // Stopping the blinker ends ticks that would keep toggling currentTimeView after
        // destruction.
        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains state. onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Brings each playlist entry's cache state into line with the network and playback. Pinned
     * entries are unpinned unless Wi-Fi is up and the file exists. Downloaded entries are pinned
     * under those same conditions, or reset to NONE otherwise. Queued entries start downloading
     * when connected. Stale PLAYING or STREAMING marks become STOPPED. isCancelled is checked
     * before each track.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist, services and recycler the task reads. It must be assigned
         * before execute, since doInBackground reads owner.playlist first.
         */
        Radio87549 owner;

        @Override
        protected final Object doInBackground(Object[] argv) {
            Playlist ownerPlaylist = owner.playlist;
            boolean listUpdated = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Network state is sampled once per run, so every track in a pass is judged by the
                // same Wi-Fi and connection values.
                boolean hasWifi = NetworkState.isWifi();
                boolean hasConnection = NetworkState.isAvailable();
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, empty() stands in for the current
                    // item in the isSameAs test below.
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // Only tracks with a cache entry have their pin and download state
                        // adjusted. The playback marks further down apply to the current track
                        // even without an entry.
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (!(hasWifi && owner.isCacheFileAvailable(cacheItem.fileName))) {
                                    // Cache is not usable.
                                    owner.audioCacheService.setFlag(uri, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasWifi && owner.isCacheFileAvailable(cacheItem.fileName)) {
                                    // Cache is usable.
                                    owner.audioCacheService.setFlag(uri, true);
                                } else {
                                    // Cache is not usable.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                listUpdated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Example: a QUEUED, downloadable track that is not a live stream is
                            // queued again once any connection exists. Without a connection it
                            // stays QUEUED.
                            if (hasConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentTrack)) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                listUpdated = true;
                            }
                        }
                        // The current track's mark comes from the service. While playing it is
                        // STREAMING or PLAYING, chosen by isStreaming, and while paused it is
                        // PAUSED.
                        if (playlistActive && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // state and does not mark the list as updated.
                                if (!owner.audioService.isPaused()) continue;
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            listUpdated = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and downloaded checks run. No
                    // playback states are touched.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (hasWifi && owner.isCacheFileAvailable(cacheItem.fileName)) continue;
                                owner.audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (hasWifi && owner.isCacheFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            listUpdated = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The flag is boxed because this raw AsyncTask returns Object, and onPostExecute
            // unboxes it.
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean listUpdated = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && listUpdated && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation.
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

    private void setCurrentTimeText(String time) {
        // Looked up once and cached. The blinker and progressRunnable act on this same cached
        // view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The local index is set first so the list follows the choice even when the service is absent.
     * The method returns early when the adapter has no item at that index or no service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter, so the index must have a row there for playback to
        // start.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) return;
        // The service gets this playlist each time before the PLAY intent names the index, so the
        // index refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
        startService(intent);
        // Nulling the view makes updatePlaybackUi write the new track title.
        trackTitleView = null;
        // If not yet bound, the play intent also serves as the bind intent, and
        // serviceBindRequested stops onStart from binding a second time.
        if (serviceBound == false) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds another playlist object that does not match the new one, the
        // service keeps its playlist. The current track is found by item first, then by uri. The
        // index is applied only when valid, and the service's playback state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service holds this activity's current playlist object, no index is
                // carried over and only the playback state is copied.
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // Example: service index 5 is kept when item 5 of the service's playlist is
                    // its current item. Otherwise the current item is searched for in the new
                    // playlist, first by item and then by uri, and -1 results if neither matches.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode goes to the service, the local playlist and the shared preferences under
     * REPEAT_MODE. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so a renamed RepeatMode constant would no longer match
                // saved values.
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the local and the service playlist get the mode, since they can be different objects.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by the ShuffleMode name under PLAYLIST_MODE, in the same preferences file
                // as the repeat mode.
                editor.putString(PLAY_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the earlier one.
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

    private final static String PLAY_MODE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist's mode wins, then the service's. SEQUENTIAL is used when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) return playlist.shuffleMode;
            else if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getPlaylistPreferences() {
        // A named file shared by every activity that uses the same name, unlike getPreferences in
        // savePlaybackState, which is private to this activity class.
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * On load or expansion, the manager's last playlist replaces the local one, with repeat set
     * to OFF and the current shuffle mode. It is then synced to the service and shown. Only a load
     * also saves it again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean resume = false;
            if ("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resume is decided before playlist is replaced below. The service's playlist is
                // compared with the playlist this activity held until now. Moving this check after
                // the assignment would compare against the newly loaded playlist instead.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resume = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Radio87549_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A load saves the playlist again with repeat OFF and the current shuffle mode
                    // applied.
                    savePlaylist();
                    if (resume) {
                        // When resume holds, the service is handed the new playlist even if
                        // syncServicePlaylist left its own in place.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service already paused on this playlist makes the time blink, as after
                        // a connect.
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with the loaded case, resume is decided against the old local playlist before
                // the last one replaces it.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resume = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Radio87549_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save follows here because expandPlaylist already asked the manager to
                    // save after expanding.
                    refreshPlaylistView();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev278432.app444400.Radio87549.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // define. Only an expansion error stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status for a different playlist is ignored.
            if (!isPlaylistActive()) return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must be a PlaybackState name. Enum.valueOf
                // throws NullPointerException on null and IllegalArgumentException on an unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the pause button and the new title at once and
                            // resets the elapsed time to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progress updates for
                        // the playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so each row's playback state stays
                // current.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, with 0 when the extra is missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any new text is blanked
                // unless the placeholder is already shown.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (error != null) setTrackTitle(error);
            }
        }
    }

}
