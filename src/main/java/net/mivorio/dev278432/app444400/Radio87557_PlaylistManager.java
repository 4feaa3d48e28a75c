/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome to in-process listeners through local broadcasts. Callers send intents whose action
 * selects the job; onHandleIntent dispatches it, and loadPlaylist and savePlaylist do the file
 * work through a Playlist.PlaylistLoader. The finished playlist is kept in a static field that
 * later expand and save requests read. Each step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can query progress through readStatus. A cancel request
 * is acted on at once on the main thread rather than waiting in the queue.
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

public class Radio87557_PlaylistManager extends IntentService {

    /**
     * Every request action below begins with this prefix, which getActionPrefix exposes so other
     * code can recognise these actions.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.";

    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered inside this app's
     * process get them.
     */
    private static final String ACTION_BROADCAST_PREFIX = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PREF_NAME = "net.mivorio.dev278432.app444400.Radio87557.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These extra keys are used both on incoming requests and on outgoing broadcasts.
     */
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

    /**
     * These are volatile because the worker thread creates them while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * This is static so the playlist outlives the service instance, which IntentService may
     * destroy once its queue is empty; an EXPAND or SAVE request reads whatever it holds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    /**
     * This is the in-memory copy of the status that setStatus also persists, and broadcastError
     * and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio87557_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Radio87557_PlaylistManager() {
        super("Radio87557_PlaylistManager");
    }

    /**
     * Returns true if currently expanding a Playlist
     * @param fromContext Context that is asking
     */
    static boolean isExpanding(ContextWrapper fromContext) {
        // Reads the persisted status rather than a live field, so it answers even when no service
        // instance exists; a status left over from earlier work still counts.
        return readStatus(fromContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if currently loading or expanding a Playlist
     * @param fromContext Context that is asking
     */
    static boolean isLoadingOrExpanding(ContextWrapper fromContext) {
        PlaylistStatus status = readStatus(fromContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns true if currently saving or expanding a Playlist
     * @param fromContext Context that is asking
     */
    static boolean isSavingOrExpanding(ContextWrapper fromContext) {
        PlaylistStatus status = readStatus(fromContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD request for startService. Setting the maximum age to 0 accepts a cached file
     * of any age, whereas an intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87557_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// 0 == any age
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any request is handled, since every path of onHandleIntent ends in a
        // broadcast through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService queues intents and handles them one by one on its worker, so a CANCEL placed
     * in that queue would only run after the current job. Checking here on the main thread lets it
     * stop the running job at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if we need to process the CANCEL request immediately.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Stop any load, save or expansion that is in progress.
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything still running or
            // pending.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Don't want to cancel the loader if we're saving the playlist
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 24 * 60 * 60 * 1000 = 86,400,000 ms and applies only when
                // the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // 1 day default
                Playlist playlist = null;
                // A null or empty filename gives up at once with ERROR_LOADING and no load is
                // attempted.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancelled load is reported as an error.
                if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra tells listeners why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING from loadPlaylist, or still LOADING if the loader reported
                    // failure without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist builtPlaylist = null;
                // Taking a local snapshot means a concurrent setCurrentPlaylist cannot change the
                // playlist partway through the expansion.
                Playlist actualPlaylist = currentPlaylist;
                if (actualPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = actualPlaylist.id;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save only runs when the flag is set and the filename is not empty. A null
                // filename with the flag set still passes this test and makes savePlaylist report
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, actualPlaylist.id);
                    return;
                } else if (actualPlaylist != null) {
                    // Each resource id defaults to 0 when its extra is absent. The four arrays are
                    // handed to addTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field so onStartCommand or onDestroy can
                        // call cancel() on it while build() runs.
                        playlistExpander = new Playlist.PlaylistBuilder(actualPlaylist.id, actualPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The folder is kept so asset tracks still play from it.
                            playlistExpander.folder = actualPlaylist.folder;
                            // The playlist's other metadata is copied over so the expanded
                            // playlist matches the original apart from its tracks.
                            playlistExpander.author = actualPlaylist.author;
                            playlistExpander.link = actualPlaylist.link;
                            playlistExpander.description = actualPlaylist.description;
                            playlistExpander.artwork = actualPlaylist.artwork;
                            builtPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expansion is reported as an error.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (builtPlaylist != null) {
                    // The status is set before the broadcast, so a receiver calling isExpanding
                    // already gets false.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist; currentPlaylist is
                    // replaced just below.
                    AudioService.onPlaylistExpanded(builtPlaylist);

                    if (builtPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = builtPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not remain as the final status.
                        savePlaylist(builtPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is current when this request is handled gets saved. If none is
                // loaded, the status becomes ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is kept in the field so onStartCommand and onDestroy can mark it CANCELLED
        // while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before load() so the time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A timestamp in the future also counts as stale.
                    long ageMillisecs = now - playlistLoader.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
                    // file is STALE and null is returned. A maxAge of 0 skips this test entirely.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only read from the loader when the file is fresh.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null filename fails without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            Playlist.PlaylistLoader playlistSaver = null;
            setStatus(PlaylistStatus.SAVING);
            // The saver is also stored in playlistLoader, so a CANCEL from onStartCommand can mark
            // it CANCELLED, while onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            playlistSaver = playlistLoader;
            if (playlistSaver != null) {
                try {
                    playlistSaver.save(Radio87557_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException notSaved) {
                    notSaved.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field when this runs, and every caller sets the error status
        // just before calling, so the broadcast carries that status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Because valueOf is used, a stored name
     * that is not a PlaylistStatus constant throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusName);
            }
        }
        return ret;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so that readStatus() can report it to other components.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus from another
                // component sees the new value before the broadcast that follows.
                editor.commit();
            }
        }
    }

}
