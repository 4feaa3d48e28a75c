/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent action picks the branch in
 * onHandleIntent: loading goes through loadPlaylist, expanding builds a new playlist from resource
 * arrays, and saving goes through savePlaylist. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static isLoading, isSaving and getStatus helpers can
 * read it from any component. The resulting playlist is held in a static field shared across
 * service instances, and a CANCEL intent is caught in onStartCommand so it can flag work already
 * running on the worker thread.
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

public class Radio91783_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance. The EXPAND and SAVE branches and
     * getCurrentPlaylist read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio91783.PlaylistManager";
    private static final String PKG = "net.mivorio.dev278432.app444400.Radio91783.PlaylistManager";
    private static final String ACTION = PKG + ".action";
    private static final String ACTION_LOAD = ACTION + ".LOAD";   // Action to load a playlist
    private static final String ACTION_EXPAND = ACTION + ".EXPAND";   // Action to expand a playlist
    private static final String ACTION_SAVE = ACTION + ".SAVE";   // Action to save a playlist
    private static final String ACTION_CANCEL = ACTION + ".CANCEL";   // Action to cancel loading or expansion of a playlist
    private static final String BROADCAST = PKG + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST + ".ERROR";
    private static final String EXTRA = "net.mivorio.dev278432.app444400.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA + ".FILENAME";         // Filename of the playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";         // ID of the playlist
    private static final String EXTRA_STATUS = EXTRA + ".STATUS";         // Name of the current status
    private static final String EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID";            // Resource ID of array with files
    private static final String EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";          // Resource ID of array with titles
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";    // Resource ID of array with descriptions
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";    // Resource ID of array with track types
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";    // Maximum age (in milliseconds) of the saved playlist file
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";    // Flag (for EXPAND only) whether playlist should be saved after expanding
    private static final String STATUS = "STATUS";        // Name of status in shared preferences

    /**
     * Volatile because onStartCommand and onDestroy read or cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;  // Object used to expand playlists
    private volatile Playlist.PlaylistLoader loader;   // Object used to load playlists
    /**
     * In-memory copy of the last value passed to setStatus. Broadcasts read this field, while
     * other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it to report a
     * cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * the saved file is read however old its timestamp is. An intent lacking the extra would
     * instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio91783_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Radio91783_PlaylistManager() {
        super("Radio91783_PlaylistManager");
    }

    /**
     * Returns the same text as PKG followed by a dot.
     */
    public static String getPrefix() {
        return "net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.";
    }

    /**
     * Returns the saved playlist only when its timestamp passes the age check; otherwise returns
     * null after setting STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed loader returns
     * null without changing the status. On success it sets FRESH and notifies AudioService itself,
     * leaving the broadcast and the currentPlaylist update to onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment loading started, not from when the file read
                // finished.
                long startMillis = System.currentTimeMillis();

                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                long loadedAge = startMillis - loader.timestamp;
                // A maxAgeMillis of 0 or less skips the check. Otherwise the file is stale when
                // its timestamp lies in the future or is older than the limit. With a limit of
                // 86400000 and a timestamp 172800000 ms before startMillis, loadedAge exceeds the
                // limit and the status becomes STALE.
                if ((maxAgeMillis > 0) && ((loadedAge < 0) || (loadedAge > maxAgeMillis))) {
                    playlistStatus = PlaylistStatus.STALE;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors, so the NOT_LOADED broadcast
                // can carry NOT_FOUND.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status so callers outside the service can see it, and returns UNKNOWN
     * when nothing has been stored. The stored name goes through PlaylistStatus.valueOf, so it
     * must match a constant of that enum or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Sends an ERROR broadcast carrying the current status field, so callers must call setStatus
     * with the failure status first. The file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces the shared playlist that the EXPAND and SAVE branches act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file, moving through SAVING to SAVED and broadcasting SAVED
     * with the file name. A null playlist, a null or empty file name, or an IOException during the
     * write sets ERROR_SAVING and sends an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = true;
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL or onDestroy now sees this save loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    saved = false;
                    ioe.printStackTrace();
                }
            }
        } else {
            saved = false;
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the preferences together. Because commit writes synchronously, the new
     * value is stored before the next step runs and static readers in other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every branch of onHandleIntent may
        // broadcast through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt the loader while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Marking a pending or running loader CANCELLED makes loadPlaylist return null, and
            // onHandleIntent then reports CANCELLED_LOADING.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even while an expanded playlist is being
        // saved.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. The action
     * chooses the LOAD, EXPAND or SAVE branch, and any other action, including CANCEL, does
     * nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading is true from the
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent, because
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation overrides the result: even a playlist that loaded is reported as
                // CANCELLED_LOADING and is not stored as current.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Failed to load playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. When the loader
                    // reported failure, no status was set, so this carries LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist from the tracks in the given resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = getCurrentPlaylist();    // Playlist to be expanded
                Playlist expanded = null;  // Expanded playlist
                if (source != null) {
                    String sourcePlaylistId = source.id;
                    // A missing resource extra defaults to 0, an ID that getStringArray cannot
                    // resolve, so it throws Resources.NotFoundException. All four arrays must be
                    // supplied.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the file name is not empty. A
                    // null name passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before expansion starts ends the request here with
                    // CANCELLED_EXPANDING and the source ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's ID and name and copies its
                            // description, author, artwork, link and folder; only the tracks come
                            // from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.link = source.link;
                                expander.folder = source.folder;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during build is checked only after build returns, and
                    // it discards the result even when one was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (expanded != null) {
                        // AudioService is told of the expanded playlist before the broadcast, and
                        // any save runs after both, so the EXPANDED broadcast comes before the
                        // SAVED or error broadcast from the save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // Playlist expansion intended but no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist when its inputs are valid. A
                // null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand rather than here
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL can flag
     * the loader, the expander and cancelled while the worker thread is still busy. stopSelf then
     * asks the service to stop, which leads to onDestroy. The CANCEL intent is still passed to
     * super and queued, and onHandleIntent ignores it.
     */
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
