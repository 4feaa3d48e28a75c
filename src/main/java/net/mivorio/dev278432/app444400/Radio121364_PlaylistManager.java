/*
 * Runs playlist jobs on a background worker: loading a playlist file, rebuilding the loaded
 * playlist with tracks taken from string-array resources, and saving it. Each request arrives as
 * an Intent, and IntentService hands these to onHandleIntent one at a time. Progress and outcome
 * are kept twice: in the status field, and as the status name in private shared preferences, which
 * the static is... checks read without needing a service instance. Outcomes are also sent as local
 * broadcasts. The current playlist lives in a static field that expand and save read. A cancel
 * intent is caught in onStartCommand on the calling thread, where it flags the loader and the
 * expander so that the running job stops early.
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
 * IntentService for loading, expanding and saving playlists.
 */
public class Radio121364_PlaylistManager extends IntentService {
    // Static constants
    //--------------------------------------------------------------------------------------------
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.";
    /**
     * Receivers registered with LocalBroadcastManager must match these exact action strings, and
     * each broadcast carries CATEGORY_DEFAULT; getActionPrefix returns the same literal as
     * ACTION_PREFIX.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extras use a prefix without the "Radio121364" part
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    /**
     * Keys for the intent extras; the four *_RES_ID keys carry resource ids of string arrays
     * rather than the arrays themselves.
     */
    private static final String extra_filename = EXTRA_PREFIX + "FILENAME";
    private static final String extra_status = EXTRA_PREFIX + "STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String extra_max_age = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String extra_savename = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String extra_files = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String extra_titles = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String extra_descriptions = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String extra_track_types = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String extra_playlist_id = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Status is saved under this file and key so the static readers can see the current job state
     * from any component.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio121364.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by all service instances and outlives the service for as long as the
     * process lives; a successful load, a successful expand, or setLoadedPlaylist replaces it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    public Radio121364_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Radio121364_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.";
    }

    /**
     * Max age 0 accepts a saved file of any age; without this extra, onHandleIntent would use its
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio121364_PlaylistManager.class);
        loadIntent.putExtra(extra_filename, fileName);
        loadIntent.putExtra(extra_max_age, 0L);
        return loadIntent;
    }

    /**
     * Returns null when loading is cancelled or fails, when the file is stale, or when it is
     * missing or unreadable. A cancel or failure writes no status, so the caller's LOADING
     * remains. Example: maxAgeMillis 86400000 and a timestamp two days old gives age 172800000,
     * which is over the limit, so the status becomes STALE. A timestamp in the future gives a
     * negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before load, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed())) {
                    return null;
                }
                long age = now - this.playlistLoader.timestamp;
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistLoader.readPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
                // AudioService is given the playlist before the caller broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string comes only from
     * writeStatus as an enum name; valueOf would throw IllegalArgumentException on any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The current status name goes into the error broadcast, so receivers can tell which failure
     * it was (for example ERROR_LOADING or CANCELLED_EXPANDING). The file name and id are added
     * only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extra_status, this.status.name());
        if (fileName != null) {
            errorIntent.putExtra(extra_filename, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(extra_playlist_id, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
     * broadcast, and so does an IOException from save. Only a successful save returns early, with
     * SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            writeStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                writeStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(extra_filename, fileName);
                this.broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first, then the value is persisted with commit, which writes synchronously,
     * so readStatus on another thread sees the new value once this returns.
     */
    private void writeStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read shared preferences, not the field, so they work from any component without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and it is set up before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save that is in progress is not
        // marked cancelled when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (
                (this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load, including the validation failure below.
                writeStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(extra_filename);
                // With no extra, the default of 86400000 ms rejects files older than one day.
                long maxAgeMillis = intent.getLongExtra(extra_max_age, 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                String broadcastAction;
                // A cancel that arrives during the load takes priority over any playlist that
                // loadPlaylist returned.
                if ((cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((
                        this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        broadcastAction = Radio121364_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
                        loadedIntent.setAction(broadcastAction);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver that calls
                        // getLoadedPlaylist gets this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(Radio121364_PlaylistManager.extra_filename,
                                fileName);
                        loadedIntent.putExtra(Radio121364_PlaylistManager.extra_playlist_id,
                                playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    broadcastAction = Radio121364_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
                    notLoadedIntent.setAction(broadcastAction);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    notLoadedIntent.putExtra(Radio121364_PlaylistManager.extra_status, status.name());
                    notLoadedIntent.putExtra(Radio121364_PlaylistManager.extra_filename,
                            fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                String playlistId;
                writeStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so a load (or setLoadedPlaylist) must
                // come first; otherwise ERROR_EXPANDING is reported.
                playlist = Radio121364_PlaylistManager.loadedPlaylist;
                if (playlist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // A missing id extra gives 0, which Resources.getStringArray cannot resolve and
                // answers with NotFoundException.
                int filesResId = intent.getIntExtra(extra_files, 0);
                int titlesResId = intent.getIntExtra(extra_titles, 0);
                int descriptionsResId = intent.getIntExtra(extra_descriptions, 0);
                int trackTypesResId = intent.getIntExtra(extra_track_types, 0);
                String saveFileName = intent.getStringExtra(extra_filename);
                // A missing file name is null and passes the empty check; with the flag set,
                // savePlaylist then gets null and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra(extra_savename, false));
                Playlist expandedPlaylist;
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    expandedPlaylist = null;
                    if (playlist != null) {
                        Resources resources = getResources();
                        expandedPlaylist = null;
                        if (resources != null) {
                            // The builder keeps the id and name, copies description, artwork,
                            // author and folder, and takes its tracks only from the four resource
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.folder = playlist.folder;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expander cancelled from onStartCommand during the build is caught here, after
                // build returns.
                if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    // The order is: AudioService gets the playlist, the static field is replaced,
                    // the broadcast is sent, then the optional save runs. That save overwrites
                    // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        String broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
                        expandedIntent.setAction(broadcastAction);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(extra_playlist_id, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // The save uses whatever playlist is held in the static field; a null playlist or
                // name ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(extra_filename));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Nothing is left to do here, because onStartCommand already acted on the cancel
                // before queuing the intent.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once even while the worker is busy with an earlier job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after a load and before an expansion,
                // while the loader state and expander cancel let the running job stop early.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The superclass call still follows, so the cancel intent is queued as well and
                // later reaches the empty ACTION_CANCEL branch.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
