/*
 * Runs playlist work (LOAD, EXPAND, SAVE and CANCEL actions) one intent at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast whose extras carry a
 * filename, playlist id or status name. Every status change goes through setStatus, which writes
 * it to private SharedPreferences, so the static getStatus and the is... helpers can read it from
 * any component even when the service is not running. LOAD and EXPAND publish their result in the
 * static currentPlaylist. EXPAND and SAVE read it, so they need an earlier successful LOAD or a
 * setCurrentPlaylist call. CANCEL is handled on the main thread in onStartCommand, which sets
 * flags that the worker checks between steps.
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

public class Radio91782_PlaylistManager extends IntentService {

    /**
     * Written by the worker through setStatus and read in onDestroy on the main thread, hence
     * volatile; it mirrors the value stored in preferences.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save and kept as a field so that onStartCommand and onDestroy, on
     * the main thread, can mark it cancelled while onHandleIntent is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static so that it outlives this instance, letting a later service instance expand or save a
     * playlist loaded by an earlier one.
     */
    private static Playlist currentPlaylist;
    /**
     * Once set by CANCEL it stays true for the rest of this instance, so every later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio91782_PlaylistManager() {
        super("Radio91782_PlaylistManager");
        // This is only the in-memory value; preferences keep whatever an earlier instance stored
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.";
    }
    /**
     * Reads the persisted status rather than the field, so it works through any ContextWrapper
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the age check in load, so the one-day default in onHandleIntent
     * applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio91782_PlaylistManager.class);
        intent.setAction("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.action.LOAD");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Callers set the status first, so the STATUS extra tells receivers which failure happened;
     * the filename and id extras are present only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. On
     * cancellation or loader failure it sets no status, so the status stays LOADING and
     * onHandleIntent decides what to report.
     */
    private Playlist load(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        long lastModified;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before loading, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // This is the age in milliseconds. For example, now = 10000 and a timestamp of
                // 4000 give 6000, which is STALE when maxAge is 5000. A negative age means a
                // timestamp later than now.
                lastModified = now - loader.timestamp;
                // a positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeInMilliseconds > 0) {
                    // With maxAge 5000 and now 10000, a timestamp of 12000 gives an age of -2000,
                    // which is also STALE.
                    if (lastModified < 0 || lastModified > maxAgeInMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // The playlist is read only after the timestamp check, so a stale file is rejected
                // without being read.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone, but a CANCEL in onStartCommand still marks it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedBroadcast);
                // Returning here keeps a successful save from falling through to the error tail.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time this returns, getStatus in another component
     * sees the new value; blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; stored names come only from setStatus,
     * so they match enum constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is cancelled by writing its state directly, unless a
        // save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is busy; the intent is still passed to super and later reaches
        // the empty CANCEL branch below.
        if ( intent != null && "net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing filename gives an error broadcast with no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = load(filename, maxAge);

                // Checked even when load returned a playlist, so a playlist loaded just before a
                // CANCEL is thrown away and currentPlaylist is left as it was. The builder kept
                // from an earlier EXPAND on this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                // loader failed or was cancelled.
                if (playlist == null) {
                    Intent loadBroadcast = new Intent();
                    loadBroadcast.setAction("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
                    loadBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadBroadcast);
                    return;
                }
                if (playlist != null) {
                    Intent loadBroadcast = new Intent();
                    loadBroadcast.setAction("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                    loadBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadBroadcast);
                }
            } else if ("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = basePlaylist.id;
                // All four array ids come from the intent and default to 0 when absent.
                int filesResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResourceId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // after the EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                // Checked once before building; a cancel that arrives during the build is caught
                // by the builder check further down.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the base playlist's id, name and folder, so
                        // its asset tracks still play from the folder. Only the entries come from
                        // the resource arrays.
                        builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] types = resources.getStringArray(typesResourceId);

                            // Set before build so that the built playlist takes the base folder.
                            builder.folder = basePlaylist.folder;

                            playlist = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // The builder may have been cancelled from the main thread while it was building.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Order: the status becomes EXPANDED, AudioService is told, currentPlaylist is
                    // replaced and the broadcast is sent; an optional save then moves the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, which currentPlaylist also
                    // becomes just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent savedBroadcast = new Intent();
                        savedBroadcast.setAction("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        savedBroadcast.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(savedBroadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist ends
                // in ERROR_SAVING with the filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev278432.app444400.Radio91782.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
