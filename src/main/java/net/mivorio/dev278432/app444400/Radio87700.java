/*
 * Radio playlist screen that binds to AudioService for playback and AudioCacheService for
 * downloads in onStart, and releases both in onStop. The playlist is either built from resource
 * arrays at once or, when entries are expandable, delivered by Radio87700_PlaylistManager through
 * a local broadcast and passed through syncServicePlaylist and refreshList. Service broadcasts
 * drive the title, time, seek bar and play or pause buttons, and progressUpdater ticks the time
 * while playing. Track info uses two managed dialogs: preparing the progress dialog starts a
 * fetch, and its result fills the trackInfo fields before the info dialog opens.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Radio screen that lists the tracks of one playlist. Playback goes through AudioService and
 * downloads through AudioCacheService, both bound while the activity is started. The playlist is
 * either built straight from the Radio87700 resource arrays or loaded and expanded by
 * Radio87700_PlaylistManager. The manager's results come back as local broadcasts handled by
 * PlaylistManagerReceiver.
 */
public class Radio87700 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Interval in milliseconds between position refreshes. progressUpdater reposts itself with
     * this delay, so the time text updates once a second while playing.
     */
    private static final int MARQUEE_DELAY = 1000;

    /**
     * Named preferences file behind the no-argument getPreferences(), holding the shuffle and
     * repeat modes. The list scroll position is kept elsewhere, through
     * Activity.getPreferences(MODE_PRIVATE), so the two sets of values live in different files.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.AudioActivity";

    /**
     * Set as builder.folder in both places a playlist is built: from resources, and as the empty
     * playlist prepared for expansion.
     */
    private static final String PLAYLIST_PATH = "Radio87700/radio_playlist_444400_278432_87700";

    /**
     * The same file name goes to the playlist manager for load, save and expand. An expanded
     * playlist is therefore saved where the next load looks for it.
     */
    private static final String PLAYLIST_PERSISTENCE_FILEPATH = "Radio87700_playlist.json";
    /**
     * Keys in the PREFS_NAME file. setShuffleMode and setRepeatMode each store the enum constant's
     * name(), so the stored value is tied to the constant's spelling and not its ordinal.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; the two values must
     * stay distinct.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Id of the indeterminate progress dialog. Unlike the info dialog, preparing it does real work
     * by starting a fetch. Every showDialog with this id therefore launches a new request whenever
     * trackInfoItem is set.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Index and state file names, set on the cache service as soon as it connects.
     */
    private static final String INDEX_FILE = "audio_cache.dat";
    private static final String STATE_FILE = "Radio87700_cache.dat";

    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SET_RINGTONE_MODE_REQUEST = 50;
    /**
     * These three codes serve both as runtime-permission request codes and as the selector for the
     * ringtone type. They are used that way in checkStoragePermissionAndSet and
     * onRequestPermissionsResult; other codes are passed to super there.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    // Player type handed to the audio service for this radio activity
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Context menu group ids. A menu entry carries its action in the group id and the track
     * position in the item id. Only groups 1, 2, 3, 4 and 6 are added by onCreateTrackMenu.
     */
    private static final int CONTEXT_MENU_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ITEM = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ITEM = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK_ITEM = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_TRACK_ITEM = 17;
    private static final int CONTEXT_MENU_MOVE_TO_FRONT_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK_ITEM = 19;

    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the music_controls
     * layout.
     */
    private int toolbarColor;

    /**
     * Tracks the AudioCacheService binding. cacheConnection sets it when the binding arrives and
     * onStop clears it after unbinding. onStart binds only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * -1 means no theme color yet; onCreate replaces it with AppInfo.getAppNameResId.
     */
    int themeColor = -1;

    /**
     * Null until cacheConnection connects. While it is null, the download, delete and
     * download-and-play paths fall back to a start intent to AudioCacheService. Cancel needs the
     * bound instance, and so does the progress reset in move-to-front.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered with broadcastManager in onStart for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService, and unregistered in onStop. A null value means not registered, which is
     * what the onStart guard tests.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Request code and track position of a ringtone, notification or alarm request that is waiting
     * on a permission dialog, a permission prompt or the write-settings screen. -1 means nothing
     * is pending. Every path that finishes or abandons the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestAction = -1;

    /**
     * Text most recently passed to setTitleText: a title, an error message or an empty string. It
     * is written to the bundle as StatusText and restored in onCreate before the service connects.
     */
    private String statusText;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The list's playlist. onServiceConnected can swap in the service's instance when both are the
     * same playlist. The manager receiver replaces it with each loaded or expanded copy. It stays
     * null until one of those, or the resource build in onCreate, supplies it.
     */
    private Playlist playlist;

    /**
     * Starting value only; applyToolbarTheme overwrites it with a color derived from
     * nowPlayingColor.
     */
    private int toolbarAccentColor = -536870913;

    /**
     * Most code tests this field, not serviceBound, before calling the service. It is set in
     * onServiceConnected and nulled in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceStarted stops onStart from binding a second time before onServiceConnected sets
     * serviceBound. onStop clears both after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each of the three sound flags is checked twice. onCreateTrackMenu reads it to decide which
     * entries to add, and onContextItemSelected reads it again before any permission step starts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the same two places as the sound flags. Unlike them, it starts
     * true.
     */
    private boolean shareAllowed = true;

    /**
     * Affects only the options menu. True pins the share action with its icon; false removes the
     * action from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Both text views are looked up lazily. titleText also serves as a marker: syncPlayerState
     * fetches the now-playing title only while it is null, which is why onStop and playTrack set
     * it to null.
     */
    private TextView titleText;
    private TextView timeText;

    /**
     * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR, and unregistered in onStop. The controls therefore follow the
     * service only while the screen is started.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Taken in onCreate, before onStart registers the three receivers with it.
     * LocalBroadcastManager delivers only within this process, so only senders inside the app
     * reach these receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate. playTrack, onClick and several context actions call getAdapter on it
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays contain an expandable entry. It chooses between loading
     * through the manager and building in place. It also makes onRestart refresh and onStop save
     * through the manager. It is saved in the bundle, so a recreated screen keeps it without
     * recomputing.
     */
    private boolean playlistExpandable;

    /**
     * Background cache reconciliation pass. onStop cancels it and drops the reference, and the
     * pass checks isCancelled before each track, so it ends soon after a cancel.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the launching intent, -1 when none; autoPlayPending asks for track 0
     * instead. Whichever of onServiceConnected or refreshList first has both a playlist and the
     * service consumes these.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private ImageButton stopButton;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks an
     * instance carried over a configuration change.
     */
    private boolean retainedInstance;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track info dialog state. All of it is written to the instance bundle, so the dialog and any
     * pending fetch survive recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Marked volatile, so a value written on one thread is seen by isNewHtml on another. It is
     * saved to and restored from the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * The fetch behind the progress dialog, or null when none runs. onPrepareDialog sets it.
     * showTrackInfo, the asset failure path, the progress dialog's cancel and onDestroy clear it;
     * the last two cancel it first.
     */
    TrackInfoTask infoTask;
    /**
     * Refresh entry of the options menu, held only while needRefreshAction is true.
     * updateRefreshItem swaps in a progress view and hideRefreshProgress removes it. Null means
     * the menu does not exist yet or has no refresh entry, and the start is then deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set for every expandable playlist. onCreateOptionsMenu keeps the refresh entry only when it
     * is true. It is saved in the bundle with the other flags.
     */
    private boolean needRefreshAction;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog. It stays null until that
     * dialog is first built; onPrepareDialog and onSaveInstanceState both skip their work while it
     * is null.
     */
    private View trackInfoView;

    /**
     * Receives the AudioService binding. On connect it aligns the service's playlist with this
     * screen's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The instance comes through the binder's serviceReference. The null checks below
            // cover get() yielding null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // serviceBound stops onStart and playTrack from binding again while connected, and
            // tells onStop to unbind.
            serviceBound = true;
            // Done first, so title, time and buttons reflect a playback of this playlist that was
            // already running.
            syncPlayerState();
            if (audioService != null && isPlayingThisPlaylist())
            {
                // A paused playback of this playlist is shown by blinking the time text.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // start blinking
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // Read once here. setPlaylist below may replace the service's playlist, which is
                // why the auto-play check further down asks the service again.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist, with auto-play off
                // so nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // playerType and auto-play are always set together when this screen hands the
                    // service a playlist. The same pair appears in playTrack and in the pause,
                    // stop and move-to-front context actions.
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds this playlist, its instance is adopted, so
                    // the list shows the service's current index and state. A different playlist
                    // in the service is left alone and keeps playing.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared afterwards, so auto-play happens once, with the stopped-or-paused check
                // that refreshList applies.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // canAutoPlay example: a stopped service gives true, and a service paused on
                // another screen's playlist gives true. A service paused or playing on this
                // playlist gives false, so a track the user left paused here is not restarted.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playing automatically
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };


    /**
     * Cached by onCreate and updateControls. Exactly one of play and pause is visible at a time,
     * and updateControls chooses which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up only by the Stopped branch of the service receiver and cleared in onStop. While it
     * is null, progressUpdater and position broadcasts update only the time text.
     */
    private SeekBar seekBar;

    /**
     * Color of the play, pause and stop icons and of the title and time texts. applyToolbarTheme
     * sets it and derives toolbarAccentColor from it.
     */
    private int nowPlayingColor = -536870913;

    private Toast toast = null;

    /**
     * Receives the AudioCacheService binding and points the service at this screen's index and
     * state files before any cache call is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Both calls run on every connect, including the reconnect after each onStop and
            // onStart, so the service is pointed at this screen's files again each time.
            audioCacheService.requestMerge(INDEX_FILE);
            audioCacheService.switchCache(STATE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheStatus = null;
        }
    };

    private TrackInfoLoader cacheStatus;

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * Each tick flips the time text between visible and invisible. A stop can land on the
     * invisible phase, so every caller that stops the blinker sets the text back to VISIBLE.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {

        @Override
        public void run()
        {
            if (timeText != null)
            {
                // Example: with progressToggle false, a tick hides the text and sets the flag to
                // true, so the next tick shows it again. One visible-invisible cycle takes two
                // ticks of the BlinkTimer.
                timeText.setVisibility(progressToggle ? View.VISIBLE: View.INVISIBLE);
                progressToggle = !progressToggle;
            }
        }

    });
    private boolean progressToggle = false;
    /**
     * Created during construction, so its posts run on the thread that created the activity, the
     * main thread. showTrackInfo and the asset error path rely on that to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one item. It starts with the title, then adds artist, album and
     * year in parentheses, skipping empty ones, then the uri when the item asks to show it.
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without
     * a title the uri alone is used. With neither, or with a null item, an empty string goes into
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem current)
    {
        String nowPlayingText = "";
        if (current != null)
        {
            String title = current.title;
            if (title != null && title.length() > 0)
            {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: empty artist, album "B" and year "2001" give "Song (B, 2001)". Year
                // alone gives "Song (2001)", and artist with album gives "Song (A, B)". Present
                // fields are joined with a comma and a space in the order artist, album, year.
                String trackText = title;

                // The parentheses appear only when at least one of the three fields is non-empty,
                // so a bare title gets no "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText += " (";
                    if (hasArtist)
                    {
                        trackText += artist;

                        if (hasAlbum)
                        {
                            trackText += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackText += album;
                        if (hasYear)
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackText += year;
                    }

                    trackText += ")";
                }

                // A shareable item appends its uri after one space: "Song (A)" becomes "Song (A)",
                // a space, then the uri. An item that is not shareable never exposes its uri
                // through this text.
                if (current.isShareable())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }
                    trackText += current.uri;
                }

                nowPlayingText = trackText;
            }
            else
            {
                String uri = current.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = current.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request as pending. It then applies the request at once when storage permission
     * is held, or asks for the permission. requestCode picks the ringtone type and action is the
     * track position. A requestCode other than the three set codes applies nothing but still
     * clears the pending values.
     */
    private void checkStoragePermissionAndSet(int requestCode, int action)
    {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;
        // Only storage permission is checked here. Both paths into this method, the context menu
        // and onActivityResult, have already passed the write-settings step.
        int accessPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (accessPermission == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
            case SET_RINGTONE_REQUEST:
                setAsRingtoneOrSound(action, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST:
                setAsRingtoneOrSound(action, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST:
                setAsRingtoneOrSound(action, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The direct path finishes the request in place, so the pending values are cleared at
            // once and nothing later reuses this track index.
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
        else
        {
            // Check if we need to show a dialog for information
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When an explanation is due, a dialog explains first. Only its positive button leads
            // to the system prompt, which uses the stored pendingRequestCode. The negative button,
            // any other button and cancel all drop the request.
            if (rationale)
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The system prompt gets pendingRequestCode, stored at the top of this
                            // call. onRequestPermissionsResult therefore sees the same code and
                            // picks the same ringtone type.
                            ActivityCompat.requestPermissions(Radio87700.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            // After showing request, result is delivered to onRequestPermissionsResult
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestAction = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                    }
                });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, which reads the track from
                // pendingRequestAction.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist, with maxAgeMillis as the
     * maximum age. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String filePath = PLAYLIST_PERSISTENCE_FILEPATH;

        // The intent names Radio87700_PlaylistManager explicitly, so only that service receives
        // the LOAD action. The extras use the key names shared by all PlaylistManager intents.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.LOAD", null, this, Radio87700_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filePath);
        // Callers pass 0 while track info is being restored. Otherwise they pass 24 hours, from
        // onCreate, or from onRestart after a SAVED status.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // startService returns at once, so the list keeps its current content, possibly none,
        // until the answer arrives. A broadcast sent while the screen is stopped is not received,
        // because the receiver is unregistered then.
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The dialog is not kept in a field. The pending request fields are the only state that
        // ties it to the permission flow, and its buttons and cancel decide whether those fields
        // survive.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called with fetched info for item. It clears infoTask and trackInfoItem straight away, so a
     * state save from then on no longer records a fetch in progress. The dialog work is posted to
     * the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack. The scroll offset is reset because the content is new.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // setTrackInfo runs inside the posted runnable, so the fields it writes change
                    // on the main thread just before showDialog makes onPrepareDialog read them.
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. With stream info, the title gets the stream
     * title after a blank line: "Station" and "Live Show" give "Station", two line separators,
     * then "Live Show". The stream block holds five lines: status, current and unique listeners,
     * peak, maximum, and bitrate.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String shoutcast;
        // The empty info is recognised by reference, so only the shared emptyStreamInfo() instance
        // takes the else branch.
        if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo())
        {
            String newline = System.getProperty("line.separator");
            // Example: an empty song title leaves trackInfoTitle as item.title alone, with no
            // trailing blank lines. A non-empty one is stacked under the station title.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            // Example: online 1, current 12, unique 9, peak 40, max 100 and bitrate 128 give the
            // online status line, then each number placed in its metadata string. The five lines
            // are joined by the separator, with none after the last. An online value of 0 gives
            // the offline status line.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html)
    {
        // Example: lastBadHtml null and uri "x" give true. lastBadHtml "x" and uri "x" give false,
        // so onPrepareDialog opens that stream's dialog without fetching.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, then stores it in PREFS_NAME. commit() writes synchronously. A null or
     * empty message shows no toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Both playlists are set because the service may hold a separate instance of this
            // playlist. When the service holds a different playlist entirely, that playlist
            // receives the mode as well.
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE_PREF, newMode.name());
                // commit() writes to disk before returning, on the calling thread. For both the
                // onClick and options menu callers, that is the main thread.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Works like setShuffleMode, for the repeat mode. The service is updated through setRepeatMode
     * rather than by writing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            // With no playlist, only the service and the stored preference change. The repeat
            // button in onClick then starts its cycle from OFF again next time.
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_PREF, newRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Keeps play and pause mutually exclusive. Pause shows only when playing is true and the
     * service holds this playlist; otherwise play shows. The buttons are looked up lazily because
     * the fields can still be null.
     */
    private void updateControls(boolean playing)
    {
        // Toggle play and pause
        boolean playingThisStream = playing && isPlayingThisPlaylist();
        // play and pause are looked up here when the fields are still null, and the results are
        // cached for later calls.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisStream)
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
            if (playingThisStream)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package. The
     * return lands in onActivityResult under SET_RINGTONE_MODE_REQUEST, which continues with the
     * stored pending values. The package in the data URI must be this app's own.
     */
    private void requestWriteSettingsPermission(int requestCode, int action)
    {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // This settings screen exists only from API 23. canWriteSettings returns true
                    // below that level, so this dialog only ever appears on API 23 and up.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                    startActivityForResult(intent, SET_RINGTONE_MODE_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestAction = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        });
    }



    /**
     * One Toast is created and reused, so a new message replaces the text on screen instead of
     * queuing another. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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

    /**
     * Lazy lookup. This field survives onStop, unlike titleText and seekBar.
     */
    private void setTimeText(String text)
    {
        if (timeText == null)
        {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if (timeText != null)
        {
            timeText.setText(text);
        }
    }

    /**
     * themeColor -1 means the color is derived from the toolbar_theme attribute. If that attribute
     * is missing too, nowPlayingColor keeps its previous value. The accent color starts as that
     * color and is tinted when the attribute resolves. SRC_IN keeps each icon's shape and replaces
     * its color.
     */
    private void applyToolbarTheme(int themeColor)
    {
        if (themeColor != -1)
        {
            // Example: onToolbarSwatchReady passes its textColor, so the controls take the
            // swatch's text color. onCreate passes -1, so they take the primary color of
            // toolbar_theme.
            nowPlayingColor = themeColor;
        }
        else
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int extractedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                nowPlayingColor = extractedColor;
            }
        }
        toolbarAccentColor = nowPlayingColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // getAccentColor receives nowPlayingColor as its second argument. When toolbar_theme
            // resolves to 0, toolbarAccentColor just equals nowPlayingColor.
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), nowPlayingColor);
        }

        // These local lookups shadow the fields of the same names, so tinting works before those
        // fields are cached and leaves the fields untouched.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(nowPlayingColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(nowPlayingColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Hands one track, by index, to SetRingtoneService as ringtone, notification or alarm sound.
     * It refuses with a toast when external storage is not mounted, when the track is a live
     * stream, and for ringtones on devices without telephony. The service reports back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        AudioItem item = null;
        String state = Environment.getExternalStorageState();
        // Checked first, so a missing medium is reported before any playlist or item problem. Only
        // MEDIA_MOUNTED passes; MEDIA_MOUNTED_READ_ONLY is refused too.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    // An invalid position, such as -1 from a pending request already cleared,
                    // leaves item null and produces the error_could_not_get_selected_item toast
                    // below.
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // Live streams are refused with a message that names the chosen type.
                    // getRingtoneTypeName accepts the type because every caller passes one of the
                    // three RingtoneManager types.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // AudioItem is Parcelable, as its putParcelable into the instance bundle
                        // shows, so it travels as an extra beside playlist.folder and the type.
                        // The outcome arrives as a RINGTONE_SET or ERROR broadcast to
                        // setRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also records the text in statusText, which is saved in the bundle and compared with the
     * no_track text by the receivers.
     */
    private void setTitleText(String title)
    {
        statusText = title;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(title);
        }
    }

    /**
     * Makes position current, pushes this playlist to the service and starts playback with a play
     * intent. startService keeps the service alive independent of the binding. Nothing happens
     * when the adapter has no item at position or the service is not connected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The current index changes before the item lookup, so it stays changed even when the
            // lookup finds nothing and playback does not start.
            playlist.setCurrentIndex(position);
        }
        int currentTrack = position;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null)
        {
            // The item comes from the adapter. A null result ends the method here, with the
            // playlist's index already moved and nothing sent to the service.
            currentItem = adapter.getItem(currentTrack);
        }
        if (currentItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);

                // Built from the service's own play action and class, so the intent reaches the
                // same service this screen is bound to. TRACK_INDEX names the track to start.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", currentTrack);
                startService(playIntent);

                // Cleared on purpose. The next syncPlayerState only fills the title when this
                // field is null, so clearing it makes the new track's title get fetched from the
                // service.
                titleText = null;
                // When bound, syncPlayerState refreshes title, time and buttons now. When not
                // bound, the bind starts here and onServiceConnected performs the same sync once
                // the binding arrives.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    // bindService with BIND_AUTO_CREATE starts the service if not already running
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlayerState();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio87700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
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

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Starts a fresh expansion. An empty playlist with this screen's path, modes and id is
     * installed as the manager's current playlist, for the manager to fill. The resource array ids
     * and the file name go with the intent. SAVE_AFTER_EXPANDING makes the result land in the file
     * loadPlaylist reads. The refresh progress runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist()
    {
        // Kick off playlist expansion
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87700_PlaylistManager.class);

        // Create empty playlist for now. Will be populated by the broadcast receiver
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        // Repeat starts OFF on every playlist built here, and the manager receiver sets OFF again
        // on each loaded or expanded copy. A repeat choice therefore never survives a reload.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id used when building from resources.
        builder.id = getClass().getName();
        // Installed before startService, so the manager already holds the empty playlist, with
        // this screen's folder and id, when it handles the EXPAND action.
        Radio87700_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87700_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87700_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87700_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87700_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_PERSISTENCE_FILEPATH);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner now if the menu exists; otherwise it sets
        // startProgressWhenReady for onCreateOptionsMenu to replay.
        updateRefreshItem();
    }

    /**
     * Shows the current playlist. The adapter is created once; after that only its playlist is
     * swapped. The list then scrolls to the saved index, default 0. Pending auto-play starts only
     * when the service is stopped, or paused on another playlist, so a playback in progress is not
     * cut off. The auto-play fields are cleared either way.
     */
    private void refreshList()
    {
        // Returning early leaves autoPlayTrack and autoPlayPending armed, so onServiceConnected
        // can still consume them.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context and in both listener roles it
            // implements. Rows use the audio_list_row_radio87700 layout. playlist may still be
            // null at this point.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87700));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex comes from the activity's own preferences, written by savePreferences.
            // With no stored entry, as on first launch, the list scrolls to row 0.
            int lastListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // The service's playlist is read fresh here, because onServiceConnected may
                // already have handed it this screen's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // Start playing automatically
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * This is not Activity.getPreferences(int). It returns the named PREFS_NAME file holding
     * shuffle and repeat modes, while savePreferences and refreshList keep the list position in
     * the activity's own file.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode from the local playlist first, then the service, then SEQUENTIAL.
     * The PLAYLIST_MODE value that setShuffleMode stores is not read here. A playlist built in
     * onCreate before either source exists therefore starts SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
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
     * Saves the first fully visible row, along with the playback state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. Nothing is written when layoutManager is null.
     */
    private void savePreferences()
    {
        int lastListIndex = 0;
        if (layoutManager != null)
        {
            // Example: rows 3 to 9 on screen, with row 3 partly cut off, store 4, and refreshList
            // later scrolls back to row 4.
            lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastListIndex == RecyclerView.NO_POSITION)
            {
                lastListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", lastListIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously. This runs in onPause and before each manual
                    // refresh, so the position is on disk before an expanded playlist arrives.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the local playlist is missing; otherwise isSamePlaylist
     * against the service's playlist decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean match = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            match = playlist.isSamePlaylist(servicePlaylist);
        }
        return match;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
     * Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // canWrite reflects the toggle on the write-settings screen that
            // requestWriteSettingsPermission opens.
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
     * turns ringtones off.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a device without a phone radio that reports PHONE_TYPE_NONE gives false. That
        // hides the ringtone entry and makes setAsRingtoneOrSound refuse ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Transport buttons. Play, pause and stop do nothing until the service is connected. Prev and
     * next go to the service only when it holds this playlist. Otherwise they just move the local
     * current index and redraw the list, without playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this screen's playlist to the service first, so pressing play
                    // takes the service over from any other playlist it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to index 0 when there is no playlist.
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    // Logged only after a play intent was sent. Without a service, the click falls
                    // through and is neither logged nor acted on.
                    Analytics.logEvent("Radio", "Play", "Radio87700");
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause goes to the service whatever playlist it holds. The pause button
                    // itself is only visible while this playlist is playing.
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist is true only with a non-null audioService, so the service
                // calls in this branch always have an instance.
                if (isPlayingThisPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                    return;
                }
                else if (playlist != null)
                {
                    // Moves only the local index. The service keeps playing whatever it has, and
                    // the redraw shows the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                    return;
                }
                else if (playlist != null)
                {
                    // Advances the local index as a user press. The redraw shows the next row as
                    // current without starting it.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // getShuffleMode prefers the local playlist, so the toggle flips the mode this
                // screen holds. setShuffleMode then applies it to both playlists.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
                // always starts from OFF, and setRepeatMode then changes only the service and the
                // stored preference.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87700");
    }

    /**
     * Each entry carries the track position as item id and the action as group id. An invalid
     * index leaves the menu empty. Ringtone also needs telephony; notification, alarm and share
     * depend only on their flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int contextMenuTrack)
    {
        if (playlist != null && playlist.isValidIndex(contextMenuTrack))
        {
            AudioItem item = playlist.getItem(contextMenuTrack);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. The other entries depend only
                // on their flags, so a null item can still show sound and share entries under the
                // generic header.
                menu.add(CONTEXT_MENU_TRACK_INFO_ITEM, contextMenuTrack, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                // Example: ringtoneAllowed true on a device reporting PHONE_TYPE_NONE omits the
                // ringtone entry, while notification and alarm still appear if their flags allow.
                menu.add(CONTEXT_MENU_RINGTONE_ITEM, contextMenuTrack, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ITEM, contextMenuTrack, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND_ITEM, contextMenuTrack, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_SHARE_ITEM, contextMenuTrack, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the track position. A case that breaks without
     * acting still reaches the return true below, so items of known groups are always consumed.
     * Only unknown groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextMenuTrack = item.getItemId();
        if (contextMenuTrack != -1)
        {
            switch (item.getGroupId())
            {
            case CONTEXT_MENU_TRACK_INFO_ITEM:
                if (playlist != null)
                {
                    // The item id came from onCreateTrackMenu, which only builds entries for a
                    // valid index, so getItem is called here without its own isValidIndex check.
                    final AudioItem trackItem = playlist.getItem(contextMenuTrack);
                    if (trackItem != null)
                    {
                        boolean isStream = trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        // onPrepareDialog starts the fetch for trackInfoItem, so the field must be
                        // set before this call.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuTrack);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download, then play. A PendingIntent to the play action at this index
                        // goes to the cache service, to fire once the file is ready. It carries
                        // the playlist id, the manager's action prefix and a nested PendingIntent
                        // that reloads the saved playlist. Each PendingIntent gets its own request
                        // code from IdGenerator.next(), so neither matches an existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        // TRACK_INDEX and PLAYER_TYPE match what playTrack and onClick send, so
                        // the service starts this track the same way when the PendingIntent fires.
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", contextMenuTrack);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null)
                        {
                            // Both playlist builders in this class set the id to the activity
                            // class name, so it identifies this screen's playlist to the service.
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        // createLoadIntent uses the same file name as loadPlaylist and
                        // savePlaylist, so the nested load reads this screen's saved playlist.
                        Intent loadIntent = Radio87700_PlaylistManager.createLoadIntent(this, PLAYLIST_PERSISTENCE_FILEPATH);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // When the cache service is not bound, the same request goes out as a
                            // DOWNLOAD intent.
                            if (audioCacheService != null)
                            {
                                // A bound service takes the download directly with the autoplay
                                // PendingIntent. The fallback intent below carries the same uri,
                                // AUTOPLAY flag and PendingIntent to a service that is not bound.
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87700");
                            return true;
                        }
                        // Reached only when getService returned null. The event is still consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_TRACK_ITEM:
            case CONTEXT_MENU_RESUME_TRACK_ITEM:
                // Play and resume share one path. Both call playTrack with the chosen index, which
                // also hands this playlist to the service.
                playTrack(contextMenuTrack);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87700");
                return true;
            case CONTEXT_MENU_PAUSE_TRACK_ITEM:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when the service holds this playlist and the track
                    // is playable there. Otherwise the event is still consumed, with no effect.
                    boolean isPlayingThis = isCurrent && playlist.isCurrentIndex(contextMenuTrack);
                    // isCurrent guarantees the service holds this same playlist, so isCurrentIndex
                    // asks whether the chosen row is the one the service has current.
                    if (isPlayingThis)
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_STOP_TRACK_ITEM:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingThis = isCurrent && playlist.isCurrentIndex(contextMenuTrack);
                    if (isPlayingThis)
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_TRACK_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuTrack);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // With the service bound, the download is queued directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                                // service with the same uri. Live streams and items that are not
                                // downloadable fall through and are consumed without action.
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_TRACK_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuTrack);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deleting needs only the uri. The bound service is called when
                            // present; otherwise a DELETE intent goes to AudioCacheService. Unlike
                            // the download paths, live streams are not excluded.
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM:
                // Cancel has no intent fallback. While the cache service is unbound, the event
                // falls through to the closing return true and has no effect.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuTrack);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Progress 0 on the track's uri resets its cache entry. If the service is playing this
            // track, its player is released first. The list redraws only when something changed.
            case CONTEXT_MENU_MOVE_TO_FRONT_ITEM:
                {
                    boolean updated = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingThis = isCurrent && playlist.isCurrentIndex(contextMenuTrack);
                        if (isPlayingThis)
                        {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            // Release the playing track first
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(contextMenuTrack), 0);
                            }
                            updated = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                // When this track is not playing, only the cache progress is
                                // reset, and only a bound cache service counts as a change worth a
                                // redraw.
                                audioCacheService.updateProgress(playlist.getUri(contextMenuTrack), 0);
                                updated = true;
                            }
                        }
                        if (updated)
                        {
                            // Without an adapter, the case breaks instead of returning, and the
                            // closing return true still consumes the event.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_ITEM:
                {
                    // Ringtone, notification and alarm share one flow. The write-settings
                    // permission comes first, then the storage permission, and both end in
                    // setAsRingtoneOrSound with the track position.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(SET_RINGTONE_REQUEST, contextMenuTrack);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, contextMenuTrack);
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_ITEM:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(SET_NOTIFICATION_REQUEST, contextMenuTrack);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, contextMenuTrack);
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_ITEM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(SET_ALARM_REQUEST, contextMenuTrack);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_ALARM_REQUEST, contextMenuTrack);
                            return true;
                        }
                    }
                }
                break;
                case CONTEXT_MENU_SHARE_ITEM:
                    {
                        // Sharing falls back to the app title when the built text is empty.
                        if (shareAllowed)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem current = playlist.getItem(contextMenuTrack);
                                if (current != null)
                                {
                                    String nowPlayingText = buildNowPlayingText(current);
                                    if (nowPlayingText.length() == 0)
                                    {
                                        int color = themeColor;
                                        String appTitle = AppInfo.getAppName(this, color);
                                        nowPlayingText = getString(R.string.listening_to, appTitle);
                                    }
                                    // A plain-text ACTION_SEND goes straight to startActivity,
                                    // without a chooser wrapper.
                                    shareIntent=new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                    }

                    break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls ViewStub is inflated before play, pause and stop are looked
     * up, since those buttons come from its layout. The saved bundle is read before the playlist
     * decision because the track info state picks the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken before onStart, which registers the three receivers with it. getInstance returns
        // one shared manager per process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87700_activity_title);
        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        if (placeholder != null)
        {
            placeholder.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            placeholder.setInflatedId(View.NO_ID);
            View musicControls = placeholder.inflate();
            if (musicControls == null)
            {
                // If inflation yields nothing, the stub is hidden. The lookups below then find no
                // buttons and attach no listeners.
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // All three buttons go to onClick, which tells them apart by view id.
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

        // The audio_main layout set by setContentView must contain R.id.recycler, because the
        // result is used on the next line without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes cannot alter the RecyclerView's own size, so it can skip a full relayout
        // on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // A vertical list. savePreferences reads its first fully visible row, and refreshList
        // scrolls it back to that row.
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            // themeColor takes the value from AppInfo.getAppNameResId. Both share fallbacks later
            // pass it back to AppInfo.getAppName to get the app title.
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean resubscribed = false;

        if (savedInstanceState != null)
        {
            // resubscribed means the info dialog was showing or a fetch was in progress.
            resubscribed = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingTrackInfo comes back as saved. resubscribed can still become true below when
            // a fetch was running at save time.
            this.showingTrackInfo = resubscribed;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress at save time comes back as trackInfoItem. onPrepareDialog uses
            // it to start a new fetch when the progress dialog is prepared again.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                resubscribed = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once, before the service connects and
                // syncPlayerState can supply one.
                setTitleText(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // All three flags come back from the bundle, so the refresh item and its progress
            // match the previous instance. The branches below may recompute playlistExpandable and
            // needRefreshAction.
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh launch. After recreation, getIntent returns
            // the same launch intent, and reading it again would replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh launch that did not come from the notification.
        // Recreation and returning from the notification therefore never restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no second request is started; its
        // broadcast delivers the playlist.
        if (!Radio87700_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87700_track_types, R.array.Radio87700_track_files);
            // Check if we can expand the playlist & expand it if necessary.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // List will be updated when broadcast comes back.
                long maxAge;
                // Restoring track info passes age 0; otherwise the limit is 24 hours, 86,400,000
                // ms.
                if (this.showingTrackInfo || resubscribed)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
                }
                // The list stays empty until the manager answers through PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            }
            else
            {
                // Without expandable entries, the playlist is built synchronously from the
                // resource arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_PATH;
                // withResources returns the builder to continue with, so its result is reassigned
                // before the remaining fields are set.
                builder = builder.withResources(this, R.array.Radio87700_track_files, R.array.Radio87700_track_titles, R.array.Radio87700_track_descriptions, R.array.Radio87700_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // refreshList also consumes pending auto-play, but only if the service has
                // connected. Otherwise onServiceConnected consumes it when the binding arrives.
                refreshList();
            }
        }
        else
        {
            // On a fresh launch the flags are recomputed; after recreation they already came from
            // the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87700_track_types, R.array.Radio87700_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion turns the refresh progress on here, not a load, matching
            // expandPlaylist.
            if (Radio87700_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // The toolbar_theme attribute sets the colors until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }
    /**
     * The info dialog keeps its view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     * Closing or cancelling it clears showingTrackInfo, so it is not restored. Cancelling the
     * progress dialog cancels the fetch and removes the dialog, so the next showDialog builds it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog hosts it. The view is kept
                // and reused by every later prepare.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag. The managed dialog is not removed, so
                        // the next showDialog reuses it and onPrepareDialog refills it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, the cancel only dismisses the dialog. It stays
                        // managed, and trackInfoItem keeps its value.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The refresh item stays only while needRefreshAction is set. A progress start requested
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Kept so updateRefreshItem and hideRefreshProgress can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Replays a progress start requested before the menu existed, such as the
                // updateRefreshItem call in onCreate when an expansion is already running.
                updateRefreshItem();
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

    /**
     * Cancels an outstanding info fetch and drops references before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // The blinker is stopped with the activity, so no tick runs against a destroyed screen.
        progressBlinker.stop();
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Shuffle entries apply the mode but report not handled, so super also sees
     * them. Repeat entries count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId())
        {
        case R.id.share:
            {
                // Share text prefers the service's current title while the service is active,
                // skipping the no_track placeholder, and adds the uri when the item asks to show
                // it. Without an active service it uses the local current item, and failing that
                // the app title.
                StringBuilder msg = new StringBuilder("");
                // hasTrack picks the source. A service with a track supplies the title and uri
                // even when it is playing another screen's playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // Example: a service title equal to the no_track text is skipped. That leaves
                    // only the uri if the item is shareable, or otherwise the app-title fallback
                    // below.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg.append(getString(R.string.listening_to, title));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isShareable())
                        {
                            if (msg.length() > 0)
                            {
                                msg.append(" ");
                            }
                            msg.append(currentItem.uri);
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // getCurrentItem may return null. buildNowPlayingText then formats
                    // listening_to with an empty name.
                    AudioItem currentItem = playlist.getCurrentItem();
                    String nowPlayingText = buildNowPlayingText(currentItem);
                    msg.append(nowPlayingText);
                }

                if (msg.length() == 0)
                {
                    int color = themeColor;
                    String appTitle = AppInfo.getAppName(this, color);
                    msg.append(getString(R.string.listening_to, appTitle));
                }

                Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg.toString());
                startActivity(shareIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                // Stops whatever the service is playing, the same as the stop button.
                startService(stopIntent);
            }
            break;
        case R.id.refresh:
            // The list position is saved first, so refreshList can scroll back to it when the
            // expanded playlist arrives.
            savePreferences();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio87700");
            break;
        case R.id.goto_current_track:
            // This entry only reports no_current_track and never scrolls the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            isHandled = false;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            isHandled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                isHandled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                isHandled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                isHandled = false;
            }
            break;
        default:
            isHandled = false;
            break;
        }
        if (isHandled)
        {
            // did not call super: already handled.
            return true;
        }
        else if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    /**
     * Return from the write-settings screen. The result code is ignored and the permission is
     * checked directly. If granted, the stored request continues with the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case SET_RINGTONE_MODE_REQUEST:
        {
            if (canWriteSettings())
            {
                // Both values must still be set. A request already dropped by a dialog is not
                // resumed, even when the permission was granted in the meantime.
                if (pendingRequestCode != -1 && pendingRequestAction != -1)
                {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRequestAction);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        }
        break;
        default:
            break;
        }
        // super runs for every request code, including the write-settings code handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change, which comes after onPause.
        retainedInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array means the prompt was cancelled. The pending request is cleared
     * after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case SET_RINGTONE_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track comes from pendingRequestAction, stored when the request started
                    // and still set while the system prompt is open.
                    int action = pendingRequestAction;
                    setAsRingtoneOrSound(action, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case SET_NOTIFICATION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int action = pendingRequestAction;
                    setAsRingtoneOrSound(action, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case SET_ALARM_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int action = pendingRequestAction;
                    setAsRingtoneOrSound(action, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section is shown only when its text is
     * non-empty. For the progress dialog, it starts the fetch that matches the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case SHOW_TRACK_INFO_DIALOG:
            // Skipped when the flag is false or the view was never inflated. The dialog then keeps
            // the content of its last prepare.
            if (showingTrackInfo && trackInfoView != null)
            {
                // This titleText is a local that shadows the field; it refers to the dialog's own
                // title_text view.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String text = "";
                    // Example: a null or empty title shows track_has_no_title instead of a blank
                    // first line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text = trackInfoTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a line view and a text view, all shown or hidden
                // together, so an empty field never leaves a stray heading. The album, year,
                // stream and description sections below follow the same pattern.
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
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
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
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // For live streams this holds the five-line block built in setTrackInfo. Every
                // other path sets it empty, which hides the section.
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
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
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
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is reapplied only inside this branch. Without a
                // description, the ScrollView keeps its current position.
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
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted, so a value changed in between is the one applied.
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
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
            break;
        case GETTING_TRACK_INFO_DIALOG:
            // Copied to a final local, so the callbacks and the posted runnable below all capture
            // the same item.
            final AudioItem uriItem = trackInfoItem;
            if (uriItem != null)
            {
                // For a live stream whose uri equals lastBadHtml, no fetch is made and the dialog
                // opens with empty stream info.
                if (uriItem.type.isLiveStream())
                {
                    if (isNewHtml(uriItem.uri))
                    {
                        // Go download the HTML
                        trackInfoItem = uriItem;
                        // The listener keeps this activity and the item. The task receives the
                        // stream uri as its only argument and reports through the listener.
                        StreamInfoTask.ItemListener callback = new Radio87700TrackLoadListener(this, uriItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // infoTask is set before execute, so cancelling the progress dialog can
                        // reach the task from the start.
                        infoTask = task;
                        task.execute(new String[]{uriItem.uri});
                    }
                    else
                    {
                        // The shared empty instance sends setTrackInfo down its no-stream branch,
                        // so only title and description appear.
                        showTrackInfo(uriItem, StreamInfo.emptyStreamInfo());
                    }

                }
                else
                {
                    // Pass in callback to show results when they are returned
                    trackInfoItem = uriItem;
                    final TrackInfoCallback callback = new Radio87700TrackInfoCallback(this, uriItem);
                    // Asset items are read from the app's assets through a file descriptor. Any
                    // other item that is not a stream goes to MetadataTask with its uri.
                    if (uriItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist's audio folder: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            String path = uriItem.uri;
                            // Falls back to PLAYLIST_PATH when no playlist exists yet. A folder
                            // equal to "" adds no prefix.
                            String audioFolder = playlist != null ? playlist.folder : PLAYLIST_PATH;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                path = audioFolder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed. Either case sends the item to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the item's own title and description are shown,
                            // posted, with blank tags, so the dialog flow completes.
                            e.printStackTrace();
                            // Post back unsuccessful task
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio87700TrackInfoRunnable(this, uriItem));
                            }
                        }
                    }
                    else
                    {
                        // The same callback serves both the asset and metadata tasks, so either
                        // result ends in the same dialog flow.
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{uriItem.uri});
                    }
                }
            }
            else
            {
                // There is no item to fetch, for example after a cancel, so the progress dialog is
                // closed and the failure reported. This is posted because the dialog is still
                // being prepared at this point.
                if (handler != null)
                {
                    handler.post(new Radio87700TrackInfoFailure(this));
                }
            }
            break;
        }
    }

    /**
     * When returning from the background, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED reruns the expansion and SAVED reloads with a 24-hour limit;
     * other statuses leave it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus stat = Radio87700_PlaylistManager.readStatus(this);
            if (stat == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (stat == PlaylistStatus.SAVED)
            {
                // 86,400,000 ms, the same limit onCreate uses when no track info is being
                // restored.
                long maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is taken from the live view only while the info dialog shows. Otherwise
     * the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The key is absent when no fetch is running. onCreate then reads null and does not
        // resubscribe on that account.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // Written every time, so onCreate knows whether the info dialog was open.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The field is updated as well as the bundle, so onPrepareDialog in this same
                // instance sees the latest offset.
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
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds once, using the START action and this player type, then registers the three local
     * receivers. They are unregistered in onStop, so broadcasts sent while the screen is stopped
     * are missed. The syncPlayerState call at the end catches up.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Read again on every start, so a change made in PodcastPreferences while the screen was
        // stopped takes effect on return.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

            // BIND_AUTO_CREATE creates the service if needed. audioService stays null until
            // onServiceConnected delivers it.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            // Bound whenever cacheServiceBound is false. The flag becomes true only in
            // cacheConnection, once the binding is delivered.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Register to receive updates from the service
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. A broadcast matches only if every category
            // it carries is in the filter, so one with no category or with DEFAULT matches.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Register to receive updates from the playlist manager
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Does nothing until audioService is set. On the first start, that happens only later, in
        // onServiceConnected.
        syncPlayerState();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, so two writes to the
     * same file are not started. Unbinding clears both flags so onStart binds again. titleText and
     * seekBar are cleared so they are looked up afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Playlists built from the resource arrays are never saved here; only expandable ones go
        // through the manager.
        if (playlistExpandable && !Radio87700_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the worker thread. The pass also checks isCancelled
            // between tracks, and onPostExecute does not run for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbind from service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;

        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeText != null)
        {
            // progressUpdater may be queued on either view, depending on whether the seek bar
            // existed, so both are cleared.
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        titleText = null;
        seekBar = null;

        // Only the spinner stops. An expansion still running is not cancelled, and its broadcast
        // is missed while the receivers are unregistered.
        hideRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, which leaves the controls background as it is. textColor becomes
     * the control color.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor)
    {
        if (themeColor != -1)
        {
            toolbarColor = themeColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Called with or without a swatch color, so textColor always reaches the controls. A
        // textColor of -1 makes applyToolbarTheme fall back to toolbar_theme.
        applyToolbarTheme(textColor);
    }

    /**
     * If the refresh item does not exist yet, the flag defers the start to onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        // Start progress indicator, or remember to start it once the menu item exists
        if (refreshMenuItem != null)
        {
            // The indeterminate progress layout replaces the refresh icon until
            // hideRefreshProgress sets the action view back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred start, so a stopped refresh does not start later when the menu is
     * built.
     */
    private void hideRefreshProgress()
    {
        // Stop progress indicator
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is installed there before
     * the intent goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.action.SAVE", null, this, Radio87700_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_PERSISTENCE_FILEPATH);
        Radio87700_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings title, time and buttons in line with the service, but only while the service holds
     * this playlist. Position -1 shows "0:00". While playing, progressUpdater is scheduled to keep
     * the time running.
     */
    private void syncPlayerState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            int currentPosition = 0;
            // Without a track, the time reads 0:00 and the title is left as it is.
            if (audioService.hasTrack())
            {
                if (titleText == null)
                {
                    // Filled only when titleText is null, that is, after onStop or playTrack
                    // cleared it.
                    setTitleText(audioService.getNowPlayingText());
                }
                currentPosition = audioService.getPosition();
                String positionText = "0:00";
                if (currentPosition != -1)
                {
                    positionText = TimeFormatter.format(currentPosition);
                }
                setTimeText(positionText);
                if (audioService.isPlaying())
                {
                    if (timeText != null)
                    {
                        // Removed before posting, so repeated calls leave at most one updater
                        // queued on this view.
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, MARQUEE_DELAY);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Runs in both branches using the service's isPlaying, so the buttons match even when
            // the service has no track.
            updateControls(audioService.isPlaying());
        }
    }

    // Copies the audio service's state into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist, newPlaylist is handed over as is. If the service's playlist
        // does not equal the local one and is not the same playlist as newPlaylist, the method
        // returns and leaves the service untouched. Otherwise the current index is carried over.
        // The service's own index is kept when its entry there matches the service's current item;
        // if not, that item is looked up in newPlaylist, first as an item and then by uri.
        // Whenever the service had a playlist, its playback state is copied across.
        if (audioService != null && newPlaylist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.prepare();
                if (existingPlaylist != playlist)
                {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Try to set currentIndex based on the index in the Audio Service's playlist
                    int index = existingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null)
                        {
                            // If lookup by item fails, then try to look up by URI
                            index = newPlaylist.indexOf(serviceCurrent);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, including -1, leaves
                    // newPlaylist's current index as loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Background pass that reconciles each track's cache state with the files on disk and with the
     * player. The activity field is dereferenced at once, so it must be set before execute. Pinned
     * entries whose file is not confirmed lose the pin. Downloaded entries become pinned if their
     * file exists and return to NONE if not. The file check only runs while a network is
     * available, so offline every pinned entry is unpinned and every downloaded one is reset.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio87700 activity;
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updateUI = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both network checks are read once per pass, so a change during the loop is not
                // seen until the next pass.
                boolean isNetworkAvailable = NetworkState.isAvailable();
                boolean isWifiConnected = NetworkState.isWifi();
                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty() and isCurrent is false, so the live-state block below
                    // skips every track.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; ++i)
                    {
                        // Checked per track, so a cancel from onStop ends the loop early.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Pinned entries are checked first, so an entry that is both
                                // pinned and DOWNLOADED takes only the pinned branch.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if (isNetworkAvailable)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(cacheFilePath);
                                            fileExists = file.exists();
                                        }

                                    }
                                    if (!fileExists)
                                    {
                                        // If the pinned file is not available, then set pinned to false.
                                        activity.audioCacheService.setFlag(uri, false);
                                        updateUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If the downloaded file is still available, then it becomes pinned.
                                    boolean fileExists = false;
                                    if (isNetworkAvailable)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(cacheFilePath);
                                            fileExists = file.exists();
                                        }

                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    // updateUI is set whether the entry was pinned or reset to
                                    // NONE.
                                    updateUI = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // If this is queued and wifi is available, then start the download
                                if (isWifiConnected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Only cacheable items that are not live streams are
                                    // downloaded.
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            // Queued entries start only on Wi-Fi. On mobile data
                                            // or offline they stay QUEUED for a later pass.
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A track still marked PLAYING or STREAMING that is no longer
                                    // the service's current track is marked STOPPED.
                                    if (!isCurrent || !isCurrentTrack)
                                    {
                                        // Stopped playing since last screen:
                                        updateUI = true;
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (isCurrent && isCurrentTrack)
                            {
                                // This live state is applied after the cache checks above, so it
                                // overrides any state set earlier in this pass for the same track.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the pin and download checks run; play states are
                    // left unchanged.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if (isNetworkAvailable)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(cacheFilePath);
                                            fileExists = file.exists();
                                        }

                                    }
                                    if (!fileExists)
                                    {
                                        // If the pinned file is not available, then set pinned to false.
                                        activity.audioCacheService.setFlag(uri, false);
                                        updateUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If the downloaded file is still available, then it becomes pinned.
                                    boolean fileExists = false;
                                    if (isNetworkAvailable)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(cacheFilePath);
                                            fileExists = file.exists();
                                        }

                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return updateUI;
        }
        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean updateUI = (Boolean)result;
            if (!isCancelled())
            {
                if (updateUI)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Updates the seek bar and time text from the service, reposting itself every MARQUEE_DELAY ms
     * while playing. It stops rescheduling once playback stops, and syncPlayerState starts it
     * again. Position -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The position is read once per tick and drives both the seek bar and the time
                    // text.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        String positionText = TimeFormatter.format(currentPosition);
                        setTimeText(positionText);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Reposted on the seek bar when it exists, otherwise on the time text.
                        // onStop removes the updater from both views.
                        seekBar.postDelayed(progressUpdater, MARQUEE_DELAY);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        String positionText = TimeFormatter.format(currentPosition);
                        setTimeText(positionText);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeText.postDelayed(progressUpdater, MARQUEE_DELAY);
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
    }

    /**
     * Receives AudioService broadcasts. Everything is ignored while the service holds another
     * playlist, so this screen never shows another stream's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Do not allow changes to the player while
                // playing a different stream
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on
                // null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                // Stopped resets the position, shows play and ends blinking with the text forced
                // visible. It also clears the title unless the title already shows the no_track
                // placeholder.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControls(false);

                    // Stop blinking and make sure the text appears
                    if (progressBlinker != null && timeText != null)
                    {
                        progressBlinker.stop();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                // Paused shows play and starts blinking. The blink continues until a Stopped,
                // Playing or Preparing broadcast, or onDestroy, stops it.
                case Paused:
                    {
                        // Start blinking
                        updateControls(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                    break;
                case Playing:
                    {
                        // syncPlayerState reposts progressUpdater, so the time runs again after a
                        // pause. It also refills the title, but only if titleText is null.
                        syncPlayerState();

                        // Stop blinking
                        updateControls(true);
                        if (progressBlinker != null)
                        {
                            if (timeText != null)
                            {
                                progressBlinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                // Preparing shows the new title and the pause button at once and resets the
                // position.
                case Preparing:
                {
                    if (audioService != null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // The pause button shows during preparation, because updateControls(true)
                    // needs only this playlist in the service, not actual playback.
                    updateControls(true);
                    // Stop blinking
                    if (progressBlinker != null)
                    {
                        if (timeText != null)
                        {
                            progressBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                default:
                    break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, new text becomes an
                // empty title unless the placeholder is already showing.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Example: stopped with "Song" showing, any new text becomes an empty title.
                    // Stopped with no_track showing, the new text is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                // setTitleText also records the text in statusText, which the next stopped-state
                // check compares against.
                setTitleText(text);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Errors replace the title line until the next title change. A missing message
                    // leaves the title as it was.
                    setTitleText(errorMessage);
                }
            }
        }
    }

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
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares against the old playlist.
                // The service counts as on this playlist when it has no playlist or holds the same
                // one. After loading, repeat is reset to OFF and the shuffle mode is re-applied.
                boolean isSameAudioPlaylist = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Example: a service with no playlist counts as the same playlist, so it is
                    // handed the loaded playlist with this screen's player type.
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
                    {
                        isSameAudioPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before it is replaced, then copied onto the new one,
                // so the shuffle choice survives the reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio87700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and state into the new playlist before
                    // refreshList draws it, so the right row shows as current.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded playlist is written back at once.
                    savePlaylist();

                    if (isSameAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Then syncs the controls and restarts blinking if this playlist is paused,
                    // the same follow-up that onServiceConnected performs.
                    syncPlayerState();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // start blinking
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                // Same as the loaded case minus the save, since expansion already saved through
                // SAVE_AFTER_EXPANDING. The refresh progress ends here.
                boolean isSameAudioPlaylist = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist))
                    {
                        isSameAudioPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio87700_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isSameAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                hideRefreshProgress();
            }
            else if ("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.Radio87700.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING needs handling:
                    // it ends the refresh progress that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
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

}
