/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in SharedPreferences so other components can read it without
 * binding, and it reports results through local broadcasts. The static currentPlaylist holds the
 * playlist that expand and save act on, so a successful load or a call to setCurrentPlaylist must
 * come first. Cancel requests are caught in onStartCommand on the main thread, which sets volatile
 * flags and cancels the live loader or builder; the worker checks these after loading or building.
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
import java.util.concurrent.TimeUnit;

public class Radio87569_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set only by a cancel request in onStartCommand and checked by the worker after a load and
     * before building an expansion.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio87569_PlaylistManager() {
        super("Radio87569_PlaylistManager");
    }

	/*
		IntentService Actions, Actions we can broadcast, and extras accepted or emitted
	 */

    // Prefix of actions and broadcasts, also the name of the status preferences
    private static final String PACKAGE_NAME = "net.mivorio.dev278432.app444400.Radio87569.PlaylistManager";
    // Prefix of extras
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager";
    // Preference key of the stored status
    private static final String PREF_STATUS = "STATUS";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only by the load action: absent means one day, and zero or less turns the staleness
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // Non-broadcast actions
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    /**
     * Intercepted in onStartCommand; when it later reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    // Broadcast action: error with status and filename or playlist id
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

   


    /**
     * Creates an intent that starts this service to perform action Load with
     * the given file name.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the check for staleness
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The broadcast actions and the service actions all begin with this string, so a receiver can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is stale, missing or
     * unreadable. On the last three it sets STALE, NOT_FOUND or ERROR_LOADING; on cancel or
     * failure it leaves the status as the caller set it. The loader is stored in the field so a
     * cancel arriving on the main thread can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            PlaylistStatus statusIfError = PlaylistStatus.ERROR_LOADING;
            try {
                long startTime = System.currentTimeMillis();
                // Blocks the worker thread until the file is read or the loader stops.
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()   ||  playlistLoader.hasFailed()) {   // Cancelled or in error
                    return playlist;
                }

                // Allow for clock changes
                long ageMillis = startTime - playlistLoader.timestamp;
                if (maxAgeMilliSecs > 0L  &&  (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller publishes it as
                // currentPlaylist or broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error.
                statusIfError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(statusIfError);
        }

        return playlist;
    }

	/*
	Status codes stored in SharedPreferences so they can be queried without having to connect
	to the service.
	 */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Gives UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null  &&  sharedPreferences.contains(PREF_STATUS)) {
            String code = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            statusCode = PlaylistStatus.valueOf(code);
        }
        return statusCode;
    }

    /**
     * Sends the current status field, so callers set the error status first. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets another component supply the playlist that a later expand or save will use.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as a save error without touching
        // the loader.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wrapping the playlist in a loader and storing it lets a cancel request mark it.
        // onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            // The saved broadcast carries only the filename; receivers read the status through
            // readStatus.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so the new status is stored by the time setStatus returns
        // and a later readStatus sees it.
        SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored value, so it works from any component without a service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        // EXPANDING also counts as loading, because an expansion replaces the current playlist.
        return statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion can end with a save.
        return statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so each broadcast in onHandleIntent has a manager
        // to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked cancelled unless a save is in progress. An unfinished
        // builder is always cancelled.
        if (status != PlaylistStatus.SAVING  &&  playlistLoader != null
                &&  (playlistLoader.isPending()  ||  playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Status is LOADING from here until loadPlaylist or the checks below change it.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent always passes zero.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1L));
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // A cancel flag, or a cancelled loader or builder, turns the result into
            // CANCELLED_LOADING, even when a playlist was read.
            if (cancelled
                    ||  (playlistLoader != null  &&  playlistLoader.isCancelled())
                    ||  (playlistExpander != null  &&  playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast goes out, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;

                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                return;
            }

            // Not loaded: report the current status
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING if load was cancelled or failed.
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);

            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            boolean saveAfterExpanding;
            String filename;

            // Works on a snapshot, so a setCurrentPlaylist call during the expansion does not
            // change the playlist being expanded.
            Playlist oldPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (oldPlaylist != null) {
                playlistId = oldPlaylist.id;

                // Each resource id defaults to 0 when its extra is absent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel seen before building skips the expansion and reports the old playlist's
                // id.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder reuses the old id and name and copies the metadata
                        // and the folder below, so asset tracks still play from it. Tracks come
                        // only from the four resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                        if (playlistExpander != null) {
                            // All four arrays are read from resources before the builder gets any
                            // tracks.
                            final String[] expandedFiles = resources.getStringArray(filesResId);
                            final String[] expandedTitles = resources.getStringArray(titlesResId);
                            final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.artwork = oldPlaylist.artwork;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.folder = oldPlaylist.folder;
                            expandedPlaylist = playlistExpander
                                    .addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                    .build();
                        }
                    }
                }
            } else {
                // Expansion needs a loaded playlist; without one there is no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A cancel that lands during build is reported even if build returned a playlist, and
            // that playlist is dropped.
            if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the expanded playlist, and this happens before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the expanded broadcast, as in the load path.
                    currentPlaylist = expandedPlaylist;

                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Runs after the expanded broadcast, so the status then moves from EXPANDED to SAVING
            // and on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }

            return;

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment, so it needs a prior load,
            // expansion or setCurrentPlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // All cancel work has already been done in onStartCommand.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
            // Stops the service after the flags are set; onDestroy then cancels any loader or
            // builder that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
