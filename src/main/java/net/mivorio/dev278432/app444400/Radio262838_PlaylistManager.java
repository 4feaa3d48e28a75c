/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome to in-process receivers through LocalBroadcastManager. A load reads a file, rejects it
 * when it is older than a maximum age, and stores the result as the static current playlist. An
 * expand rebuilds that current playlist with tracks from four string-array resources and can then
 * save it; a save writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in a private SharedPreferences file, so the static isLoading, isExpanding and
 * isSaving helpers can read progress from other components. A CANCEL request is caught in
 * onStartCommand on the main thread, flags the live loader or builder as cancelled and stops the
 * service.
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
 * IntentService hands queued requests to onHandleIntent one at a time, so a load, expand and save
 * never overlap within one instance; the volatile fields are also read and written from the main
 * thread by onStartCommand and onDestroy.
 */
public class Radio262838_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file holding the last status under the key STATUS;
     * setStatus writes it and readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager";

    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand before it is
     * queued.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; each begins with getActionPrefix().
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by request and result intents; they use a shorter prefix than the actions,
     * so getActionPrefix() does not match them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance and is visible to callers of
     * getCurrentPlaylist; a successful load or expand writes it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL request on the main thread and checked on the worker thread; nothing in this
     * class resets it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader, used for both loading and saving; kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the status last passed to setStatus, sent in NOT_LOADED and error
     * broadcasts and checked in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Radio262838_PlaylistManager() {
        super(Radio262838_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
     * playlist of any age; a LOAD intent without this extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Radio262838_PlaylistManager.ACTION_LOAD)
                .setClass(context, Radio262838_PlaylistManager.class);
        intent.putExtra(Radio262838_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio262838_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    /**
     * Returns the prefix for broadcast Intent actions published by this
     * IntentService.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio262838.PlaylistManager.";
    }

    /**
     * Reads the file through a new PlaylistLoader, compares the loader's timestamp with
     * maxAgeMillis, and returns the playlist only when it is fresh; stale, missing and unreadable
     * files return null with STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or failed load
     * returns null before any status change, leaving the caller's LOADING in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load(), so the time spent reading is not added to the
                // computed age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Return immediately if cancelled or failed
                    return playlist;
                }

                // With maxAgeMillis 86,400,000 and a file modified 25 hours earlier, ageMillis is
                // 90,000,000, so the playlist is STALE and null is returned. A negative age
                // (timestamp in the future) also counts as stale unless maxAgeMillis <= 0.
                final long ageMillis = currentTimeMillis - playlistLoader.timestamp;

                // A non-positive maximum age accepts a playlist of any age
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                    // FRESH is set only after readPlaylist returns, so an exception from it lands
                    // in a catch below and sets NOT_FOUND or ERROR_LOADING instead.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this narrower handler must come
                // first; a missing file is reported as NOT_FOUND without a stack trace.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences file or key is absent; otherwise maps the stored name
     * back with valueOf, which throws IllegalArgumentException if the string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio262838_PlaylistManager.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends ERROR carrying the current status name, so receivers learn the cause from
     * EXTRA_STATUS; filename and playlist ID are attached only when non-null, so receivers must
     * treat them as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio262838_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename, otherwise it goes straight to
     * ERROR_SAVING; the loader wrapping the playlist replaces playlistLoader, and the SAVING
     * status keeps onDestroy from marking it cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast is sent, so a receiver calling readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(Radio262838_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Caches a status code so it can be recovered later from the SharedPreferences file for this app.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first, then the name is written with commit(), which writes
        // synchronously on the calling thread, so readStatus elsewhere sees the new value once
        // this returns.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(Radio262838_PlaylistManager.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a running instance, so it answers even when no
     * service exists; after the process dies mid-operation the stored value stays at its last
     * setting.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Radio262838_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so a caller waiting for isLoading to turn false also waits
     * out an expand.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio262838_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand can end in savePlaylist when its save flag
     * is set.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio262838_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING so a write in progress is not flagged;
        // otherwise a pending or running load is marked CANCELLED directly through its state
        // field.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Stop loading
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A builder still pending or running is stopped with cancel(), the same call
        // onStartCommand makes.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Stop expanding
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; each branch first stores an in-progress status so readStatus
     * reflects started work, then ends with a result broadcast, or two when an expand is followed
     * by a save. A null intent or a CANCEL action sends nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;

        if (intent != null) {
            final String action = intent.getAction();
            if (Radio262838_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Radio262838_PlaylistManager.EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used when the request carries no
                // max-age extra; it fits in an int, so the product does not overflow.
                final long maxAgeMillis = intent.getLongExtra(Radio262838_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 24 * 60
                        * 60 * 1000);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, so even a successfully read playlist is
                    // discarded once a CANCEL has arrived, and CANCELLED_LOADING replaces whatever
                    // status loadPlaylist set.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Radio262838_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets this one.
                            Radio262838_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Radio262838_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                        // still LOADING when the loader failed without an exception.
                        broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio262838_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expand stored; with none,
                // the request ends in ERROR_EXPANDING with no filename or ID in the broadcast.
                final Playlist playlist = Radio262838_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    playlistId = playlist.id;
                    // A missing extra yields resource ID 0, which getStringArray cannot resolve
                    // and answers with Resources.NotFoundException, so callers must supply all
                    // four array IDs.
                    final int filesArrayResId = intent.getIntExtra(Radio262838_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(Radio262838_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent
                            .getIntExtra(Radio262838_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(Radio262838_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Radio262838_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Radio262838_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the current playlist's ID and name, and below
                            // its category, description, artwork and folder, with tracks taken
                            // from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                final Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.folder = playlist.folder;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from the main thread during build() is detected only here, after
                    // building, and the built playlist is then discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is notified before the current playlist is replaced and
                        // EXPANDED is broadcast; the optional save runs last, so SAVED or a save
                        // ERROR follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Radio262838_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio262838_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(Radio262838_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio262838_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the status moves to SAVED or
                // ERROR_SAVING before this branch returns.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio262838_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(Radio262838_PlaylistManager.EXTRA_FILENAME));
            } else if (Radio262838_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request instead of waiting behind it.
        if ((intent != null) && Radio262838_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no ID stops the service even with requests still queued; onDestroy
            // follows, and quitting the worker looper drops those queued requests.
            stopSelf();
        }
        // The CANCEL intent still passes through super, so it is queued and reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
