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

public class Radio87701_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances and outlives the service. It is replaced
     * only after a successful load or expand that was not cancelled, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio87701_PlaylistManager() {
        super("Radio87701_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87701.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a saved
     * playlist of any age. A LOAD intent without the extra gets 86400000 ms instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio87701_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the last status persisted by setStatus, from whichever run wrote it. If the stored
     * text is not a PlaylistStatus constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String filename = "net.mivorio.dev278432.app444400.Radio87701.PlaylistManager";

        // Read loader status from last time we ran
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(filename, ContextWrapper.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status name goes into every error broadcast, so one action tells receivers which
     * failure happened, for example ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the load finished without cancel or failure and the playlist
     * is fresh enough; otherwise it returns null and the status says why. FRESH is set and
     * AudioService is notified here, before onHandleIntent checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default 86400000: a playlist stamped 25 hours before now
                    // has age 90000000, which is over the limit, so it is STALE and null is
                    // returned. A timestamp later than now gives a negative age and also counts as
                    // stale.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // The playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Got it!
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // This is not an error
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saving needs a playlist and a non-empty filename. Any rejected argument or IOException
     * leaves error true, which ends in ERROR_SAVING plus an error broadcast carrying the filename.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here also changes what onDestroy and a CANCEL see; onDestroy leaves
            // the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preference before returning, so a readStatus call made right after sees
     * the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        String filename = "net.mivorio.dev278432.app444400.Radio87701.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(filename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled here, so a write in progress is not cut short by
        // the service stopping.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename fails at once, with no loader created.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                // 86400000 ms is the maximum age when the intent has no such extra;
                // buildLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: a playlist that loaded and was already
                    // passed to AudioService is still reported as CANCELLED_LOADING, and
                    // currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast intent that we've loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result that was not cancelled covers STALE, NOT_FOUND,
                            // ERROR_LOADING, and the case where the loader itself reported cancel
                            // or failure. The STATUS extra tells receivers which one applies.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already in memory, so a LOAD must have succeeded
                // first, or setCurrentPlaylist must have been called. Otherwise the branch ends
                // with ERROR_EXPANDING and no ids.
                Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    String playlistId = currentPl.id;
                    // The four extras are string-array resource ids. A missing extra gives 0,
                    // which names no resource, so getStringArray throws
                    // Resources.NotFoundException.
                    int groupResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false. It is
                    // then rejected later by savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else if (currentPl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name, so the
                            // expanded playlist replaces it under the same id.
                            expander = new Playlist.PlaylistBuilder(currentPl.id, currentPl.name);
                            if (expander != null) {
                                String[] groups = resources.getStringArray(groupResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // The folder the asset tracks play from carries over unchanged;
                                // only the tracks come from the resource arrays.
                                expander.folder = currentPl.folder;
                                expanded = expander.addTracks(groups, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that reaches the builder during addTracks or build is reported
                    // here, using the id captured before the work began.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist changes and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread, so the next queued intent waits
                        // for it. Its status, SAVED or ERROR_SAVING, overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set even when savePlaylist then rejects its arguments and moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is handled here, on the main thread, because onHandleIntent would only see it
        // after the current job ends. This sets the flags that the running job checks, then asks
        // the service to stop.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Passing the intent on queues it as usual, so CANCEL also reaches onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
