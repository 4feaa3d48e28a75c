/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each result as a local broadcast. A LOAD reads the file through a
 * PlaylistLoader, rejects it when its timestamp is out of range, and stores the result in the
 * static currentPlaylist. EXPAND and SAVE then work on that same static playlist. Each step writes
 * its PlaylistStatus both to a field and to SharedPreferences, so other components can poll it
 * through readStatus. CANCEL is handled on the main thread in onStartCommand, and the worker
 * checks the flags it sets once each step returns.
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

public class Radio262837_PlaylistManager extends IntentService {
    /**
     * Both the ACTION_ constants and the broadcast actions start with this prefix: each ACTION_
     * string is ACTION_PREFIX plus "action.", and each broadcast is ACTION_PREFIX plus
     * "broadcast.".
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.";
    /**
     * Private preferences file that holds only the PREF_STATUS entry written by setStatus.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.CANCEL";

    /**
     * Extra keys are built from their own prefix, not from ACTION_PREFIX, so receivers must read
     * them through these constants.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Receivers registered with the LocalBroadcastManager must filter on these actions, which
     * carry filename, playlist id or status extras.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded playlist outlives this service instance, which stops once its queue is
     * empty; a later EXPAND or SAVE in the same process still finds it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by every load and save, so cancelling always reaches the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand, and never reset on this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio262837_PlaylistManager() {
        super("Radio262837_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Request loader stop immediately by setting state to CANCELLED
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Request expander stop immediately
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86,400,000 ms. Any value of zero or below turns the
            // age check in loadPlaylist off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L); // Default age is 1 day
            // Both null and empty names fail at once. The error broadcast carries status
            // ERROR_LOADING and carries the filename only when it is not null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load returns, so a cancel that arrived meanwhile discards the
            // result. The loader's own cancelled state counts too.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result leaves the status that loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING. It stays LOADING if the loader failed, and the NOT_LOADED broadcast
            // carries that status name.
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
                // already sees the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
                return;
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = getCurrentPlaylist();
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = p.id;
            // Each id must name a string-array resource. getStringArray throws
            // Resources.NotFoundException for an id that doesn't, including the default 0, and
            // nothing here catches it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so saving may be requested. savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;
            // A cancel that arrived before the build starts skips the build entirely.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                // Use resources to get string_array objects
                // Expand the playlist
                Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistBuilder(p.id, p.name);
                    if (this.expander != null) {
                        String[] expandedFiles = res.getStringArray(filesResId);
                        String[] expandedTitles = res.getStringArray(titlesResId);
                        String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                        String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
                        // Set other shared fields from currently loaded currentPlaylist, the asset
                        // folder too
                        this.expander.description = p.description;
                        this.expander.link = p.link;
                        this.expander.category = p.category;
                        this.expander.folder = p.folder;
                        Playlist expandee = this.expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                        if (expandee != null) {
                            expandedPlaylist = expandee;
                        }
                    }
                }
            }
            // A cancel during the build wins over any playlist it produced.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // A later SAVE uses the expanded playlist, not the one that was loaded.
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(expandedIntent);

                // Save currently loaded playlist if user requested it be saved
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            // Only the filename comes from the intent; the playlist saved is whatever
            // currentPlaylist holds.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy. This is what lets a cancel reach work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy. A later start creates a new
                // instance whose cancelled flag starts false.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The clock is read before the load. Example: with maxAge 86,400,000 and a timestamp
            // 90,000,000 ms old, age exceeds the limit, so the status becomes STALE and null is
            // returned.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load returns null without touching the status.
            if (loader.isCancelled() || loader.hasFailed()) {
                return p;
            }
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                // Either playlist is older than max age value or
                // system's clock has changed ("age" will be negative)
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            // The playlist is read only after its age has been accepted.
            p = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist occurs when SAVE or save-after-expand runs before any load has
        // succeeded.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Instantiate a PlaylistLoader for given Playlist and save it
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(savedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException; the successful path returns after the SAVED
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the value is stored before the worker goes on to
        // broadcast.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Create intent for Radio262837_PlaylistManager to load a playlist file.
    static Intent createLoadIntent(Context context, String filename) {
        // Passes a max age of 0, which turns the age check off, so a saved playlist loads whatever
        // its timestamp.
        Intent intent = new Intent(Radio262837_PlaylistManager.ACTION_LOAD, null, context, Radio262837_PlaylistManager.class);
        intent.putExtra(Radio262837_PlaylistManager.EXTRA_FILENAME, filename);
        long maxAgeMillisecs = 0L;
        intent.putExtra(Radio262837_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component
     * even when no service is running. It returns UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String statusAsString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
                // PlaylistStatus constant.
                status = Enum.valueOf(PlaylistStatus.class, statusAsString);
            }
        }
        return status;
    }

    /**
     * The answer is only as fresh as the last setStatus; a service stopped in mid-step leaves its
     * last status in place.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use, without sending any broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

}
