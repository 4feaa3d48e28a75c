/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and the expand and save actions read
 * it, so they need an earlier load, expand or setCurrentPlaylist call to have stored one. Progress
 * is written to shared preferences through setStatus, so the static isLoading, isExpanding,
 * isSaving and getStatus can read it from any context. Cancel intents are caught in onStartCommand
 * on the main thread and reach a running request through the volatile cancelled flag and the
 * loader and expander fields.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio140765_PlaylistManager extends IntentService {
    /**
     * Request actions that callers send to this service; the ACTION_BROADCAST_* strings below are
     * the actions of the local broadcasts it sends back.
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_EXPANDED = "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_LOADED= "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED= "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_SAVED= "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR= "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than ACTION_PREFIX, so getActionPrefix matches the
     * action and broadcast strings but not these keys.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PREFIX="net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.";

    /**
     * Name of the shared preferences file that holds the status under PREF_STATUS_KEY; because it
     * is persisted, the status outlives this service instance.
     */
    private static final String PREF_KEY = "net.mivorio.dev278432.app444400.Radio140765.PlaylistManager";

    private static final String PREF_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist stays available after the service stops and is shared with other
     * classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. It is written on the worker thread
     * and read by broadcastError and, on the main thread, by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing in this class sets
     * it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a running load; savePlaylist also
     * stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;


    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * gets a default of one day in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio140765_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio140765_PlaylistManager() {
        super("Radio140765_PlaylistManager");
    }


    /**
     * Returns null when the load is cancelled or fails, or when the file is too old. On cancel or
     * failure the status is not changed here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Assigned before load starts, so a cancel arriving on the main thread can mark this
        // loader as cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from before the load, so a slow load does not make the file
                // look older.
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()
                    || loader.hasFailed()) {
                    result = null;
                } else {
                //A max age of zero or less accepts a playlist of any age.
                long fileAgeMilliesecs = start - loader.timestamp;
                // A negative age (timestamp later than start) is rejected unless max age is
                // zero or less. Example: max age 86,400,000 ms (one day) and a file modified 2 h
                // ago gives an age of 7,200,000 ms, which is accepted.
                if ((maxAgeMillisecs <= 0) || ((fileAgeMilliesecs >= 0) && (fileAgeMilliesecs <= maxAgeMillisecs))) {
                        // The file is read only after the age check passes, so a stale file is
                        // never parsed. FRESH is set only after readPlaylist returns normally.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the result in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch: FileNotFoundException is a
                // subclass, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; the framework calls onCreate before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the persisted status rather than a live instance, so it answers even when the service
     * is not running. EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Enum valueOf throws
     * IllegalArgumentException if the stored text is not exactly the name of a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if ((pref != null)
                && pref.contains(PREF_STATUS_KEY)) {
            String status = pref.getString(PREF_STATUS_KEY, result.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * The field is set before the preferences write, so a broadcast built right afterwards carries
     * the new name. commit writes synchronously, so a getStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone and a running
        // write is not cut short; a load or expand in progress is cancelled.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request that is already running in onHandleIntent. The cancel intent is still passed
        // to super and queued.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
    return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true from the
                // moment the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent with no max-age extra accepts only files at most 86,400,000
                // ms old, while createLoadIntent's 0 accepts any age.
                final long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns; any of these three
                // conditions turns the outcome into CANCELLED_LOADING, even if a playlist was
                // read.
                if (cancelled
                || ((loader != null)
                        && loader.isCancelled()
                    )
                || ((expander != null)
                && expander.isCancelled()
            )
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on success and before the
                            // broadcast, so a receiver calling getCurrentPlaylist gets this
                            // playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a failed load.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local variable, so a setCurrentPlaylist call during the expand
                // cannot change the source halfway through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    Playlist result = null;
                    // Each missing resource-id extra defaults to 0, and
                    // Resources.getStringArray(0) throws Resources.NotFoundException, so all four
                    // ids are needed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename passes this check,
                    // so with the save flag set, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so an expand that was cancelled
                    // earlier ends without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel the build
                        // while it runs.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The tracks come from the resource arrays, but the metadata and the
                            // folder (which the asset tracks play from) are copied from the
                            // source playlist.
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.author = sourcePlaylist.author;
                            expander.folder = sourcePlaylist.folder;

                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        }
                    }
                    // Cancellation is checked after build returns and takes precedence over a
                    // non-null result.
                    if ((expander != null)
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded result, not the source playlist.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source, so a later SAVE request
                            // writes the expanded version.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs within this same onHandleIntent call, so it finishes
                        // before the next queued intent. Its status, SAVED or ERROR_SAVING,
                        // replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // With no current playlist there is neither a filename nor a playlist id to
                    // put in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Used by both SAVE and expand-with-save. It sets SAVING again because the expand path reaches
     * it without passing through the SAVE branch.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
            || (filename == null)
            || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field together with the SAVING status is what makes onDestroy
            // skip cancelling this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that query getStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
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
     * The status extra comes from the status field, so every caller sets the failure status before
     * calling this; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the source for a later expand or save without a load through this
     * service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
