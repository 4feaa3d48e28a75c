/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Cancel requests are caught earlier in onStartCommand on the main thread, which flags the
 * running loader or expander. A static field holds the playlist most recently loaded or expanded:
 * expand reads and replaces it, and save writes it out. Every step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so the static query helpers can read progress
 * without a service instance.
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

public class Radio262792_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes, while extras use
     * the separate prefix below, so receivers must match each with the right constant.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "net.mivorio.dev278432.app444400.Radio262792.PlaylistManager";
    private static final String PLAYLISTMANAGER_STATUS_PREFS_KEY = "STATUS";
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; the product fits in an int before widening to long,
     * and it applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static so it outlives each service instance: IntentService stops itself once its queue
     * empties, and the next request's new instance still sees this playlist.
     */
    private static Playlist currentPlaylist;


    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Radio262792_PlaylistManager() {
        super("Radio262792_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio262792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on cancel, failure, staleness or an exception; only the last two set a status,
     * so a cancelled or failed load leaves the LOADING status set by the caller. The loader is
     * kept in a field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            // The time is read before loading the file, so the age is measured from when the
            // request started.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                // Loading was cancelled or failed
                return null;
            }

            // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before the
            // request, the age exceeds the limit and the load is STALE; a negative age, meaning a
            // timestamp in the future, is treated as stale too.
            long playlistAge = (currentTime - loader.timestamp);
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no reference to a
     * running service. The value is written only by setStatus via name(), which keeps valueOf from
     * seeing an unknown string.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PLAYLISTMANAGER_STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(PLAYLISTMANAGER_STATUS_PREFS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status extra comes from the current field, so callers set the error status first, as
     * every caller here does; a null filename or id is left out of the reply.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(reply);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
     * status becomes SAVING, which onDestroy checks so it does not cancel the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_SAVED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(reply);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so once setStatus returns, getStatus
     * from any component sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences sp =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMANAGER_STATUS_PREFS_KEY, st.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status and so reflect whichever request the worker is
     * handling or last finished.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled by setting its state directly, and the expander through cancel().
     */
    @Override
    public void onDestroy() {
        // Cancel any unfinished loading or expanding; a save is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, for example when the service is restarted by the
        // system.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            // Ignore - handled through onStartCommand because onHandleIntent won't be called till
            // finished the current load intent.
            return;
        } else if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation takes precedence: even a successfully read playlist is discarded and
            // reported as CANCELLED_LOADING.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    reply.putExtra(EXTRA_FILENAME, filename);
                    reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(reply);
                }
            } else {
                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                // LOADING when the loader failed without throwing.
                Intent reply = new Intent();
                reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(EXTRA_STATUS, status.name());
                reply.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(reply);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The local copy shadows the static field and is read once, so the id reported in
            // later broadcasts belongs to the playlist being expanded.
            Playlist currentPlaylist = Radio262792_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = currentPlaylist.id;

            Playlist newPlaylist = null;
            // All four array IDs are expected in the intent; each defaults to 0 when absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off here. A null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding =
                    !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Resources resources;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist == null
                    || (resources = getResources()) == null) {
                newPlaylist = null;
            } else {
                // The expanded playlist keeps the id, name, metadata and asset folder of the current
                // one; only tracks are added from the resource arrays.
                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.author = currentPlaylist.author;
                    expander.artwork = currentPlaylist.artwork;
                    expander.description = currentPlaylist.description;
                    expander.link = currentPlaylist.link;
                    expander.folder = currentPlaylist.folder;
                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // Ignore the playlist if it has been cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else {

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; the static field is replaced
                    // below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio262792_PlaylistManager.currentPlaylist = newPlaylist;
                        reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(reply);
                    }

                    // Saving runs after the EXPANDED broadcast, and its SAVING, then SAVED or
                    // ERROR_SAVING status replaces EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist; when none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
        // cancel work already running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel any unfinished loading or expanding
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Every intent, cancel included, is passed on and queued; onHandleIntent then ignores the
        // queued cancel.
        return super.onStartCommand(intent, flags, startId);
    }

}
