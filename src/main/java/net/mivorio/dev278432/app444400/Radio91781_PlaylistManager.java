/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * intent action. The static currentPlaylist is the shared state: LOAD and EXPAND replace it on
 * success, while EXPAND and SAVE read it, so a successful LOAD or a setCurrentPlaylist call must
 * come first. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can query progress through readStatus and the is* helpers. CANCEL is caught in
 * onStartCommand on the main thread, and the worker checks the flags it sets after loading or
 * building.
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

public class Radio91781_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from getActionPrefix during static initialization, so
     * senders and receivers must use that same prefix; the extras below use their own fixed prefix
     * instead.
     */
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

    /**
     * Key in the shared preferences file under which setStatus writes the status name and
     * readStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * These two fields are volatile because onStartCommand and onDestroy read and cancel them on
     * the main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so for the rest of this service
     * instance every LOAD reports CANCELLED_LOADING and every EXPAND returns before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Starts as UNKNOWN in each new instance, while the persisted copy may still hold the last
     * status of an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio91781_PlaylistManager() {
        super("Radio91781_PlaylistManager");
    }

    /**
     * Create load intent.
     * @param ctx Context
     * @param filename File name
     * @return Intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Gives the intent both the LOAD action and this class as its target, so onHandleIntent
        // takes the LOAD branch; a max age of 0 makes loadPlaylist accept a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio91781_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // ignore expiry
        return intent;
    }

    /**
     * Prefix of the actions and broadcasts of this service.
     * @return Prefix
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio91781.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome goes through this manager, so it only reaches receivers registered with
        // LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loading and expanding
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service is started normally without CANCEL so need to check that it really is a CANCEL Intent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel loading or expanding
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes with commit rather than apply so the new status is already stored when this returns
     * and readStatus sees it at once. The preferences file name here must match the one in
     * readStatus.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast for every kind of failure; receivers tell the cases apart by
     * EXTRA_STATUS, so callers must call setStatus before this. The filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    /**
     * A null playlist, or a null or empty filename, skips the write and ends up in the
     * ERROR_SAVING broadcast below. Otherwise playlistFile is replaced by a loader that wraps the
     * playlist, so the status moves SAVING, then SAVED with a SAVED broadcast, or to ERROR_SAVING
     * if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            // No playlist to save
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    // Broadcast that playlist has been saved to local file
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
        // Covers both the skipped case and an IOException. For example, savePlaylist(p, "") sends
        // ERROR with status ERROR_SAVING and filename "".
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored string that is not a PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev278432.app444400.Radio91781.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND that asks for
     * a save moves through EXPANDING, EXPANDED and SAVING within one intent.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null for a cancelled or failed load, an expired file, a missing file or an I/O
     * error, and the status records which one it was. On a fresh load it also notifies
     * AudioService before onHandleIntent broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started rather than when reading finished.
                long nowMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled or failed loader sets no status here, so the status stays LOADING
                // and the method returns null.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                } else {
                    long ageMillis = nowMillis - playlistFile.timestamp;
                    // With the default max age of 86400000, a file stamped 90000000 ms ago is
                    // STALE. A timestamp in the future gives a negative age and is also STALE,
                    // unless maxAgeMillisecs is 0 or less, which accepts any age.
                    if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
                        playlist = playlistFile.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Expired
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent == null) {
        } else {
            String fileName;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails right away with ERROR_LOADING and never
                // creates a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked after loading and wins over a result, even though
                    // loadPlaylist may already have passed a fresh playlist to AudioService. An
                    // expander left over from an earlier EXPAND in this instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // NOT_LOADED carries the status, so receivers see NOT_FOUND, STALE or
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        if (playlist == null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(responseIntent);
                        } else {
                            if (playlist != null) {
                                // Broadcast that the playlist has been read from local file
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast so that receivers
                                // calling getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                responseIntent.putExtra(EXTRA_FILENAME, fileName);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND uses the current playlist as the skeleton; without an earlier successful
                // LOAD or setCurrentPlaylist it fails with ERROR_EXPANDING.
                Playlist skeleton = currentPlaylist;

                if (skeleton == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                    boolean saveAfterExpanding = false;
                    String playlistId = skeleton.id;
                    Playlist playlist = null;
                    // Each id defaults to 0 when its extra is missing, and the getStringArray
                    // lookups below need all four to name real string-array resources.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag to be set and a non-empty filename. A null filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived earlier stops the build before a new expander is
                    // created, so playlistExpander still refers to any earlier one.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    } else {
                        if (skeleton == null) {
                            playlist = null;
                        } else {
                            Resources res = getResources();
                            if (res == null) {
                                playlist = null;
                            } else {
                                // Assigning the new builder to the field lets a CANCEL or
                                // onDestroy on the main thread cancel this build while it runs.
                                playlistExpander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.name);
                                if (playlistExpander == null) {
                                    playlist = null;
                                } else {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] tracktypes = res.getStringArray(trackTypesResId);
                                    // Set skeleton values in expander, the folder too, so the
                                    // asset tracks still play from it
                                    playlistExpander.category = skeleton.category;
                                    playlistExpander.description = skeleton.description;
                                    playlistExpander.folder = skeleton.folder;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during the build wins over a built playlist, and in that case
                    // currentPlaylist keeps the skeleton.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before the broadcast, and
                        // currentPlaylist is replaced before receivers are told.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast that expansion was successfully completed
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        // The save runs inside this intent, so the final status becomes SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if no playlist has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

}
