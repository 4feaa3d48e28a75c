/*
 * An Android activity that shows a radio playlist, plays it through a bound audio service and
 * mirrors the playback state in its controls and list rows. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved by a playlist manager service, whose results
 * arrive as local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three receivers, and onStop unbinds and unregisters them, so broadcasts
 * are handled only between those two calls. Commands go to the audio service as started-service
 * intents, and state, position and title changes come back through AudioServiceReceiver. A long
 * press on a track opens a context menu for track info dialogs, ringtone/notification/alarm
 * setting behind permission checks, sharing and cache operations.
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

public class Radio91781 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and both share
     * fallbacks pass it to AppInfo.getAppName to name the app in the message.
     */
    int appColorIndex = -1;

    // Items related to pending permission requests
    private int pendingRequestType = -1;
    /**
     * -1 in either field means nothing is pending. onActivityResult resumes only when both are
     * set, and every dialog cancel, negative button, permission result or direct grant sets both
     * back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * already showing instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Control tint; applyToolbarColor replaces it with the toolbar colour it is given, or with the
     * theme's primary colour when given -1.
     */
    private int color = -536870913;
    /**
     * Accent colour derived from color by applyToolbarColor when the toolbar theme attribute
     * resolves; otherwise it is left equal to color.
     */
    private int themedColor = -536870913;

    /**
     * Set by audioConnection once connected; onStop unbinds only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart and playTrack from calling bindService again while a bind is already in
     * flight; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The ringtone, notification and alarm entries are added to the track menu, and acted on in
     * onContextItemSelected, only while their flag is true; ringtone also requires a telephony
     * device.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each tick of progressTimer so the current-time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList first sees both the playlist and
     * the service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh start that did not come from the notification, meaning play the first track
     * once the playlist and service are both ready; autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * This activity's playlist. When the service already holds the same list, onServiceConnected
     * swaps in the service's instance so the current index and state shown are the service's.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" and re-applied in onCreate.
     */
    private String statusText;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it and onSaveInstanceState carries it across recreation.
     */
    private boolean refreshSpinning;
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * Compared by isNewHtml with a live stream's uri; a match makes onPrepareDialog skip the
     * stream-info fetch. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The track* fields hold the contents of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog shows them, and the saved-state bundle keeps them across recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    private View trackInfoView;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * restored by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Background fetch started by onPrepareDialog for dialog 3; cancelled when that dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated activity still
     * treats the info dialog as wanted.
     */
    AudioItem pendingTrackItem;
    private TrackInfoLoader pendingDialogHelper;
    /**
     * Refresh entry of the current options menu, or null when the menu has not been built or has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;
    private int swatchColor;

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * Cancelled and cleared in onStop so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * These views are looked up lazily with findViewById; onStop clears trackTitleView and seekBar
     * so the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Toggles the current time on and off while playback is paused
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is only found once setCurrentTime or another lookup has run, so ticks
            // before that change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service hands back a ServiceBinder whose serviceReference leads to the service
            // instance itself.
            ServiceBinder musicBinder = (ServiceBinder) binder;
            audioService = (AudioService) musicBinder.serviceReference.get();
            serviceBound = true;
            // Does nothing unless the service is already playing this activity's playlist.
            updateNowPlaying();
            // On reconnecting to a paused track of this playlist, start the blink so the frozen
            // time flashes as it does after a live pause.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    BlinkTimer timer = progressTimer;
                    if (timer != null) timer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist, without auto-play, so
                // the play, previous and next controls act on this list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same list, adopt its instance and point
                    // the adapter at it, so rows show the service's current track and state.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Computed after the possible swap above, so it compares against the list the
                // service holds now.
                boolean matchingList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only if the service is stopped, or paused on a different
                // list; for example, with the service paused on this same list the request is
                // dropped and the paused track is kept. Both auto-play requests are cleared either
                // way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left as it is here; only onStop resets it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder musicBinder = (ServiceBinder) binder;
            // The cache service is reached through the same ServiceBinder type as the audio
            // service.
            audioCacheService = (AudioCacheService) musicBinder.serviceReference.get();
            cacheBound = true;
            // On every connect the shared cache file is merged first and then this activity's own
            // cache file is made current, in that order.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio91781_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the connection.
            pendingDialogHelper = null;
        }
    };

    /**
     * Refreshes the seek bar and the time text, then reschedules itself one second later only
     * while the service is playing, so a pause or stop ends the chain by itself. A position of -1
     * shows 0:00 and is written to the seek bar unchanged.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    // Posted on the view that exists; onStop removes callbacks from both the seek
                    // bar and the time view, which covers either choice.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the uri when the item is shareable. For title
     * "T", artist "A" and year "Y" this gives "T (A, Y)"; a title with none of them stays "T".
     * Without a title only the uri is used, or nothing. The result is formatted into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String _result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    _result = title + " (";
                    if (haveArtist) {
                        _result += artist;
                        if (haveAlbum) _result += ", " + album;
                        if (haveYear) _result += ", " + year;
                    }
                    else if (haveAlbum) {
                        _result += album;
                        if (haveYear) _result += ", " + year;
                    }
                    else {
                        if (haveYear) _result += year;
                    }
                    _result += ")";
                }
                else
                    _result = title;
                if (audioItem.isShareable()) {
                    String url = audioItem.uri;
                    // The space only separates the uri from text already present.
                    if (_result.length() > 0)
                        _result += " ";
                    _result += url;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    _result = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, _result);
    }

    /**
     * Background pass that reconciles the cache service's record for every playlist item with the
     * files on disk and with what the audio service is playing, and returns whether any record
     * changed. owner must be assigned before execute, because doInBackground reads the playlist
     * and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio91781 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = owner.playlist;
            boolean updated = false;
            if (playlist != null && owner.audioCacheService != null) {

                // Connectivity is sampled once per run and applied to every item.
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isAvailable();

                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another list, every item is compared against AudioItem.empty() instead
                    // of the other list's current track.
                    AudioItem currentItem = sameList
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = owner.playlist.size();
                    int i = 0;
                    // Checked per item so a cancel from onStop stops the loop between items.
                    while (i < size && !isCancelled()) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // The file test includes the Wi-Fi check, so when not on Wi-Fi
                                    // the pinned flag is cleared even if the cached file is
                                    // present.
                                    boolean fileExists = wifi
                                            && owner.audioCacheService != null
                                            && !(cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifi
                                            && owner.audioCacheService != null
                                            && !(cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Queued items start downloading only with a network connection
                                // and only when downloadable and not a live stream; PLAYING or
                                // STREAMING records for anything other than the current track of
                                // this list are reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // Start the download of a queued item once the network is available
                                if (network && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable, non-live items are ever downloaded.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                                // If the track is no longer playing,
                                // but the cache item state says otherwise,
                                // update the cache item state to reflect this
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The currently playing track's record follows the service, whether or
                            // not the cache knew the item before: STREAMING or PLAYING while
                            // playing, PAUSED while paused, untouched when stopped.
                            if (sameList && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else {
                    int size = owner.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = wifi
                                            && owner.audioCacheService != null
                                            && !(cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifi
                                            && owner.audioCacheService != null
                                            && !(cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // The list is redrawn only for a run that completed and changed at least one record.
            if (!isCancelled() && (Boolean)updated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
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
     * Applies the audio service's broadcasts to the controls and redraws the list rows after every
     * state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback started from another screen never changes these controls.
            if (!isPlaylistPlaying()) return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // with the time visible, and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track
                        // message, which is then kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink so the frozen time
                    // flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTimer != null)
                            progressTimer.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int _position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(_position);
                    setCurrentTime(TimeFormatter.format(_position));
                }
                else {
                    int _position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(_position));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. While the service is stopped, a new
                // text is blanked unless the title currently shows the no-track message; for
                // example, after a stop that left the title "X", an incoming title becomes "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
     * a failed load falls back to expanding, and expand results or expand errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no list or holds the same list as the one about to be
                // replaced; with no service it stays false, so the service calls below are only
                // reached with a service present.
                boolean matchingList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    matchingList = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                // A loaded list always starts with repeat OFF and keeps the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio91781_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first, keeping its current track, before the
                    // list view and the saved file are updated.
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (matchingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressTimer != null) progressTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    matchingList = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio91781_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (matchingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Reached whether or not a list came back, so the spinner never keeps running
                // after an expand.
                stopRefreshAction();
            }
            else if ("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

    }

    // Hands a newly loaded playlist to the audio service, carrying over the current track and state
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // When the service holds a separate instance that represents the same list, the
                // current track is carried into the new list; a service holding a different list
                // returns here and keeps it.
                if (serviceList != playlist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, a playing item at index 4 that is now
                    // at index 2 ends at 2.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                            index = -1;
                    }
                    // An index the new list rejects, such as -1 when the item was not found,
                    // leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's playback state whenever the service had a
                // list, including the case where it held this very instance.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list at all, so it receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Yields "radio_event": the lowercased activity type followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built from folder, modes and id but not from the
     * resources, then asks it to expand the four resource arrays into it and save the result to
     * the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio91781_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio91781/radio_playlist_444400_278432_91781";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager receives the list through this static setter, not through the intent.
        Radio91781_PlaylistManager.setCurrentPlaylist(builder.build());
        int filesId = R.array.Radio91781_track_files;
        int titlesId = R.array.Radio91781_track_titles;
        int descriptionsId = R.array.Radio91781_track_descriptions;
        int typesId = R.array.Radio91781_track_types;
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91781_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Request types 1, 2 and 3 stand for ringtone, notification and alarm, and the type doubles as
     * the permission request code so onRequestPermissionsResult can map the answer back. With
     * storage permission already granted the sound is set at once; otherwise a rationale dialog or
     * the system prompt comes first.
     */
    private void requestStoragePermissionAndSet(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so any button other than the
                                // positive one drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio91781.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed - request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Permission has already been granted
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, then
     * restores the scroll position saved by savePlaybackState, defaulting to the top.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio91781));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Pending auto play is handled here only when both the list and the service exist;
        // otherwise onServiceConnected picks it up. It plays only if the service is stopped, or
        // paused on a different list. In any other state the request is discarded without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matchingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingList))
                    playTrack(0);
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Fills the track info fields and shows dialog 2 in place of the progress dialog. The work is
     * posted through handler, so it runs on the thread that created the activity whichever thread
     * calls this method.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // emptyStreamInfo is compared by reference and means no stream data, so only
                    // the item's title is used.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String property = System.getProperty("line.separator");
                        // With a song title from the stream the dialog title becomes the item
                        // title, a blank line, then the song; for item "Station" and song "S" it
                        // reads "Station", empty line, "S".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + property + property + streamInfo.getSongTitle()
                                : audioItem.title;
                        String statusString = getString(streamInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // The listener block is five lines: online/offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = statusString + property
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + property
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are always emptied here, so their sections are hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 once; onPrepareDialog refills it on every
                    // show.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position and playback
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applied to the service and to this list separately, since the two may be different
     * instances, then persisted and announced when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both this list and the service's list are updated because they may be separate instances of
     * the same playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True whenever the service holds the same list as this activity, whatever the playback state;
     * the controls use it to decide whether service events and commands concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Before Android M there is no runtime WRITE_SETTINGS check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a telephony device; only a reported PHONE_TYPE_NONE
     * rules it out.
     */
    private boolean isTelephonyDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Opens the system screen for changing system settings for this package with request code 50;
     * onActivityResult continues with the storage step once the user returns.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // With the permission granted, the stored request goes on to the storage step; a
            // refusal drops it.
            if (canWriteSettings()) {
                // The write settings permission has been granted
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The Cancel button gets the same click listener as OK, so callers tell them apart by the
        // button id.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1, 2 and 3 set the remembered track as ringtone, notification or alarm sound when the
     * first result is a grant. The pending request is cleared after every result, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a telephony device for ringtones; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isTelephonyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Falls back from this list's mode to the service's mode and then to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * With the menu item present the spinner is shown at once; otherwise refreshSpinning records
     * the request so onCreateOptionsMenu can apply it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshSpinning = false;
    }

    /**
     * Acts only when the service holds this list. The title is fetched only while trackTitleView
     * is null, as after onStop or playTrack, and setTrackTitle then looks the view up again. The
     * updater is removed before it is posted, so only one one-second chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPos = audioService.getPosition();
                setCurrentTime(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTime("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name; the playlist reaches the manager through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.action.SAVE",
                null, this, Radio91781_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91781_playlist.json");
        Radio91781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
        ItemClickListener methods
     */

    // Called when a track is selected in the list
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91781");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each menu entry's group id names the action and its item id carries the track position,
        // which onContextItemSelected decodes; the track info entry is added only when the item
        // exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91781_activity_title);
    }

    /*
        Overridden base methods
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the toolbar colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    private void applyToolbarColor(int toolbarColor) {
        // -1 means use the toolbar theme's primary colour; if the theme attribute does not
        // resolve, color keeps its previous value.
        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                color = toolbarColor;
            }
        }
        else {
            color = toolbarColor;
        }
        themedColor = color;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int _color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), color);
            themedColor = _color;
        }

        // Play, pause, stop, title and time are all tinted with color, not with themedColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(color);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(color);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the dialog and refresh state, decides auto play,
     * then either starts or waits for the playlist manager or builds the playlist directly from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        //** Set up controls **//

        setToolbarTitle(R.string.Radio91781_activity_title);

        // The stub is replaced by the radio controls layout; with NO_ID as the inflated id, the
        // inflated layout keeps its own id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //** End set up controls **//

        if (appColorIndex == -1)
            appColorIndex = AppInfo.getAppNameResId(this);

        // The local flag is also true when a track info fetch was pending, and picks the
        // playlist's allowed age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start honours AutoPlayTrack, so a recreation never starts a track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A load or expand already running is not started again; the spinner comes back only when
        // the manager is expanding.
        if (Radio91781_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91781_track_types,
                        R.array.Radio91781_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio91781_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91781_track_types,
                    R.array.Radio91781_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while the track info dialog is being restored;
                // otherwise 86400000 ms, 24 hours.
                startPlaylistLoad(showingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Lists that do not need expanding are built straight from the four resource
                // arrays and shown at once.
                int filesId = R.array.Radio91781_track_files;
                int titlesId = R.array.Radio91781_track_titles;
                int descriptionsId = R.array.Radio91781_track_descriptions;
                int typesId = R.array.Radio91781_track_types;
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio91781/radio_playlist_444400_278432_91781";
                builder = builder.withResources(this, filesId, titlesId, descriptionsId, typesId);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme's colours; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.action.LOAD",
                null, this, Radio91781_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91781_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Listener for the playback control buttons
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play gives this list to the service first and then sends the play action with the
            // list's current index, or 0 with no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String _action = audioService.getPlayAction();
                Class _class = audioService.getClass();
                Intent _intent = new Intent(_action, null, this, _class);
                _intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                _intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(_intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91781");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                String pauseAction = audioService.getPauseAction();
                Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this list; otherwise only
            // this list's cursor moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the current mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set by onCreateTrackMenu; -1 marks items that are not
        // track entries and goes to super.
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int position = id;
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track information
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type checks the system-settings permission first and then storage,
                // carrying the type and position through both requests.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;

            case 4:
                if (shareEnabled) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The share text falls back to a listening-to message with the app
                            // name when empty.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appColorIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            case 11: {
                // Play from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist _playlist = playlist;
                        String nowPlayingText = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (_playlist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", _playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio91781_PlaylistManager.getActionPrefix());
                        if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", nowPlayingText);
                        }
                        Intent playlistIntent = Radio91781_PlaylistManager.createLoadIntent(this,
                                "Radio91781_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            // Breaking, rather than returning, logs the play event below.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case 12: {
                // Enqueue download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            }

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15:
                playTrack(position);
                break;

            case 16:
                // Pause and stop apply only when the item is the current track of the list the
                // service holds; any other position is consumed without effect.
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(
                            audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String pauseAction = audioService.getPauseAction();
                        Intent _intent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(_intent);
                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(
                            audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent _intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(_intent);
                        return true;
                    }
                }
                return true;

            case 18: {
                // Reset the cache progress
                boolean needRefresh = false;

                // For the current track, playback stops before its progress is reset.
                if (audioService != null && playlist != null) {
                    boolean matchingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // The item's cache progress goes back to 0. Without the cache
                            // service nothing is reset.
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case 19: {
                // Remove from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only from the cases that break: play from cache and the play entries 14 and 15.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91781");
        return true;
    }

    /**
     * Moves this list's cursor, then hands the list to the service and sends play for the
     * position. Nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent _intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                _intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                startService(_intent);
                // Cleared so updateNowPlaying fetches the new title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binds with the play intent when the service is not yet bound; once
                    // connected, onServiceConnected updates the display.
                    bindService(_intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateNowPlaying();
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 an indeterminate progress dialog while the info is
     * fetched; dismissing dialog 2 clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio91781.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Radio91781.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface didialog) {
                        // Cancelling does nothing unless a fetch is running; then the task is
                        // cancelled and the dialog removed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of artist, album, year, stream and description gets a heading, a divider and a
            // text view that are shown only when the value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle);

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the text's height is
                            // known.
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
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {
            // Chooses how to fetch info: a missing item reports an error, a live stream fetches
            // stream info unless its uri is lastBadHtml, a bundled asset is read from its asset
            // file, and anything else goes to MetadataTask. Each result ends in the listener,
            // which replaces the progress dialog.
            AudioItem item = pendingTrackItem;
            if (item == null) {
                if (handler != null) {
                    // Posted rather than run here because the dialog is still being prepared when
                    // it is removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            infoTask = null;
                            pendingTrackItem = null;
                            String message = getString(R.string.error_no_track_info);
                            showToast(message);
                        }
                    });
                }
                return;
            }
            else if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    StreamInfoTask.ItemListener listener = new Radio91781StreamInfoListener(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
                else {
                    // A uri already known to fail skips the network and shows the item's own data
                    // at once.
                    showTrackInfo(item, StreamInfo.emptyStreamInfo());
                }
            }
            else {
                pendingTrackItem = item;
                TrackInfoCallback listener = new Radio91781ItemInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // An asset is found under the playlist's folder; for uri "a.mp3" it opens
                        // "Radio91781/radio_playlist_444400_278432_91781/a.mp3".
                        String folder = playlist != null ? playlist.folder : "Radio91781/radio_playlist_444400_278432_91781";
                        if (folder != null && !"".equals(folder))
                            assetName = folder + "/" + assetName;
                        AssetFileDescriptor fd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    }
                    catch (IOException e) {
                        // A missing asset clears the fetch and shows the no-info toast instead of
                        // a dialog.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    String message =
                                            getString(R.string.error_no_track_info);
                                    showToast(message);
                                }
                            });
                        }
                    }
                }
                else {
                    MetadataTask metadataTask = new MetadataTask(listener);
                    infoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved every time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list repeats the manager's last step: an EXPANDED status
        // expands again, a SAVED status reloads a file at most 24 hours old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio91781_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; serviceBinding keeps a second bind from starting while
        // one is in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver covers state, now-playing text, position, track change and error
        // broadcasts.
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls in case the service is already connected from an earlier start.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio91781_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Each binding is released only if it was made, and the flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        // Stops the one-second updater on whichever view it was posted to.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        // progressTimer is created with the activity, so it can be stopped without a null check.
        progressTimer.stop();

        // Clearing the service reference makes the service-dependent code paths do nothing from
        // here on.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view so a restored dialog reopens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced onto the action bar with its icon when enabled, and removed from the
        // menu otherwise.
        if (shareActionEnabled) {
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

        // The refresh item exists only for expandable lists; a spinner requested earlier is
        // applied now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                updateRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            // The shuffle items leave result false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                // Shares the service's now-playing text plus the uri of a shareable item; with no
                // track it uses the list's current item, and as a last resort a listening-to
                // message with the app name.
                String playbackStatusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        playbackStatusText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        String url = audioItem.uri;
                        if (playbackStatusText.length() > 0)
                            playbackStatusText += " ";
                        playbackStatusText += url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playbackStatusText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playbackStatusText.length() == 0)
                    playbackStatusText = getString(R.string.listening_to, AppInfo.getAppName(this, appColorIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playbackStatusText);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // The position is saved before the list is rebuilt, so refreshList can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91781");
                result = true;
                break;

        }
        return result
                || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Attaches the banner again once the delayed ad is ready.
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
