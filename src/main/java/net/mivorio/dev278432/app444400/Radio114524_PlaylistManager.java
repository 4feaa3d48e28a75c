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
 * IntentService that runs load, expand and save requests one at a time on a worker thread. Status
 * is kept in shared preferences so that the static queries below can read it without an instance.
 * Results go out as local broadcasts.
 */
public class Radio114524_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio114524.PlaylistManager.";

    /**
     * An action for broadcasting. To receive a broadcast when a playlist is loaded, create an
     * Intent filter for this.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * An action for broadcasting. To receive a broadcast if a playlist is not loaded, create an
     * Intent filter for this.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An action for broadcasting. To receive a broadcast when a playlist is expanded, create an
     * Intent filter for this.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * An action for broadcasting. To receive a broadcast when a playlist is saved, create an
     * Intent filter for this.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * An action for broadcasting. To receive a broadcast when a playlist load, expand or save operation
     * fails or is cancelled, create an Intent filter for this.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * An action to pass when the service is started, that will cause it
     * to load a playlist.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * An action to pass when the service is started, that will cause it
     * to expand the currently loaded playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * An action to pass when the service is started, that will cause it
     * to save the currently loaded playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * An action to pass when the service is started, that will cause it
     * to cancel a load, expand or save operation.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

    public static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio114524.PlaylistManager";
    public static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. It is replaced only by a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context An application context.
     * @return An intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio114524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 means no age limit in loadPlaylist. It overrides the one-day default that
        // applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the prefix used for actions by this Service. This allows other components
     * to use their own intent filters for receiving the broadcasts sent by this
     * Service.
     *
     * @return The prefix used for all of this Service's actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename        The filename of a playlist to load
     * @param maxAgeMillisecs The maximum age of the playlist, or 0 or less for no limit.
     * @return An instance of the loaded playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus reason;
            try {
                // The time is read before load, so age is measured from when loading began.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Neither cancelled nor failed

                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    // A limit of 0 or less accepts any timestamp. Otherwise a timestamp in the
                    // future (negative age) counts as stale. Example: with a limit of 86,400,000
                    // and a file stamped 90,000,000 ms ago, the age exceeds the limit and the file
                    // is not read.
                    if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                    } else {
                        // Returns without reading. The caller then broadcasts NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // If open left the loader cancelled or failed, this returns null and the status
                // stays as the caller set it.
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException because it is a subclass. It gives
                // receivers a distinct NOT_FOUND status.
                reason = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                reason = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(reason);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text is not a current constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREFS_PLAYLIST_STATUS)) {
            String savedStatus = sp.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * Always carries the current status so receivers can tell why it failed. Filename and playlist
     * ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        Intent localIntent;
        // A null playlist, or a null or empty filename, skips to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy sees this save loader. onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(localIntent);
                // Skips the error path below. An IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFS_PLAYLIST_STATUS, newStatus.name());
                spe.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding also counts as loading and saving, since an expand may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio114524_PlaylistManager() {
        super("Radio114524_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running loads are marked cancelled, but not while the status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the intents passed to
     * {@link android.content.Context#startService(android.content.Intent)}. This runs on a
     * worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename, so isLoading reports true at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancellation wins over the load result, including one requested after
                // loading finished.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Do not broadcast the load status if cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied to a local so a concurrent setCurrentPlaylist cannot swap
                // the source mid-expansion.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                Playlist newPlaylist = null;
                // All four extras must name string-array resources. A missing one yields 0, which
                // is not a valid resource ID, and getStringArray then throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources r = getResources();
                    if (r != null) {
                        String[] files, titles, descs, types;

                        expander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (expander != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descs = r.getStringArray(descsResId);
                            types = r.getStringArray(typesResId);

                            expander.description = source.description;
                            expander.link = source.link;
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            expander.folder = source.folder;
                            newPlaylist = expander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    // Do not broadcast the expanded playlist if expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before any save, so receivers see the
                        // expanded playlist.
                        currentPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // A failed save here broadcasts ERROR_SAVING, but the expanded playlist stays
                    // current.
                    if (saveAfterExpand) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does the validation itself.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives. A cancel routed through
        // onHandleIntent would wait behind the running job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset within this instance, so later loads or expands in it also report as
            // cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
