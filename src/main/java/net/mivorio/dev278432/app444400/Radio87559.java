/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and track caching through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when those arrays are expandable, loaded or expanded by
 * Radio87559_PlaylistManager. That manager answers with local broadcasts that swap the new
 * playlist into the adapter and the service. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so playback updates reach the screen
 * only while it is started and only for its own playlist. Row context menus lead through
 * permission steps to SetRingtoneService, to cache actions, or to a track info dialog filled by
 * background tasks.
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

public class Radio87559 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog and
     * onPrepareDialog fills it, both branching on these values. The progress dialog is the one
     * that starts a lookup, and the info dialog shows its result.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

    /**
     * These codes serve as the permission request code and as the value kept in
     * pendingRequestCode. requestSoundPermission and onRequestPermissionsResult map them back to
     * the RingtoneManager ringtone, notification and alarm types. They share numbers with the
     * dialog ids, but the two sets are used by different APIs and never compared with each other.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request once the screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the shared preferences file that getAppPreferences opens for the shuffle and repeat
     * choices. The scroll row and playback state go instead to the activity's own getPreferences
     * file.
     */
    private static final String PREFERENCE_LIST_FILE = "net.mivorio.dev278432.app444400.AudioActivity";

    /**
     * Used as the playlist folder for every playlist this screen builds. onPrepareDialog also uses
     * it as the asset path prefix when no playlist exists.
     */
    private static final String RADIO_CACHE_KEY = "Radio87559/radio_playlist_444400_278432_87559";

    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity's private preferences written by savePlaybackState. updateAdapter reads
     * PREF_LIST_INDEX back to restore the scroll row.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog and the refresh spinner survive recreation.
     */
    private static final String STATE_ITEM_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String EVENT_TYPE_NAME = "Radio";
    private static final String EVENT_PARAM_ACTIVITY = "Radio87559";

    private static final String SEEK_INITIAL_TEXT = "0:00";

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it once from AppInfo.
     */
    int defaultColor = -1;

    private int toolbarSwatch;

    /**
     * Set when the player connection comes up and cleared only in onDestroy, so it can outlive a
     * disconnect. serviceBound and bindRequested keep onStart and playTrack from binding twice
     * while a bind is still pending.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by cacheConnection. When it is null, the menu actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. When the service already holds an equal playlist, this field
     * is pointed at the service's instance, so the current index and playback state are shared
     * between them.
     */
    private Playlist playlist;

    /**
     * Flipped on every blink tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog for the info dialog and searched in onPrepareDialog and
     * onSaveInstanceState for its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the info dialog. showTrackInfo fills them or onCreate restores
     * them, and onPrepareDialog renders them. An empty or null section hides its heading, divider
     * and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending. A non-null value marks a lookup in progress, so
     * onSaveInstanceState stores it and onCreate reopens the progress dialog. showTrackInfo and a
     * cancel clear it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Stream URL that hasNewHtml compares against. When a live item's URL equals it, no stream
     * lookup runs and the dialog opens with empty stream info. Being volatile, a write from
     * another thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track arrays must be expanded through the playlist manager. It decides whether
     * onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first chance to start
     * track 0 consumes it, either on connect or in updateAdapter.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is asked for before the menu item exists. onCreateOptionsMenu
     * then starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Request code and row index of a sound request in progress, both -1 when none is pending.
     * They carry the choice across the permission dialog, the write-settings screen and the
     * permission result, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Cached title view. playTrack and onStop set it to null, so the next setTrackTitle looks it
     * up again and refreshPlaybackUi rewrites the title.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starting colors, replaced by applyToolbarColor once a theme or toolbar color is known. Only
     * textColor is applied to the buttons and labels.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    boolean showingTrackInfo;
    /**
     * Gate both the entries that onCreateTrackMenu adds and their handling in
     * onContextItemSelected. Ringtone, notification and alarm start off, and sharing starts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Background pass that reconciles cache entries with the playlist. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheNotifier;
    /**
     * Created with the activity, so posted work runs on the UI thread. showTrackInfo and the asset
     * error path rely on that to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play once the service is bound and the playlist is ready, or -1 for none. On a fresh
     * launch it comes from the intent extra "AutoPlayTrack".
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference. The result can still be
            // null, so every later use checks audioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Brings the title, elapsed time and buttons up to date with the service's current
            // state before any playlist handover.
            refreshPlaybackUi();

            // When the service is paused on this playlist, blinking stops so the time label is not
            // left flashing.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }

            // Playlist handover. An empty or missing service playlist receives this screen's
            // playlist. An equal service playlist is adopted here and in the adapter, so both
            // sides share one instance. Any other playlist is left to the service untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Autoplay is allowed only when the service is stopped, or is paused on a
                // different playlist. For example, a service paused on another screen's list lets
                // row autoPlayTrack start here, while a pause on this same list is kept. A
                // requested row takes precedence over track 0, and both requests are consumed even
                // if nothing plays.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !matches);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Merges the shared cache file first, then switches to this screen's own cache file.
            // The order means the merge finishes its request before the switch.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropped with the connection, since it was tied to the cache service.
            cacheNotifier = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible. The Preparing, Stopped
     * and Playing states start it and the Paused state stops it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed-time label from the service position, then reposts itself
     * one second later only while the service is playing. A pause or stop therefore ends the loop
     * on the next tick, and onStop removes any queued run. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(SEEK_INITIAL_TEXT);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText(SEEK_INITIAL_TEXT);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs off the UI thread and compares each playlist row with the cache service's entry,
     * returning whether anything changed. The caller must set activity before execute.
     * onPostExecute then redraws the list unless the task was cancelled, and the isCancelled
     * checks inside each loop let onStop's cancel stop a long pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87559 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once for the whole pass, so every row is judged against
                // the same Wi-Fi and online values.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    // The current item is used only when the service plays this playlist.
                    // Otherwise AudioItem.empty() is compared, and every playing-state check below
                    // also requires svcMatchesPlaylist.
                    boolean svcMatchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = svcMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean shouldBePlaying = item.isSameAs(current);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A pinned entry stays pinned only while on Wi-Fi with a non-empty
                                // file name whose cached file exists on disk. Otherwise the pin is
                                // dropped.
                                if (cacheItem.pinned) {
                                    boolean usingWifi = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath
                                            (cacheItem.fileName)).exists();
                                    if (!usingWifi) {
                                        activity.cacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes pinned when on Wi-Fi with its
                                    // file present; otherwise it is reset to NONE. Either way the
                                    // row counts as changed.
                                    boolean usingWifi = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath
                                            (cacheItem.fileName)).exists();
                                    if (usingWifi) {
                                        activity.cacheService.setFlag(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem
                                                .CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-queued only while online, and only for
                                // downloadable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row the cache still marks as playing or streaming, but
                                    // that is not the service's current item on this playlist, is
                                    // set to STOPPED.
                                    if (!svcMatchesPlaylist || !shouldBePlaying) {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's cache state is set from the player whether or not
                            // the cache had an entry for it. Playing maps to STREAMING or PLAYING
                            // by stream mode, and paused maps to PAUSED. Stopped leaves it as it
                            // is.
                            if (svcMatchesPlaylist && shouldBePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key, CacheItem.CacheState
                                                .STREAMING);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState
                                                .PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pin and download reconciliation runs.
                    // Playing states are left untouched.
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    boolean usingWifi = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!usingWifi) {
                                        activity.cacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean usingWifi = wifi && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (usingWifi) {
                                        activity.cacheService.setFlag(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list alone. Otherwise every
            // row is redrawn to show the new cache states.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns player broadcasts into screen updates. Every broadcast is dropped unless the service's
     * playlist is this screen's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold an exact PlaybackState constant name. A missing
                // or unknown name throws instead of reaching the switch.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button, starts the blink
                            // and resets the seek bar and label to 0 for the new track.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(SEEK_INITIAL_TEXT);
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(SEEK_INITIAL_TEXT);
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress loop while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Redraws every row after any state change so the per-row play indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState
                        .Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Error messages take the title's place. A null message leaves the title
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
            if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * loaded playlist, force repeat OFF, keep the current shuffle mode and pass the playlist to
     * the service and adapter. Only LOADED saves it again, and only EXPANDED and ERROR_EXPANDING
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist. A service with no playlist also counts as a match.
                boolean matchesService = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode wantRepeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is reassigned, so the shuffle mode comes from the old
                // playlist or the service.
                Playlist.ShuffleMode wantShuffleMode = getPlaylistMode();
                Playlist svcPlaylist = Radio87559_PlaylistManager.getLoadedPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = wantRepeatMode;
                    playlist.shuffleMode = wantShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist
                            () && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was loaded, so the track arrays are expanded instead,
                // which ends in PLAYLIST_EXPANDED or ERROR_EXPANDING.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = audioService != null && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode wantRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode wantShuffleMode = getPlaylistMode();
                Playlist svcPlaylist = Radio87559_PlaylistManager.getLoadedPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = wantRepeatMode;
                    playlist.shuffleMode = wantShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra is not an exact PlaylistStatus name.
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service holds a
     * different, unequal playlist, the method returns and the service keeps that playlist. When
     * the service list is the same object as playlist, the index step is skipped and only the
     * playback state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only when its item is the one the service is
                    // playing. Otherwise the item is searched for in the new list by identity,
                    // then by URI. For example, old index 2 with the playing item now at row 5
                    // gives 5. When no row matches, the new list keeps its own index.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for an item. A title with extra fields gives "title (artist, album,
     * year)", listing only the non-empty parts, so title "A", artist "B" and year "1999" give "A
     * (B, 1999)". The URI is appended for shareable items. With no title, the URI alone is used.
     * The result is always wrapped in the listening_to string, even when the inner text is empty
     * or the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artistName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    artistName = title + " (";
                    if (hasArtist) {
                        artistName = artistName + artist;
                        if (hasAlbum) {
                            artistName = artistName + ", " + album;
                        }
                        if (hasYear) {
                            artistName = artistName + ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistName = artistName + album;
                        if (hasYear) {
                            artistName = artistName + ", " + year;
                        }
                    } else if (hasYear) {
                        artistName = artistName + year;
                    }
                    artistName += ")";
                } else {
                    artistName = title;
                }

                if (item.isShareable()) {
                    String separator = artistName.length() > 0 ? " " : "";
                    artistName = artistName + separator + item.uri;
                }
            } else {
                String uri = item.uri;
                artistName = uri != null && uri.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, artistName);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a save up to maxAge
     * milliseconds old. onCreate passes one day (86400000), or 0 while a track info dialog is
     * being restored. Success or failure comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.action.LOAD", null,
                Radio87559.this, Radio87559_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87559_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Final step before setItemAsSound. The request code and row are stored first, because the
     * permission result arrives later in onRequestPermissionsResult. With permission already
     * granted, the sound is set at once and the pending pair cleared. Otherwise a rationale dialog
     * or the system prompt follows.
     */
    private void requestSoundPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, since the dialog may
                                        // answer well after this method has returned.
                                        ActivityCompat.requestPermissions(Radio87559.this, new
                                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when system settings may not be written. It stores the request, then on OK opens
     * the system write-settings screen for this package. onActivityResult resumes with
     * requestSoundPermission if the grant was given, and Cancel, back or a refusal clear the
     * pending pair.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when an info lookup finishes. It clears the pending task and item so a later save or
     * restore does not restart the lookup. The dialog work is posted to the UI handler. Stream
     * info, when present and not the empty value, adds the song title after a blank line and
     * builds five status lines. Artist, album and year are cleared, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

                    if (info != null && info != StreamInfo.emptyStreamInfo()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? (item.title + sep + sep + info.getSongTitle())
                                : item.title;
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + sep
                                        + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                        + sep
                                        + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))
                                        + sep
                                        + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))
                                        + sep
                                        + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, which may be different
     * objects, and stores it under PREF_SHUFFLE_MODE. The toast appears only when a description is
     * given, so menu calls pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String descr) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcpl = audioService != null ? audioService.getPlaylist() : null;
        if (svcpl != null) {
            svcpl.shuffleMode = mode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (descr != null && descr.length() > 0) {
            showToast(descr);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, and this playlist's field is set
     * directly. The mode is stored under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String descr) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (descr != null && descr.length() > 0) {
            showToast(descr);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml. With lastBadHtml null, every non-null URL
     * passes.
     */
    private boolean hasNewHtml(String pageUrl) {
        return pageUrl != null && pageUrl.equals(lastBadHtml) == false;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Plays a row through the service. The index is set first, and nothing is sent unless the
     * adapter has that row and a service reference exists. Clearing trackTitleView makes the title
     * refresh. If the connection is down, the method rebinds with the play intent and returns,
     * leaving the screen refresh to onServiceConnected.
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
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * On return from the write-settings screen, the pending sound request continues only if
     * writing is now allowed and a request is still stored. A refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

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
     * Transport buttons. Play sends the playlist's current index, or 0 without a playlist.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the local index and redraw the rows. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_TYPE_NAME, "Play", EVENT_PARAM_ACTIVITY);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService
                                    .getClass());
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
                // Shuffle is toggled from the effective mode that getPlaylistMode resolves, so it
                // works even before a playlist exists.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                .repeating_all_songs));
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
     * Context menu actions for a playlist row. The item id carries the row index and the group id
     * selects the action, matching onCreateTrackMenu. An id of -1 is not a row and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the row as ringtone, notification sound or alarm. If system
            // settings may not be written yet, the write-settings step comes first, then the
            // storage permission step.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            }

            // Shares the row's description text built by buildNowPlayingText. A missing row or
            // playlist shows an error toast instead.
            case 4: {
                if (canShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String artistName = buildNowPlayingText(item);
                            if (artistName.length() == 0) {
                                artistName = getString(R.string.listening_to, AppInfo.getAppName
                                        (Radio87559.this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, artistName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Stores the row and opens the progress dialog. onPrepareDialog then starts the lookup
            // that fills the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Intents
                        // differing only in extras would otherwise resolve to the same
                        // PendingIntent and overwrite each other.
                        int code = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item.title;
                        // The play intent names the row, playlist id, manager prefix and title,
                        // plus a nested PendingIntent that reloads this playlist file. It goes
                        // with the download request so playback can start when the file is ready.
                        Intent svcIntent =
                                new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, Radio87559.this,
                                        AudioService.class);
                        svcIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        svcIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            svcIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", pl.id);
                        }
                        svcIntent.putExtra
                                ("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio87559_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            svcIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio87559_PlaylistManager.createLoadIntent(Radio87559.this,
                                "Radio87559_playlist.json");
                        svcIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, svcIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download call directly; otherwise an
                            // explicit DOWNLOAD intent with autoplay on goes to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService
                                        .class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Radio87559.this, R.string
                                    .error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(EVENT_TYPE_NAME, "Play", EVENT_PARAM_ACTIVITY);
                    }
                }
                break;

            // Queues the row for download without autoplay, only for downloadable items that are
            // not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE_NAME, "Play", EVENT_PARAM_ACTIVITY);
                break;

            // Pause and stop (groups 16 and 17) act only on the row the service is currently
            // playing from this playlist; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the row's cache progress to 0. If the row is the track now playing, its
            // player is released first.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // The list redraws only when a progress reset was sent.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly through the bound service or by a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Set-up order matters. The controls are inflated and wired before any title or color is
     * applied, the list exists before updateAdapter, and the saved state is restored before the
     * playlist source is chosen, because showingTrackInfo changes the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87559_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = showingInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_ITEM_GETTING_INFO);
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE_PLAYLIST);
        }

        boolean started = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay requests count only on a fresh creation. A recreated screen gets -1 and no
            // autoplay, so a rotation does not restart playback. Launches from a notification also
            // skip the track 0 autoplay.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            started = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedInstanceState == null && !started;

        // If the manager is already loading or expanding, as after a rotation, no new request is
        // sent, and the spinner starts only for an expansion. Otherwise an expandable playlist is
        // loaded from its saved file, and a plain one is built straight from the arrays and shown.
        if (Radio87559_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87559_track_types,
                        R.array.Radio87559_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87559_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87559_track_types,
                    R.array.Radio87559_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = RADIO_CACHE_KEY;
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Radio87559_track_files,
                        R.array.Radio87559_track_titles,
                        R.array.Radio87559_track_descriptions,
                        R.array.Radio87559_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The info view is inflated with each dialog creation. The OK button and a cancel
                // both mark the dialog as no longer shown, which keeps it from reopening after
                // recreation.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_ID_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and clears it, so no
                // late result opens the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown as an action button. The refresh item is kept only for expandable
        // playlists, and a spinner requested before the menu existed starts now.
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
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the blink stopped before the activity is torn down.
        // The service reference is dropped here, not on unbind.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String artistName = "";
                // Share text prefers the service's now-playing text, skipping the no_track text,
                // and adds the current URI for shareable items. Without a service track it uses
                // the playlist's current row. The app name is the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        artistName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        String separator = artistName.length() > 0 ? " " : "";
                        artistName = artistName + separator + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    artistName = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (artistName.length() == 0) {
                    artistName = getString(R.string.listening_to, AppInfo.getAppName(Radio87559.this,
                            defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, artistName);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll row and playback state are saved first, then a fresh expansion is
            // requested.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE_NAME, "Refresh", EVENT_PARAM_ACTIVITY);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (!handled) {
            boolean ret = super.onOptionsItemSelected(item);
            if (ret) {
                handled = ret;
            }
        }
        return handled;
    }

    /**
     * Negative indices from the adapter are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int itemIdx) {
        if (itemIdx < 0) {
            return;
        }
        playTrack(itemIdx);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TYPE_NAME, "Play", EVENT_PARAM_ACTIVITY);
    }

    /**
     * Each entry's item id carries the row index and its group id selects the action, which
     * onContextItemSelected decodes. The ringtone entry also needs a device with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu cm, int itemIdx) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIdx)) {
                AudioItem item = playlist.getItem(itemIdx);

                if (item != null) {
                    cm.setHeaderTitle(item.title);
                    cm.add(6, itemIdx, 0, R.string.audio_context_menu_track_info);
                } else {
                    cm.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasPhoneService()) {
                    cm.add(1, itemIdx, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    cm.add(2, itemIdx, 0, R.string
                            .audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    cm.add(3, itemIdx, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    cm.add(4, itemIdx, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections shows its heading, divider and text only when its text is
        // non-empty. A missing title shows track_has_no_title.
        if (id == DIALOG_ID_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView texts = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (texts != null) {
                texts.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            texts = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (texts != null) {
                    texts.setText(trackInfoArtist);
                    texts.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (texts != null) {
                    texts.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            texts = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (texts != null) {
                    texts.setText(trackInfoAlbum);
                    texts.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (texts != null) {
                    texts.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            texts = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (texts != null) {
                    texts.setText(trackInfoYear);
                    texts.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (texts != null) {
                    texts.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            texts = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (texts != null) {
                    texts.setText(trackInfoShoutcast);
                    texts.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (texts != null) {
                    texts.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            texts = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (texts != null) {
                    texts.setText(trackInfoDescription);
                    texts.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted, so it runs after the dialog has laid out the text.
                        // Scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (texts != null) {
                    texts.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_ID_TRACK_INFO_PROGRESS) {
            // Chooses the lookup. A live stream gets a stream info task unless its URL is
            // lastBadHtml. A packaged asset gets an asset info task over its file. Anything else
            // gets a metadata task. Each callback ends in showTrackInfo. A null item just closes
            // the progress dialog.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                final String track = item.uri;
                final boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (hasNewHtml(track)) {
                        trackInfoItem = item;

                        StreamInfoTask.ItemListener callback = new Radio87559StreamInfoTaskCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{track});
                    } else {
                        showTrackInfo(item, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Radio87559AudioInfoTaskCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder plus "/" plus the URI, or the
                            // URI alone when the folder is null or empty. For example, folder "f"
                            // and URI "a.mp3" give "f/a.mp3".
                            String base = playlist != null ? playlist.folder : RADIO_CACHE_KEY;
                            String path = base != null && !"".equals(base) ? base + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the info
                            // dialog opens with only the item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, StreamInfo.emptyStreamInfo());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    MetadataTask task = new MetadataTask(callback);
                    infoTask = task;
                    task.execute(new String[]{track});
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Resolves the shuffle mode from this playlist, then from the service, then SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row comes from pendingItemIndex, stored when the request began. A denied or cancelled
     * request, with its empty result arrays, sets nothing. The pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED status reloads a save up to one day old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio87559_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // True while the activity is being recreated with retained state. onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_ITEM_GETTING_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown. Otherwise the key is not
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE_PLAYLIST, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the player only when neither bound nor already binding. onStop resets both flags,
        // so each start binds once.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, and the null checks pair it with
        // the unregister in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes even before binding, which updates nothing while audioService is null.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and when the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Radio87559_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindRequested, so the next onStart binds again.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the progress loop and drops the cached views. The view lookups find them again
        // after restart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls background unchanged, but the text color is still
        // applied.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * Acts only when the service plays this playlist. The title is rewritten only when
     * trackTitleView was cleared. The progress loop is restarted with its earlier run removed
     * first, so only one loop is queued at a time.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ?
                        TimeFormatter.format(position) : SEEK_INITIAL_TEXT);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText(SEEK_INITIAL_TEXT);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the label on first use, and again after onStop clears it. A missing label ignores
     * the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is completely visible, along with
     * the playlist's playback state and current index. updateAdapter scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE_NAME;
    }

    /**
     * True only when both exist and the service's playlist equals this playlist by isSamePlaylist.
     * Nearly every player update is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
                .getPlaylist()));
    }

    /**
     * Before Android M, write access to system settings was granted at install, so no runtime
     * check is needed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only a reported PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasPhoneService() {
        boolean ret = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Pause shows only when the player is playing this playlist, and play shows otherwise. Exactly
     * one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has telephony. Each failure shows its own toast.
     * Otherwise SetRingtoneService gets the item, its folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(Radio87559.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName
                                        (ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio87559.this, R.string
                                .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio87559.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio87559.this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio87559.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName
                            (ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setTrackTitle(String message) {
        // The text is stored even when the view is missing, so it is saved in the bundle and shown
        // after recreation.
        this.statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 means the color comes from the toolbar theme's primary color. If the theme attribute
        // is absent, the previous textColor stays. The play, pause and stop icons and both labels
        // are tinted with textColor.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // Choose a suitable icon color
        iconColor = this.textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.textColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.textColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The static loaded
     * playlist is seeded with the folder, shuffle mode, repeat OFF and owner before the service
     * starts. The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Radio87559_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = RADIO_CACHE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Seeds the manager's static playlist with folder, shuffle mode, repeat OFF and owner id
        // before the service starts.
        Radio87559_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array
                .Radio87559_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Radio87559_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Radio87559_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Radio87559_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87559_playlist.json");
        // The EXPANDED handler, unlike LOADED, never calls savePlaylist, so saving is requested
        // here as part of the expansion.
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * row. Autoplay starts only when the service is stopped, or is paused on some other
     * playlist. An autoplay attempt is made once even when nothing plays.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87559);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by savePlaybackState, or row 0 if none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay here needs both the playlist and the service. If the service is not bound yet,
        // the requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCE_LIST_FILE, MODE_PRIVATE);
    }

    /**
     * The static loaded playlist must be set before the service starts, because the manager reads
     * the playlist to save from there.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.action.SAVE", null, this,
                        Radio87559_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87559_playlist.json");
        Radio87559_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
