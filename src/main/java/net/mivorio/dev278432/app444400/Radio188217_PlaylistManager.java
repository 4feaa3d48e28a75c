/*
 * Runs playlist work one request at a time on an IntentService worker thread. Load intents read a
 * saved playlist through Playlist.PlaylistLoader and accept it by age. Expand intents rebuild the
 * current playlist with tracks from resource string arrays, and save intents write the current
 * playlist to a file. Each outcome is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences so the static helpers can read it from any ContextWrapper, and is announced by
 * LocalBroadcastManager broadcasts. The static currentPlaylist is shared state: expand and save
 * have nothing to work on until a load succeeds or setCurrentPlaylist is called.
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

public class Radio188217_PlaylistManager extends IntentService {
    /**
     * Intent and broadcast extra keys; these contain ".PlaylistManager.extra." and so do not begin
     * with the prefix returned by getActionPrefix.
     */
    private static final String FILENAME = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String STATUS = "net.mivorio.dev278432.app444400" + ".PlaylistManager.extra.STATUS";
    /**
     * Incoming action names; CANCEL is acted on in onStartCommand, the other three in
     * onHandleIntent.
     */
    private static final String LOAD_PLAYLIST_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.action.SAVE";
    private static final String CANCEL_PLAYLIST_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.action.CANCEL";
    /**
     * Outgoing local broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also
     * carry the STATUS name so receivers can tell why.
     */
    private static final String PLAYLIST_LOADED_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private SharedPreferences file that holds the status, stored as the enum name
     * under PLAYLIST_STATUS_KEY_NAME.
     */
    private static final String PLAYLIST_STATUS_KEY = "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY_NAME = "STATUS";
    /**
     * Every action and broadcast name above begins with this string, so a receiver can recognise
     * this service's intents by prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400" + ".Radio188217.PlaylistManager.";
    }
    
    /**
     * Static, so it outlives a service instance that is destroyed between intents, and other
     * classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Mirrors the last value written by updateStatus; error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a cancel intent and read by the worker; nothing in this class
     * clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach the loader or
     * builder that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Assigned in onCreate, so every send below relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio188217_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio188217_PlaylistManager");
    }
    
    /**
     * Loads the file, then accepts it only when its age, measured against a clock reading taken
     * before the load, is within maxAgeMilliSecs. Returns null when the file is stale, missing or
     * unreadable, or when the loader ends cancelled or failed; in that last case the status is
     * left as the caller set it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Each load creates a new loader and publishes it in the field, so a cancel or onDestroy
        // acts on the one now running.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                final long time = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: time 1,000,000 and timestamp 400,000 give an age of 600,000,
                    // accepted under the 24-hour default of 86,400,000. A timestamp later than
                    // time gives a negative age, which counts as STALE unless the limit is
                    // non-positive.
                    final long age = time - this.playlistLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = this.playlistLoader.readPlaylist(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                    
                        // Notified before the caller stores the playlist in currentPlaylist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                    	this.updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e1) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // failure.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Sends ERROR with the current status name. The file name and playlist id are added only when
     * known, so receivers must allow for either to be absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Success requires a non-null playlist, a non-empty file name and a save that returns without
     * IOException. Any other outcome ends in ERROR_SAVING and an error broadcast carrying the file
     * name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves this loader alone, so a write already
            // in progress is not cancelled.
            this.updateStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                success = true;
                this.updateStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME, fileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so a
     * readStatus call made right afterwards sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_STATUS_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY_NAME, status.name());
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio188217_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than an instance field, so other components
     * can ask without a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio188217_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been written. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS_KEY_NAME)) {
            final String statusName = preferences.getString(PLAYLIST_STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is cancelled by setting its state directly, but not while saving. A pending or
        // running builder is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // LOADING is stored before the file name is checked, so even a rejected request
                // overwrites the previous status.
                this.updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME);
                // Without the extra, the limit is 24 hours, or 86,400,000 ms. createLoadIntent
                // always sends 0, which accepts a playlist of any age.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);
                    // A cancel during the load, seen through the flag or through either worker
                    // object, turns the result into CANCELLED_LOADING and an error broadcast, even
                    // if a playlist was read.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful load that
                            // was not cancelled.
                            Radio188217_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, fileName);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported failure.
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, fileName);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so the rest of this branch works on a single playlist
                // even if setCurrentPlaylist is called from another thread.
                final Playlist currentPlaylist = Radio188217_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // A missing extra gives 0, which is not a resource ID, and getStringArray
                    // throws Resources.NotFoundException for an ID it cannot resolve.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(FILENAME);
                    // A null name passes this check, because only the empty string is excluded;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build starts skips the build entirely.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The builder keeps the current id, name, folder and metadata, and
                                // tracks come from four parallel resource arrays.
                                this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (this.playlistExpander != null) {
                                    final String[] fileNames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder expander = this.playlistExpander;
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.author = currentPlaylist.author;
                                    expander.category = currentPlaylist.category;
                                    expander.folder = currentPlaylist.folder;
                                    playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after the build, so a cancel during addTracks or build takes
                    // priority over a built playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, playlistId);
                    }
                    else if (playlist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The
                        // static field is replaced just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio188217_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before SAVED or the save's error.
                        if (savePlaylistAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String)null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so neither a file name
                    // nor an id is sent.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, (String)null);
                }
            }
            else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever playlist is current at this moment, which is the result of the
                // last successful load or expand, or of setCurrentPlaylist.
                this.updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(FILENAME);
                this.savePlaylist(Radio188217_PlaylistManager.currentPlaylist, fileName);
            }
            else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a load or expand
            // that the worker is still running; the CANCEL intent itself then does nothing in
            // onHandleIntent.
            if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on so that IntentService queues it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Builds a load request with a maximum age of 0, so the saved playlist is accepted however old
     * it is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio188217_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
