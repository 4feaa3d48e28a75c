/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences under "STATUS", so the static helpers such as isLoading
 * can read progress from any context. The latest loaded or expanded playlist sits in a static
 * field: EXPAND builds on it and SAVE writes it, so a LOAD or a setCurrentPlaylist call must come
 * first. A cancel request is caught in onStartCommand on the main thread, which flags the running
 * loader or builder while the worker thread is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous PlaylistManager
 * requests in a service on a separate handler thread.
 *
 * This class uses the handy 'IntentService' - a service that creates a separate thread for itself
 */
public class Radio87705_PlaylistManager extends IntentService {

    /**
     * Request actions, dispatched in onHandleIntent; CANCEL is also acted on at once in
     * onStartCommand.
     */
    private static final String ACTION_LOAD            = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE            = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND          = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL          = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.action.CANCEL";


    /**
     * Result actions sent through LocalBroadcastManager; each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    public  static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String ACTION_PLAYLIST_SAVED  = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public  static final String ACTION_PLAYLIST_NOT_LOADED   = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public  static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR           = "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.broadcast.ERROR";

    public static final  String EXTRA_FILENAME           = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    public static final  String EXTRA_PLAYLIST_ID        = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays that EXPAND reads with getStringArray; a missing extra
     * reads as 0.
     */
    public static final  String EXTRA_FILES_RES_ID       = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final  String EXTRA_TITLES_RES_ID      = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final  String EXTRA_DESCRIPTIONS_RES_ID      = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final  String EXTRA_TRACK_TYPES_RES_ID      = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * With 0, as createLoadIntent sets it, loadPlaylist skips the age check; when the extra is
     * absent, onHandleIntent uses 24 hours.
     */
    private static final  String EXTRA_MAX_AGE_MILLISECS="net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    public static final  String EXTRA_STATUS             = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    public static final  String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread and read on the worker thread, hence volatile; nothing resets it, so
     * later LOAD or EXPAND requests in this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields only so that onStartCommand and onDestroy, on the main thread, can cancel the
     * work the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Shared prefix of the ACTION_ strings; the EXTRA_ keys use a different prefix without the
     * Radio87705 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87705.PlaylistManager.";
    }

    public Radio87705_PlaylistManager() {
        super("Radio87705_PlaylistManager");

    }

    /**
     * Builds a LOAD request whose max age of 0 makes loadPlaylist accept a saved copy of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87705_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the copy is
     * fresh enough; stale, missing, unreadable, cancelled or failed loads give null, and the
     * status tells which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
                    // the limit and the result is STALE with no playlist; a timestamp in the
                    // future, giving a negative age, is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileEx) {
                // FileNotFoundException extends IOException, so this catch must stay first or
                // NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * EXPANDING counts as loading too; the value comes from preferences, so it stays as last
     * written after the service stops.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name, letting receivers tell a cancel from an error; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code seed the static playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
     * error broadcast; only a successful write sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and with status SAVING, onDestroy leaves this loader
            // uncancelled so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the ERROR_SAVING tail below.
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus callers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio87705.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Returns the current playlist to caller.
     *
     * @return current playlist or null if not yet loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call, so every broadcast path can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader outside a save is cancelled; the expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    /**
     * This method deals with incoming intents for the Service. The onStartCommand() method calls
     * this method to handle the intent.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked; a null or empty name then
                // becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); //24 hrs
                if (filename !=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns because a cancel may arrive from the main
                    // thread during it; a cancel wins even if a playlist was read, and that
                    // playlist is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed load
                            // keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was loaded, e.g. STALE or NOT_FOUND; a
                        // loader that failed without an exception leaves it at LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }  else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist cannot swap the base playlist
                // mid-request.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String   playlistId        = current.id;
                    // All four resource extras are needed: an id of 0 makes getStringArray throw
                    // Resources.NotFoundException.
                    int      filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int      titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int      trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String   outputFileName   = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can still be
                    // requested; savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean  saveAfterExpanding = !"".equals(outputFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the current id and name, so the expanded playlist
                            // keeps the same identity.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);

                            if (expander != null) {
                                String[] files        = res.getStringArray(filesResId);
                                String[] titles       = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes   = res.getStringArray(trackTypesResId);

                                // carry the current playlist's folder over into the builder, so
                                // asset tracks still play from it
                                expander.folder       = current.folder;

                                // The tracks come from the resource arrays.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a cancel may land while tracks are added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is set before any save; savePlaylist then moves the status to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, after the EXPANDED broadcast has
                            // gone out.
                            savePlaylist(playlist, outputFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // When no playlist is current, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true while expanding, whether or not a save after expanding was asked for.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called once for each intent received. A cancel request is acted on here at once,
     * before the intent is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, so a cancel reaches work
        // already in progress rather than waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping leads to onDestroy, which cancels a pending or running builder, and the
                // loader unless a save is in progress.
                stopSelf();
            }

        }
        // The super call still queues the intent; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
