/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding it with
 * tracks from string-array resources, and saving it. Each outcome is reported through local
 * broadcasts and through a status name kept in private shared preferences. LOAD, EXPAND and SAVE
 * intents are handled one at a time in onHandleIntent, in the order they arrive. CANCEL is acted
 * on earlier, in onStartCommand on the main thread, so it can reach a job that is already running.
 * The loaded or expanded playlist sits in a static field, so EXPAND and SAVE work on whatever an
 * earlier LOAD or EXPAND left there.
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

public class Radio87561_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file that holds the persisted status; getStatus and setStatus must use
     * the same name and key so other components read what the worker wrote.
     */
    private static final String PM_PREFS_NAME = "net.mivorio.dev278432.app444400.Radio87561.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Action and broadcast names are built by appending a suffix to this prefix, so receivers must
     * match the full string.
     */
    public static String getActionPrefix() { return "net.mivorio.dev278432.app444400.Radio87561.PlaylistManager."; }
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which is one day and fits in an int before widening to
     * long; used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

    /**
     * Static, so the playlist outlives any one service instance and can be read by callers after
     * the service has stopped.
     */
    private static Playlist _currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND handlers on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written; broadcastError and the NOT_LOADED broadcast send
     * its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper con) {
        final PlaylistStatus status = getStatus(con);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper con) {
        final PlaylistStatus status = getStatus(con);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper con) {
        final PlaylistStatus status = getStatus(con);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf needs the stored string to match
     * an enum constant name exactly, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper con) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = con.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        _currentPlaylist = pl;
    }

    public Radio87561_PlaylistManager() {
        super("Radio87561_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context con, String filename) {
        final Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, con, Radio87561_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, filename);
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistManagerIntent;
    }

    /**
     * The field is set first and then written with commit, which is synchronous, so a getStatus
     * call elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every outcome is sent through this manager, and onCreate runs before any intent is
        // handled, so it is ready by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running so the write can finish; the builder is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. On cancellation or a failed
     * load without an exception, it writes no status, so LOADING set by the caller remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        playlistFile = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (playlistFile != null) {
            try {
                // Time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        final long ageMillis = (nowMillis - playlistFile.timestamp);
                        // Example: with the one-day default, a timestamp 90,000,000 ms old gives
                        // an age above 86,400,000, so the status is STALE and null is returned. A
                        // timestamp in the future gives a negative age and is also treated as
                        // stale unless maxAgeMillis is 0 or below.
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            result = playlistFile.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null or empty filename, or no playlist, sets ERROR_SAVING and broadcasts an error carrying
     * the filename if there is one. Success sets SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; since status is already SAVING, onDestroy will not mark
            // this saver cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status name sent is whatever the field holds, so each caller sets the specific error
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is written before the filename is checked, so even a bad request briefly
            // reports loading.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; intents built by createLoadIntent always
                // carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and takes precedence, so a playlist
                    // read before the cancel arrived is dropped and not published.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            // Reached for stale, missing, failed or cancelled-by-loader files; the
                            // status extra lets receivers tell these apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expanding needs a playlist already in the static field, from an earlier LOAD or
                // EXPAND.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist filePlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (filePlaylist != null) {
                    playlistId = filePlaylist.id;
                    final Resources res = getResources();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check, so with the flag set,
                    // savePlaylist still runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen here returns before any resources are read or a builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylist.id);
                        return;

                    } else if (filePlaylist != null
                            && res != null) {
                        // The builder keeps the source playlist's id and name, so the expanded
                        // playlist replaces it under the same id.
                        playlistBuilder = new Playlist.PlaylistBuilder(filePlaylist.id, filePlaylist.name);
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The volatile field is copied into a local so all of the following
                            // setup works on one builder object.
                            final Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.author = filePlaylist.author;
                            builder.link = filePlaylist.link;
                            builder.description = filePlaylist.description;
                            builder.artwork = filePlaylist.artwork;
                            // The folder is kept so that asset tracks still play from it.
                            builder.folder = filePlaylist.folder;
                            // The four arrays are passed side by side, one entry per track in
                            // each.
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The builder can be cancelled from the main thread while tracks are added, so
                    // this is checked before anything is published.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVE acts on whatever playlist is current; savePlaylist then sets SAVING again
                // or reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Ignored here, but handled in onStartCommand()

            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, which is how CANCEL reaches a job
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // After stopping, the CANCEL intent is still passed to super below, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
