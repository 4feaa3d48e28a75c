/*
 * Runs playlist work on a single background worker thread, one queued intent at a time: it loads a
 * playlist file, expands the shared in-memory playlist with tracks taken from string-array
 * resources, and saves a playlist back to a file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the isLoading, isExpanding and isSaving helpers. Results go out as local broadcasts for
 * loaded, not loaded, expanded, saved and error. A successful load or expand replaces the static
 * sharedPlaylist and notifies AudioService. CANCEL intents are caught in onStartCommand so they
 * can reach work already running on the worker thread.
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

public class Radio209745_PlaylistManager extends IntentService {

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_MAX_AGE_MILLIS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager.";
    /**
     * Set in onCreate; every broadcast here goes through it, so receivers must register with the
     * same app's LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The preferences file and key hold the status as its enum name string, which readStatus
     * parses back with valueOf.
     */
    private static final String SHARED_PREFS_FILENAME = "net.mivorio.dev278432.app444400.Radio209745.PlaylistManager";
    private static final String SHARED_PREFS_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder and loader in use are kept in volatile fields so onStartCommand and onDestroy,
     * on the main thread, can cancel the exact objects the worker thread is using; each new load,
     * save or expand replaces them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only onStartCommand sets this, and only to true, so after one CANCEL every later LOAD or
     * EXPAND handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; EXPAND and SAVE read it, and successful LOAD and
     * EXPAND replace it.
     */
    private static Playlist sharedPlaylist;

    public Radio209745_PlaylistManager() {
        super("Radio209745_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, which needs maxAgeMillis > 0, so a file
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio209745_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the file is
     * young enough. Otherwise it returns null and the status shows why: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled or failed without an exception, the status stays
     * at the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before load starts so a CANCEL arriving mid-load can flag this
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward
                // the playlist's age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // A negative age (timestamp later than now) also counts as stale. For
                    // example, with maxAge 1000, timestamp 5000 and now 7000, the age is 2000, so
                    // the status becomes STALE and null is returned.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, on the worker thread, before
                        // onHandleIntent updates sharedPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Static so any component can query progress with its own context; gives UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
             if (sharedPreferences.contains(SHARED_PREFS_KEY)) {
                 status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
             }
        }
        return status;
    }

    /**
     * The current status name travels in the extra so receivers can tell the cause; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent loadErrorIntent = new Intent();
        loadErrorIntent.setAction(BROADCAST_ACTION_ERROR);
        loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadErrorIntent.putExtra(Radio209745_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadErrorIntent.putExtra(Radio209745_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(loadErrorIntent);
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING plus an
     * error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field matters: onDestroy checks for SAVING status and then
            // leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs and
     * readStatus in another component sees it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
             SharedPreferences.Editor editor = sharedPreferences.edit();
             if (editor != null) {
                 editor.putString(SHARED_PREFS_KEY, newStatus.name());
                 editor.commit();
             }
        }
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * isLoading and isSaving also count EXPANDING, since an expand can be followed by a save of
     * its result.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left alone so a file write in progress is not marked
        // cancelled. Any running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; intents built by
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 0x05265C00);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: a playlist that was read anyway is dropped
                    // and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Updated before the broadcast so a receiver that calls getPlaylist
                            // sees the new playlist.
                            sharedPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {

                        // The status extra holds STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the intent has no filename or an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = sharedPlaylist;
                if (playlist != null) {

                    Playlist expanded = null;
                    String playlistId = playlist.id;

                    Resources resources;
                    // The four ids name parallel string arrays that are read below and passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename gives false even with the flag set. A missing
                    // filename gives null, which passes this check because "".equals(null) is
                    // false; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this intent was handled stops the expand before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {

                            // Stored in the field before building so a CANCEL arriving during
                            // addTracks or build can call cancel on it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                final String [] mFiles = resources.getStringArray(filesResId);
                                final String [] mTitles = resources.getStringArray(titlesResId);
                                final String [] mDescriptions = resources.getStringArray(descriptionsResId);
                                final String [] mTrackTypes = resources.getStringArray(trackTypesResId);

                                // Start from the current playlist's folder, then add the items from resources
                                Playlist.PlaylistBuilder builder = expander;
                                builder.folder = playlist.folder;
                                expanded = builder.addTracks(mFiles, mTitles, mDescriptions, mTrackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancelled build is reported as CANCELLED_EXPANDING
                    // even if it returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // As with loading, AudioService is told first, then sharedPlaylist is
                        // replaced, then the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            sharedPlaylist = expanded;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread right after the expand, so
                            // the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is neither a filename nor an id to report, so
                    // both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist holds when this intent is handled, which may
                // be the result of an earlier expand.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it, so a CANCEL reaches the loader and builder while the worker is still busy.
        // stopSelf then leads to onDestroy, which cancels them again. The CANCEL intent itself is
        // still passed to super and queued.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
