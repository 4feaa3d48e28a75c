/*
 * Loads a playlist file, rebuilds ("expands") the current playlist from string-array resources,
 * and saves it, reporting each outcome through local broadcasts. Requests arrive as intents and
 * are handled one at a time on the IntentService worker thread. Cancellation is acted on in
 * onStartCommand on the main thread, through the volatile flag and the loader and expander fields.
 * Every state change goes through setStatus, which stores it both in memory and in shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from other
 * components. The loaded or expanded playlist is kept in the static currentPlaylist, which the
 * expand and save actions then use.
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

public class Radio114523_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it, onDestroy
     * reads it, and the not-loaded broadcast carries it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Last loader created by loadPlaylist or savePlaylist, kept in a field so onStartCommand and
     * onDestroy, on another thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static so it outlives service instances; replaced after each successful load or expand and
     * used as the source for expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Builder of the current expand request, held so cancellation from onStartCommand or onDestroy
     * can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    // Set to true if the service was cancelled
    private volatile boolean cancelled;

    public Radio114523_PlaylistManager() {
        super("Radio114523_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD,null, context, Radio114523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.";
    }

    /**
     * Must stay above the ACTION_ constants, because they are not compile-time constants and a
     * later declaration would be an illegal forward reference.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app444400.Radio114523.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // If an existing playlist's age exceeds this many milliseconds, then don't load it
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Hours * Minutes * Seconds * Milliseconds
    public static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * 1 × 86,400,000 = 86,400,000 ms, the default max age used when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_AGE = 1L * DAY;

    /**
     * Returns the playlist only when the loader finishes and the file is fresh enough;
     * cancellation, failure, staleness or an exception all yield null. Cancel and failure return
     * without touching the status, so it stays as the caller left it, while the other null cases
     * record STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before load, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return loadedPlaylist;
                }
                // Example: now 10,000 and timestamp 4,000 give age 6,000, so with maxAge 5,000 the
                // playlist is STALE, and with maxAge 0 it is read. A timestamp later than now
                // gives a negative age, which also counts as stale.
                long age = now - playlistLoader.timestamp;
                // A max age of zero or less disables the staleness check
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    newStatus = PlaylistStatus.STALE;
                }
                else {
                    loadedPlaylist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
            }
            catch (FileNotFoundException fileNotFound) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioExc) {
                ioExc.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context without a service
     * instance, and gives UNKNOWN when nothing has been stored. valueOf expects the stored text to
     * be a PlaylistStatus constant name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, so setStatus must be called first
     * for receivers to see the right cause; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. Otherwise a loader wrapping the playlist writes the file, followed by SAVED and
     * BROADCAST_PLAYLIST_SAVED. An IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = (playlist == null) || (filename == null) || ("".equals(filename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioExc) {
                ioExc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and readStatus from another component sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        expanding = (readStatus(context) == PlaylistStatus.EXPANDING);
        return expanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        loading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return loading;
    }

    /**
     * EXPANDING counts as saving too, since an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        saving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone here so the file write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // If this is called while a loader is loading then
                // the loading process will be cancelled; otherwise, no-op
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Each branch sets a starting status,
     * does its work, then records a final status and sends a matching broadcast; an expand that
     * saves also adds the save's own outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day MAX_AGE, while createLoadIntent always sends 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
                if ((filename == null) || ("" .equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked after loading because onStartCommand may have cancelled while the load
                // ran; the cancel result overrides whatever loadPlaylist returned.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // EXTRA_STATUS carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING;
                    // after a loader failure it is still LOADING, since loadPlaylist leaves it
                    // unchanged then.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist already held in currentPlaylist, so a successful load or
                // setCurrentPlaylist must come first; with none, ERROR_EXPANDING is broadcast with
                // no id.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    // Each of the four resource ids is passed to getStringArray, so the request
                    // must carry all of them; an absent extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set, savePlaylist is
                    // still called and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is given the loaded playlist's id and name.
                            playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata and the folder are copied from the loaded playlist;
                                // only the tracks come from resources.
                                playlistExpander.folder = loadedPlaylist.folder;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.artwork =  loadedPlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation from onStartCommand during the build takes priority over any
                    // playlist that was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current and is announced before the
                            // optional save, so a save failure still leaves it in use.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // This is a no-op because cancellation is pro-actively acted upon by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the running work. It sets the flag, cancels the
     * loader and expander, and asks the service to stop. It still passes the intent to super,
     * where it is queued and reaches the empty cancel branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
