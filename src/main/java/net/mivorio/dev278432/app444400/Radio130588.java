/*
 * Activity for one radio playlist: it shows the list in a RecyclerView, plays it through a bound
 * AudioService and keeps cache entries in step through a bound AudioCacheService. A fixed list is
 * built from resource arrays in onCreate; an expandable one is loaded or expanded by
 * Radio130588_PlaylistManager and arrives through PlaylistManagerReceiver, which hands it to the
 * service. AudioServiceReceiver updates the title, time and buttons, but only while
 * isPlaylistActive holds. Track info runs progress dialog 3, a lookup task and then info dialog 2;
 * ringtone entries pass the write-settings and storage permission flow before SetRingtoneService
 * starts.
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
 * This activity is its own click, item-click and context-menu listener, so the buttons and the
 * PlaylistAdapter created in refreshPlaylistView call straight back into onClick, onItemClick and
 * onCreateTrackMenu.
 */
public class Radio130588 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds -1 until onCreate replaces it with AppInfo.getAppNameResId; the share paths then pass
     * it to AppInfo.getAppName to build the fallback text.
     */
    int accentColor = -1;
    /**
     * The list this screen shows and plays. It is replaced by each loaded or expanded list, and
     * onServiceConnected may swap in the service's own instance when the two match, in which case
     * a change to one is a change to the other.
     */
    private Playlist playlist;
    /**
     * -1 in both pending fields means no ringtone request is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index paired with pendingPermissionRequest. onRequestPermissionsResult and
     * onActivityResult read it, so it must stay set until the permission or settings result
     * arrives.
     */
    private int pendingPermissionIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last window color passed to onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * An alpha of 0xDF is 223 of 255, so this is white at about 87 % opacity.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Recomputed in applyToolbarColors from the toolbar theme's accent color, falling back to
     * textColor when the theme attribute can't be resolved.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * The control views are cached on first lookup. onStop drops seekBar and trackTitleView, and
     * playTrack drops trackTitleView, so each is found again with findViewById when next needed.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is issued, in onStart or playTrack, so onStart doesn't bind again while the
     * connection is still on its way; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them. As initialised, ringtone, notification and alarm are off
     * and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareMenuVisible = true;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so each start registers a fresh instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Auto-play request for track 0. onCreate sets it only for a fresh launch that didn't come
     * from the notification, and whichever of refreshPlaylistView and onServiceConnected finds
     * both list and service uses it and clears it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Whether the track resources describe an expandable list. It decides between loading and
     * building in onCreate, saving in onStop and refreshing in onRestart, and it is saved under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the blinker: each tick shows the time when true and hides it when false, then flips
     * the value.
     */
    private boolean blinkOn = false;
    /**
     * The track-info runnables are posted here so they run after the current callback, such as
     * onPrepareDialog, has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved under
     * StatusText and compared with the no_track text when playback stops.
     */
    private String statusText;
    private boolean configRetained;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * View inflated for dialog 2 in onCreateDialog, null until then. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last stream URL recorded as bad. It is saved under LastBad7Html, restored in onCreate, and
     * compared by isNewBadUrl so onPrepareDialog doesn't fetch info again for that URL.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is meant to be open. The OK button and cancel clear it, and the
     * track-info paths set it before showDialog(2). onPrepareDialog fills the view only when it is
     * true, and a restore with it set can make onCreate load the list with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The texts dialog 2 displays. setTrackInfo and the track-info paths write them,
     * onPrepareDialog reads them, and they survive recreation through the TrackInfo keys. An empty
     * or null artist, album, year, shoutcast or description hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of dialog 2's scroll view. It is 0 for each new result, captured in
     * onSaveInstanceState and applied again by onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is under way, null when none is. It is saved under GettingTrackInfo,
     * and a restored non-null value makes onCreate load the list with max age 0. showTrackInfo,
     * the progress cancel listener, the asset error path and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so cancelling dialog 3 and onDestroy can cancel it. It holds a
     * StreamInfoTask, AssetInfoTask or MetadataTask, all assignable to this type.
     */
    TrackInfoTask trackInfoTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio130588.CacheSyncTask syncTask;
    /**
     * Display rotation read in onCreate; stays -1 if no display was found.
     */
    private int initialRotation = -1;
    /**
     * The refresh menu item, present only while the menu exists and refreshActionNeeded is true;
     * its action view becomes the progress spinner during a refresh.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before any menu item existed. onCreateOptionsMenu
     * shows it then, and it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable lists and saved
     * under NeedRefreshAction.
     */
    private boolean refreshActionNeeded;
    /**
     * Playlist index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * refreshPlaylistView or onServiceConnected, whichever sees both list and service, and then
     * set back to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The banner is attached again into contentAdLayout after the superclass's delayed load, the
     * same call onCreate makes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Reconciles the cache entries of the playlist with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground and onPostExecute use it without a null
         * check, on the worker and the main thread respectively.
         */
        Radio130588 activity;

        /**
         * Runs off the main thread and reads `activity.playlist` and both services as they are at
         * that moment. The loop checks `isCancelled()` on every item, so the cancel in onStop ends
         * a pass early. Returns whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Only the entry check uses this local; the loops read activity.playlist again, so a
            // list swapped on the main thread during the pass is the one iterated.
            Playlist currentPlaylist = activity.playlist;
            boolean anyChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both conditions are read once per pass, so a change in either takes effect only
                // on the next pass.
                boolean verifyCached = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback states are written only when this playlist is the one the service
                    // holds. Otherwise `currentItem` is `AudioItem.empty()`, `playlistActive` is
                    // false, and no entry below is set to PLAYING, STREAMING or PAUSED.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playlistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // The count is fixed at the start of the loop, so items added during the pass
                    // wait for the next one.
                    int count = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A cached entry stays cached only when the cache check is
                                    // enabled and its file exists on disk. With the check turned
                                    // off, every cached entry is marked uncached on each pass.
                                    if (!(verifyCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. This branch
                                // doesn't set `anyChanged`.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentItem)) {
                                    // An entry still marked PLAYING or STREAMING that isn't the
                                    // service's current track is set to STOPPED. This keeps at
                                    // most the current track shown as playing.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The current track's state is copied from the service on every pass.
                            // As a result, `anyChanged` is true whenever it is playing or paused,
                            // and the list is redrawn each time.
                            if (playlistActive && isCurrentItem) {
                                // A playing service marks the entry STREAMING when it streams and
                                // PLAYING otherwise, and a paused one marks it PAUSED. A stopped
                                // service leaves the entry as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled and playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (verifyCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A verified cached entry needs no update, so `continue`
                                        // skips the change flag below.
                                        continue;
                                    }

                                    // A pinned entry whose file can't be verified loses its flag
                                    // and counts as a change.
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither cached nor DOWNLOADED are left
                                        // untouched.
                                        continue;
                                    }

                                    if (verifyCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed because the task is a raw AsyncTask; onPostExecute casts it
            // back.
            return new Boolean(anyChanged);
        }

        /**
         * A cancelled AsyncTask gets this call instead of onPostExecute, so nothing is redrawn and
         * there is nothing else to undo.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean returned by doInBackground.
            Boolean anyChanged = (Boolean)result;
            // A cancelled pass never touches the list, and the adapter is redrawn only when
            // something changed.
            if (!this.isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
     * broadcasts. LocalBroadcastManager delivers on the main thread, so the handler can touch
     * views and fields directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is evaluated before `playlist` is replaced, so the service's list is
                // compared with the old one. The service is updated only if it holds no list or
                // the same list as before.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat off, whatever was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle mode is taken from the list being replaced, then from the service, then
                // SEQUENTIAL, so a reload keeps the mode already in use.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static slot, not from the intent. A null
                // there leaves everything in this branch unchanged.
                Playlist newPlaylist = Radio130588_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes are set before applyPlaylist, so the list already carries them
                    // when it is handed to the service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the view refresh, so an index taken over from the
                    // service is already set when the rows are drawn.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // Only the loaded case saves here. The expanded case below doesn't, because
                    // expandPlaylist already passes SAVE_AFTER_EXPANDING to the manager.
                    savePlaylist();
                    // The service gets the list only if the check made before the swap allowed it.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Title, time and buttons are refreshed for the newly active list.
                    refreshPlaybackUi();
                    // The blinking time display is restarted when the reloaded list is the
                    // service's and playback is paused.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist came back, so expansion is requested from the track
                // resources.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as the loaded branch, made before playlist is replaced.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio130588_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // hideRefreshProgress runs whether or not a playlist came back from the expansion.
                hideRefreshProgress();
            } else if (!"net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) && "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This branch runs only for the ERROR action; SAVED matches no branch and is
                // ignored.
                String status = intent
                        .getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on a name that isn't one of its constants, so
                    // the STATUS extra must carry an exact enum name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the refresh progress; saving and
                            // loading errors change nothing here.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Connection for AudioService, bound in onStart and, when not yet bound, in playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if it yields null, audioService stays
            // null and the checks below skip all service work.
            audioService = (AudioService)(((ServiceBinder)service).serviceReference.get());
            audioServiceBound = true;
            // Title, time and buttons are refreshed first, against whatever list the service holds
            // at this moment.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches this one is adopted as is, so the activity
                // shares the service's instance and its current index. An empty or absent service
                // list is replaced by ours. A different non-empty list is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's list.
                        PlaylistAdapter newAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (newAdapter != null) {
                            newAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes priority over auto-playing the
                // first track. Both requests are cleared once used, so a later reconnect doesn't
                // play again. This runs only once a playlist exists; refreshPlaylistView does the
                // same step when the list arrives after the service, so whichever comes last
                // starts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, bound in onStart whenever it isn't bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceReference.get());
            cacheBound = true;
            // Set on every connection: the index file name is fixed, and the cache file name
            // carries this activity's name.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio130588_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private TrackInfoLoader cacheBinding;

    /**
     * `statusText` keeps the last text so it can be saved and restored. The view is looked up
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Like setTrackTitle, the view is looked up lazily, but the text isn't stored anywhere, so it
     * is lost if the view is missing.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(timeText);
        }

    }

    /**
     * Does nothing unless the service is bound and holds this playlist. The title is refreshed
     * only when `trackTitleView` is null, that is after onStop or playTrack dropped it. A position
     * of -1 shows as "0:00". While playing, progressUpdater is posted to run one second later.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && this.isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int bufferPos = audioService.getPosition();
                if (bufferPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(bufferPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Any pending post is removed first, so repeated refreshes leave at most one
                // progress update queued on timeView.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons are updated whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Prefers the current list's mode, then the service's, then SEQUENTIAL. The local starts as
     * null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * This uses a fixed preferences file name, unlike the per-activity getPreferences used for
     * list position and track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row and, when a playlist exists, its player state and
        // current index in this activity's own preferences. A value of -1 means no row is fully
        // visible, for example in an empty list, and is saved as 0.
        if (layoutManager != null) {
            int firstCompletePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletePos == RecyclerView.NO_POSITION) {
                firstCompletePos = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int currentTrack;
                SharedPreferences.Editor prefsEditor;
                prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstCompletePos);
                    if (playlist != null) {
                        // The playback state is stored by its enum name, next to the current
                        // index.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }

                    // `commit()` writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Sets or updates the adapter, restores the saved scroll row and, if both list and service
     * exist, carries out a pending auto-play. Called from onCreate for a fixed list and by
     * PlaylistManagerReceiver for each loaded or expanded list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio130588));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePlaybackState, or to the top if none was stored.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // For example, a stored 12 scrolls so row 12 is on screen; without a stored value the
            // list goes to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the bound service. onServiceConnected performs the
        // same step when the service connects after the list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // `&&` binds tighter than `||`, so this plays when the service is stopped, or when
                // it is paused on a different list. A list already paused in the service is not
                // restarted. For example, if the service is paused on this same playlist nothing
                // plays, and if it is paused on another list the track starts.
                if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With nothing to auto-play, the method returns and leaves `autoPlayFirstTrack`
                // unchanged.
                if (!autoPlayFirstTrack) {
                    return;
                }

                boolean isMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                    playTrack(0);
                }
            }

            // The flag is cleared even when playback was skipped, so the auto-play request is used
            // at most once.
            autoPlayFirstTrack = false;
        }

    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list.
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a non-null list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Both call sites in PlaylistManagerReceiver assign the field before calling, so
                // `playlist` and `newPlaylist` are the same object at this point.
                if (current != playlist) {
                    // If the service is playing a different list, it keeps that list: the method
                    // returns without handing over the new one.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own current index is used only when its item matches what
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URI. A -1 from the item lookup
                    // can still be resolved by the URI lookup.
                    int index = current.getCurrentIndex();
                    // For example, if the service list's index 2 holds track B but the service
                    // plays track D, the new list is searched for D, and for D's URI if D itself
                    // isn't found.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that wasn't found (-1) is skipped, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Unless the method returned above, a service that held a list passes its playback
                // state to the new list, also when both are the same object.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no list gets the new one directly, with no index matching and no
            // state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns false without the cache service or with a null or empty name, so no file lookup
     * happens in those cases.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Each tick flips the time view's visibility. Whoever stops the blinker must set the view
     * VISIBLE, as the state receiver does, or the time can stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }

        }
    });
    /**
     * Reschedules itself every second only while the service is playing, so it ends on its own
     * after a pause or stop. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentBufferPos = audioService.getPosition();
                    if (currentBufferPos != -1) {
                        // The seek bar and the time text show the same position.
                        seekBar.setProgress(currentBufferPos);
                        setCurrentTimeText(TimeFormatter.format(currentBufferPos));
                    } else {
                        seekBar.setProgress(currentBufferPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Rescheduled on the seek bar when it exists, else on the time view;
                        // onStop removes the callback from both.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentBufferPos = audioService.getPosition();
                    if (currentBufferPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentBufferPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * True only when the service is bound and holds a playlist `isSamePlaylist` to this one. Most
     * updates coming from the service are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * `requestCode` is the context-menu group: 1 for ringtone, 2 for notification sound, 3 for
     * alarm. The pair is stored first so that the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can pick it up. A value of -1 in both fields means nothing is pending.
     */
    private void setRingtoneWithPermission(int requestCode, int playlistIndex) {
        // Stored before any branch, so every path below, including the dialog callbacks, sees the
        // same request.
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = playlistIndex;

        String rationale;
        // The storage permission is checked first; when it is already granted, startSetRingtone
        // runs at once.
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(Radio130588.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms in a dialog
            // before the request; otherwise the request is made straight away with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio130588.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                rationale = this.getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission is requested with the stored code so that
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio130588.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button, including cancel, drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops the request.
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // requestCode, not the stored field, is passed here; both hold the same value at
                // this point.
                ActivityCompat.requestPermissions(Radio130588.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Group 3 maps to ringtone type 4, and ringtoneTypeLabel throws for 3. This mapping
            // and the one in onRequestPermissionsResult must stay in step.
            switch (requestCode) {
                case 1:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                default:
                    break;
            }

            // The pending pair is cleared after starting, so a later permission or settings result
            // doesn't repeat the request.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }

    }

    /**
     * This requires external storage in the "mounted" state. Live streams are refused for every
     * type, and ringtone type 1 is refused on devices without telephony. An invalid index ends in
     * the "could not get selected item" toast.
     */
    private void startSetRingtone(int playlistIndex, int ringtoneType) {
        AudioItem audioItem = null;
        // Every path ends in a toast or in starting SetRingtoneService; nothing is returned to the
        // caller.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index leaves audioItem null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(playlistIndex)) {
                    audioItem = playlist.getItem(playlistIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // The callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
                        // the three values ringtoneTypeLabel accepts.
                        String typeLabel = ringtoneTypeLabel(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the list's folder and the ringtone type
                        // as extras.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        serviceIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent
                                .putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeString = this.ringtoneTypeLabel(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuVisible set, the share item is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when `refreshActionNeeded` is set. If a refresh began
        // before the menu existed, its pending progress is started now.
        if (refreshActionNeeded) {
            // refreshItem is kept so updateRefreshAction and hideRefreshProgress can swap its
            // action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        String msg;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so the rebuilt list returns to
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130588");
                processed = true;
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                msg = this.getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only with a list and pass no toast text, so no toast appears.
                if (playlist != null) {
                    msg = null;
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, msg);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    msg = null;
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, msg);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    msg = null;
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, msg);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries apply even without a list, and processed stays false, so the
                // item is also passed to the superclass and its answer is returned.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, unless it is empty or the
                // "no track" text. For a remote item it then adds a space and the item's URI.
                // Without a loaded track it uses the playlist's current item, and if the text is
                // still empty the app name is used.
                msg = "";
                // For example, now-playing text "Song" with a shareable current item gives
                // listening_to with "Song", followed by a space and the item's URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = formatTrackTitle(currentItem);
                }

                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                this.startActivity(intent);
                processed = true;
                break;
            case R.id.stop:
                // Stop counts as handled even without a service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                processed = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Types map 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value,
     * including 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
        }

        return label;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // cancelling the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still showing. Null or empty
     * messages are ignored.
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

    /**
     * Negative positions, such as `RecyclerView.NO_POSITION` (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130588");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before each play, so pressing play also
                    // switches it away from another list. Playback starts at the playlist's
                    // current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // For example, a list at index 5 starts track 5; with no list, index 0 is
                    // sent.
                    int selectedTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                            selectedTrackIndex);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130588");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service without the isPlaylistActive check, so
                // they act on whatever it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service isn't playing this list, prev and next only move the local
                // current index and redraw the rows.
                if (this.isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    this.startService(prevIntent);
                } else if (playlist != null) {
                    // Moves the local index back without playing anything.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    this.startService(nextIntent);
                } else if (playlist != null) {
                    // Advances the local index with AdvanceMode.MANUAL without playing anything.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast naming the new one.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it
                // starts from OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The local and the service playlist can be different objects, so both are updated. The mode
     * is stored under PLAYLIST_MODE in the audio preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }

    }

    /**
     * The service is told through its own setRepeatMode, and the mode is stored under REPEAT_MODE
     * in the audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String statusMessage) {
        if (audioService != null) {
            // The service is told first, then the local list.
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }

    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. All three give "T
     * (A, B, Y)", artist and year give "T (B, Y)", year alone gives "T (Y)", and none gives just
     * "T". Remote items get a space and the URI appended. With no title the URI stands alone. The
     * result is always wrapped in the listening_to string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without album, artist or year, the title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (audioItem.isShareable()) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // URI, for example "T (Y) uri".
                    trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                // With no title the URI alone is used; a null or empty URI leaves the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Each entry's group id is the action and its item id is the playlist index, and
     * onContextItemSelected reads them that way. Group numbers here must match the cases of its
     * switch.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a non-null item; the other entries are added
                // either way.
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same condition startSetRingtone checks
            // for TYPE_RINGTONE.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Item id -1 isn't a playlist entry and goes to the superclass. A known group that doesn't
     * handle its item breaks out of the switch and still returns true; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            // Group 6 is the track info entry.
            if (groupId == 6) {
                // Group 6 returns true even when there is no list or no item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog(3): onPrepareDialog reads it
                        // to pick and start the lookup, and onSaveInstanceState saves it while the
                        // lookup runs.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            Intent intent = null;
            boolean launchActivity = false;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first and storage permission second.
                        // The settings screen returns through onActivityResult with request code
                        // 50.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // Share builds its text with formatTrackTitle, using the app-name text only
                    // when that result is empty.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String artistString = formatTrackTitle(audioItem);
                                String shareLabel = artistString.length() == 0 ? this.getString(
                                        R.string.listening_to, AppInfo.getAppName(this, accentColor)) : artistString;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Without an intent, after the toast, the switch breaks and true is still
                        // returned.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Group 11: for a downloadable, non-live item, a PendingIntent that plays this
                // index is handed over together with the download request.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntent matching ignores extras, so a reused code with an
                            // equal intent could return an older PendingIntent carrying another
                            // track's index and title.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent audioServiceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
                            audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                // The playlist id and the manager's action prefix are added as
                                // extras next to the track index.
                                audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio130588_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioServiceIntent.putExtra(
                                        "net.mivorio.dev278432.app444400.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries a pending intent that loads
                            // Radio130588_playlist.json through the playlist manager.
                            Intent managerLoadIntent = Radio130588_PlaylistManager.createLoadIntent(this,
                                    "Radio130588_playlist.json");
                            audioServiceIntent.putExtra(
                                    "net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), managerLoadIntent, 0));
                            PendingIntent audioServicePendingIntent = PendingIntent.getService(this,
                                    requestCode, audioServiceIntent, 0);
                            // The pending play intent goes to the bound cache service when there
                            // is one. Otherwise it is attached to a DOWNLOAD intent with AUTOPLAY
                            // set.
                            if (audioServicePendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .startDownload(audioItem.uri, false, true, audioServicePendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                            audioServicePendingIntent);
                                    this.startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // A null PendingIntent is reported with a toast and still counts
                                // as handled.
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio130588");
                            return true;
                        }
                    }
                    break;
                // Group 12 queues a download without playing it: directly when the cache service
                // is bound, otherwise by a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download and needs the bound cache service; without it
                    // the switch breaks.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 play the item the same way as tapping its row, including the
                // analytics event.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio130588");
                    return true;
                case 16:
                    // Pause and stop act only on the track the service is playing from this list.
                    // Otherwise the switch breaks and true is still returned.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // When the cache entry being reset belongs to the playing track, the
                        // player is stopped first. The entry's progress is set back to 0, and the
                        // list is redrawn only after an entry was reset.
                        boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (wasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Playback is stopped directly on the service rather than through an
                            // intent.
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }

                            launchActivity = true;
                        } else if (audioCacheService != null) {
                            // When the item isn't the one playing, only the progress reset
                            // happens, and only with a bound cache service.
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            launchActivity = true;
                        }

                        // Returns true right after a redraw; otherwise the switch breaks and true
                        // is returned anyway.
                        if (launchActivity) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly when the cache service is bound or
                // through a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                        selectedItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * `configRetained` is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The scroll offset is
     * taken only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup saves its item, so a restore can tell that one was under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live offset also updates the field, so it stays current if the dialog is
                // prepared again before recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify settings" screen
        if (requestCode == 50) {
            // If the permission was granted on the settings screen, the stored request continues
            // to the storage-permission check; if it was refused, the request is dropped.
            if (this.canWriteSettings()) {
                // Both halves of the pending pair must be set; either one at -1 means nothing is
                // waiting.
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty `grantResults` array, as when the request is interrupted, counts as a refusal. Code
     * 3 maps to ringtone type 4, as in setRingtoneWithPermission. The pending pair is cleared
     * after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionIndex is read here, so it must still hold the index stored
                    // before the request.
                    this.startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is stored each time the screen leaves the foreground.
        this.savePlaybackState();
        // Cleared here after onRetainCustomNonConfigurationInstance set it.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView artistView;
        // Dialog 2 shows the track info, and each empty field hides its heading, divider and text.
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated the
            // view.
            if (showingTrackInfo && trackInfoView != null) {
                artistView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (artistView != null) {
                    String title;
                    // An empty or missing title shows track_has_no_title instead of hiding the
                    // row, unlike the other sections.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    artistView.setText(title);
                }

                // Each section's three views are looked up by id, and each missing view is
                // skipped, so a layout without a section still works.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                // Only a stream result fills this section; setTrackInfo leaves it empty when there
                // is no info.
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    // Only a shown description restores trackInfoScrollY; with no description the
                    // dialog keeps its default scroll position.
                    if (descView != null) {
                        descView.setText(trackDescription);
                        descView.setVisibility(View.VISIBLE);
                        // The restore is posted, so `trackInfoScrollY` is applied after the view
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView
                                    .post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView
                                                    .scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }

                        return;
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the lookup for
            // `trackInfoItem`. Live streams are queried unless their URL equals `lastBadUrl`,
            // assets are read from the app's assets, and everything else goes through
            // MetadataTask. A stream lookup ends in showTrackInfo, the others in
            // Radio130588TrackInfoListener, which also shows the tags. An asset that can't be
            // opened ends in Radio130588TrackInfoFallback, and no item in
            // Radio130588TrackInfoError.
            final AudioItem selectedItem = trackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (this.isNewBadUrl(selectedItem.uri)) {
                        trackInfoItem = selectedItem;
                        StreamInfoTask.ItemListener listener = new Radio130588StreamInfoListener(this, selectedItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // The task is stored so cancelling dialog 3 or onDestroy can cancel it.
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    } else {
                        // Reached when the URL equals lastBadUrl or is null: the dialog opens at
                        // once with empty stream info instead of fetching.
                        showTrackInfo(selectedItem, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    trackInfoItem = selectedItem;
                    TrackInfoCallback listener = new Radio130588TrackInfoListener(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = selectedItem.uri;
                            // Without a list, the fixed folder used by onCreate and expandPlaylist
                            // is assumed.
                            String audioFolder = playlist != null ? playlist.folder
                                    : "Radio130588/radio_playlist_444400_278432_130588";
                            String assetName;
                            // For example, folder "audio" and file "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder opens the file name alone.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + filename;
                            } else {
                                assetName = filename;
                            }

                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor, which leads to the catch below.
                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // The fallback is posted, so it runs after onPrepareDialog has
                                // returned: dialog 2 shows the item's title and description
                                // with the tags blank.
                                handler.post(new Radio130588TrackInfoFallback(this, selectedItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets go to MetadataTask with the URI
                        // as the only argument.
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the error runnable is posted instead.
                handler.post(new Radio130588TrackInfoError(this));
            }
        }

    }

    /**
     * Called when a stream lookup finishes. The dialog swap is posted to `handler`, created with
     * the activity on the main thread, where progress dialog 3 is removed and info dialog 2 is
     * shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before posting, so a state save between now and the posted run doesn't save a
        // finished lookup as pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The fields are set before showDialog(2), whose onPrepareDialog reads them.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * With real stream info, the title gets two line breaks followed by the stream title. The
     * listener summary puts status, current and unique listeners, peak, maximum and bitrate on
     * separate lines, and a status of 0 shows as offline. Artist, album and year are always
     * cleared, so dialog 2 hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        // The comparison is by reference, so only the object emptyStreamInfo() returns counts as
        // empty; any other StreamInfo, even with empty values, takes the full path.
        if (info != null && info != StreamInfo.emptyStreamInfo()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // For example, item title "Station" and song "Song" give "Station", two line
                // separators, then "Song".
                trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            // Each getString fills its format arguments, for example a peak of 40 into
            // metadata_peak_listeners, and the five parts are joined with line separators.
            shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) + lineSep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True for any non-null URL other than `lastBadUrl`.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The view inflated for dialog 2 is kept in `trackInfoView` for onPrepareDialog and for saving
     * its scroll offset. Closing or cancelling clears `showingTrackInfo`, so the dialog isn't
     * saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is inflated each time the dialog is created, so a recreated activity
                // gets a fresh one.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3:
                // Indeterminate, because no progress is reported while the lookup runs.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) creates it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled and the dialog removed; without a
                        // task the dialog is just dismissed and stays managed, so the next
                        // showDialog(3) prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio130588.this.removeDialog(3);
                        }

                    }
                });
                return progress;
        }

        // Other ids go to the superclass.
        return super.onCreateDialog(id);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * All service broadcasts are ignored unless this playlist is the one the service holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio130588.this.isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                int playerType = intent.getIntExtra(
                        "net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // `valueOf` needs an exact PlaybackState name: a missing STATE extra throws
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        // refreshPlaybackUi also posts the progress updater while playing.
                        Radio130588.this.refreshPlaybackUi();
                        Radio130588.this.updatePlayPauseButtons(true);
                        if (Radio130588.this.blinker != null && Radio130588.this.timeView != null) {
                            // Stopping the blinker must leave the time visible, because it may
                            // have stopped on the hidden phase.
                            Radio130588.this.blinker.stop();
                            Radio130588.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused starts the blinker, so the frozen time flashes.
                        Radio130588.this.updatePlayPauseButtons(false);
                        if (Radio130588.this.blinker != null) {
                            Radio130588.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        if (Radio130588.this.seekBar == null) {
                            // The seek bar is looked up again here, since onStop drops it.
                            Radio130588.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (Radio130588.this.seekBar != null) {
                            Radio130588.this.seekBar.setProgress(0);
                        }

                        Radio130588.this.setCurrentTimeText("0:00");
                        Radio130588.this.updatePlayPauseButtons(false);
                        if (Radio130588.this.blinker != null && Radio130588.this.timeView != null) {
                            Radio130588.this.blinker.stop();
                            Radio130588.this.timeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, unless it already shows the "no track"
                        // text.
                        if (Radio130588.this.statusText != null && !Radio130588.this.statusText
                                .equals(Radio130588.this.getString(R.string.no_track))) {
                            Radio130588.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Radio130588.this.audioService != null) {
                            // Preparing shows the service's current now-playing text and resets
                            // time and seek bar to zero.
                            String trackTitle = Radio130588.this.audioService.getNowPlayingText();
                            Radio130588.this.setTrackTitle(trackTitle);
                        }

                        Radio130588.this.updatePlayPauseButtons(true);
                        if (Radio130588.this.blinker != null && Radio130588.this.timeView != null) {
                            Radio130588.this.blinker.stop();
                            Radio130588.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio130588.this.seekBar != null) {
                            Radio130588.this.seekBar.setProgress(0);
                        }

                        Radio130588.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Radio130588.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio130588.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    Radio130588.this.seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    Radio130588.this.setCurrentTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    Radio130588.this.setCurrentTimeText(timeText);
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String trackTitle = intent
                        .getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // A non-empty text that arrives while the service is stopped is blanked, unless
                // the title already shows "no track". An empty or missing text shows "no track".
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (Radio130588.this.audioService != null && Radio130588.this.audioService
                            .getState() == AudioService.PlaybackState.Stopped && Radio130588.this.statusText != null &&
                            !Radio130588.this.statusText
                                    .equals(Radio130588.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = Radio130588.this.getString(R.string.no_track);
                }

                Radio130588.this.setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    Radio130588.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Hands the manager a playlist built from the path and modes without the track resources, then
     * passes the resource array ids with the EXPAND request. SAVE_AFTER_EXPANDING asks for the
     * result to be written to the playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio130588_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist
                .PlaylistBuilder(this);
        // The folder and id match the fixed list built in onCreate.
        builder.folder = "Radio130588/radio_playlist_444400_278432_130588";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist defaultPlaylist = builder.build();
        // The placeholder list is put in the manager's static slot before the EXPAND intent is
        // sent.
        Radio130588_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio130588_track_files);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio130588_track_titles);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio130588_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio130588_track_types);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio130588_playlist.json");
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        // Shows the refresh spinner, or marks it pending until the menu exists; PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status hides it.
        updateRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.action.SAVE", null, this,
                Radio130588_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio130588_playlist.json");
        // The list travels through the manager's static slot; the intent carries only the file
        // name.
        Radio130588_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * `maxAgeMilliSecs` is passed to the manager with the load request. onCreate and onRestart
     * pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.action.LOAD", null, this,
                Radio130588_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio130588_playlist.json");
        intent.putExtra(
                "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * Without a menu item yet, the request is kept in `refreshProgressPending`.
     * onCreateOptionsMenu replays it and onSaveInstanceState stores it.
     */
    private void updateRefreshAction() {
        boolean startPending = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startPending = false;
        }

        refreshProgressPending = startPending;
    }

    /**
     * Always clears the pending flag, so a refresh started after this needs updateRefreshAction
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshProgressPending = false;
    }

    /**
     * Stores the pending pair like setRingtoneWithPermission, then asks the user before opening
     * the system write-settings screen, whose result arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = playlistIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app.
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio130588_activity_title);
        // The controls stub is inflated with radio_controls; if inflation gives no view, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // `View.NO_ID` leaves the inflated controls with the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View layout = viewStub.inflate();
            if (layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and given this activity as click listener.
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

        // recyclerView and layoutManager must be ready before refreshPlaylistView runs later in
        // this method.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent color as not yet set.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean loadSavedPlaylist = false;
        if (savedInstanceState != null) {
            // Restored before the playlist is chosen, because showingTrackInfo and
            // loadSavedPlaylist decide the maximum age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadSavedPlaylist = true;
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
                // The saved title is shown at once, before the service reports its own text.
                this.setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent createIntent = this.getIntent();
        boolean handledNotificationIntent = false;
        if (createIntent != null) {
            // "AutoPlayTrack" is a playlist index to start once both the service and the list are
            // ready; -1 means none.
            autoPlayTrack = savedInstanceState == null ? createIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification sets fromNotification, which turns off auto-play of
            // the first track.
            handledNotificationIntent = createIntent.getBooleanExtra("fromNotification", false);
        }

        // The first track auto-plays only on a fresh launch that didn't come from the
        // notification.
        autoPlayFirstTrack = savedInstanceState == null && !handledNotificationIntent;
        // Unless the manager is loading or expanding, an expandable list is loaded from file with
        // a one-day maximum age, or 0 when a track-info dialog or lookup is being restored. A
        // fixed list is built directly from the resources.
        if (!Radio130588_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                             R.array.Radio130588_track_types,
                             R.array.Radio130588_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // For example, a fresh launch asks for a list at most 86400000 ms old, while a
                // restore with dialog 2 open asks with 0.
                long maxPlaylistAgeMilliSecs =
                        !showingTrackInfo && !loadSavedPlaylist ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAgeMilliSecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist
                        .PlaylistBuilder(this);
                builder.folder = "Radio130588/radio_playlist_444400_278432_130588";
                builder = builder.withResources(this,
                                             R.array.Radio130588_track_files,
                                             R.array.Radio130588_track_titles,
                                             R.array.Radio130588_track_descriptions,
                                             R.array.Radio130588_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                // A fixed list is built synchronously and shown at once.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, `playlistExpandable` and `refreshActionNeeded` are already
            // restored from the bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio130588_track_types,
                        R.array.Radio130588_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown, or marked pending until the menu
            // exists.
            if (Radio130588_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys then adjust the media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes the text color come from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Any running lookup is cancelled and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // The blinker is stopped so it no longer toggles timeView.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The expandable list is saved unless the manager is still busy. Unbinding resets
     * `bindRequested` so onStart binds again, and the cached views are dropped so they are looked
     * up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio130588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        if (timeView != null) {
            // Both views may hold a pending progressUpdater, so each is cleared.
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshProgressPending, so a restart doesn't show a stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: an expanded one is expanded again, and a saved one
        // is reloaded if it is no older than a day.
        if (playlistExpandable) {
            AdManager.resume();
            // The manager's last status picks the action; any other status leaves the list as it
            // is.
            PlaylistStatus playlistStatus = Radio130588_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onStart() {
        // Binds at most once per start. The receivers use
        // LocalBroadcastManager, so only broadcasts sent within this process arrive. onStop
        // unregisters each one and sets it to null, so these checks register it again.
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent(
                    "net.mivorio.dev278432.app444400.audio.action.START", null, this,
                    AudioService.class);
            // The player type 3 used here is the same value this activity passes to the service
            // everywhere else.
            audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service has no separate request flag; it is bound whenever cacheBound is
            // false.
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio130588.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps its reference after onStop, so this can refresh the controls before
        // the new connection arrives.
        this.refreshPlaybackUi();
    }

    /**
     * The index is set on the playlist before the adapter is read. Nothing plays without an
     * adapter item and a bound service. `trackTitleView` is dropped so that refreshPlaybackUi
     * reloads the title. If the service isn't bound yet, binding with the play intent leads to
     * onServiceConnected, which does the refresh.
     */
    private void playTrack(int playlistIndex) {
        int trackIndex = playlistIndex;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            // The service receives this list before the play intent, so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioServiceIntent
                    .putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
            this.startService(audioServiceIntent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                this.bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    /**
     * Exactly one of play and pause is visible, and pause is shown only while this activity's list
     * is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A `windowColor` of -1 means no color, leaving the controls' background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    /**
     * With -1 the color comes from the toolbar theme, and if the theme attribute is missing the
     * previous `textColor` is kept. The play, pause and stop icons and both text views get
     * `textColor`.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // tintColor starts from textColor and is replaced by the theme's accent color when the
        // toolbar theme resolves.
        tintColor = this.textColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), this.textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take
        // textColor.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }
}
