/*
 * Runs playlist work on a background IntentService worker: load intents read a playlist file,
 * expand intents rebuild the current playlist from four string-array resources, and save intents
 * write it out. Each step records a PlaylistStatus in a field and in private shared preferences,
 * so static helpers can report progress without a service instance. The current playlist lives in
 * a static field that expand and save read and that a successful load or expansion replaces.
 * Results reach listeners as local broadcasts, and AudioService hears of loaded and expanded
 * playlists. Cancel intents are caught in onStartCommand before queueing, so they can stop work
 * already running.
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

public class Radio87559_PlaylistManager extends IntentService {

    public static String getActionPrefix()
    {
        return "net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.";
    }
    /**
     * Actions are matched by exact string in onHandleIntent and onStartCommand; this constant
     * repeats the value getActionPrefix returns, so the two must change together.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87559.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast actions go only through LocalBroadcastManager, so they reach receivers registered
     * in this app's process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extra keys use a prefix without the Radio87559 segment that the actions carry; callers
     * building intents must use these exact strings.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Preferences file where setStatus stores the status under PREF_STATUS; it outlives the
     * service, so getStatus can read the last status after the service has stopped.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
                                        "net.mivorio.dev278432.app444400.Radio87559.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so one playlist is shared by every instance of this service and by callers in the
     * same process.
     */
    private static Playlist m_loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread uses them; the loader field is reused for saving as well.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and not cleared anywhere here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status set, read by onDestroy and written into broadcast extras;
     * other components use getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio87559_PlaylistManager() {
        super("Radio87559_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, so any
     * readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio87559_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return m_loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        m_loadedPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written; setStatus stores only constant
     * names, so valueOf finds a match for what it writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These checks each read the stored preference anew, so they reflect the latest commit made by
     * the worker thread.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first so broadcasts sent next carry the new name, then persists it with
     * commit, which writes synchronously so the stored value is current before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is young enough; staleness and I/O errors
     * set a status and return null, while a cancelled or failed loader returns null with the
     * status still LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    return result;
                }

                // age of the loaded playlist when loading started
                long loadTime = startTime - loader.timestamp;
                // With maxAgeMillisecs of 86400000 (one day) and a timestamp two days before
                // startTime, loadTime is 172800000, so the playlist is marked STALE and never
                // read; a negative loadTime, meaning a timestamp after the start, counts as stale
                // too.
                if (maxAgeMillisecs > 0 && (loadTime < 0 || loadTime > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before broadcastPlaylistLoaded sets
                    // the static field.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and is not logged, unlike other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty filename, or an I/O error all fall through to ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Radio87559_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio87559_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returning here is what keeps a successful save from reaching the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running load or expand
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Setting the state directly stops a load; the status check leaves the shared loader
            // field alone while it is being used for a save.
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING as an error rather than PLAYLIST_NOT_LOADED.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The extra carries whatever status loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist, so a load or expansion must
                // have succeeded earlier in this process.
                Playlist sourcePlaylist = m_loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = sourcePlaylist.id;

                // Ids default to 0 when missing; expandPlaylist passes them straight to
                // getStringArray, which throws Resources.NotFoundException for an id that names no
                // array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; with a null filename and the flag
                // set, savePlaylist is still called and ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                                                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // A cancel that arrived before expansion began stops here without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(sourcePlaylist, filesResId,
                            titlesResId, descriptionsResId, trackTypesResId);
                }

                // Checked after building, since a cancel from onStartCommand can arrive while the
                // builder runs.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers that call getLoadedPlaylist see the new tracks.
                            m_loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so listeners see EXPANDED and
                        // then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist runs, so isSavingOrExpanding is true
                // throughout; a null static playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist sourcePlaylist = m_loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach work the
        // worker thread is doing now; other intents pass straight to the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name with whichever of filename and playlist id is non-null, so
     * receivers tell which operation failed from the status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set only on a successful load, just before the broadcast that
        // announces it.
        m_loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Builds a new playlist with the source's id and name. It copies the folder, so asset tracks
     * still play from it, and the description, then adds tracks from four parallel string arrays.
     * Returns null if there are no resources.
     */
    private Playlist expandPlaylist(Playlist playlist,
            int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources res = getResources();
        Playlist result = null;
        if (res != null) {
            // Stored in the field so a cancel from the main thread can reach the builder while it
            // adds tracks.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
                // Each lookup throws if its id names no string array, so all four ids must be
                // valid before any track is added.
                String[] urls = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.folder = playlist.folder;
                expander.description = playlist.description;
                result = expander.addTracks(urls, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

}
