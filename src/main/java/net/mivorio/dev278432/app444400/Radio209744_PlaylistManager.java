/*
 * Runs playlist loading, expansion from string-array resources, and saving on an IntentService
 * worker thread, one queued intent at a time. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any ContextWrapper. Results go out as local broadcasts
 * whose actions are the action prefix plus a broadcast suffix, with the filename, playlist id or
 * status as extras. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests read. Cancel requests are acted on in onStartCommand on the main
 * thread, by flagging the service and the active loader and builder.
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

import static net.mivorio.dev278432.app444400.PlaylistStatus.*;

public class Radio209744_PlaylistManager extends IntentService {
    /**
     * The request actions all begin with the string returned by getActionPrefix, and
     * onHandleIntent dispatches on exact equality with these constants.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.action.CANCEL";

    /**
     * Suffixes only: each broadcast action is getActionPrefix() plus one of these, so receivers
     * must register for the combined string.
     */
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default maximum age used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a destroyed service instance and is shared with other classes through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio209744_PlaylistManager() {
        super("Radio209744_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio209744_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
        // any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio209744.PlaylistManager.";
    }

    /**
     * Returns the read playlist, or null when the load is cancelled or fails, the stored copy is
     * stale, the file is missing or reading throws; a cancelled or failed load returns without
     * changing the status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading starts, so the age is measured from when the load began
                // rather than when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                // Example: with maxAge 86,400,000 and a timestamp two days back, age is
                // 172,800,000 and the playlist is STALE; a timestamp in the future gives a
                // negative age, also STALE.
                long age = now - loader.timestamp;
                // The stored playlist is older than the allowed maximum age
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(FRESH);
                // AudioService is told here, before onHandleIntent makes the playlist current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        // The preferences file name is the action prefix with its trailing dot cut off; setStatus
        // uses the same name, so both read and write one store.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String ps = prefs.getString(PREF_STATUS, UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException if the stored string matches no
            // constant.
            result = PlaylistStatus.valueOf(ps);
        }
        return result;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once, before a loader is created. An
     * IOException from save ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the value before returning, so a receiver of a broadcast sent afterwards reads
     * the new status through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a pending or running load is marked cancelled
        // and an unfinished expansion is cancelled.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and CANCELLED_LOADING is broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING after a cancelled or failed load.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works only on the playlist a previous load or expand made current;
                // with none, the outer else reports ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the boolean extra, and savePlaylist rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // The cancel flag is checked before any resources are read, so no builder is
                    // created for a request made after a cancel.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and name of the current playlist, so the
                            // expanded playlist keeps the same id.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descArray = res.getStringArray(descsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // The folder and the category are copied from the current
                                // playlist, while the tracks come only from the resource arrays.
                                builder.folder = playlist.folder;
                                builder.category = playlist.category;
                                expanded = builder.addTracks(fileArray, titleArray, descArray, trackTypeArray).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any result, which is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist, before the current playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set again inside savePlaylist; a null current playlist or empty
                // filename ends in ERROR_SAVING.
                setStatus(SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy once it stops.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
