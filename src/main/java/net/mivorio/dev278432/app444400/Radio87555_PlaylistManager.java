/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) as an
 * IntentService, so each request is handled one at a time on a worker thread in the order it
 * arrives. ACTION_CANCEL is acted on at once in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step. Each step writes a status into SharedPreferences,
 * and the static query helpers read it back, so other components can check progress without
 * binding to the service. Results are kept in the static loadedPlaylist and announced by local
 * broadcasts whose actions start with ACTION_BASE.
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

public class Radio87555_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the persisted status under STATUS_PREF_KEY.
     */
    private static final String STATUS_PREF = "net.mivorio.dev278432.app444400.Radio87555.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel the
     * loader while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Shared across service instances: LOAD and EXPAND replace it, and EXPAND and SAVE need it to
     * be set already.
     */
    private static Playlist loadedPlaylist;
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private static final long ONE_DAY = 86400000L;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_BASE = "net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.";
    /**
     * Kept in memory as well as in preferences, so broadcastError and onDestroy can read it
     * without touching storage.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.CANCEL";

    public Radio87555_PlaylistManager() {
        super("Radio87555_PlaylistManager");
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist. An intent
     * built without this extra gets ONE_DAY instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87555_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The load, expand, save and cancel actions and every broadcast action sent here begin with
     * this prefix, so a receiver can match all of them by checking the start of the action.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns null unless the file was read and judged fresh. When null comes back, the status
     * tells why: STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed without
     * throwing, the status is left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        boolean fetch = false;
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file does not
                // count towards the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = now - this.playlistLoader.timestamp;
                    // Example: maxAge is ONE_DAY (86400000) and the timestamp is two days old, so
                    // age is 172800000, which is greater than maxAge, and the status becomes
                    // STALE. A negative age means the timestamp is in the future, and it is
                    // treated as stale too. A maxAge of 0 or less skips both checks.
                    if (0 < maxAge) {
                        if (age < 0) {
                            fetch = true;
                        } else if (age > maxAge) {
                            fetch = true;
                        }
                    }
                    if (fetch) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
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
     * Works from any context and does not depend on a running service. If the key is missing, it
     * returns UNKNOWN. The stored string must be the name of a PlaylistStatus constant, because
     * valueOf throws on any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // STATUS_PREF must match the file setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The receiver tells one failure from another by the STATUS extra, which holds whatever
     * setStatus stored just before this call. The filename and id extras are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is handled the same way as an IOException: the
     * status becomes ERROR_SAVING and an error is broadcast. PLAYLIST_SAVED is sent only after
     * save returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this one sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences.Editor editor;
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString(STATUS_PREF_KEY, status.name());
            editor.commit();
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not marked cancelled while a save is in progress, so destroying the service
     * during a save does not cancel it. An expander that is pending or running is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Playlist source;
            String filename;
            long maxAge;
            Intent i;
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            boolean saveAfterExpanding;
            boolean saved;
            // Status goes LOADING, then to a final state, and exactly one broadcast follows: an
            // ERROR broadcast, PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, and it takes priority
                    // over any playlist that was read.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Sent for stale, missing, failed or unread files. The STATUS extra tells
                        // which of these happened.
                        i = new Intent();
                        i.setAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the playlist stored by an earlier LOAD or EXPAND, not on a file
                // named in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                source = loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is captured here so the cancel and error broadcasts below name the
                // playlist that was being expanded.
                playlistId = source.id;
                saveAfterExpanding = false;
                // Each of the four ids must name a string-array resource. The default of 0 is not
                // a valid resource id, so getStringArray would throw for a missing extra.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename (null) still passes this test. savePlaylist then rejects it,
                // and the status ends as ERROR_SAVING even though the expansion itself succeeded.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources res = getResources();
                    playlist = null;
                    if (res != null) {
                        // The new builder keeps the source's id and name, so the expanded playlist
                        // replaces the source under the same identity.
                        this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.playlistExpander;
                            // carry the source playlist's properties over to the expanded one,
                            // and its folder so asset tracks still play from it
                            builder.folder = source.folder;
                            builder.description = source.description;
                            builder.artwork = source.artwork;
                            builder.author = source.author;
                            builder.category = source.category;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build so that a cancel arriving during addTracks/build wins over
                // the result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The playlist is passed to AudioService first, then stored as loadedPlaylist
                    // and broadcast. A save, if requested, happens last, so its status overwrites
                    // EXPANDED.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        i = new Intent();
                        i.setAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Follows the same path as savePlaylist, but reads from loadedPlaylist.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                saved = false;
                if (playlist != null && filename != null && !"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (this.playlistLoader != null) {
                        try {
                            this.playlistLoader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            i = new Intent();
                            i.setAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(i);
                            saved = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else {
                // The CANCEL intent still arrives here because onStartCommand passes it to super,
                // but by then its work is done.
                if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // This queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
