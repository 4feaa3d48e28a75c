/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, while ACTION_CANCEL is handled at once on the main thread in onStartCommand. Each
 * step records a PlaylistStatus both in memory and in SharedPreferences, so other components can
 * poll it through readStatus and the is…() helpers. Results go out as local broadcasts. The most
 * recent loaded or expanded playlist is kept in a static field, so an EXPAND or SAVE intent relies
 * on an earlier LOAD, or on setCurrentPlaylist, having filled it.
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

public class Radio157340_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread (onDestroy, broadcasts), hence
     * volatile; it also supplies the EXTRA_STATUS sent with error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is replaced only when a load or expand
     * succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save, so the main thread can cancel it by setting its
     * state.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by ACTION_CANCEL and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    public Radio157340_PlaylistManager() {
        super("Radio157340_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist accept the file however old it is, unlike
     * the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Radio157340_PlaylistManager.ACTION_LOAD,
                null, context, Radio157340_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.";
    }
    private static final String ACTION_BASE = "net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    public static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio157340.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_BASE = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = "net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_BASE + "ERROR";

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left running so the file is not cut off halfway; only a pending or running
        // load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent because the worker is busy with the job
            // being cancelled; the intent is still passed to super and queued, but onHandleIntent
            // has no branch for it and ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status must be set before any broadcastError, since the broadcast copies the
                // current in-memory status into EXTRA_STATUS.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, because a cancel can arrive
                    // from the main thread while load() is still running.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result that was not cancelled means the file was stale, missing
                        // or unreadable, and the status already set by loadPlaylist tells
                        // receivers which.
                        if (pl != null) {
                            broadcastPlaylistLoaded(filename, pl);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Read once into a local, so a load or setCurrentPlaylist that runs meanwhile
                // cannot swap the base playlist in the middle of the expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    // Kept apart from expander so error broadcasts can still name the playlist
                    // after building fails.
                    String currentPlaylistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; savePlaylist checks for null again on
                    // its own.
                    boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This check comes before the resource arrays are read and the builder is
                    // made, so a cancel that arrived earlier skips all of that work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    // The four arrays are handed to addTracks together, one entry
                                    // per track.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = basePlaylist.author;
                                    expander.artwork = basePlaylist.artwork;
                                    // The folder comes along, so asset tracks still play from it.
                                    expander.folder = basePlaylist.folder;
                                    expander.category = basePlaylist.category;
                                    // New tracks go onto a fresh builder that copies id, name and
                                    // metadata from the base, so the base playlist object itself
                                    // is not changed.
                                    pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread during build, so this is
                    // checked before the result is treated as success.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // replaces currentPlaylist, so a following SAVE writes the expanded
                        // version.
                        AudioService.onPlaylistExpanded(pl);
                        broadcastPlaylistExpanded(pl);
                        if (save) {
                            savePlaylist(pl, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at the moment this intent is handled;
                // savePlaylist turns a null playlist into ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Used both for ACTION_SAVE and for saving after an expansion; ends with SAVED plus a saved
     * broadcast, or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see that a save is underway; onDestroy leaves a
            // save alone while status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(pl);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded and its timestamp is within maxAgeMillis;
     * otherwise it returns null with the status showing why (STALE, NOT_FOUND, ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Time is taken before load, so a slow load does not make the file look older.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled or failed loader gives null without touching the status, and the
                // caller then checks for cancellation.
                if (! fileLoader.isCancelled() && ! fileLoader.hasFailed()) {
                    long playlistDate = fileLoader.timestamp;
                    long age = now - playlistDate;
                    // A max age of zero or less accepts any timestamp. Otherwise a file saved 2
                    // hours ago has age 7200000, which is within the 86400000 default and counts
                    // as FRESH, while a timestamp later than now gives a negative age and counts
                    // as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist at once; currentPlaylist is only replaced
                        // later, when the caller broadcasts success.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is an expected outcome, so no stack trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component that runs right
     * after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a field, so callers need only a Context and not a
     * reference to the running service; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String storedStatusStr = null;
            if (prefs.contains(STATUS_KEY)) {
                // The key is known to exist at this point, so the default given here is not used
                // in practice.
                storedStatusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            }
            if (storedStatusStr != null) {
                currentStatus = PlaylistStatus.valueOf(storedStatusStr);
            }
        }
        return currentStatus;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist pl) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist
        // sees the playlist named in the broadcast.
        currentPlaylist = pl;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status to tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist pl) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as for a load: currentPlaylist is stored first so receivers find the expanded
        // playlist.
        currentPlaylist = pl;
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are optional and are added only when known; the status is always
     * added and identifies which step failed or was cancelled.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE intent works on, without
     * loading it first.
     */
    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * This and the next two helpers test the persisted status, so they report a status saved by an
     * earlier service instance until the next status is written.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
    }
}
