/*
 * Runs playlist work on the IntentService worker thread: a load reads a playlist file and, if it
 * is not too old, makes it the shared current playlist; an expand rebuilds the current playlist
 * from string-array resources and can save it afterwards; a save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can query it through readStatus and the isX helpers. Results go
 * out as local broadcasts. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the loader or builder in use while the worker is busy.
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
 * A background service that loads, expands and saves playlists. Progress is
 * reported through local broadcasts and a status kept in shared preferences.
 */
public class Radio87547_PlaylistManager extends IntentService {
    /**
     * Common start of every ACTION_ and BROADCAST_ string below, handed out by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.";
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.CANCEL";
    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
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
     * Private preferences file holding the single PREF_STATUS key, which stores a PlaylistStatus
     * enum name so readStatus can report it even when no service instance is running.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app444400.Radio87547.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance. The worker thread writes it after a
     * load or expand, and setLoadedPlaylist writes it from outside.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile. Once
     * set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader in use are kept in fields so that onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the status last written by updateStatus. Broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio87547_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio87547_PlaylistManager");
    }

    /**
     * Explicit intent for ACTION_LOAD. Putting 0L as the max age makes loadPlaylist skip the age
     * check, so a playlist of any age is accepted; without the extra, onHandleIntent would default
     * to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.ACTION_LOAD, null, context,
                Radio87547_PlaylistManager.class);
        intent.putExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Load a playlist from the filename. If the playlist's last-modified-date
     * is older than now - maxAge then it will not be loaded. If maxAge <= 0 then
     * the playlist will be loaded regardless of how old it is. If there is an
     * error or the file is not found, this method will return null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null; // default to null
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                // Reads the file and fills in timestamp. A missing file or read error surfaces as
                // the exceptions caught below.
                playlistLoader.load(this, filename);
                // A cancelled or failed load leaves result null and does not touch the status, so
                // it stays at the LOADING that onHandleIntent set.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // check it wasn't cancelled during loading
                    long lastModified = playlistLoader.timestamp;
                    long age = now - lastModified;
                    // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
                    // now give an age above maxAge, so the result is STALE and null. A timestamp
                    // in the future gives a negative age and is also stale. With maxAge 0 both
                    // tests are skipped.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // old playlist - don't load it
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.readPlaylist(this); // build the playlist
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key has never been written. A stored string must match a
        // PlaylistStatus name, because valueOf throws on any other.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        // Carries the current status name so receivers can tell which failure occurred. The
        // filename and playlist id are added only when they are non-null.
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
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the shared playlist directly, with no status change and no broadcast.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast. An IOException during the write ends there too.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves this loader alone and the
            // write is not interrupted.
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs and readStatus callers see it.
                editor.commit();
            }
        }
    }

    /**
     * Gets the current playlist. This will be null until a playlist has been
     * loaded, expanded or set.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read preferences rather than the field, so any component can call them
        // without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService delivers intents only after onCreate, so broadcastManager is set before
        // any handler uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here, so a file write is not interrupted. Loading
        // is cancelled only while the loader is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Marks the loader cancelled, which loadPlaylist and onHandleIntent check through
            // isCancelled after load returns.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_FILENAME);
            // When the extra is absent, the default is 1000 × 60 × 60 × 24 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    1000L * 60L * 60L * 24L); // 1 day
            // An empty or missing filename fails at once, without touching the loader.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Any cancel flag wins over the result: even a playlist that loaded is dropped, and
            // CANCELLED_LOADING goes out as an error broadcast. The && operators bind tighter than
            // the || operators, so each null check guards only its own call.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // The playlist becomes the shared current one before the LOADED broadcast, so
                // receivers can fetch it with getLoadedPlaylist.
                loadedPlaylist = playlist;
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // playlist could not be loaded
                Intent broadcast = new Intent();
                // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader reported failure without throwing.
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding works on the shared playlist. Without one it ends at ERROR_EXPANDING with
            // no id in the broadcast.
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = loadedPlaylist;
            String oldPlaylistId = null;
            if (playlist != null) {
                oldPlaylistId = playlist.id;
                // All four resource IDs must be supplied. The default 0 is not a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename with the flag set still sets
                // isSave, and savePlaylist then fails with ERROR_SAVING.
                boolean isSave = !"".equals(filename) && intent.getBooleanExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // The cancel flag is checked only once, before building. A cancel that arrives
                // later is caught through the builder's isCancelled below.
                if (cancelled) {
                    // cancelled before expanding, so skip expanding it
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // expand the playlist here

                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            /* Add the list of audio files */
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the loaded playlist's properties
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.folder = playlist.folder;
                            // The expanded playlist keeps the old id and name and copies
                            // description, category and the folder its asset tracks play from
                            // from the loaded one.

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled builder discards whatever build returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is: status EXPANDED, then AudioService notified, then
                    // loadedPlaylist replaced and broadcast, then an optional save. So the
                    // EXPANDED broadcast always comes before a SAVED broadcast, and the final
                    // status is SAVED or ERROR_SAVING when a save was asked for.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (isSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the shared current playlist. If nothing has been loaded, savePlaylist gets
            // null and reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(net.mivorio.dev278432.app444400.Radio87547_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before super queues the intent, so a cancel
            // takes effect even while the worker is busy with an earlier intent. stopSelf then
            // stops the service, and onDestroy repeats the cancel checks.
            if (ACTION_CANCEL.equals(action)) {
                // cancel any running load or expansion now
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, so cancel intents still reach it there as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
