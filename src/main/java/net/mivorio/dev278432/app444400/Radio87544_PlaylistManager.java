/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. Requests are
 * intents whose actions share one prefix, and onHandleIntent dispatches them to loadPlaylist,
 * savePlaylist or an expansion built from string-array resources. Each stage records a
 * PlaylistStatus in a volatile field and in SharedPreferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. The current playlist is
 * kept in a static field. That field is set when a load or expansion is broadcast and is read by
 * expand and save requests. A cancel intent is acted on in onStartCommand on the main thread,
 * where it flags the loader, the builder and the cancelled field.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87544_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. broadcastError and broadcastPlaylistNotLoaded copy
     * its name into their intents, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Outcome broadcasts use this prefix, which adds "broadcast." to the request-action prefix, so
     * receivers register for these actions and not for the request actions.
     */
    private static String broadcastActionPrefix = "net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.broadcast.";

    /**
     * loader, expander and cancelled are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand sets this, and once true it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives the service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    public Radio87544_PlaylistManager() {
        super("Radio87544_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age is set to 0, so loadPlaylist accepts the file whatever its age. Without this
     * extra, onHandleIntent would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getLoadAction(), null, context, Radio87544_PlaylistManager.class);
        intent.putExtra(getFilenameExtra(), filename);
        intent.putExtra(getMaxAgeMillisecsExtra(), 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87544.PlaylistManager.";
    }

    private static String getLoadAction() {
        return getActionPrefix() + "action.LOAD";
    }

    private static String getExpandAction() {
        return getActionPrefix() + "action.EXPAND";
    }

    private static String getSaveAction() {
        return getActionPrefix() + "action.SAVE";
    }

    private static String getCancelAction() {
        return getActionPrefix() + "action.CANCEL";
    }

    private static String getFilenameExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    }

    private static String getMaxAgeMillisecsExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    private static String getFilesResIdExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    }

    private static String getTitlesResIdExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    }

    private static String getDescriptionsResIdExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    private static String getTrackTypesResIdExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private static String getSaveAfterExpandingExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    private static String getStatusExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    }

    private static String getPlaylistIdExtra() {
        return "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static String getPlaylistLoadedAction() {
        return broadcastActionPrefix + "PLAYLIST_LOADED";
    }

    private static String getPlaylistNotLoadedAction() {
        return broadcastActionPrefix + "PLAYLIST_NOT_LOADED";
    }

    private static String getPlaylistExpandedAction() {
        return broadcastActionPrefix + "PLAYLIST_EXPANDED";
    }

    private static String getPlaylistSavedAction() {
        return broadcastActionPrefix + "PLAYLIST_SAVED";
    }

    private static String getErrorAction() {
        return broadcastActionPrefix + "ERROR";
    }

    /**
     * Returns a playlist only when the load finished and the file is young enough; only then is
     * AudioService notified. Staleness, a missing file or an IOException set their own statuses
     * and return null. A cancelled or failed loader returns null and leaves the status at LOADING.
     * Example: start 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, which is
     * accepted under the default 86,400,000 ms.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The field is assigned before load runs, so a cancel arriving in onStartCommand can reach
        // this loader mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp = loader.timestamp;
                    // A timestamp later than startTime makes the age negative, which is rejected
                    // unless the maximum age is non-positive.
                    long ageMillisecs = startTime - timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * A null playlist, null filename or empty filename is rejected without touching the loader.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. Rejection and an
     * IOException both end with ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces loader with one wrapping the playlist. onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Radio87544_PlaylistManager.getPlaylistSavedAction());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(getFilenameExtra(), filename);
                    broadcastManager.sendBroadcast(intent);

                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when the
     * key is absent. valueOf throws IllegalArgumentException for a stored string that matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = "net.mivorio.dev278432.app444400.Radio87544.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefsName = "net.mivorio.dev278432.app444400.Radio87544.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
        // both helpers report true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded call this before sending, so receivers
     * that call getLoadedPlaylist see the new playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so the service must be created before any
        // request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a write in progress can finish. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would reach a cancel only after the queued work before it.
            if (Radio87544_PlaylistManager.getCancelAction().equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent also passes through super, which queues it. onHandleIntent then
        // ignores it.
        int ret = super.onStartCommand(intent, flags, startId);

        return ret;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio87544_PlaylistManager.getLoadAction().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio87544_PlaylistManager.getFilenameExtra());
                // The default is 24 h, which is 24 × 60 × 60 × 1000 = 86,400,000 ms and fits in an
                // int before widening.
                long maxAgeMillisecs = intent.getLongExtra(Radio87544_PlaylistManager.getMaxAgeMillisecsExtra(), 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after load returns, so a cancel that arrived during loading reports
                    // CANCELLED_LOADING instead of a load result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (Radio87544_PlaylistManager.getExpandAction().equals(action)) {
                // Expands the loaded playlist into a new one that has the same id, name and
                // metadata plus tracks read from four string-array resources. On success it may
                // then save the result.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio87544_PlaylistManager.getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                boolean success = false;
                Playlist newPlaylist = null;

                // A cancel received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    success = false;
                    return;
                } else if (playlist != null) {
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
                    int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
                    int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
                    int trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);

                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            // The asset tracks still play from the playlist's folder.
                            expander.folder = playlist.folder;


                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived while the builder was running, before the result
                // is treated as a success.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast goes out, and
                    // broadcastPlaylistExpanded then replaces the static loaded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    success = true;

                    if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                    }
                }

                if (success) {
                    String filename = intent.getStringExtra(getFilenameExtra());
                    // A null filename passes the empty check. If the save flag is true,
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getSaveAfterExpandingExtra(), false);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Radio87544_PlaylistManager.getSaveAction().equals(action)) {
                // Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(getFilenameExtra());
                Playlist playlist = Radio87544_PlaylistManager.getLoadedPlaylist();
                savePlaylist(playlist, filename);
            } else if (Radio87544_PlaylistManager.getCancelAction().equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The playlist is stored statically before sending, so a receiver handling PLAYLIST_LOADED can
     * fetch it by calling getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Radio87544_PlaylistManager.getPlaylistLoadedAction());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(getFilenameExtra(), filename);
            intent.putExtra(getPlaylistIdExtra(), playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Radio87544_PlaylistManager.getPlaylistExpandedAction());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(getPlaylistIdExtra(), playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status name so a receiver can tell which stage failed. The filename and
     * playlist id are added only when non-null, so a receiver must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getErrorAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getStatusExtra(), status.name());
        if (filename != null) {
            intent.putExtra(getFilenameExtra(), filename);
        }
        if (playlistId != null) {
            intent.putExtra(getPlaylistIdExtra(), playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status sent is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when the
     * loader failed without throwing.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio87544_PlaylistManager.getPlaylistNotLoadedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getStatusExtra(), status.name());
        intent.putExtra(getFilenameExtra(), filename);
        broadcastManager.sendBroadcast(intent);
    }

}
