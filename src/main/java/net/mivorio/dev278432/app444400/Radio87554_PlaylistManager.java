/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader
 * and publishes the result in the static sharedPlaylist. An EXPAND reads sharedPlaylist, rebuilds
 * it with tracks from string-array resources and replaces it, optionally saving afterwards. A SAVE
 * writes sharedPlaylist to a file. Each stage stores its PlaylistStatus both in a field and in
 * SharedPreferences so other components can query it through the static helpers. A CANCEL is acted
 * on in onStartCommand on the main thread, where it flags and cancels the loader or builder the
 * worker thread is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio87554_PlaylistManager extends IntentService {

    /**
     * Assigned on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, so volatile keeps the latest instance visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the value persisted by setStatus, and supplies the status name placed in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND handlers check it after their
     * work to report a cancellation instead of a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared across intents and service instances: LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Name of the private preferences file whose "STATUS" key holds the last PlaylistStatus name.
     */
    private static final String PREF_WHICH = "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager";

    private static final String ACTION_LOAD =
            "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PREFIX =
            "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.";
    static final String PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS =
            "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

    /**
     * Returns the same text as BROADCAST_PREFIX, which all broadcast actions below start with.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.";
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a playlist
     * from this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Radio87554_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public Radio87554_PlaylistManager() {
        super("Radio87554_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When status is SAVING the loader is left alone, so a save in progress is not marked
     * cancelled; loads and expansions that are running or pending are cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any load or expansion that is still in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService calls this for each queued intent in turn, so the load, expand and
        // save handlers never run at the same time.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day in milliseconds; a value of
                // 0 or less disables the check.
                final long maxMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                Playlist result;
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked before the result, so a playlist that finished loading
                // after a CANCEL is dropped and reported as CANCELLED_LOADING.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND as set in loadPlaylist.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_PLAYLIST_STATUS,
                            status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcIntent);
                } else { // result != null

                    if (result != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers can read it through getSharedPlaylist.
                        sharedPlaylist = result;
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand().
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expansion works only on a playlist already published by an earlier LOAD or
                // EXPAND, or set with setSharedPlaylist.
                Playlist existingPlaylist = sharedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = existingPlaylist.id;

                // The four resource ids default to 0 when absent; Resources.getStringArray throws
                // for an id it cannot find, so callers must supply every id.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            existingPlaylist.id);
                    result = null;
                    return;
                } else if (existingPlaylist == null) {
                    result = null;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        result = null;
                    } else {
                        // The new builder keeps the existing playlist's id and name, so receivers
                        // see the expanded playlist under the same id.
                        expander = new Playlist.PlaylistBuilder(
                                existingPlaylist.id,
                                existingPlaylist.name);

                        if (expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The folder is kept so asset tracks still play from it.
                            expander.folder =
                                    existingPlaylist.folder;
                            expander.description =
                                    existingPlaylist.description;
                            expander.artwork =
                                    existingPlaylist.artwork;

                            // The four arrays are passed together; addTracks is given the file,
                            // title, description and track type entries side by side.
                            Playlist.PlaylistBuilder expanded =
                                    expander.addTracks(
                                            files, titles, descriptions, trackTypes);
                            result = expanded.build();

                        } else {
                            result = null;
                        }
                    }
                }
                // A cancel arriving during addTracks or build wins over a finished result,
                // matching the order used for LOAD.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast is
                    // sent.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = result;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    // The save runs on this worker thread after the broadcast, so
                    // PLAYLIST_EXPANDED is always sent before any PLAYLIST_SAVED for the same
                    // request.
                    if (saveAfterExpand) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds; when it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error carrying the filename.
                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the builder
                    // offers a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing further with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status rather than a field, so it works from any context; EXPANDING
     * counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is counted as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a loadStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREF_WHICH, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf expects a constant
     * name, which is what setStatus writes.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREF_WHICH, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before any loader is
     * created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load, so a cancel arriving during the save
        // reaches this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent bcIntent = new Intent();
            bcIntent.setAction(PLAYLIST_SAVED);
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcIntent);
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status name is always included so receivers can tell which stage failed; the
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Returns null for a missing, stale, cancelled or failed playlist, each case leaving its own
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age is measured from the file's stored timestamp to the moment loading
                    // began; for example, starting at 10,000 with timestamp 4,000 gives 6,000,
                    // which is stale when the limit is 5,000.
                    long timePassed =
                            startTime - loader.timestamp;
                    if ((maxMillisecs > 0) &&
                            ((timePassed < 0) || (timePassed > maxMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the loaded playlist before the caller publishes it
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            } catch (FileNotFoundException exc) {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        }
        return result;
    }
}
