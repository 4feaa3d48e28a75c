/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads in onStart, and unbinds in onStop. The
 * playlist is built from resource arrays, or loaded and expanded by Radio87544_PlaylistManager,
 * which answers with local broadcasts while the list itself passes through that manager's static
 * loaded-playlist slot. Context-menu commands carry the list position as item id and the command
 * as group id. They drive ringtone setting through a two-step permission flow, sharing, downloads
 * and a track info dialog. Playback state reaches the controls through AudioServiceReceiver
 * broadcasts.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate, and as
 * PlaylistAdapter's row-click and context-menu listener. onClick also has cases for prev, next,
 * shuffle and repeat ids.
 */
public class Radio87544 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /*
    Parent Activity
     */

    // parent ClassNames
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; onCreate then looks up the music_controls stub, the recycler and
        // the ad layout inside this layout, so those ids must exist in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported with analytics events; the event calls further down pass the
        // same literal "Radio".
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Get activity title by looking it up from the strings file
        return this.getString(R.string.Radio87544_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
    Constants
     */

    // Const ids for menu groups (passed to onCreateContextMenu) and context items (passed to onContextItemSelected)
    private static final int MENU_RINGTONE = 1;
    /**
     * Group ids 1, 2, 3, 4 and 6 are used for context-menu commands. The three sound ids also
     * serve as permission request codes, because setRingtoneWithPermission passes them to
     * requestPermissions and onRequestPermissionsResult switches on them.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Dialog id for the waiting dialog. It shares the value 3 with MENU_ALARM_SOUND, but it is
     * only passed to showDialog and removeDialog, so the two never meet. Dialog id 2 is the track
     * info dialog.
     */
    private static final int GET_TRACK_INFO = 3;

    // SavedInstanceState keys
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Bundle keys used in pairs by onSaveInstanceState and onCreate; a renamed key silently loses
     * that value after rotation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Keep the refresh spinner request, whether the refresh action is shown and whether the list
     * is file-backed across recreation, since the playlist manager may still be working.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    private static boolean defaultFlag = true;

    /*
    Members
     */

    int themeAccent = -1;
    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the controls background.
     */
    private int swatchColor;
    /**
     * Request code and list position of a ringtone, notification or alarm request that is waiting
     * on a permission dialog or the system settings screen. -1 in either field means nothing is
     * pending, and every path that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list shown by this activity. When the bound service already holds the same playlist,
     * this is replaced by the service's instance so the current index and state are shared.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is kept and retargeted by showToast, so a quick series of messages replaces the
     * visible text instead of queuing several toasts.
     */
    private Toast toast = null;

    // controls
    private int toolbarColor = 0xdfffffff;
    /**
     * Both colours are overwritten by applyToolbarTheme in onCreate; the initial value remains
     * only when no colour is given and the toolbar_theme attribute does not resolve.
     */
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Looked up lazily. playTrack and onStop set it to null, and updatePlaybackUi uses that null
     * as its cue to refresh the title from the service.
     */
    private TextView titleView;
    /**
     * Last title text shown. It is kept even when the view is missing, so it can be saved in the
     * instance state and restored in onCreate.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver and set to null in onStop.
     * Every other use checks for null and falls back to updating the time text alone.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    // info popup
    private View trackInfoView;
    /**
     * True while the info dialog is shown. loadTrackInfo sets it, and the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView. It is read from the live view on save and
     * applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections; onPrepareDialog hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as a Parcelable, so a rotation during the
     * fetch makes onCreate reopen the info flow.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so that cancelling the waiting dialog or onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose status page was missing or malformed. differsFromLastBad checks
     * it to skip refetching that stream. Volatile so a write from a task callback is seen by reads
     * on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager's file rather than straight from
     * resources. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from a notification, so track 0 starts once both the list
     * and the service are ready. It is cleared after one attempt.
     */
    private boolean autoPlayPending;

    // list
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and refreshPlaylistList to save and restore the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    // action bar item
    private MenuItem refreshItem;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner on the new refresh item.
     */
    private boolean progressPending;

    // services
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    /**
     * The playback service
     */
    private AudioService audioService;
    // Local receivers for the audio service broadcasts.
    private AudioServiceReceiver audioReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop.
     * A null field is what tells onStart to register again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // Audio cache service.
    private AudioCacheService cacheService;
    // Cache session
    private TrackInfoLoader cacheSession;
    // Tasks
    private CacheSyncTask cacheTask;
    // bound states
    private boolean cacheBound;
    // const array adapter IDs for menu groups
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids for the download, playback, clear and delete commands handled in
     * onContextItemSelected. Their values of 11 to 19 keep them apart from the 1 to 6 range above.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_ALTERNATE_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CLEAR = 18;
    private static final int MENU_DELETE = 19;
    // action bar item
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create.
     * -1 means none. It is consumed by whichever of onServiceConnected or refreshPlaylistList
     * finds both the list and the service present.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Bound to the thread that creates the activity. loadTrackInfo and the fetch error paths post
     * dialog changes through it, so those changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Feature switches for the context menu. onCreateTrackMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Runs once the AudioService binding completes. It stores the service, syncs the visible
     * controls, reconciles whose playlist the service holds, and carries out any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference.get(), which can return
            // null, so later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // blink it if we're paused in this playlist
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this activity's list, with player type 3 and
                // auto-play off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Make sure list is showing the service's list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }
                // Auto-play is allowed only when the service is stopped, or when it is paused on a
                // different list. For example, if the service is paused on this list, nothing
                // restarts and the paused position is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The explicit index takes precedence over the track-0 default. Both flags are
                // cleared even when playback was not allowed, so the attempt happens at most once.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The stale audioService reference and
            // serviceBindRequested are left as they are until onStop and onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service. On connect it merges audio_cache.dat and then switches to this
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87544_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache session is dropped together with the bound flag because it belongs to the
            // lost connection.
            cacheSession = null;
        }
    };
    // progress blinker
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, producing the blink
            // shown while paused. Stopping the blinker leaves the view in whatever state the last
            // tick set, so callers set VISIBLE afterwards.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick makes the time text visible.
     */
    private boolean blinkVisible = false;
    // progress updater
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Refreshes the seek bar and the time text from the service's position, then reposts
            // itself every 1000 ms for as long as the service reports playing. It stops on its own
            // once playback ends. A position of -1 is shown as 0:00.
            if (audioService != null) {
                int cur;
                if (progressBar != null) {
                    cur = audioService.getPosition();
                    if (cur != -1) {
                        progressBar.setProgress(cur);
                        String timeStr = TimeFormatter.format(cur);
                        setCurrentTime(timeStr);
                    } else {
                        progressBar.setProgress(cur);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing keeps one tick chain per playback;
                    // updatePlaybackUi removes pending callbacks before starting a new chain.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    cur = audioService.getPosition();
                    if (cur != -1) {
                        String timeStr = TimeFormatter.format(cur);
                        setCurrentTime(timeStr);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. The title comes first, then whichever of artist, album
     * and year are present, in brackets. The uri is appended for shareable items. The result is
     * wrapped in the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Jazz", artist "Ann", no album, year "1999" gives "Jazz (Ann,
                // 1999)". With only an album it gives "Jazz (Best)". With none of the three there
                // are no brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        if (haveYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Shareable items get a space and then the uri appended, so recipients get a link
                // along with the description.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone is used. If the uri is empty too, the format
                // string is filled with an empty string.
                String link = item.uri;
                if (link != null && link.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        // Formats the built text into the listening_to resource string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is known. It stores the
     * request, then needs WRITE_EXTERNAL_STORAGE. If that is missing, it asks through a rationale
     * dialog or directly, and the answer arrives in onRequestPermissionsResult with the menu id as
     * request code. If it is granted, it sets the sound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel share this listener, so the button is told apart
                                // by which. The request reuses the stored pendingRequestCode,
                                // which is the menu id.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87544.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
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
            // Maps the menu id to the RingtoneManager type; for example MENU_ALARM_SOUND (3)
            // becomes TYPE_ALARM. Other codes do nothing.
            switch (requestCode) {
                case MENU_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously here, so the pending pair is cleared at once.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio87544_playlist.json, accepting a saved copy
     * no older than maxAge milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or
     * 0. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.action.LOAD", null, Radio87544.this, Radio87544_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87544_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The same click listener is attached to both buttons, so the caller tells them apart by
     * which. The cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Called from the fetch tasks' listeners with the stream status, or with null or the empty
     * StreamInfo when there is none. It clears the pending fetch and then posts to the handler to
     * swap the waiting dialog for the info dialog.
     */
    void loadTrackInfo(AudioItem item, StreamInfo info) {
        // Clearing these first means a save after this point no longer records a fetch in
        // progress, so a rotation does not start it again.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_TRACK_INFO);
                // Null and the shared empty StreamInfo, compared by identity, both mean that no
                // stream details are available.
                if (info == null || info == StreamInfo.emptyStreamInfo()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newLn = System.getProperty("line.separator");
                    StringBuilder builder = new StringBuilder();
                    // With a song title from the stream, the title gets a blank line and the song
                    // appended. For example "Station" and "Song" give "Station", a blank line,
                    // then "Song".
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newLn + newLn + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // The stream section lists, one per line: online or offline status, current
                    // and unique listeners, peak listeners, maximum listeners and bitrate.
                    builder.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLn);
                    builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLn);
                    builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLn);
                    builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLn);
                    builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = builder.toString();
                }
                // The artist, album and year sections are blanked here, so the info dialog hides
                // them for items shown through this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each newly shown dialog starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is the info dialog; removeDialog(GET_TRACK_INFO) above dropped the
                // waiting dialog first.
                showDialog(2);
                differsFromLastBad(item.uri);
            }
        });
    }

    // For play, pause or stop from this activity's UI only
    private boolean isPlayingThisPlaylist() {
        // False while either side is missing. Lists are compared with isSamePlaylist, not by
        // identity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list, which may be the
     * same object. It saves the mode name under PLAYLIST_MODE with a blocking commit and shows the
     * toast when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) playlist.shuffleMode = shuffle;
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) serviceList.shuffleMode = shuffle;
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Goes through audioService.setRepeatMode for the service, sets the field directly on the
     * activity's list, and saves the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (playlist != null) playlist.repeatMode = repeat;
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * True only for a non-null uri that is not the stream that failed last time. A null uri gives
     * false, which sends the GET_TRACK_INFO case straight to the empty-info path.
     */
    private boolean differsFromLastBad(String html7) {
        return html7 != null && !html7.equals(lastBadHtml);
    }

    /**
     * The request code is the menu id passed by setRingtoneWithPermission. A grant sets the stored
     * track as that kind of sound, and a denial does nothing visible. Other codes go to the
     * superclass. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Pause is shown only when initial is true and the service holds this playlist; otherwise play
     * is shown. For example, with the service playing a different list, play stays visible even if
     * true is passed.
     */
    private void setPlayPauseVisibility(boolean initial) {
        boolean playing = initial && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. It stores the
     * request and offers to open the system write-settings screen for this package with request
     * code 50. onActivityResult picks the flow up again from the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages. It reuses the single toast created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view lazily, so it also works when it is called before or after onStop.
     */
    private void setCurrentTime(String newValue) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newValue);
    }

    /**
     * A desiredColor of -1 means the primary colour of the toolbar_theme attribute is used. The
     * accent colour starts equal to the toolbar colour and is replaced by the theme's accent when
     * that attribute resolves. The play, pause and stop icons and the title and time texts are
     * then tinted with the toolbar colour.
     */
    private void applyToolbarTheme(int desiredColor) {
        // get toolbar color from the toolbar theme when no color is given
        if (desiredColor == -1) {
            int styleFallback = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleFallback != 0) {
                Context fallbackTheme = ThemeUtils.getThemedContext(this, styleFallback);
                toolbarColor = ThemeUtils.getPrimaryColor(fallbackTheme);
            }
        } else
            toolbarColor = desiredColor;
        // default toolbar accent color
        toolbarAccentColor = toolbarColor;
        // get the toolbar accent color from the toolbar theme
        int styleFallback = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleFallback != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleFallback), toolbarColor);
        // apply toolbar color to controls which are not themed in the toolbar theme
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarColor);
        buttonImage = (ImageView) findViewById(R.id.stop);
        if (buttonImage != null) buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index and a non-null
     * item. Live streams are refused, and so is the phone ringtone type on a device without
     * telephony. If every check passes, SetRingtoneService is started with the item, the folder
     * and the type; each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Makes position the current index, then asks the service to play that index through a
     * play-action intent. The item is taken from the adapter only to confirm it exists. If there
     * is no adapter or no service, the index still changes but nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // Get current item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Set playlist to correct state
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Play the item at position
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi set the title for the new
            // track.
            titleView = null;
            // When the service is not yet bound, it is bound with the same intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * statusText is stored even when no view is found, so the text still survives an
     * instance-state save.
     */
    private void setTrackTitle(String newValue) {
        statusText = newValue;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newValue);
    }

    /**
     * Gives the display name for the three RingtoneManager types used here. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Lower case analytics event name for this activity type
     *
     * @return "radio_event"
     */
    private static String analyticsEventName() {
        // Lower-cases the type label and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /*
    Parent Activity Callbacks
     */

    // called when a list item is clicked
    @Override
    public final void onItemClick(int groupPosition) {
        // ignore negative positions
        if (groupPosition < 0) return;
        // handle short click
        playTrack(groupPosition);
        // report event to analytics
        analyticsEventName();
        getActivityTitleForAnalytics();
        // A row click counts as a play and is logged with the fixed category, action and label.
        Analytics.logEvent("Radio", "Play", "Radio87544");
    }

    // called to construct the context menu for a list item
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. Each entry uses the command as its group id
        // and the position as its item id, which is how onContextItemSelected decodes it. Track
        // info is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, because setRingtone refuses that type
            // without it.
            if (ringtoneEnabled && hasTelephony()) menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // called when a context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Item ids carry the list position and group ids carry the command, as built in
        // onCreateTrackMenu. A position of -1 is left to the superclass.
        int position = aItem.getItemId();
        // Set by commands that start playback, so that one analytics event is logged after the
        // switch.
        boolean logPlayEvent = false;
        // handle the command
        if (position == -1)
            return super.onContextItemSelected(aItem);
        // The group id chooses the command; ids that match no case, or a position of -1, go to the
        // superclass.
        int groupId = aItem.getGroupId();
        switch (groupId) {
            // For each sound type, write-settings access is checked first; the storage permission
            // then follows in setRingtoneWithPermission. Either step may finish later in
            // onActivityResult or onRequestPermissionsResult.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
                    }
                }
                break;
            // Shares the row's description as plain text through ACTION_SEND. The app name is used
            // when the formatted text is empty.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    String nowPlaying;
                    if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else {
                        AudioItem item = playlist.getItem(position);
                        if (item == null)
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        else {
                            nowPlaying = formatNowPlaying(item);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio87544.this, themeAccent));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // The row is stored as pendingItem and the waiting dialog is shown. Its
            // onPrepareDialog case starts the actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        // Show waiting dialog while getting metadata
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
            // Queues a download that starts playback when it finishes. The play request for
            // AudioService is wrapped in a PendingIntent carrying the track index, player type 3,
            // playlist id, the manager's action prefix, the title and a nested PendingIntent that
            // reloads the playlist file. Live streams and items that cannot be downloaded are
            // skipped.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code per download keeps separate PendingIntents from
                        // replacing one another when their intents are otherwise equal.
                        final int downloadId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent autoPlayIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87544_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        Intent loadIntent = Radio87544_PlaylistManager.createLoadIntent(this, "Radio87544_playlist.json");
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPI = PendingIntent.getService(this, downloadId, autoPlayIntent, 0);
                        // Without a PendingIntent, the download is not started and no play event
                        // is logged; the command still counts as handled.
                        if (autoPlayPI == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with the auto-play
                        // extras.
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, autoPlayPI);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayPI);
                            startService(serviceIntent);
                        }
                        logPlayEvent = true;
                    }
                }
                break;
            // Queues a plain download without auto-play, under the same rules as
            // download-and-play.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_ALTERNATE_PLAY:
                playTrack(position);
                logPlayEvent = true;
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu on another row changes nothing.
            case MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Let the service handle it
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Let the service handle it
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Resets the row's saved progress to 0. If the row is the track playing from this
            // list, playback is stopped first. The list is redrawn only when something was reset.
            case MENU_CLEAR: {
                boolean listNeedsRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        listNeedsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        listNeedsRefresh = true;
                    }
                    if (listNeedsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the row's cached file, through the bound cache service or through a DELETE
            // intent when it is not bound.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        // Commands that started playback log the same Play event as a row click.
        if (logPlayEvent) {
            // report event to analytics
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio87544");
        }
        return true;
    }

    // called when the options menu is created
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown as an action with its icon, unless showShareAction is off. The
        // refresh item is kept only when needRefreshAction is set. A spinner that was deferred by
        // progressPending is started here, once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater to the parent's three-argument overload along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // called when an options menu item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Get sharing intent from the current track, if any
                String nowPlaying = "";
                // With a track in the service, the share text is the service's now-playing text,
                // unless that equals the no_track string, plus the uri if the item is shareable.
                // Otherwise the current item of the list is formatted. The app name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio87544.this, themeAccent));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // Saves the scroll position and then rebuilds the list through the playlist manager,
            // which starts the spinner.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                // report refresh event to analytics
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87544");
                handled = true;
                break;
            // This screen has no track to jump to, so it only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so they also reach the superclass, and its
            // result decides the return value.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Stop is sent to the service whatever playlist it holds.
            case R.id.stop:
                // Stop current track
                if (audioService != null) {
                    // Let the service handle it
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        // Items not handled here go to the superclass, and false is returned only when it does not
        // handle them either.
        if (!handled)
            if (!super.onOptionsItemSelected(item))
                return false;
        return true;
    }

    // called when the options menu is displayed and the action/menu button is pressed
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
    Event handlers
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart and onStop register and unregister every receiver through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87544_activity_title);
        // controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Fills the controls stub with radio_controls. NO_ID keeps the inflated layout's own id.
        // The stub is hidden if inflation yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when they are not already cached, and each one found is wired
        // to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // need an accent color for custom play, prev, next, etc. buttons
        if (themeAccent == -1)
            themeAccent = AppInfo.getAppNameResId(this);

        // Set when the info dialog was showing or a fetch was in progress, so the playlist load
        // below uses a max age of 0.
        boolean restartShowingInfo = false;
        if (savedInstanceState != null) {
            restartShowingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restartShowingInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A saved pendingItem means a fetch was interrupted, so the info flow counts as
            // restarting.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
                restartShowingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            // The auto-play index is read only on a fresh create; a recreation keeps -1, so
            // rotation does not restart playback.
            autoPlayIndex = savedInstanceState == null ? launchingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch with no "fromNotification" extra sets this, so track 0 plays
        // once ready unless the service is busy with this list.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If no load/expand is in progress, just load the playlist for now.
        boolean loadingPlaylist = Radio87544_PlaylistManager.isLoading(this);
        // While the manager is already loading, no second load is started; its broadcast will
        // deliver the list. On a fresh create the expandable flag is recomputed, and an expansion
        // in progress shows the spinner.
        if (loadingPlaylist) {
            if (savedInstanceState == null) {
                // we are not waking from onSaveInstanceState
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87544_track_types, R.array.Radio87544_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expandingPlaylist = Radio87544_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) {
                // Expanding in progress
                startRefreshProgress();
            }
        } else {
            // A list is file-backed when the resource arrays mark it as expandable. That list is
            // loaded from the manager with a one-day max age, or a max age of 0 while the info
            // dialog is being restored; any other list is built straight from the four resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87544_track_types, R.array.Radio87544_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load from the playlist file
                schedulePlaylistLoad((!showingTrackInfo && !restartShowingInfo) ? 86400000L : 0L);
            } else {
                // Load from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio87544/radio_playlist_444400_278432_87544";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio87544_track_files,
                        R.array.Radio87544_track_titles,
                        R.array.Radio87544_track_descriptions,
                        R.array.Radio87544_track_types);
                // The resource list starts with the current shuffle mode, repeat off and the class
                // name as its id, the same settings that expandPlaylist uses.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the new list to the recycler and runs any pending auto-play.
                refreshPlaylistList();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 takes the toolbar colours from the theme; onToolbarSwatchReady applies them
        // again later with the swatch's colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int dsBackground) {
        // -1 means no swatch was found, and the controls background is left as it was.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout stub = (LinearLayout) findViewById(R.id.music_controls);
            if (stub != null)
                stub.setBackgroundColor(swatchColor);
        }
        applyToolbarTheme(dsBackground);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and playback info are saved whenever the screen leaves the
        // foreground.
        saveListState();
        // mark we didn't retain
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is attached again after the parent's delayed ad load.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Undoes what onStart set up. A file-backed list is saved unless a save is already
        // running, the cache task is cancelled, both services are unbound and all three receivers
        // are unregistered. Progress callbacks are removed and cached views dropped so that
        // nothing touches them while stopped.
        super.onStop();
        // save current state of playlist if it could be expanded
        if (playlistExpandable) {
            if (!Radio87544_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested is cleared along with the bound flag, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Callbacks are removed from both views because the updater may have been posted on either
        // one.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (progressBar != null) progressBar.removeCallbacks(progressUpdater);
        titleView = null;
        progressBar = null;
        // Clears the spinner and any deferred spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 is the return from the system write-settings screen. If access is now allowed and
     * a request is pending, the storage-permission step follows; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // Check for ACTION_MANAGE_WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass also sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All saved state is already read in onCreate, so only the view hierarchy is restored here.
     */
    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * The fetch item, the last bad stream, the dialog flag and texts, the spinner and refresh
     * flags, the expandable flag and the status text are saved under the keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with a START intent for player type 3 and to AudioCacheService,
        // registers the three local receivers, and then syncs the controls. The receivers are
        // registered only when their fields are null, matching onStop's cleanup.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the service if necessary.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache flag becomes true only in onServiceConnected.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up the broadcast receivers
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the audio service.
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not loaded, saved, expanded
            // and error broadcasts.
            IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        // Until the service connects, this does nothing because audioService is null.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A file-backed list is refreshed on return. An EXPANDED status rebuilds it, and a SAVED
        // status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio87544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Start expand service
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load the last saved playlist
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // mark that we've retained the instance
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        if (v != null)
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this list to the service and asks it to play the list's current
                    // index, or 0 without a list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Let the service handle it
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        // report event to analytics
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87544");
                    }
                    break;
                // Pause and stop are sent to the service without checking which list it holds.
                case R.id.pause:
                    if (audioService != null) {
                        // Let the service handle it
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Let the service handle it
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // With the service on this list, previous and next are sent to the service.
                // Otherwise only the list's own index moves and the rows are redrawn, without
                // starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between sequential and shuffle based on the current mode and toasts the
                // new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list it starts
                // from OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (loopMode) {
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
                default:
                    break;
            }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs every time a dialog is shown, so the info dialog is refilled and
        // the fetch is started on each show.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section is shown, with its heading and divider line, only when its text is
            // non-empty, and is hidden completely otherwise.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    // Show the artist, if any, otherwise hide
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Show the album, if any, otherwise hide
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Show the year, if any, otherwise hide
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Show the shoutcast info, if any, otherwise hide
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // For streams this holds the status block built by loadTrackInfo; for file
                    // items it holds whatever the track info listener stored.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Show the description, if any, otherwise hide
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // If any description, restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog's views have been
                            // laid out; before that, the ScrollView has no height to scroll
                            // within.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem when the waiting dialog is shown. Live streams read
            // the stream status page, assets are read through an AssetFileDescriptor, and other
            // files through MetadataTask.
            case GET_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A stream that failed last time is not fetched again; its info dialog opens
                    // directly with no stream section.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                // A missing or malformed status page is kept as
                                // lastBadHtml, as in Radio87544StreamInfoListener;
                                // onStreamInfo(null) follows and shows the item without stream
                                // info.
                                @Override
                                public void onError(String url, int code) {
                                    // Only the missing-page and malformed-page errors mark the
                                    // stream as bad; other error codes leave lastBadHtml
                                    // unchanged.
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
                                        lastBadHtml = url;
                                    }
                                }

                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            // The task is kept before it runs so that cancelling the waiting
                            // dialog can cancel it.
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            loadTrackInfo(item, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        pendingItem = item;
                        // The file's tags come back as TrackInfo, which the track info listener
                        // shows as artist, album and year.
                        TrackInfoCallback listener = new Radio87544TrackInfoListener(this, item);
                        if (item.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetFileName = item.uri;
                                // The asset path is the list's folder, a slash and the item uri;
                                // for example, a folder "F" and uri "x.mp3" give "F/x.mp3". An
                                // empty or null folder gives the uri alone.
                                String directory = playlist != null ? playlist.folder : "Radio87544/radio_playlist_444400_278432_87544";
                                String fullPath = directory != null && !"".equals(directory) ? directory + "/" + assetFileName : assetFileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO);
                                        loadTrackInfo(item, StreamInfo.emptyStreamInfo());
                                    }
                                });
                            }
                        } else {
                            // Non-asset files are read from the item uri.
                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore with nothing saved, the
                    // waiting dialog is removed on the next pass of the handler.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Builds each dialog once; onPrepareDialog fills it on each show. removeDialog throws away the
     * built dialog, so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info dialog and GET_TRACK_INFO the waiting dialog. The
            // inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            case GET_TRACK_INFO:
                // Indeterminate waiting dialog. Cancelling it cancels a running fetch, clears the
                // pending item and removes the dialog; with no task running, cancelling only
                // dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Any other id goes to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the blinker stopped, so that no callback works on this
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /*
    Non-event methods
     */

    /**
     * Reload list from the template and the resources, then run
     * a refresh of the list's source
     */
    private void expandPlaylist() {
        // Rebuilds the file-backed list. An empty template list with the current shuffle mode,
        // repeat off and the class name as id goes into the manager's static slot; an EXPAND
        // intent then carries the four resource array ids and the file name. The result arrives as
        // a PLAYLIST_EXPANDED broadcast.
        Intent playlistServiceIntent = new Intent("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87544_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87544/radio_playlist_444400_278432_87544";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The template has to be in the static slot before the service starts, because the intent
        // carries only resource ids and the file name.
        Radio87544_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87544_track_files);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87544_track_titles);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87544_track_descriptions);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87544_track_types);
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87544_playlist.json");
        // The manager is asked to save after expanding, so this path does not call
        // savePlaylistFile itself.
        playlistServiceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistServiceIntent);
        // Shows the spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps its list, then scrolls to the row saved by
     * saveListState. It also runs the same pending auto-play that onServiceConnected runs, so
     * whichever of the two ready events comes last starts playback.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87544));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences; listIndex defaults to 0, the top of the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play needs both a list and a service; without the service, the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean isThisPlaylist;
            if (autoPlayIndex >= 0) {
                isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void applyLoadedPlaylistToService(Playlist newPlaylist) {
        // Callers assign playlist before calling, so the identity test compares the service's list
        // with the new list. A service holding a different playlist is left untouched. For the
        // same playlist, the new list's current index is set so that playback continues on the
        // same track, and it takes the service's playback state before being handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int preserveIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer matches its current item, the item
                    // is looked up in the new list, first as an item and then by uri. Example: the
                    // playing track moved from index 2 to 5 in the reloaded list, so indexOf
                    // returns 5.
                    if (preserveIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(preserveIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            preserveIndex = newPlaylist.indexOf(currentItem);
                            if (preserveIndex == -1)
                                preserveIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            preserveIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, and the list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(preserveIndex))
                        newPlaylist.setCurrentIndex(preserveIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The new list is handed to the service even when the service had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receiver which listens for broadcasts from the audio service and responds to them.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list does not change these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                //noinspection unused
                int playerType = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing syncs the controls, which also starts the once-a-second updater, and
                    // stops any blink.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, and ends the blink with
                    // the time visible.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // restore no track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared unless it already shows the no_track text.
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the blink that marks a paused position.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change, so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is applied to the bar when it exists, and to the time text in
                // either case.
                if (progressBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is replaced with an empty title, unless the title already shows
                // no_track.
                String title = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // handle clearing of text after stop
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no work here; the state broadcasts that accompany them update
                // the controls.
                return;
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in the title line.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
                return;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the two SetRingtoneService actions registered in onStart and returns for each one
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receiver which listens for broadcasts from the ringtone service.
         *
         * @param iContext Context with full package name
         * @param iIntent  Intent with full action name
         */
        @Override
        public void onReceive(Context iContext, Intent iIntent) {
            String action = iIntent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
            // receiver was registered but didn't handle it
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receiver which listens for broadcasts from the playlist manager service and responds to them.
         *
         * @param iContext Context with full package name
         * @param iIntent  Intent with full action name
         */
        @Override
        public void onReceive(Context iContext, Intent iIntent) {
            String stringStatus;
            PlaylistStatus status;

            String action = iIntent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow this list is decided before playlist is
                // replaced: the service takes the new list if it has none or holds the same
                // playlist as the old one.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        updateService = true;
                }
                // getShuffleMode runs before playlist is replaced, so the old list's shuffle mode
                // carries over; repeat is reset to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Radio87544_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The service hand-over runs first, then the rows are refreshed; the loaded
                    // list is then saved back to the file.
                    applyLoadedPlaylistToService(playlist);
                    refreshPlaylistList();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list restarts the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
                return;
            } else if ("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load falls back to rebuilding the list from the resource
                // arrays.
                expandPlaylist();
                return;
            } else if ("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving, since the manager saves after
                // expanding. The spinner is stopped even when no list is delivered.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Radio87544_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylistToService(playlist);
                    refreshPlaylistList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            } else if ("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saves need no work on this screen.
                return;
            } else if ("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only an expanding error needs
                // handling here, which is to stop the spinner; loading and saving errors are left
                // as they are.
                stringStatus = iIntent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
                return;
            }
            // receiver was registered but didn't handle it
        }
    }


    /**
     * Save the current playlist to the playlist file through the playlist manager service.
     */
    private void savePlaylistFile() {
        // Puts the current list into the manager's static slot and then starts a SAVE of
        // Radio87544_playlist.json. Load and expand use the same slot, so it must be set before
        // the service starts.
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.action.SAVE", null, this, Radio87544_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87544_playlist.json");
        Radio87544_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Saves the first completely visible row, or 0 when none is, plus the list's playback state
     * name and current index, with a blocking commit. refreshPlaylistList reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Prefers the activity's list, then the service, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shared preferences file where the shuffle and repeat choices are stored.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    // not an event handler; called to update the UI
    private void updatePlaybackUi() {
        // These steps to restore play state run even if paused, so that the
        // title, time, and play/pause/stop can be made correct.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                String timeStr = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setCurrentTime(timeStr);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Playing shows pause; paused or stopped shows play.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Removes the spinner from the refresh item and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    /**
     * Without a refresh item, because the menu is not built or refresh is hidden, the request is
     * recorded in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /// Api 23 method for checking write settings permission
    private boolean canWriteSettings() {
        // Devices before API 23 need no separate grant to change system settings, so only M and
        // later ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Reconciles the cache records of every row with the files on disk and with the service's
     * playback state, on a background thread, and redraws the list afterwards if any record
     * changed. host must be set before execute, because doInBackground reads the activity's fields
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87544 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is done without both a list and a cache service; the result is then false
            // and the list is not redrawn.
            Playlist hostPlaylist = host.playlist;
            boolean updatedList = false;
            if (hostPlaylist != null && host.cacheService != null) {
                // Whether caching and downloading are currently allowed comes from NetworkState.
                boolean cachingAllowed = NetworkState.isStorageAvailable();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();
                if (host.audioService != null) {
                    // When the service holds another list, the item compared against is
                    // AudioItem.empty(), and the per-row test uses serviceIsThisPlaylist as well.
                    boolean serviceIsThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem serviceAudioItem = serviceIsThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem testItem = host.playlist.getItem(i);
                        if (testItem != null) {
                            String audioUrl = testItem.uri;
                            boolean isServiceAudioItem = testItem.isSameAs(serviceAudioItem);
                            if (host.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(audioUrl);
                                // A pinned record stays pinned only if caching is allowed and its
                                // file exists in the cache folder; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    // A record flagged pinned keeps the flag only if caching
                                    // is allowed and its cached file still exists.
                                    boolean newItemOnCurrentPlatform = cachingAllowed && host.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!newItemOnCurrentPlatform) {
                                        host.cacheService.setFlag(audioUrl, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean newItemOnCurrentPlatform = cachingAllowed && host.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (newItemOnCurrentPlatform) {
                                        host.cacheService.setFlag(audioUrl, true);
                                    } else {
                                        host.cacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are queued again only while downloading is allowed,
                                // and never for live streams or rows that cannot be downloaded.
                                if (downloadingAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (testItem.isDownloadable() && !testItem.type.isLiveStream())
                                        host.cacheService.queueDownload(testItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsThisPlaylist || !isServiceAudioItem)) {
                                    host.cacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left unchanged.
                            if (serviceIsThisPlaylist && isServiceAudioItem) {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    newState = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (host.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else
                                    continue;
                                host.cacheService.setState(audioUrl, newState);
                                updatedList = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded records are reconciled;
                    // other states are left alone.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem testItem = host.playlist.getItem(i);
                        if (testItem != null) {
                            String audioUrl = testItem.uri;
                            if (host.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.pinned) {
                                    boolean newItemOnCurrentPlatform = cachingAllowed && host.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    // A pinned record whose file still exists skips the redraw
                                    // flag, since nothing changed.
                                    if (newItemOnCurrentPlatform)
                                        continue;
                                    host.cacheService.setFlag(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean newItemOnCurrentPlatform = cachingAllowed && host.cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (newItemOnCurrentPlatform) {
                                        host.cacheService.setFlag(audioUrl, true);
                                    } else {
                                        host.cacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any other record that reaches this point was changed, so the
                                // list is marked for a redraw.
                                updatedList = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cacheService = host.cacheService;
            }
            // The flag is returned boxed because the task is declared with raw Object types.
            return new Boolean(updatedList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; it redraws the rows only when a record changed
            // and the task was not cancelled.
            Boolean updatedList = (Boolean) result;
            if (!isCancelled()) {
                if (updatedList) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
