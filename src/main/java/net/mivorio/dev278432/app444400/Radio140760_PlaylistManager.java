/*
 * Runs playlist commands one at a time on a background worker thread. LOAD reads a saved playlist
 * and rejects it when it is older than a maximum age. EXPAND builds a new playlist from
 * string-array resources on top of the current one and can then save it. SAVE writes the current
 * playlist to a file. Each step records a status in private shared preferences, which the static
 * helpers read, and announces its outcome as a local broadcast. CANCEL is acted on in
 * onStartCommand on the calling thread, because the queued handler would reach it only after
 * earlier commands finish.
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
 * Background service that loads, expands and saves the current playlist.
 * The last status is kept in shared preferences and results are sent as
 * local broadcasts.
 */
public class Radio140760_PlaylistManager extends IntentService {
    /**
     * Builder of the expansion in progress; volatile so onStartCommand and onDestroy on the main
     * thread can cancel it while the worker thread builds.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Loader of the current load or save; volatile for the same cross-thread cancellation as the
     * builder.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL command on the main thread and read by the worker thread between steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance between commands and is shared with
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status set; error broadcasts report it, so it must be set before
     * broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio140760_PlaylistManager() {
        super("Radio140760_PlaylistManager");
    }

    /**
     * Receivers must test for the filename and playlist id extras, because a null argument leaves
     * that extra out entirely.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and yields ERROR_SAVING plus
     * an error broadcast. Storing the loader in the field lets onDestroy see it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first; commit writes synchronously, so readStatus in another component
     * sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled or failed, stale, missing, or hits an I/O error.
     * Each of these except cancelled or failed records its own status; that case leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long ageMillis = now - loader.timestamp;
            // With maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds the
            // limit and the result is STALE. A timestamp in the future gives a negative age, which
            // is also stale. A maxAge of zero or less skips the check.
            if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Every action and broadcast string used here starts with this prefix, followed by "action."
     * or "broadcast." and a name.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent is handled, so every broadcast below
        // can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled to completion before the next one starts; an unknown or missing
        // action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals wins, even over a successful load, so
                    // the playlist is discarded and CANCELLED_LOADING is reported.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // broadcast success.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success; a failed load keeps
                            // the previous one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // broadcast failure!
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist recorded, such as STALE or NOT_FOUND,
                        // so receivers can tell why loading failed.
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if ("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
                // change it partway through the expansion.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    Playlist.PlaylistBuilder builder;
                    // All four ids must name existing string arrays; Resources.getStringArray
                    // throws Resources.NotFoundException for an id such as the default 0.
                    int resId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTypes = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it with ERROR_SAVING after the expansion succeeds.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The field is assigned before the arrays are read, so a CANCEL
                            // arriving during the build can reach this builder.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                files = res.getStringArray(resId);
                                titles = res.getStringArray(resIdTitles);
                                descriptions = res.getStringArray(resIdDescriptions);
                                trackTypes = res.getStringArray(resIdTypes);
                                builder = expander;
                                // The builder keeps the current playlist's folder, so asset
                                // tracks still play from it, before addTracks receives the
                                // resource arrays.
                                builder.folder = playlist.folder;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived while building discards the result and reports
                    // CANCELLED_EXPANDING with the original playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before the PLAYLIST_EXPANDED
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // broadcast success.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE or EXPAND
                            // works on it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the broadcast, so the status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                return;
            }
            if ("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as in savePlaylist, so the status is SAVING even when the
                // filename is then rejected.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // The cancellation itself was already done in onStartCommand when this intent arrived.
            if ("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running while the status is SAVING is left alone; any other
        // loader that is running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(name);
        }
        return ret;
    }

    /**
     * Reads the stored status, so the answer reflects the last setStatus call from any instance,
     * not a live check of running work.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the stale check, so a load started from this intent accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140760.PlaylistManager.action.LOAD", null,
                context, Radio140760_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Replaces the shared playlist directly, without a broadcast or a status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
