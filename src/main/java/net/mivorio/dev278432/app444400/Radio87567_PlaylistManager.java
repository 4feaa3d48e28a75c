/*
 * Loads a playlist from a file, expands the in-memory playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome through process-local broadcasts. Requests
 * arrive as intents that IntentService hands to onHandleIntent one at a time on its worker thread,
 * while onStartCommand runs on the main thread and acts on CANCEL at once by flagging the instance
 * and cancelling the current loader or expander. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can query progress through readStatus and
 * its helpers. The static sharedPlaylist holds the last loaded or expanded playlist; EXPAND and
 * SAVE read it, so a LOAD or a setSharedPlaylist call must come first.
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

public class Radio87567_PlaylistManager extends IntentService {

    private static final String LOG_TAG = "Radio87567_PlaylistManager";

    /**
     * NAME is the root of both the request actions and the broadcast actions, which is why
     * getActionPrefix can return one prefix matching all of them; extra keys use a separate
     * prefix, so receivers must read extras with these same constants.
     */
    private static final String NAME = "net.mivorio.dev278432.app444400.Radio87567.PlaylistManager";
    private static final String ACTION_PREFIX = NAME + ".action.";
    private static final String BROADCAST_ACTION_PREFIX = NAME + ".broadcast.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL= ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID= EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String SHARED_PREFERENCES_NAME = "net.mivorio.dev278432.app444400.Radio87567.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist (it only applies when the
     * value is above 0), so a playlist loaded through this intent is accepted however old its
     * saved timestamp is; a LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return NAME + ".";
    }

    /**
     * Static so the playlist outlives the service instance, which IntentService destroys once its
     * queue is empty; set on a successful load or expansion, or through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread; broadcastError and the not-loaded broadcast report its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, in onStartCommand; it goes back to false only with a new service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by every load and every save, so a cancel always reaches the most recently started
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio87567_PlaylistManager() {
        super(LOG_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every result is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish; the expander is
        // cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Null comes back on cancellation, loader failure, a stale file, a missing
                    // file or an IOException; except on cancellation or loader failure,
                    // loadPlaylist has already set the status, which the not-loaded broadcast
                    // carries. Example: a file saved two days ago with the one-day default gives
                    // age 172800000 > 86400000, so STALE is stored and sent.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // only broadcast if not cancelled
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a load that completed and was not cancelled replaces the
                                // shared playlist that EXPAND and SAVE read.
                                sharedPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                        // even when a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The shared playlist is copied into a local first, so a later setSharedPlaylist
                // cannot change the playlist while it is being expanded.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing ids default to 0, which never names a resource, so getStringArray
                    // throws Resources.NotFoundException; nothing here catches it, so callers must
                    // pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =  intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: with the flag set, saveWhenFinished is
                    // true and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveWhenFinished = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only checked once before building; a cancel arriving during addTracks
                    // reaches the builder through cancel() and is caught after the build.
                    if (cancelled) { // only expand if not cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // A fresh builder per request keeps the original id and name; the
                                // metadata copied below means only the track list comes from the
                                // resources.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] urls = resources.getStringArray(filesResId);
                                    String[] names = resources.getStringArray(namesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(typesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.link = playlist.link;
                                    // The folder is kept so that asset tracks still play from it.
                                    playlistExpander.folder = playlist.folder;
                                    // The four arrays are passed as parallel lists of urls,
                                    // titles, descriptions and track types.
                                    expandedPlaylist = playlistExpander.addTracks(urls, names, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Tested before the result so that a cancel during expansion wins even if
                    // build still returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService gets the expanded playlist before the broadcast is sent and
                        // before sharedPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it is after expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist in memory
                            sharedPlaylist = expandedPlaylist;
                            // Only the id travels in the broadcast; receivers fetch the playlist
                            // itself through getSharedPlaylist.
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving follows the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenFinished) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    // No shared playlist means there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the inputs are checked, so onDestroy leaves the loader
                // alone from this point on.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is still busy; the CANCEL intent itself is still passed to super and later
        // reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which applies the same cancellation to the
            // loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader, replacing playlistLoader so a cancel targets the save.
     * Success sets SAVED, broadcasts the filename and returns early; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The time is taken before load, so the age covers the whole read. With a positive max age a
     * future timestamp also counts as stale: max age 86400000 and a timestamp 5000 ms ahead give
     * age -5000, so STALE. FileNotFoundException must be caught before IOException, its
     * superclass, or NOT_FOUND would never be set. The local status shadows the field; setStatus
     * updates the field.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                long age = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent checks for cancellation, so it
                // receives the playlist even when the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus from another component after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf would throw on any string that is
     * not a constant name, but setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Based on the persisted value, which stays in place after the service stops until the next
     * setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports the status field as it stands, so every caller sets the status first; the filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename !=  null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other code install a playlist that EXPAND and SAVE will use without a load.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
