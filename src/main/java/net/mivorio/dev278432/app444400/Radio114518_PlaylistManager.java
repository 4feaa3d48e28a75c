/*
 * Loads, expands and saves playlists on a background worker, reporting progress both through a
 * status value persisted to shared preferences and through local broadcasts. onHandleIntent
 * dispatches each queued action: a load reads a saved playlist through Playlist.PlaylistLoader and
 * checks its age, an expand builds a larger playlist from resource string arrays through
 * Playlist.PlaylistBuilder, starting from the static loadedPlaylist, and a save writes
 * loadedPlaylist through a loader. Cancel requests are acted on in onStartCommand on the main
 * thread, by setting the volatile cancelled flag and marking the current loader and expander
 * cancelled. A successful load or expand replaces loadedPlaylist, so expand and save depend on an
 * earlier load. Static helpers let other components read the persisted status and the shared
 * playlist.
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
 * As an IntentService, each intent is handled one at a time on a single worker thread, while
 * onStartCommand runs on the main thread; that split is why cancellation is handled in
 * onStartCommand.
 */
public class Radio114518_PlaylistManager extends IntentService {

    // Keys for status sharedpreference file
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Actions available for invocation via startService()

    // Action to load a saved playlist. Takes a filename and a
    // maximum age in extras.
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Action to expand the loaded playlist. Takes as extras
    // the resource IDs of the arrays of files, titles, descriptions
    // and track types to be added to the playlist being
    // expanded. Takes a flag asking if the expanded playlist should
    // be saved after expanding, and the filename to save it as.
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Action to save a playlist to storage. Takes as an
    // extra the filename for the saved file.
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Action to cancel loading or expansion
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts sent by this service

    // Status-change broadcasts (sent as local broadcasts
    // within this app)
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and is sent only after loadedPlaylist has been
     * replaced.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME; the status may be STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader reports failure without throwing.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only EXTRA_PLAYLIST_ID, the id that was copied from the source playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Sent after a save completes without error.
    // Arguments: filename under which the playlist was saved.
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Arguments passed to this service

    // Arguments sent with ACTION_LOAD
	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when it is absent onHandleIntent uses 86400000 ms (24 hours), and a value of
     * 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Arguments sent with ACTION_EXPAND
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each ID is read with a default of 0 and passed to Resources.getStringArray; the four arrays
     * go to addTracks together.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Arguments included with broadcasts
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds PlaylistStatus.name() as it stood when the broadcast was built.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

    // The most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status that setStatus also persists; read by onDestroy and put into
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both loading and saving; savePlaylist replaces it, so cancel paths always act on
     * the most recently created loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request and never cleared here, so later intents handled by this
     * instance also see it as set.
     */
    private volatile boolean cancelled;

    public Radio114518_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Radio114518_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
            context, Radio114518_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 accepts the saved playlist regardless of its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Yields "net.mivorio.dev278432.app444400.Radio114518.PlaylistManager.". Dropping the trailing
     * dot gives the name of the status preferences file.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio114518".concat(".PlaylistManager.");
    }

    /**
     * Returns a playlist only when the load finishes neither cancelled nor failed and passes the
     * age test; otherwise returns null. Example: started at 1,000,000, saved timestamp 900,000,
     * age 100,000, accepted with the 86,400,000 default. A timestamp later than the start time
     * gives a negative age, which is STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // The time is taken before load, so the age is measured from when the request
                // began rather than when reading ended.
                long startedLoadAt = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel or failure no status is set here; onHandleIntent decides what to
                // report.
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long ageMilliSecs = startedLoadAt - loader.timestamp;
                    if ((maxAgeMilliSecs <= 0) ||
                            ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status and, unlike other I/O errors, is
                // not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREFS_KEY_STATUS))
            {
                // The default passed here is never returned, because contains was checked first.
                currentStatus = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     * The status comes from the field, so callers set the status before calling this; null
     * arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so the playlist is shared by every instance and by other components through
     * getLoadedPlaylist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {

        // If in process of loading, cancel it.
        // Do not allow cancelling to interrupt a save, though.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is cancelled by writing its state directly; loadPlaylist and
            // onHandleIntent then see isCancelled after load returns.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If in process of expanding, cancel it.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Expansion is cancelled even while status is SAVING, unlike loading.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This command does the actual work of the current action.
     */
    @Override protected void onHandleIntent(Intent originalIntent) {
        if (originalIntent != null) {
            final String action = originalIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
				final String filename = originalIntent.getStringExtra(EXTRA_FILENAME);
                // The default here is 24 hours, whereas createLoadIntent passes 0 to accept any
                // age.
                final long maxAgeMilliSecs = originalIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // This local hides the static field; the static one changes only through
                // sendPlaylistLoadedBroadcast.
                Playlist loadedPlaylist = null;
                                
				// A null or empty filename ends the request with ERROR_LOADING; with null, the
				// error broadcast carries no filename.
				if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Check if load was cancelled since attempt was started
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    // Checked after loading, so a playlist read during a cancelled request is not
                    // broadcast, although AudioService was already told about it; a cancelled
                    // expander from an earlier request also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                        sendPlaylistLoadedBroadcast(loadedPlaylist, filename);
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS,status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared static playlist, so a load (or earlier
                // expand) must have stored one.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null)
                {
                    final String playlistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    int filesResId = originalIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = originalIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = originalIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = originalIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = originalIntent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving; a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding =
                            !"".equals(filename) && originalIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked before any resources are read, so a cancel that arrived
                    // earlier skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder keeps the source playlist's id and name, and folder,
                            // author, description and artwork are copied over before the tracks
                            // are added.
                            expander =
                                new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null) {
                                // An ID left at its default of 0 names no resource, so
                                // getStringArray throws Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = sourcePlaylist.folder;
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                playlist =
                                    expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during build is caught here even though build
                    // returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                    else if (playlist != null) {
                        // The order is status, then AudioService, then the broadcast (which
                        // replaces loadedPlaylist), then an optional save of the new playlist
                        // passed directly.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            sendPlaylistExpandedBroadcast(playlist);
                        }
                        if (shouldSaveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                }
                else
                {
                    // No playlist had been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = originalIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; savePlaylist reports ERROR_SAVING if it
                // is null.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Reports success only when save returns without an IOException; a null playlist or a null or
     * empty filename goes straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel targets this save loader, though
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        // EXPANDING also counts as loading here.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        // EXPANDING also counts as saving, because an expand may end with a save.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the main thread before the intent is queued, so the cancel flags become visible at
     * once to an onHandleIntent call already running on the worker; the CANCEL intent is still
     * passed on and later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any loads or expansions in progress

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again under its own
                // SAVING rule.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending, so receivers that call getLoadedPlaylist
            // see the new one.
            Radio114518_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
        
    private void sendPlaylistExpandedBroadcast(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source, so a later expand builds on it.
            Radio114518_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
        
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
        
    /**
     * commit writes synchronously, so once this returns, readStatus in other components sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Persist the status so that it can be read by other components
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
}
