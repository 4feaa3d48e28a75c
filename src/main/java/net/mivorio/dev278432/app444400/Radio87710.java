/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * send intents to a bound AudioService, kept in step with a bound AudioCacheService and with
 * Radio87710_PlaylistManager. onStart binds both services and registers three local broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them. An expandable playlist is
 * loaded or expanded by the manager, whose broadcasts replace the playlist field and hand it to
 * the service; otherwise it is built from resource arrays in onCreate. Service broadcasts drive
 * the title, time text, seek bar, blinking time and button visibility. Context menu group ids pick
 * per-track actions such as ringtone setting, which passes WRITE_SETTINGS and storage permission
 * steps first.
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

public class Radio87710 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every action is dropped unless the service's
     * playlist is the same as this screen's, so a service busy with another playlist never changes
     * this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist needs both audioService and playlist set, so broadcasts that
            // arrive before the service connects are ignored too.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra is parsed with Enum.valueOf, which throws for a null or unknown
            // name, so the sender must always include a valid PlaybackState name.
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the display for the new track: title from the service's
                    // now-playing text, pause button shown, blinking stopped, seek bar and time
                    // back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink runnable toggles visibility, so stopping it can leave the time
                        // hidden mid-cycle; forcing VISIBLE after stop avoids that. The same pair
                        // appears in the Playing and Stopped cases.
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused the time text blinks; the blinker keeps toggling until a later
                    // Preparing, Playing or Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here; if the
                        // layout has no seek bar it stays null and only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it isn't already the "no track" string,
                        // so that placeholder survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is redrawn after every state
                // change, whichever case ran.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the formatted position; the seek bar, when present, also
                // takes the raw value. A missing extra counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" string. A non-empty text is blanked
                // while the service is Stopped and the title holds something other than that
                // placeholder, so a stopped player keeps an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; an error broadcast without a message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist and pass it to the service, NOT_LOADED starts an expand from resources, and ERROR
     * stops the refresh spinner for a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playlist;
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one: true when the service has no playlist or already plays
                // this screen's list.
                boolean needSetPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(Radio87710.this.playlist));
                // Repeat is always reset to OFF here, while shuffle is carried over through
                // getShuffleMode, which reads the previous playlist first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Radio87710_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the field, the list and the service untouched.
                if (playlist != null) {
                    Radio87710.this.playlist = playlist;
                    Radio87710.this.playlist.repeatMode = repeatMode;
                    Radio87710.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so the new list can carry over
                    // its current track, then the list is redrawn (which may start a pending
                    // autoplay), then the manager is asked to save.
                    syncServicePlaylist(Radio87710.this.playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (needSetPlaylist) {
                        audioService.setPlaylist(Radio87710.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A new playlist object replaces the old one, so the paused blink is restarted
                    // to match the service.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // an expand.
                refreshPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, without starting a save; refreshPlaylist's expand
                // request already carries SAVE_AFTER_EXPANDING.
                boolean needSetPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(Radio87710.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Radio87710_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio87710.this.playlist = playlist;
                    Radio87710.this.playlist.repeatMode = repeatMode;
                    Radio87710.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio87710.this.playlist);
                    refreshTrackList();
                    if (needSetPlaylist) {
                        audioService.setPlaylist(Radio87710.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner always stops when an
                // expand finishes.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // PlaylistStatus.valueOf throws for an unknown name; of the listed statuses
                    // only ERROR_EXPANDING changes the screen, and any other constant is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the files on disk and the service's
     * playback, on a worker thread. Everything is reached through the activity field, which must
     * be set before execute; the UI is refreshed only if some entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87710 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled run or one with no
            // changes leaves the list alone.
            Boolean changedAny = (Boolean) result;

            if (!isCancelled() && changedAny) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs both a playlist and a bound cache service; with either missing it returns
            // false and nothing is touched.
            boolean changedAny = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Network state is read once per run, so a network change during the loop is not
                // seen until the next run.
                boolean isWifi = NetworkState.isWifi();
                boolean isUnmetered = NetworkState.isWifi();
                if ((activity.audioService != null)) {
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead of the service's item.
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so a cancel(true) from onStop ends the walk early;
                        // entries already updated stay updated.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                // A pinned entry keeps its flag only while on Wi-Fi with its cache
                                // file present; otherwise the flag is cleared, for example a
                                // pinned track off Wi-Fi loses its flag and marks the run as
                                // changed.
                                if (item.pinned) {
                                    if (!(isWifi && activity.isCached(item.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changedAny = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when on Wi-Fi with
                                    // its file present and reset to NONE otherwise; both paths
                                    // count as a change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi && activity.isCached(item.fileName)) {
                                            activity.cacheService.setFlag(url, true);
                                        } else {
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changedAny = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // QUEUED entries are queued again only on an unmetered network and
                                // only for downloadable, non-live items. PLAYING or STREAMING
                                // entries that are not the service's current item are marked
                                // STOPPED.
                                if (isUnmetered && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!inPlaylist || !isNowPlaying) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changedAny = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as the checks above set it.
                            if (inPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changedAny = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no current item, so only the pin and
                    // DOWNLOADED checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.pinned) {
                                    if (!(isWifi && activity.isCached(item.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changedAny = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi && activity.isCached(item.fileName)) {
                                            activity.cacheService.setFlag(url, true);
                                        } else {
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changedAny = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ((activity.playlist != null)) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changedAny;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds share text as "title (album, artist, year)", skipping empty parts, plus the uri when
     * the item is shareable. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". With no title the uri alone is used; a null item gives empty text. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = ""; //i.e., if audioItem is null
        if (audioItem != null) {
            String description = audioItem.title;
            if (description != null && description.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }
                if (audioItem.isShareable()) {
                    // The separator space is added only when text precedes the uri.
                    description += ((description.length() > 0) ? " " : "") + audioItem.uri;
                }
                text = description;
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * name; a null or empty name returns false. It is called from CacheSyncTask on a worker
     * thread, where the file check runs.
     */
    private boolean isCached(String hashcode) {
        boolean isCached = false;
        if (cacheService != null) {
            if ((hashcode != null) && (hashcode.length() > 0)) {
                String path = cacheService.getCacheFilePath(hashcode);
                File file = new File(path);
                isCached = file.exists();
            }
        }
        return isCached;
    }

    /**
     * -1 until onCreate reads the app name's resource id once; it supplies the app name for
     * share text.
     */
    private int brandId = -1;

    /**
     * -1 pairs with pendingTrackIndex -1 to mean no ringtone request is pending. Both are set
     * together when a request starts and cleared together when it finishes, is refused or is
     * cancelled.
     */
    private static final int RINGTONE_TYPE_NONE = -1;
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_TRACK_INFO_PROGRESS_DIALOG = 3;
    private int pendingRingtoneType = RINGTONE_TYPE_NONE;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_CODE = 50;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Start values until applyThemeColor resolves the theme's colours in onCreate and again when
     * the toolbar swatch is ready.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true once the connection callback runs; serviceBinding marks a bind in
     * flight so onStart doesn't bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * The item whose info is being fetched. It survives rotation through the instance state, and
     * its presence on restore means a fetch was under way.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewFailure to skip stream fetches for a url that already failed. volatile
     * makes a write from any thread visible to the UI thread.
     */
    volatile String lastFailedUrl;

    boolean showingTrackInfo = false;
    /**
     * Fields shown by the track info dialog in onPrepareDialog; showTrackInfo fills them and
     * onSaveInstanceState keeps them across rotation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * True when a refresh spinner is wanted but the menu item doesn't exist yet;
     * onCreateOptionsMenu starts the spinner then. It is also saved across rotation.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set on a fresh start not from the notification. Track 0 is played once, by whichever of
     * onServiceConnected and refreshTrackList first sees both a playlist and the service.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    private Radio87710.AudioServiceReceiver audioReceiver;
    private Radio87710.SetRingtoneReceiver ringtoneReceiver;
    private Radio87710.PlaylistManagerReceiver playlistReceiver;
    private Radio87710.CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    private TextView trackTitleView, currentTimeView;
    private android.view.View trackInfoView;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Scroll offset of the info dialog, saved while it shows and applied after its description is
     * laid out.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheLoader;
    private static boolean defaultEnabled = true;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It takes precedence over autoPlayFirst.
     */
    private int autoPlayIndex = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int displayRotation = -1;
    private int toolbarColor;

    /**
     * Builds "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Connects the screen to the audio service. The binder's reference gives the service object;
     * every later use is guarded against it being null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that was paused on this playlist before the bind gets the blinking time
            // back.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list with
                // autoplay off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist the service's own instance is adopted, so this screen,
                    // its adapter and the service share one current index and state.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Recomputed after the steps above, so it is true when the list was just handed
                // over. canStart holds when the service is stopped, or paused on another list; a
                // service paused on this list is left alone.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // A pending explicit index wins over autoPlayFirst. Both are cleared whether or
                // not playback started, so a launch tries autoplay at most once.
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is used without a null check, unlike the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The merge of the shared "audio_cache.dat" is requested before switching to this
            // screen's own cache file.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the time text's visibility; nothing happens until setTimeText or the layout
     * has given currentTimeView a value.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the time once a second while the service plays; once the service stops playing it
     * stops posting itself. It posts through the seek bar when there is one, else through the time
     * view, and onStop removes it from both.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; the seek bar is set to -1 as well, which
                    // ProgressBar clamps to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setRingtoneWithPermission(int type, int index) {
        // Stored first because the rationale dialog and onRequestPermissionsResult read the
        // pending pair later, not the arguments.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first; OK asks for the
            // permission, while Cancel, any other button or dismissing it clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87710.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = RINGTONE_TYPE_NONE;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = RINGTONE_TYPE_NONE;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage already granted the sound is set at once; a type other than 1 to 3 does
            // nothing, and the pending pair is cleared either way.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = RINGTONE_TYPE_NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when the target is the ringtone. Each failure shows a long toast
     * and stops. Passing all starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // types; the callers here pass only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony treats a missing TelephonyManager as a phone, so only a device
                    // reporting PHONE_TYPE_NONE is refused.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
     * Asks the manager service to load this screen's playlist file, passing a maximum age in
     * milliseconds: onCreate passes 86400000, that is 24 hours, or 0 while restoring the info
     * dialog, and onRestart passes 86400000. The answer comes back as a PlaylistManagerReceiver
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.action.LOAD", null, this, Radio87710_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87710_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service first, then asks
                        // it to play the current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(
                                audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87710");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Prev and next go through the service only when it plays this list; otherwise
                    // they just move this playlist's current index and redraw the rows.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass());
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
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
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
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL switches back to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
                    // it reads as OFF, so the first tap sets ONE_TRACK.
                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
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
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87710");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as item id and the action as group id, which
        // onContextItemSelected decodes. The info entry needs a real item, the ringtone entry also
        // needs telephony, and the others depend on the enabled flags.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 can't be a track position, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id picks the action on the chosen track: 6 info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share, 11 download then play, 12 download, 13 cancel download,
        // 14 and 15 play, 16 pause, 17 stop, 18 stop and reset the cache progress, 19 delete the
        // cached copy.
        switch (groupId) {
            case 6:
            {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only records the item; showing the progress dialog makes onPrepareDialog
                        // start the fetch.
                        infoItem = audioItem;
                        showDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            case 1:
            {
                // An enabled type always consumes the selection: with write-settings access it
                // goes on to the storage step, otherwise the system screen is asked for first. A
                // disabled type reaches the final return, which also reports it handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }

            case 4:
            {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String quote = describeTrack(audioItem);
                            // Falls back to naming the app when the track description comes out
                            // empty.
                            if (quote.length() == 0) {
                                quote = getString(R.string.listening_to, AppInfo.getAppName(this, brandId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, quote);
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case 11:
            {
                // Download the track, then play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes from IdGenerator keep this PendingIntent and the
                        // nested load one apart. With flags 0, an existing PendingIntent with the
                        // same code and an equal intent would be reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent that runs after the download carries the index, player
                        // type 3, the playlist id when set, the manager's action prefix, the title
                        // when non-empty and a PendingIntent for loading this screen's playlist
                        // file.
                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87710_PlaylistManager.actionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio87710_PlaylistManager.createLoadIntent(this, "Radio87710_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts the cache service. Both paths
                            // log a play event.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87710");
                            return true;
                        }
                        // Reached only when no PendingIntent came back; the toast is shown and the
                        // selection still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Plain download with no autoplay; only downloadable, non-live items qualify,
                    // through the bound service or a DOWNLOAD intent.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // playTrack copes with a missing playlist or adapter itself, so no check is made
                // here.
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87710");
                break;
            }

            case 16:
            {
                // Pause acts only on the service's current track of this playlist; a pause request
                // for any other row does nothing.
                if (((audioService != null)) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 17:
            {
                // Stop has the same guard as pause: only the service's current track of this
                // playlist.
                if (((audioService != null)) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 18:
            {
                boolean refresh = false;

                if (((audioService != null)) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayable = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist && isPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The current track's player is released before its cache progress is
                        // reset to 0. For any other track only the cache entry is touched, and
                        // only with a cache service.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    // The list is redrawn so the row shows its reset progress.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Deletes the track's cached copy through the bound service, or by starting
                    // the cache service with a DELETE intent.
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every matched group id ends here as handled, including ones whose checks failed.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: controls, list, restored state, the playlist source, volume stream,
        // ad banner and colours.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87710_activity_title);
        {
            // The music controls stub is inflated with the radio layout; NO_ID lets the inflated
            // view keep its own id. A failed inflate hides the stub.
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.radio_controls);
                viewStub.setInflatedId(View.NO_ID);
                if (viewStub.inflate() == null) {
                    viewStub.setVisibility(View.GONE);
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
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; share text uses it for the app-name fallback.
        if (brandId == -1) {
            brandId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The playlist is loaded with a maximum age of 0 when the info dialog was showing or a
            // fetch was under way.
            restoringTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before any service broadcast.
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so a rotation never replays the launch track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start, not from the notification, plays the first track.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it with the refresh
        // item shown; otherwise the playlist is built right here from the four resource arrays,
        // with repeat OFF and the class name as id.
        if (!Radio87710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87710_track_types, R.array.Radio87710_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no info dialog passes 86400000 ms (24 hours);
                // restoring the dialog or a fetch passes 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio87710/radio_playlist_444400_278432_87710";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio87710_track_files,
                        R.array.Radio87710_track_titles, R.array.Radio87710_track_descriptions,
                        R.array.Radio87710_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy its broadcast will bring the playlist; only a fresh start
            // works out whether the refresh item is needed, and a running expand gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87710_track_types, R.array.Radio87710_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87710_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // INVALID_COLOR makes applyThemeColor take the toolbar theme's primary colour.
        applyThemeColor(INVALID_COLOR);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }

            case SHOW_TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog builds it fresh. It acts only when a fetch task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
            {
                // Each optional section, meaning heading, divider line and text, is shown only for
                // a non-empty value and hidden with GONE otherwise; the title always shows, with a
                // fallback string when empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv;
                        View line, heading;

                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                            tv.setText(text);
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        boolean visible = (trackShoutcast != null && trackShoutcast.length() > 0);
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        visible = (trackDescription != null && trackDescription.length() > 0);
                        if (visible) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the description is laid out;
                                    // scrolling earlier would have no content height to move
                                    // through.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case SHOW_TRACK_INFO_PROGRESS_DIALOG:
            {
                // Showing the progress dialog starts the fetch, so a progress dialog restored
                // after rotation fetches again.
                AudioItem audioItem = infoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is queried only when its url isn't the last failed one;
                        // for a repeat failure the dialog opens at once with empty stream info.
                        if (isNewFailure(audioItem.uri)) {
                            infoItem = audioItem;
                            StreamInfoTask.ItemListener callback = new Radio87710StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        infoItem = audioItem;
                        TrackInfoCallback callback = new Radio87710TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // "x" and url "a.mp3" open "x/a.mp3".
                                String assetFilePath = playlist != null ? playlist.folder : "Radio87710/radio_playlist_444400_278432_87710";
                                if ((assetFilePath != null) && !"".equals(assetFilePath)) {
                                    uri = assetFilePath + "/" + uri;
                                }

                                // openFd can throw IOException for a missing asset, for example a
                                // compressed one; the fetch is then dropped and a failure runnable
                                // is posted.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio87710ShowTrackInfoFailure(this, audioItem));
                                }
                            }
                        } else {
                            // Items that aren't assets have their metadata read from the uri.
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item recorded, a runnable reporting no info is posted instead.
                    if (handler != null) {
                        handler.post(new Radio87710NoTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is always shown in the toolbar with its icon;
        // otherwise it is removed.
        if (shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // refreshItem is kept for the spinner calls; a spinner asked for before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view isn't found, because instance state and the
        // Stopped checks read it. The view is looked up lazily since onStop and playTrack set
        // trackTitleView to null.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        // Looked up lazily; nothing is shown when the layout has no time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static final int INVALID_COLOR = -1;

    /**
     * INVALID_COLOR is -1, which is also opaque white 0xFFFFFFFF, so opaque white passed in is
     * treated as "use the theme". When the theme attribute doesn't resolve, themeColor keeps its
     * previous value. The accent is worked out and stored, while the controls and texts all take
     * themeColor.
     */
    private void applyThemeColor(int color) {
        if (color == INVALID_COLOR) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is under way; onCreate uses its presence to know that.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows; otherwise the field keeps its last value
        // and is saved only if set earlier.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first completely visible row (0 when none is) for refreshTrackList to scroll back
     * to, plus the playlist's state and current index. These go to this activity's own
     * preferences, not the shared playlist preferences, and commit writes them synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the system write-settings screen: if access was granted and a request is pending
        // it goes on to the storage step, otherwise the pending pair is cleared.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != RINGTONE_TYPE_NONE) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = RINGTONE_TYPE_NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused and nothing is set.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by the superclass.
        pendingRingtoneType = RINGTONE_TYPE_NONE;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3; the flag stops a second bind while one
        // is in flight.
        if ((!serviceBound && !serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null, so registration pairs with each start and stop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this does nothing; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Acts only while the service plays this screen's playlist. With a track it shows the
     * position, "0:00" for -1, and restarts the one-second updater, removing any pending run first
     * so two chains never run. The buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            boolean active = audioService.hasTrack();
            if (active) {
                // The title is refreshed only when the view reference is null, which is the case
                // after onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                String formattedPosition = ((position != -1) ? TimeFormatter.format(position) : "0:00");
                setTimeText(formattedPosition);

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is checked: after an expand the list is expanded again and
        // the return skips the load; a SAVED status reloads with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio87710_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio87710_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        // View references are dropped so later lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshing, so an expand still running won't restart the spinner from a
        // later menu creation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A fetch is cancelled so its callback doesn't reach this activity after it is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        blinker.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service plays this list; otherwise play
        // shows. The stop button is not touched.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // The controls take the toolbar's primary colour as background; the accent then tints the
        // controls, with -1 falling back to the theme.
        if (primaryColor != INVALID_COLOR) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    boolean isNewFailure(String url) {
        // False for null; true unless the url equals lastFailedUrl. Example: with lastFailedUrl
        // "a", url "a" gives false and the network fetch is skipped.
        return (url != null) && !url.equals(lastFailedUrl);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87710_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Stores the pending pair, then asks before opening the system write-settings screen for this
     * package; onActivityResult picks up with request code 50. Cancel, any other button or
     * dismissing clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                            startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = RINGTONE_TYPE_NONE;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = RINGTONE_TYPE_NONE;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The same listener gets both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type)
        {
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
                // Only the three RingtoneManager types are valid; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler, which belongs to the
     * thread that built the activity. With stream info the title gains the song below a blank
     * line, for example "Station", blank line, "Song", and the status lists online state,
     * listeners and bitrate; otherwise only the item title shows.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                    String status;
                    // The empty stream info is recognised by identity with the instance returned
                    // by emptyStreamInfo().
                    if ((metadata != StreamInfo.emptyStreamInfo()) && (metadata != null)) {
                        String nl = System.getProperty("line.separator");
                        trackTitle = (metadata.getSongTitle().length() > 0)
                                ? audioItem.title + nl + nl + metadata.getSongTitle()
                                : audioItem.title;
                        status = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        status = "";
                    }
                    trackShoutcast = status;
                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    isNewFailure(audioItem.uri);
                }
            });
        }
    }

    /**
     * Named preferences holding the repeat and shuffle modes, apart from the per-activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * later just swaps its playlist. It then scrolls to the saved row and, with both playlist and
     * service present, runs any pending autoplay under the same rule as onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87710));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                // The pending track starts only when the service is stopped or sits paused on
                // another playlist; the request is cleared either way.
                if (stopped || (paused && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if (stopped || (paused && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Hands the new playlist to the service, carrying over the current track
    // when the service already plays a playlist with the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist makes this a no-op.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The field holds the previous playlist when callers run this, so the carry-over
                // is skipped only when the service already holds that exact object.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by uri. Example: the service plays the track at index 4 and the new
                    // list has it at 2, so the new list's current index becomes 2; -1 leaves it
                    // unchanged.
                    int nowPlaying = servicePlaylist.getCurrentIndex();
                    if ((nowPlaying == -1) || !AudioItem.areSame(servicePlaylist.getItem(nowPlaying), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            nowPlaying = newPlaylist.indexOf(item);
                            if (nowPlaying == -1) {
                                nowPlaying = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            nowPlaying = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(nowPlaying)) {
                        newPlaylist.setCurrentIndex(nowPlaying);
                    }
                }
                // The new list takes the service's state so rows and buttons match what is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Fallback order: this playlist's mode, then the service's, then SEQUENTIAL.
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
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE and
     * toasts the message; menu selections pass null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle is written to the service's playlist object directly, besides the local playlist,
     * and stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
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
     * Sets the local current index, then asks the service to play that index; nothing starts
     * without an adapter item at that index or a service. trackTitleView is set to null so
     * updatePlaybackUi refreshes the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                // Without a bound service the play intent is also used to bind; onServiceConnected
                // then updates the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * When the menu isn't built yet, refreshing stays true so onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
        refreshing = refreshItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshing = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        switch (id) {
            case R.id.goto_current_track:
                // There is no jump to the current track; this item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87710");
                handled = true;
                break;

            case R.id.share:
                String quote = "";
                // Share text prefers the service's now-playing text, unless it is the "no track"
                // string, plus the uri for a shareable item; without a service track it describes
                // this playlist's current item, and finally falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        quote = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable()) {
                        quote += ((quote.length() > 0) ? " " : "") + audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        quote = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (quote.length() == 0) {
                    quote = getString(R.string.listening_to, AppInfo.getAppName(this, brandId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, quote);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        // Unhandled items go to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only with a service and a playlist whose contents match the service's playlist by
        // isSamePlaylist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gives the manager a fresh playlist built with only folder and modes, then starts an expand
     * from the resource arrays that saves afterwards. The result returns as PLAYLIST_EXPANDED.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87710_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87710/radio_playlist_444400_278432_87710";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The empty builder's playlist is set as the manager's current one before the service
        // starts.
        Radio87710_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87710_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87710_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87710_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87710_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87710_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87710.PlaylistManager.action.SAVE", null, this, Radio87710_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87710_playlist.json");
        // The SAVE request carries only the filename, so the playlist itself goes through the
        // manager's shared holder, set before the service is started.
        Radio87710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
