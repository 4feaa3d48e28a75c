/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). LOAD
 * reads a file through a PlaylistLoader and may reject it as stale; EXPAND builds a full playlist
 * from the current playlist plus four string-array resources; SAVE writes the current playlist to
 * a file. Successful loads and expansions replace the static current playlist, which later EXPAND
 * and SAVE requests read. Each step's status is kept in a field and in shared preferences so the
 * static helpers can report progress to other components, while CANCEL takes effect on arrival in
 * onStartCommand.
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
 * An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Radio87551_PlaylistManager extends IntentService {

        /**
         * Written only through setStatus, which also persists it; broadcasts copy its name into
         * their STATUS extra.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; set after a successful LOAD or EXPAND and read
     * as the EXPAND template and the SAVE source.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class ever clears it.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio87551_PlaylistManager() {
        super("Radio87551_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.";
    }

    /**
     * onHandleIntent reads the FILENAME extra as the file to load.
     */
    static Intent createLoadIntent(Context context, String mResource) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio87551_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", mResource);
        // A max age of 0 skips the staleness check
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so callers see the last status written even after the service
     * has stopped; a missing preferences file or key gives UNKNOWN, and a stored name that is not
     * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Receivers can tell which failure occurred from the STATUS extra; the filename and playlist
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or when an
     * exception is caught. A cancelled or failed loader leaves the status at LOADING. For example,
     * with the default maxAge of 86400000 and a file timestamp two days old, age is 172800000,
     * which is more than maxAge, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the start of the request; a
                // timestamp later than this gives a negative age, which also counts as stale.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAge > 0) {
                        long age = (timeNow - loader.timestamp);
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent broadcasts it and
                    // makes it current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used by a save is not cancelled, so a write in progress can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once without changing the status.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.LOAD".equals(action)) {
            // Persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
            // Without the extra the maximum age is 86400000 ms, which is 24 hours; intents from
            // createLoadIntent always carry 0.
            long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancellation flag outranks the result, so a playlist that did load is still
                // reported as cancelled.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Notify anyone listening for the playlist
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        loaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    Intent notloaded = new Intent();
                    notloaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notloaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
                    notloaded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notloaded);
                }
            } else {
                // A null or empty filename fails without touching a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a current playlist, set by an earlier successful load or by
            // setCurrentPlaylist.
            Playlist template = getCurrentPlaylist(); // Playlist
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = template.id;
            Playlist playlist = null; // Expanded, complete playlist
            // A missing extra leaves 0, which is never a valid resource id, so getStringArray
            // throws Resources.NotFoundException for it.
            int fileResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int editableResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
            // A null filename passes this check when the flag is set, but savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            // Checked before any resources are read, so a cancel that arrived earlier skips
            // building altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else if (template != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes id and name from the template; the remaining metadata is
                    // copied below.
                    expander = new Playlist.PlaylistBuilder(template.id, template.name);
                    if (expander != null) {
                        // The four arrays are handed to addTracks in a fixed order: files, titles,
                        // descriptions, track types. The folder is copied so the asset tracks
                        // still play from it.
                        String[] files = resources.getStringArray(fileResourceId);
                        String[] titles = resources.getStringArray(titleResourceId);
                        String[] descriptions = resources.getStringArray(descResourceId);
                        String[] editable = resources.getStringArray(editableResourceId);
                        expander.description = template.description;
                        expander.author = template.author;
                        expander.category = template.category;
                        expander.artwork = template.artwork;
                        expander.folder = template.folder;
                        playlist = expander.addTracks(files, titles, descriptions, editable).build();

                    }
                }
            }
            // A cancelled expander outranks a playlist that was built.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (playlist != null) {
                // Order here: status EXPANDED, AudioService told, current playlist replaced,
                // broadcast sent, then the optional save, which moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the service
                AudioService.onPlaylistExpanded(playlist);
                // Notify anyone listening for the playlist
                if (playlist != null) {
                    Intent expanded = new Intent();
                    expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    expanded.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                }
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Allow "cancel" param when starting the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // a loader or expander that onHandleIntent is still using on the worker thread. After the
        // flags are set and stopSelf is called, super still queues the CANCEL intent, which
        // onHandleIntent then ignores.
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.CANCEL".equals(action)) {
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

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * the loader field with one wrapping the playlist; because the status is SAVING while it
     * writes, onDestroy leaves this loader alone. An IOException from save gives ERROR_SAVING and
     * an error broadcast instead of PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * loadStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
}
