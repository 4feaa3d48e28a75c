/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * result as a local broadcast. It records every stage as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can query progress. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand rebuilds
 * the static current playlist from four string-array resources through Playlist.PlaylistBuilder,
 * and a save writes the current playlist to a named file. Cancel requests are handled in
 * onStartCommand, which flags the running loader or builder through volatile fields;
 * onHandleIntent checks those flags after each long step. An expand needs a current playlist
 * first, set by a successful load broadcast, an earlier expand, or setCurrentPlaylist.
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

public class Radio87538_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file where setStatus stores the status name under the key "STATUS"
     * and where readStatus reads it back.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio87538.PlaylistManager";
    /**
     * Every action name is this prefix plus a suffix, so ACTION_LOAD ends in
     * "PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() { return "net.mivorio.dev278432.app444400.Radio87538.PlaylistManager."; }

    /**
     * Acted on in onStartCommand rather than waiting its turn in the work queue.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Error and not-loaded broadcasts carry EXTRA_STATUS, so receivers learn which stage ended the
     * work.
     */
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Extras use a prefix without the "Radio87538." part
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long in milliseconds; when the extra is absent, onHandleIntent uses one day (86400000).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources read during an expand; an absent extra reads as 0, which is
     * not a valid id for getStringArray, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so work handled later by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so a cancel request or onDestroy can mark it
     * cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrored into shared preferences by setStatus; broadcasts read the field to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio87538_PlaylistManager() {
        super("Radio87538_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers inside this app process
        // get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is left running; otherwise a running or pending
        // loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The max age is set to 0, which makes loadPlaylist skip its staleness check, so a saved file
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio87538_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        long maxAge = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during the
     * current job. The cancel intent is still passed to super and queued, but onHandleIntent
     * matches no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        Playlist loadedPlaylist;
        String filename;
        long maxAge;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A caller that omits the extra gets a one-day limit, unlike createLoadIntent,
                // which passes 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

                // A null or empty name yields ERROR_LOADING and an error broadcast with no
                // filename extra, since broadcastError drops null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel can arrive while the file is read; a
                // cancelled builder left over from an earlier expand also counts.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(
                        filename,
                        loadedPlaylist
                    );
                }
                else {
                    // EXTRA_STATUS holds whatever setStatus last recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent bintent = new Intent();
                    bintent.setAction(Radio87538_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the static current playlist, never on a file named in
                // this intent.
                loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylist.id;
                Playlist expandedPlaylist = null;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                Resources res;
                filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null filename passes the empty-string test, so with the flag true,
                // savePlaylist runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist == null
                        || (res = getResources()) == null) {
                    expandedPlaylist = null; // Send error
                }
                else {
                    // Kept in a field so a cancel request or onDestroy can cancel the builder
                    // while addTracks runs.
                    expander = new Playlist.PlaylistBuilder(
                        loadedPlaylist.id,
                        loadedPlaylist.name
                    );
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carry the playlist's own properties over to the expanded playlist, and
                        // the folder its asset tracks play from
                        Playlist.PlaylistBuilder builder = expander;
                        // The builder is created with only the id and name, so the remaining
                        // properties are copied over by hand.
                        builder.author = loadedPlaylist.author;
                        builder.artwork = loadedPlaylist.artwork;
                        builder.description = loadedPlaylist.description;
                        builder.folder = loadedPlaylist.folder;
                        expandedPlaylist = builder.addTracks(
                            files,
                            titles,
                            descriptions,
                            trackTypes
                        ).build();
                    }
                }
                // A cancel during building discards the built playlist and reports
                // CANCELLED_EXPANDING with the original id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                }
                else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before receivers get the
                        // broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving overwrites the status with SAVING and then SAVED or ERROR_SAVING,
                        // so the persisted status ends up describing the save, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Saves the current playlist, which after an expand is the expanded one.
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    /**
     * Returns null on any failure and records why through setStatus; a loader that reports failure
     * without throwing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is sampled before loading. For example, if the file was saved at 1000,
                // loading starts at 5000 and the max age is 3000, the age is 4000, which exceeds
                // 3000, so the file is STALE.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                long savedTime = playlistFile.timestamp;
                long age = currentTime - savedTime;
                // A max age of zero or less disables the staleness check
                if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after the age check passes, so a stale file is never
                // parsed into a Playlist.
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, but currentPlaylist is set only later, in
                // broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status and no stack trace, so callers can
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; every other path, including
     * an IOException, falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile with a loader built for writing makes it the object that
            // cancel requests and onDestroy act on.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlist, filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        Intent bintent = new Intent();
        bintent.setAction(Radio87538_PlaylistManager.ACTION_PLAYLIST_LOADED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a playlist whose load reached this broadcast becomes current, which makes it
        // available to ACTION_EXPAND and ACTION_SAVE.
        currentPlaylist = playlist;
        bintent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bintent);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(Radio87538_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one as current, so a later ACTION_SAVE writes
        // the expanded tracks.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final Playlist playlist, String filename) {
        Intent bintent = new Intent();
        bintent.setAction(Radio87538_PlaylistManager.ACTION_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Null arguments are left out of the intent, but the current status is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio87538_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes before returning rather than in the background as apply does, so the next
        // readStatus sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored strings come from name(), so valueOf
     * maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS"))
                ? status
                : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Static accessors let other components read or replace the shared playlist without binding to
     * this service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An expand also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * An expand also counts as saving, since it may end in one.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
