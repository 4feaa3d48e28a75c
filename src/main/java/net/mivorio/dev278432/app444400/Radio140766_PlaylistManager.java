/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: load from a file,
 * expand with tracks from string-array resources, and save to a file. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through the static getStatus helpers, and each outcome is announced by a local broadcast. The
 * static lastPlaylist links the steps: a successful load or expand stores its result there, and
 * expand and save read from it, so one of those (or setLastPlaylist) must run first. Cancel
 * intents are acted on at once on the main thread in onStartCommand, and onHandleIntent checks the
 * resulting flags after its work.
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

public class Radio140766_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Drops the last character of the action prefix, its trailing dot, to get the preferences file
     * name.
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.broadcast.ERROR";
    static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio140766.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a load without an explicit max age accepts files up
     * to one day old.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared by every intent handled in
     * the process.
     */
    private static Playlist lastPlaylist;

    public Radio140766_PlaylistManager() {
        super("Radio140766_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save already under way is not cut off when
        // the service is destroyed; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is used
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Radio140766_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }


    /**
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * commit writes synchronously, so a status poll from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at once
     * instead of waiting in the queue. The cancel intent is still passed to super, so it is queued
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist result = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading, sets ERROR_LOADING and sends the error
                // broadcast.
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING); a loader that reports failure without throwing leaves it at
                    // LOADING.
                    result = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation from the flag, the loader or the expander wins even when a
                    // playlist was read, giving CANCELLED_LOADING.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (result != null) {
                            Intent broadcast;
                            if (result != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces the shared
                                // playlist.
                                lastPlaylist = result;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, so a receiver can tell a
                            // stale file from a missing one.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                    } else {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever was last loaded or expanded; with none, the status
                // becomes ERROR_EXPANDING and the error broadcast has neither filename nor id.
                final Playlist source = lastPlaylist;
                if (source != null) {

                    Playlist result = null;
                    final String id = source.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the flag true, savePlaylist then
                    // rejects the null name and ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {

                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (playlistExpander != null) {
                                // The four arrays are passed to addTracks together as parallel
                                // track data.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.description = source.description;
                                expander.link = source.link;
                                // The folder comes along, so asset tracks still play from it.
                                expander.folder = source.folder;
                                result = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives mid-expansion discards the
                    // result even if one was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;

                    } else if (result != null) {

                        // AudioService receives the expanded playlist before the broadcast goes
                        // out. Storing it in lastPlaylist means a later SAVE writes the expanded
                        // version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {

                            // Moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                            // EXPANDED does not stay as the final state.
                            savePlaylist(result, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // With no stored playlist or no filename, savePlaylist sets ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // Each load replaces the field, so cancellation always targets the loader currently in
        // use.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {

                    result = null;
                } else {

                    // A non-positive max age disables the staleness check.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about a fresh playlist here, before onHandleIntent
                        // checks for cancellation, so it is notified even if the load is later
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {

                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean result = false;
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with one that wraps the playlist is what onDestroy sees while
            // the status is SAVING, so the save is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {

                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                result = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }

            if (result) {

                Intent broadcast;
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        // All of these give ERROR_SAVING and an error broadcast naming the file.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Every failure path sends the same action. EXTRA_STATUS tells receivers which step failed and
     * why, and the filename and id extras are added only when known.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
