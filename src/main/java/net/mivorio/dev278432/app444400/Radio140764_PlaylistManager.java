/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles one intent
 * at a time, and reports each outcome by local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks its age, publishes it to the static currentPlaylist and to
 * AudioService. An expand builds a new playlist from currentPlaylist plus four resource string
 * arrays, and can then save it. A save writes currentPlaylist to a file. The current status is
 * kept in a field and also committed to shared preferences, so the static query methods can read
 * it without an instance. Cancel requests arrive through onStartCommand on the main thread and
 * reach the worker only through volatile fields.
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

public class Radio140764_PlaylistManager extends IntentService {
    /**
     * Broadcast actions reuse this prefix, so actions and broadcasts share one namespace and
     * differ only in their "action." or "broadcast." segment.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX;
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "broadcast.ERROR";
    /**
     * Extras use their own prefix, unlike the actions, so senders and receivers must build keys
     * from these constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    private static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The preferences file is ACTION_PREFIX with its trailing dot removed, so it ends in
     * "PlaylistManager" and not "PlaylistManager.".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel request and read on the worker thread. Nothing here
     * resets it, so once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save, and read from the main thread by onStartCommand and
     * onDestroy to mark a running operation cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the persisted status; broadcastError sends this value, so setStatus must
     * run before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by all service instances and outlives a stopped service while the
     * process lives. Expand and save read it, so a load or setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist = null;

    public Radio140764_PlaylistManager() {
        super("Radio140764_PlaylistManager");
    }

    /**
     * The service falls back to a one-day limit when the max-age extra is missing, so this builder
     * sets it explicitly.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio140764_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // A max age of zero accepts the saved playlist however old it is.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled or fails, the file is missing or stale, or reading
     * throws. Cancel and failure leave the status at LOADING, while the other cases set STALE,
     * NOT_FOUND or ERROR_LOADING. Example: maxAge 3600000, playlist 7200000 ms old gives STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the time spent in load does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    return result;
                }

                if (loader.hasFailed()) {
                    return result;
                }

                // A loader timestamp later than now gives a negative age, which the next check
                // treats as out of range.
                long playlistAge = now - loader.timestamp;

                // A positive max age rejects playlists older than it or dated in the future.
                boolean ageInRange = !(maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds));

                if (!ageInRange) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // Track data is read only after the age check passes, so a stale file is never
                // parsed into a playlist.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iex) {
                iex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the committed status, so any component holding a context can query it. It returns
     * UNKNOWN if no status was ever written, and valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The error broadcast carries the current status name, which lets receivers tell a cancel from
     * a load, expand or save error. Null filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio140764_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and ends in
     * ERROR_SAVING with an error broadcast, as does an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so it stays visible to cancel handling, although
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a static getStatus on another thread sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, because callers hold
     * only a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager, so no intent can be handled before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is in progress. An expander that is pending or
        // running is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING before the filename is even checked, so an empty filename
            // still passes through LOADING on its way to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_KEY_FILENAME);
                // Without the extra, playlists older than one day (86400000 ms) are rejected as
                // stale.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_KEY_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMilliseconds);

                    // Any cancellation takes priority over a loaded result, so a playlist read
                    // just before a cancel is dropped. Because the flag is never reset, later
                    // loads in this instance also land here.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_KEY_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(
                                    EXTRA_KEY_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader itself failed or was
                        // cancelled.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                EXTRA_KEY_STATUS,
                                status.name());
                        broadcastIntent.putExtra(
                                EXTRA_KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // An expand needs a current playlist; with none it goes straight to
                // ERROR_EXPANDING and sends an error broadcast with neither id nor filename.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so callers must
                    // supply every array.
                    final int filesArrayResId = intent.getIntExtra(
                            EXTRA_KEY_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(
                            EXTRA_KEY_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(
                            EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(
                            EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_KEY_FILENAME);
                    // A missing filename gives null here, and null is not equal to "", so saving
                    // still runs when requested. savePlaylist then rejects the null name and
                    // reports ERROR_SAVING after the successful expansion.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    EXTRA_KEY_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before building stops the expand here, without
                    // touching resources or currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field before tracks are added, so a
                                // cancel from onStartCommand can reach it mid-build.
                                expander = new Playlist.PlaylistBuilder(
                                        playlist.id,
                                        playlist.name);
                                if (expander != null) {
                                    final String[] filesArray = res
                                            .getStringArray(filesArrayResId);
                                    final String[] titlesArray = res
                                            .getStringArray(titlesArrayResId);
                                    final String[] descriptionsArray = res
                                            .getStringArray(descriptionsArrayResId);
                                    final String[] trackTypesArray = res
                                            .getStringArray(trackTypesArrayResId);

                                    // Id, name, category and folder are copied so the expanded
                                    // playlist keeps the original's identity, and its asset
                                    // tracks still play from the folder.
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.category = playlist.category;
                                    builder.folder = playlist.folder;
                                    newPlaylist = builder
                                            .addTracks(filesArray,
                                                    titlesArray,
                                                    descriptionsArray,
                                                    trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked again after building, so a playlist built while a
                    // cancel arrived is discarded and currentPlaylist keeps the old one.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_KEY_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see that first
                        // and then SAVED or an error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds right now; if nothing was loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent
                        .getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancelling works by setting
        // volatile state that the running loader, builder and onHandleIntent check. The cancel
        // intent is still passed to super, which queues it, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
