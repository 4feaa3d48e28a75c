/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending play, pause, stop, next and previous intents to
 * a bound AudioService. Radio87702_PlaylistManager does the playlist loading, expanding and
 * saving. Its results arrive as local broadcasts, and the playlist objects pass through its static
 * current-playlist slot. AudioService reports its state through local broadcasts too, and these
 * update the title, time text, seek bar, play and pause buttons and a blinking paused indicator.
 * Services are bound and receivers registered in onStart and released in onStop, so code must
 * allow audioService, audioCacheService and playlist to be null. Per-track context actions ask for
 * write-settings and storage permission before SetRingtoneService runs, and track info is fetched
 * by an async task behind a progress dialog, then shown in a dialog whose contents survive
 * recreation through the instance state.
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
 * The activity handles the control buttons' clicks itself and is passed to PlaylistAdapter in
 * updatePlaylistAdapter for row clicks and context menus. The code checks audioService,
 * audioCacheService and playlist for null before use, because each can be missing between
 * onCreate, the service connections and the playlist broadcasts.
 */
public class Radio87702 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These are context menu group ids. They are set in onCreateTrackMenu and switched on
     * in onContextItemSelected, so the values must stay distinct from each other.
     */
    private static final int TRACK_ACTION_RING_TONE      = 0x01;
    private static final int TRACK_ACTION_NOTIFICATION   = 0x02;
    private static final int TRACK_ACTION_ALARM          = 0x03;
    private static final int TRACK_ACTION_SHARE          = 0x04;
    private static final int TRACK_ACTION_SHOW_INFO      = 0x06;
    /**
     * onCreateTrackMenu does not add these groups; only onContextItemSelected switches on them.
     * They share that switch with the TRACK_ACTION_* ids, so 0x0b to 0x13 must not overlap 0x01 to
     * 0x06.
     */
    private static final int PLAYER_TRACK_ACTION_PLAY = 0x000b;
    private static final int PLAYER_TRACK_ACTION_DOWNLOAD = 0x000c;
    private static final int PLAYER_TRACK_ACTION_CANCEL_DOWNLOAD = 0x000d;
    private static final int PLAYER_TRACK_ACTION_PLAY_TRACK = 0x000e;
    private static final int PLAYER_TRACK_ACTION_PLAY_TRACK_FROM_CONTEXT = 0x000f;
    private static final int PLAYER_TRACK_ACTION_PLAYER_PAUSE = 0x0010;
    private static final int PLAYER_TRACK_ACTION_PLAYER_STOP = 0x0011;
    private static final int PLAYER_TRACK_ACTION_PLAYER_REMOVE = 0x0012;
    private static final int PLAYER_TRACK_ACTION_DELETE = 0x0013;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * refills it on every showDialog call. That is where the track info lookup actually starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A key written in one must be read
     * back under the same name in the other, or the value is silently lost on rotation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Under this key the bundle holds the AudioItem parcel of a track info lookup still in flight,
     * not a flag. onCreate treats its presence as a sign that track info was being fetched.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * These keys carry the track info dialog's fields and its scroll offset, so a recreated dialog
     * shows the same text at the same place.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * These three flags restore the refresh spinner request, whether the refresh menu item is
     * kept, and whether the playlist comes from the playlist manager rather than from resource
     * arrays.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The first three values serve both as runtime permission request codes and as
     * permissionRequestCode values naming the ringtone type to set. REQUEST_WRITE_SETTINGS is used
     * only as an activity-result code for the system write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * When the cache service connects, the first name goes to requestMerge and the second to
     * switchCache, in that order.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_SERVICE_DOWNLOAD_FILENAME = "Radio87702_cache.dat";
    /**
     * The one file name the playlist manager gets for loading, saving and expanding this screen's
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio87702_playlist.json";

    /**
     * Used as the playlist folder for built and expanded playlists. onPrepareDialog also uses it
     * as the asset folder when no playlist exists.
     */
    private static final String PLAYLIST_NAME = "Radio87702/radio_playlist_444400_278432_87702";

    /**
     * Playlist shown by the adapter. It is built in onCreate for non-expandable lists. It may
     * later be replaced by the service's own instance in onServiceConnected, or by the manager's
     * playlist in PlaylistManagerReceiver, so other code must not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was not found. It is
     * saved in the instance state and restored in onCreate.
     */
    private String statusText;
    private TrackInfoLoader adController;
    /**
     * These views are looked up lazily. onStop and playTrack set some of them back to null so that
     * the next refresh finds them again and, in the case of the title, rewrites it.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Non-null only while the options menu holds a refresh item. updateRefreshItem and
     * hideRefreshItem use it to swap in and out the progress action view.
     */
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and the share
     * text uses it to name the app when nothing else is available.
     */
    int defaultIconRes = -1;
    /**
     * Together these remember which ringtone type and track wait for a permission result. -1 in
     * both means nothing is pending. Every refusal, cancel or completed grant resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so repeated mode changes update the same toast's text.
     */
    private Toast toast = null;
    /**
     * Set when a refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * sees it and calls updateRefreshItem once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested keeps onStart from
     * binding again while a bind is still pending. onStop clears both only when the connection had
     * completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * needRefresh decides whether the refresh menu item stays. playlistExpandable decides whether
     * the playlist is loaded and expanded through the playlist manager instead of being built from
     * resource arrays.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * With these initial values, onCreateTrackMenu adds the share entry but not the ringtone,
     * notification or alarm entries, and the matching onContextItemSelected cases do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;
    /**
     * True on a fresh launch that did not come from a notification. onServiceConnected or
     * updatePlaylistAdapter, whichever first sees both a playlist and the service, consumes it and
     * clears it, so the first track auto-plays at most once.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Contents of the track info dialog. showTrackInfo or TrackInfoListener fills them,
     * onPrepareDialog reads them, and the instance state carries them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Created in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog and onSaveInstanceState
     * reach the dialog's child views through it.
     */
    private View trackInfoView;
    /**
     * Toggled by the blink runnable on each tick. It is applied before it flips, so a first tick
     * with false hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread. The
     * track info callbacks post their UI work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Non-null while a track info lookup is wanted or running. showTrackInfo, the listeners, the
     * progress dialog's cancel and onDestroy clear it.
     */
    AudioItem currentItem;
    /**
     * The running track info task. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info lookup returned null. isNewBadHtml compares against
     * it so that the same stream is not fetched again after a failure. Example: a failed lookup
     * stores "s1", and the next request for "s1" goes straight to showTrackInfo with empty stream
     * info.
     */
    volatile String lastBadHtml;

    /**
     * Static, so every instance shares one checker. isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private static boolean featureEnabled = true;
    private int displayRotation = -1;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs once the bound AudioService is reachable. When the service holds no playlist,
            // or an empty one, this activity's playlist is handed to it. When the service already
            // holds the same playlist, the service's object is adopted instead, so both sides
            // share one instance and one current index. A pending auto-play is then started if
            // the service is stopped, or paused on another playlist, and the request is cleared so
            // it fires only once.
            Radio87702.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // If the service is already paused on this playlist, the time text resumes blinking,
            // because no STATE_CHANGED broadcast will come to start it.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure the AudioService knows about our playlist.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // The audio service has no playlist or an empty one.
                    audioService.setPlaylist(playlist);
                    // The value 3 also goes out as the PLAYER_TYPE extra in onStart and elsewhere,
                    // so the field and the extras must stay in step when changed.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    // Take over the AudioService's playlist and update the adapter.
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Since && binds tighter than ||, mayPlay is stopped || (paused &&
                // !playingThisPlaylist). Paused on this playlist gives false, so an auto-play does
                // not override a track the user paused here. Paused on another playlist gives
                // true.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
                // An explicit AutoPlayTrack index wins over autoPlayFirst. Both are cleared here
                // even when mayPlay is false, and the early return skips the autoPlayFirst branch.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio87702.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The merge request comes before switchCache so that the older cache file is merged
            // before the service moves to this screen's own download file.
            audioCacheService.requestMerge(AUDIO_CACHE_FILENAME);
            audioCacheService.switchCache(CACHE_SERVICE_DOWNLOAD_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            adController = null;
        }

    };

    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each tick flips the time text's visibility. The Paused broadcast starts the timer, and
     * Playing, Stopped and Preparing stop it and force the text visible, so it does not stay
     * hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Updates the seek bar and time text from the service's position and reschedules itself every
     * 1000 ms only while the service reports playing. Pause or stop therefore ends the loop
     * without removing the callback. It posts on the seek bar when one exists and otherwise on the
     * time view, which is why onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the time reads
                    // 0:00 instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * From the "AutoPlayTrack" intent extra, read only when there is no saved state, so rotating
     * does not replay the track. -1 means none. It is consumed in onServiceConnected or
     * updatePlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in
     * milliseconds: onCreate passes 0 or one day (1000 × 60 × 60 × 24 = 86,400,000), and onRestart
     * passes one day. PlaylistManagerReceiver handles the outcome.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.action.LOAD",
                null,
                this,
                Radio87702_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which switches on the button id. The cancel listener covers
     * closing the dialog without a button, such as with the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saves the request code and track first, because the grant arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. If the permission is missing it
     * shows a rationale dialog or asks the system directly. If it is already granted, it sets the
     * sound at once and clears the pending pair.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if the Storage permission has already been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Storage permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale case runs when the user has refused before. Only OK goes on to the
                // system request, and every other outcome drops the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter. Both hold the
                                        // same code, because it was stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Radio87702.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage permission has been granted
            switch (requestCode) {
                // Codes other than these three set nothing, but the pending pair is still cleared
                // below.
                case REQUEST_SET_RINGTONE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package. The answer comes
     * back in onActivityResult under REQUEST_WRITE_SETTINGS, which then continues to the storage
     * step with the saved code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the system screen toggles
                                // write access for this app.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A null TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE is treated as lacking a phone, and that blocks the ringtone entry and
     * ringtone type.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failed check shows a long toast naming the sound type where that applies.
     * Only when all pass does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsRingtone(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // toast instead of an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, and then
     * appends the URI when the item is shareable. With no title it uses the URI alone. The result
     * is wrapped in the listening_to string. Example: title "Song", no artist, album "A", year
     * "1999" gives "Song (A, 1999)". Title "Song" with only year "2001" gives "Song (2001)".
     */
    private String getListeningToText(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only if at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // The title is non-empty at this point, so the space always goes in before the
                // URI.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                // The fallback when the title is missing or empty: the URI is used if present,
                // otherwise the text stays empty before wrapping.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public final void onItemClick(int position) {

        // A negative position, such as RecyclerView.NO_POSITION, means the row is no longer bound
        // to a position, so nothing plays.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87702");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName( int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        if (id == -1) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87702_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. If the options menu has not
     * been created yet, it records the wish in startProgressWhenReady so onCreateOptionsMenu can
     * apply it later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the plain refresh icon. It also cancels any spinner
     * request still waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist only when the manager is not already saving, so two save
        // requests do not overlap.
        if (playlistExpandable && !Radio87702_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only after a completed connection. The bind-requested flag is reset with it so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Each receiver is set to null after unregistering, which is the signal onStart checks to
        // register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Setting the title view to null makes the next refreshPlayerUi rewrite the title, because
        // it only sets the title when this view is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The intent carries only the file name. The playlist itself goes to the manager through
     * setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.action.SAVE", null, this, Radio87702_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio87702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE, so the service is created if needed, and
     * binds the cache service if it is not bound. It registers the three local receivers and then
     * refreshes the controls from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still in progress from an earlier start is not
        // repeated.
        if (!serviceBound) {
            if (!serviceBindRequested) {

                serviceBindRequested = true;
                Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Unlike the audio service, there is no pending-bind flag here, so this binds whenever the
        // previous connection has not completed.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop nulls the fields, so
        // each start/stop pair holds one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses any audioService reference left from an earlier connection. The fresh connection
        // refreshes the controls again in onServiceConnected.
        refreshPlayerUi();
    }

    /**
     * Brings the controls in line with the service, but only when the service is playing this
     * playlist. The title is rewritten only when the title view field is null, the time shows the
     * position or 0:00, and the progress loop restarts if playing.
     */
    private void refreshPlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String time = "0:00";
                    if (seekPosition != -1) {
                        time = TimeFormatter.format(seekPosition);
                    }
                    setTimeText(time);
                    // The callback is removed before it is posted so repeated refreshes keep a
                    // single one-second loop instead of stacking several.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                // Runs even when there is no track, so the buttons follow the playing state in
                // both cases.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Saves the scroll position and current track each time the activity leaves the foreground,
     * before it can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * False when either side is null. Otherwise Playlist.isSamePlaylist decides, which lets two
     * different objects describing the same list count as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * A named preference file that stores REPEAT_MODE and PLAYLIST_MODE, apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
     * current index. updatePlaylistAdapter reads listIndex back to scroll there. Nothing is saved
     * when there is no layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // so 0 is stored instead of -1.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences is private to this activity. The repeat and shuffle modes go to the
            // named file from getAudioPreferences instead.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after pausing.
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress has a currentItem. onCreate uses its presence to mark that
        // track info was being fetched.
        if (currentItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, currentItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the open dialog, because the field only holds the
        // value set when the dialog was last filled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Sets up the views, restores saved state, reads auto-play requests from the intent and
     * chooses the playlist source. That source is a load already in progress, a new manager load
     * for expandable lists, or a playlist built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because onStart, which runs after onCreate, registers the
        // receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87702_activity_title);

        // Fills the controls area with the radio controls layout. NO_ID leaves the inflated view
        // without an id, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubbed = stub.inflate();
            if (stubbed == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and get this activity as their click listener. The null
        // checks let layouts that lack a button still work.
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

        // This lookup is not checked for null, so the layout must contain the recycler view.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = AppInfo.getAppNameResId(this);
        }

        // Only read below to decide autoPlayFirst.
        boolean fromNotification = false;
        // Set when track info was showing or being fetched before the restart.
        boolean showingOrGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingOrGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A non-null parcel means a lookup was interrupted by the restart. That counts as
            // getting track info, which forces a reload with maxAge 0 further down.
            currentItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (currentItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restoring the status text puts the last title back before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        }

        // Check if we were started from a notification.
        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play index is honoured only on a fresh start. A restored activity gets -1 so
            // a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from a notification plays the first track once a
        // playlist and the service are both available.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no second load is started. A fresh start still
        // works out expandability and whether to keep the refresh item, and a running expansion
        // brings back the spinner.
        if (Radio87702_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87702_track_types, R.array.Radio87702_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio87702_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            // Expandability depends on the track type and file arrays. An expandable list is
            // always loaded through the manager, so the refresh item is kept.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87702_track_types, R.array.Radio87702_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 0 when track info was showing or being fetched before the restart,
                // otherwise one day, 1000 × 60 × 60 × 24 = 86,400,000 ms.
                startPlaylistLoad(showingOrGettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // A fixed list is built at once from the file, title, description and type arrays.
                // Its id is the class name, which other playlists compared through isSamePlaylist
                // can match against.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_NAME;
                Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this,
                        R.array.Radio87702_track_files,
                        R.array.Radio87702_track_titles,
                        R.array.Radio87702_track_descriptions,
                        R.array.Radio87702_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode is read before playlist is assigned, so it comes from the
                // service if one is held, otherwise it is SEQUENTIAL.
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = getClass().getName();

                playlist = loadedBuilder.build();
                updatePlaylistAdapter();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored for later use.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colour from the toolbar theme, since no palette
        // swatch is known yet.
        applyToolbarTheme(-1);

    }


    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo so the dialog is not reopened after recreation.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            // The indeterminate progress dialog itself starts nothing. onPrepareDialog launches
            // the lookup each time this dialog is shown.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // builds a fresh one. Without a pending task the dialog closes and no
                        // state changes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            currentItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps refresh only when
     * needRefresh is true. refreshMenuItem is updated to match, so updateRefreshItem and
     * hideRefreshItem work on the current menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareShowAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied now, which also clears the
        // request.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            // Clearing the field ensures a stale item from an earlier menu is not touched after
            // refresh is removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // result true means handled here. Every false, including the shuffle items after they
        // apply their mode, passes the item on to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            // The repeat items need a playlist. Without one they are reported as unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The stop item starts the service with its stop action. Without a connected service
            // nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Prefers the service's now-playing text when a track is loaded and the text is not
            // the no_track placeholder, adding the URI when the item is shareable. Without a
            // service track it describes the playlist's current item. If both give nothing, the
            // app name is used.
            case R.id.share:
                // Figure out what the user is listening to.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Comparing with the no_track string keeps the "nothing playing" placeholder
                    // out of the shared text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningToText(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;

            // The scroll position is saved before the playlist is rebuilt, so
            // updatePlaylistAdapter can scroll back to it after the expansion.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87702");
                break;
            default:
                result = false;
                break;
        }

        // Unhandled items go to the superclass so its own menu entries still work.
        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which is the
     * pairing onContextItemSelected decodes. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // A missing item still gets a menu with the generic title, but without the info entry.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_ACTION_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. Notification and alarm entries only need their
        // flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(TRACK_ACTION_RING_TONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(TRACK_ACTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(TRACK_ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(TRACK_ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
        }


    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here. Every result still goes to the superclass
     * afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // Returning from the system screen continues the ringtone flow if access is now
            // granted and a request is still pending. Otherwise the pending pair is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The track comes from pendingTrackIndex, since the system result carries only the request
     * code. Both pending fields are cleared whatever the code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id carries the track index and the group id carries the action.
     * onCreateTrackMenu sets both, and the PLAYER_TRACK_ACTION_* groups arrive with the
     * same scheme. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        AudioItem audioItem = null;

        // The track index is the item id. A value of -1 marks an item not built with this scheme
        // and goes straight to the superclass.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            boolean logPlay = false;
            switch (menuItem.getGroupId()) {
                // The three sound actions first need write-settings access and then storage
                // permission. Only after both does setTrackAsRingtone run.
                case TRACK_ACTION_RING_TONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case TRACK_ACTION_NOTIFICATION: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                }
                case TRACK_ACTION_ALARM: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                }
                case TRACK_ACTION_SHARE: {
                    // A missing playlist or item gives a toast with the matching error instead of
                    // an empty share.
                    if (shareEnabled) {
                        audioItem = null;
                        String errorMessage = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem == null) {
                                errorMessage = getString(R.string.error_could_not_get_selected_item);
                            }

                        } else {
                            errorMessage = getString(R.string.error_no_playlist);
                        }

                        if (audioItem != null) {

                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconRes));
                            }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            startActivity(sendIntent);

                        } else {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Storing currentItem before showDialog matters, because onPrepareDialog reads it
                // to pick and start the lookup task.
                case TRACK_ACTION_SHOW_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            currentItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Plays a track by downloading it first with an auto-play PendingIntent that
                // starts the service on that track. Live streams and items that cannot be
                // downloaded fall through, do nothing and still count as handled.
                case PLAYER_TRACK_ACTION_PLAY: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Separate ids from IdGenerator give the auto-play and load
                            // PendingIntents distinct request codes, so the system does not treat
                            // them as the same PendingIntent.
                            final int alarmId = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent extraIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                            extraIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                            extraIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                extraIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                            }
                            extraIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87702_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                extraIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                            }

                            // The load intent rides inside the play intent, so the service can
                            // reload this playlist from PLAYLIST_FILENAME if it needs to.
                            Intent loadIntent = Radio87702_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            extraIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            final PendingIntent autoPlay = PendingIntent.getService(this,
                                    alarmId,
                                    extraIntent,
                                    0);
                            if (autoPlay != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an explicit DOWNLOAD intent carries the URI,
                                // the auto-play flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false,
                                            true,
                                            autoPlay);

                                } else {
                                    Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(intent);
                                }
                                logPlay = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returning here skips the analytics event, since nothing was
                                // started.
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playing it, using the direct call when bound and a
                // DOWNLOAD intent with AUTOPLAY false otherwise.
                case PLAYER_TRACK_ACTION_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. There is no intent fallback, so the
                // action does nothing while the service is not connected.
                case PLAYER_TRACK_ACTION_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play ids go through playTrack and are logged as a play.
                case PLAYER_TRACK_ACTION_PLAY_TRACK_FROM_CONTEXT:
                case PLAYER_TRACK_ACTION_PLAY_TRACK: {
                    playTrack(trackIndex);
                    logPlay = true;
                    break;
                }
                // Pause and stop only act on the row that is the current track of the playlist the
                // service is playing. A menu on any other row does nothing.
                case PLAYER_TRACK_ACTION_PLAYER_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case PLAYER_TRACK_ACTION_PLAYER_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case PLAYER_TRACK_ACTION_PLAYER_REMOVE: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the current track the player is reset before its cache progress is
                        // reset to 0. For any other row only the progress is reset, and only when
                        // the cache service is connected.
                        if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the track, using the direct call when bound and a
                // DELETE intent otherwise.
                case PLAYER_TRACK_ACTION_DELETE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Only the play actions set logPlay, so downloads, deletions and the sound actions
            // send no analytics event.
            if (logPlay) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87702");
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Handles the control ids. Play, pause and stop act only when the service is connected. Prev
     * and next move the service or, failing that, the local playlist. Shuffle and repeat step
     * through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so the index sent
                // refers to this list. With no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3));
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87702");
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves itself. Otherwise only the local
            // current index changes and the rows redraw, so the next play starts from there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports,
            // and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist it
            // starts from OFF and sets ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE. The
     * menu passes a null message, so only the toggle button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The load and expand handlers apply this value to each new playlist.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on this playlist and, separately, on the service's playlist, because the two
     * may be different objects. It stores the mode under PLAYLIST_MODE and shows a toast only when
     * a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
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

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)  {
            showToast(message);
        }
    }

    /**
     * The mode comes from the local playlist if there is one, then from the service, and otherwise
     * is SEQUENTIAL.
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
     * True for any non-null URI other than lastBadHtml, false for null. Example: with lastBadHtml
     * "s1", "s2" gives true and "s1" gives false.
     */
    private boolean isNewBadHtml(final String newHtml) {
        boolean isNew = (newHtml != null &&
                !newHtml.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

   /**
    * A null or empty message shows nothing. The single toast is created with empty text and then
    * given each message.
    */
   private void showToast(final String message) {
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

    private void setTrackTitle(final String trackTitle) {
        // statusText is recorded before the view lookup, so the text survives in the instance
        // state even if the view is missing.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The time view is looked up on first use and then cached, which lets the progress loop post
     * on it.
     */
    private void setTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * A swatch of -1 takes the primary colour of the theme named by toolbar_theme. If that
     * attribute does not resolve, the previous toolbarColor stays. The chosen colour tints the
     * play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarColor = swatchColor;
        }

        // The accent starts as the toolbar colour and is replaced by the theme's accent only when
        // the theme attribute resolves.
        toolbarAccentColor = toolbarColor;
        int navViewThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (navViewThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, navViewThemeId), toolbarColor);
        }

        // SRC_IN replaces the icon's colour with toolbarColor while keeping its shape.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int checkColor) {
        // Only a real swatch colours the controls background. checkColor, which may be -1, then
        // decides the tint through applyToolbarTheme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(checkColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any track info task and stops the blink timer before the views go away, and drops
     * the service reference, which onStop leaves in place.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        currentItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists on return from stopped, it re-expands if the last status was EXPANDED
     * and reloads with a one-day maxAge if it was SAVED. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus status = Radio87702_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
                final long oneDay = (1000 * 60 * 60 * 24);
                startPlaylistLoad(oneDay);
            }
        }
    }

    /**
     * For the info dialog, fills the title and shows or hides each section from the stored fields.
     * For the progress dialog, starts the lookup task suited to currentItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // The rows are filled only while showingTrackInfo is true. Otherwise the dialog keeps
            // whatever its views held before.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }

                    // Artist, album, year, shoutcast and description each have a heading, a
                    // divider line and a text view. All three are hidden together when the value
                    // is null or empty, so no empty heading remains.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Description is last and the longest. The saved scroll offset is
                            // restored only when it is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the new text has been laid out.
                                // ScrollView.scrollTo clamps to the current content, so an
                                // immediate call could cut the restored offset short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the lookup by item kind. A live stream uses StreamInfoTask unless its last
            // lookup failed, an asset uses AssetInfoTask on an opened file descriptor, and
            // anything else uses MetadataTask on the URI. pendingTask is set before execute so a
            // cancel can reach it.
            case DIALOG_GETTING_TRACK_INFO: {
                if (currentItem != null) {
                    final AudioItem audioItem = currentItem;
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose previous lookup failed skips the network and shows its
                        // basic info with the empty stream info.
                        if (isNewBadHtml(audioItem.uri)) {
                            currentItem = audioItem;
                            final StreamInfoListener listener = new StreamInfoListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        currentItem = audioItem;

                        final TrackInfoListener listener = new TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String audioFilename = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : PLAYLIST_NAME;
                                // Builds the asset path from folder and file name. Example: folder
                                // "music" and uri "track.mp3" give "music/track.mp3", and an empty
                                // or null folder gives "track.mp3" alone.
                                String filename = (audioFolder == null || "".equals(audioFolder)) ? audioFilename : audioFolder + "/" + audioFilename;
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // On an IOException the pending state is cleared and the dialog
                                // removal and error toast are posted, so they run after this
                                // preparation call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                currentItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio87702.this,
                                                    R.string.error_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the dialog is removed and a
                    // toast is shown, again posted to run after preparation.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio87702.this, R.string.error_track_info_task_no_track_object, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts an expansion in the playlist manager, passing the four resource array ids and asking
     * it to save afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED or an expansion
     * error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87702_PlaylistManager.class);
        // The manager gets, through setCurrentPlaylist, a playlist with this screen's folder,
        // modes and id but without the resource tracks, which the resource ids in the intent
        // describe.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio87702_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87702_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87702_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87702_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87702_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist, then scrolls
     * to the saved listIndex. After that it runs any pending auto-play, just as onServiceConnected
     * does, whichever of the two first has both a playlist and the service.
     */
    private void updatePlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created only once. Later calls swap its playlist so the RecyclerView
        // keeps its adapter.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87702);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play waits for both a playlist and the service. onServiceConnected retries it when
        // the service arrives later.
        if (playlist == null || audioService == null) {
            return;
        }
        // The index request wins over autoPlayFirst. This branch clears autoPlayTrack and then
        // reaches the line that clears autoPlayFirst too.
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Sets the current index on the playlist first, so the service, given that same object, starts
     * at pos. It then sends the play intent. Nothing is sent when the adapter or service is
     * missing or pos has no item, though the local index has already moved.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The adapter is not checked before the cast, so playlistView must already exist when this
        // runs.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", pos);
            startService(intent);
            // Setting the title view to null makes refreshPlayerUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // When not yet bound, the play intent is reused for binding, and onServiceConnected
            // then refreshes the controls. Otherwise they refresh at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns "radio" + "_event", which is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The banner is attached again when the delayed ad load fires, just as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Clears the lookup state on the calling thread, then on the main thread removes the progress
     * dialog, fills the info fields from the item and stream info, and opens the info dialog.
     * Artist, album and year are always blank for streams.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTask = null;
        currentItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty info is recognised by identity with StreamInfo.emptyStreamInfo(),
                    // the instance onPrepareDialog passes after a failed lookup. Any other
                    // StreamInfo is shown in full.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, a blank line, then
                        // the song title. Example: "Station" and "Tune" give "Station", an empty
                        // line, "Tune".
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new lookup always opens at the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Off the main thread, it matches each playlist track's cache entry against the files on disk
     * and the player's state, and returns whether anything changed so onPostExecute can redraw the
     * rows once. With no audio service it only checks the files.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changes = false;
            if (playlist != null && audioCacheService != null) {
                // Both conditions are read once before the loop, so every track in one run is
                // judged against the same storage and download state.
                final boolean cacheEnabled = NetworkState.isStorageAvailable();
                final boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, current is AudioItem.empty(),
                    // and isSameAs then decides currentTrack against that.
                    AudioItem current = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked before each track, so cancelling from onStop
                        // stops the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(current);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A pinned entry loses its flag when storage is unavailable, the
                                // file name is missing or empty, or the file no longer exists.
                                if (cacheItem.pinned) {
                                    boolean viable = (cacheEnabled &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!viable) {
                                        audioCacheService.setFlag(url, false);
                                        changes = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry becomes flagged if its file
                                    // exists, or goes back to NONE if not. Either way a change is
                                    // reported.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean viable = (cacheEnabled &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                        if (viable) {
                                            audioCacheService.setFlag(url, true);
                                        } else {
                                            audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is queued again only when downloads are allowed
                                // and the item is a downloadable non-live track.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !currentTrack) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }

                            }
                            // For the current track of this playlist, the cache state is set to
                            // STREAMING, PLAYING or PAUSED to match the player. A stopped player
                            // changes nothing here.
                            if (playingThisPlaylist) {
                                if (currentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changes = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean viable = (cacheEnabled &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!viable) {
                                        audioCacheService.setFlag(url, false);
                                        changes = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean viable = (cacheEnabled &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                        if (viable) {
                                            audioCacheService.setFlag(url, true);
                                        } else {
                                            audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changes);
        }

        /**
         * Rows are redrawn only when the task was not cancelled, something changed and the view
         * still exists.
         */
        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns a stream info result into UI work on uiHandler. A null result means failure. It stores
     * the URI in lastBadHtml, closes the progress dialog, clears the lookup state and shows an
     * error toast.
     */
    private class StreamInfoListener implements StreamInfoTask.ItemListener {

        private MivorioActivity activity;
        private AudioItem audioItem;

        public StreamInfoListener(MivorioActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamInfo(final StreamInfo result) {
            if (activity != null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result == null) {
                                // Remembering the URI makes the next info request for this stream
                                // skip the network, through isNewBadHtml.
                                lastBadHtml = audioItem.uri;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                currentItem = null;
                                pendingTask = null;
                                Toast.makeText(activity, R.string.error_get_stream_info, Toast.LENGTH_LONG).show();
                            } else {
                                showTrackInfo(audioItem, result);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onError(String url, int code) {
            // The null result that follows reports the failure.
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog and
     * either fills the info fields and shows the dialog or shows a short error toast for a null
     * result.
     */
    private class TrackInfoListener implements TrackInfoCallback {

        private MivorioActivity activity;
        private AudioItem audioItem;

        public TrackInfoListener(MivorioActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            if (activity != null) {
                // Clearing before posting means a save or rotation in between no longer records a
                // lookup in progress.
                pendingTask = null;
                currentItem = null;
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (result != null) {
                                trackInfoTitle = result.title;
                                trackInfoAlbum = result.album;
                                trackInfoArtist = result.artist;
                                trackInfoYear = result.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            } else {
                                Toast.makeText(activity,
                                        R.string.error_get_track_info,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is playing this
     * playlist. Broadcasts about other playlists are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter;

                // The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws for any other name and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing stops the blink and forces the time text visible, so it cannot stay
                    // hidden from a blink half-cycle.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets the seek bar and time to zero. It also clears the title
                    // unless the title is the no_track placeholder, which is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused starts the blinking that marks the paused time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Preparing shows the new track's title at once and resets the progress,
                    // before the first position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                }
                // Every state change redraws the rows, so their per-track indicators follow the
                // player.
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. The seek bar is updated only if
                // it has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Non-empty text while stopped blanks the title, unless the title is the no_track
                // placeholder. Empty or missing text becomes the no_track string. Example:
                // stopped, title "Song A" and new text "Song B" give "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. A missing message leaves the
                // title as it is.
                String errorString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
     * and is synced with the service. A failed load falls back to expanding, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We've been loaded from disk.
                boolean createPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // createPlayer is computed before playlist is replaced, so it compares the
                // service's playlist with the old local one. The modes are read before the swap
                // too, which takes the shuffle mode from the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist comes from the manager's static slot, not from the
                // broadcast. A null slot leaves everything as it was.
                Playlist loadedPlaylist = Radio87702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter update carries the service's current track over
                    // into the new object, so the rows show the right track.
                    syncPlaylists(playlist);
                    updatePlaylistAdapter();
                    // The loaded list is saved again at once, which goes through
                    // setCurrentPlaylist with this playlist.
                    savePlaylist();
                    // The service gets this playlist only if it had none or was on the same one,
                    // so playback of another playlist is left alone.
                    if (createPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We could not be loaded from disk.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without saving, since expandPlaylist already asked the
                // manager to save after expanding. The spinner is hidden even when no playlist
                // comes back.
                boolean createPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio87702_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updatePlaylistAdapter();
                    if (createPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We've been saved to disk.
                // Nothing to do.
            } else if ("net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error.
                final String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect here, which is hiding the spinner.
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands the playlist to the service. When the service holds a different object for the same
     * playlist, the current track is carried over first, and the playback state is copied when the
     * service has a playlist. If the service holds a different playlist, nothing is handed over.
     */
    private void syncPlaylists(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // The parameter shadows the field, so this compares the service's playlist with
                // the field. In both callers the field was just set to the same object as the
                // parameter.
                if (oldPlaylist != this.playlist) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Work out what the new track index should be.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list by item,
                    // then by URI. Example: old index 2 but the playing item now sits at 4, so
                    // indexOf gives 4.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // The track index may be stale; look the playing track up in the new playlist.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = playlist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only change the current track if the index is valid.
                    if (playlist.isValidIndex(currentIndex)) {
                        // An index that did not resolve, -1 or out of range, leaves the new
                        // playlist's own current index unchanged.
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes the service's state, so savePlaylistPosition later stores
                // the actual player state.
                playlist.playbackState = audioService.getState();
            }
            // This runs even when the service had no playlist, so the new list becomes the
            // service's playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

}
