/*
 * Runs playlist load, expand and save requests on a single background worker, with each request's
 * action string choosing the path in onHandleIntent. A load reads a saved playlist file, checks
 * its age against a limit and stores the result in a static current playlist. The expand and save
 * actions later read that playlist; an expand rebuilds it from string-array resources and may save
 * it. Each step records its progress in a volatile field and in a private SharedPreferences file,
 * so static helpers can read the status from other components, and each outcome is announced by a
 * local broadcast. A cancel request is acted on in onStartCommand, which flags the service and the
 * active loader or builder.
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
 * An IntentService subclass for handling asynchronous tasks such as loading,
 * expanding and saving playlists. Requests (Intents) are queued,
 * running one at a time, in the background thread.
 */
public class Radio87558_PlaylistManager extends IntentService {

    /**
     * loader and expander are written on the worker thread, while onStartCommand and onDestroy
     * read them on the main thread to cancel whichever object is in use; savePlaylist also
     * replaces loader with a saving instance.
     */
    private volatile Playlist.PlaylistLoader loader; // Needs to be volatile
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; broadcasts send its name as the STATUS extra,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and cleared nowhere in this class, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and stays reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate; every broadcast goes through it, so receivers must register with the
     * same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio87558_PlaylistManager() {
        super("Radio87558_PlaylistManager");
    }

    /**
     * The FILENAME extra must be non-empty, or the LOAD handler reports ERROR_LOADING without
     * reading anything.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // A maximum age of 0 accepts the saved playlist whatever its age.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.LOAD", null,
                context, Radio87558_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix, and readStatus and
     * setStatus derive the preferences file name from it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.";
    }

    /**
     * IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and SAVE
     * requests never overlap; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null filename gives an error broadcast with no FILENAME extra, while an empty
                // one sends it as an empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Load playlist
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading and wins over a loaded playlist: the
                    // result is reported as CANCELLED_LOADING and currentPlaylist keeps its old
                    // value, even though loadPlaylist may already have passed the list to
                    // AudioService.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast failure
                        Intent broadcastIntent = new Intent();
                        // A null result without cancellation carries the status loadPlaylist left.
                        // For example, a file saved two days ago, checked against the default
                        // one-day limit, gives STALE.
                        broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a later change to the static field through
                // setCurrentPlaylist does not affect this request.
                final Playlist skeleton = currentPlaylist;

                if (skeleton != null) {

                    // Each id names a string-array resource; the four arrays are handed in this
                    // order to addTracks.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String listId = skeleton.id;
                    final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename passes this test, but savePlaylist then rejects
                    // it and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;

                    // A cancel that arrived before building starts reports CANCELLED_EXPANDING
                    // with the skeleton's id and leaves currentPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    } else if (skeleton != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create PlaylistBuilder from current playlist
                            expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                // The builder takes only id and name, so the remaining metadata
                                // and the folder the asset tracks play from are copied from the
                                // skeleton.
                                expander.author = skeleton.author;
                                expander.link = skeleton.link;
                                expander.description = skeleton.description;
                                expander.artwork = skeleton.artwork;
                                expander.folder = skeleton.folder;

                                // Expand the playlist
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A builder cancelled mid-build is reported as cancelled, whatever build
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                    } else if (playlist != null) {

                        // EXPANDED is stored before AudioService and the receivers are told, so
                        // status checks made from their callbacks already see it.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded list, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only after AudioService has the new list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
                        // first and then either PLAYLIST_SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id, only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or a
                // missing filename into an ERROR_SAVING broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME"));

            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as a request arrives, whereas
        // onHandleIntent would see the CANCEL only after all earlier queued work. The flags are
        // therefore set here, and the intent is still passed to super, where its handler does
        // nothing.
        if (intent != null && "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy also cancels a loader or builder
            // that is still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is handled, because every broadcast path relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Don't cancel during saving
        if (status != PlaylistStatus.SAVING) {
            // loader may be the saving instance from savePlaylist, so while status is SAVING it is
            // left alone and the file write can finish; the expander is cancelled in any status.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the loader
     * was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading the file does not count
                // towards the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long filetime = loader.timestamp;
                    // Example: now = 1,000,000,000 and timestamp = 999,000,000 give an age of
                    // 1,000,000 ms, which the default limit of 86,400,000 accepts. A timestamp
                    // later than now gives a negative age, which is rejected unless maxAge is 0 or
                    // less.
                    final long age = now - filetime;
                    // A maximum age of 0 or less accepts any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file yields NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist under the given name, then broadcasts PLAYLIST_SAVED or, on any failure,
     * the error broadcast with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with an instance wrapping the playlist; together with the
            // SAVING status, this keeps onDestroy from cancelling the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any path that did not reach the PLAYLIST_SAVED broadcast (null playlist, null or empty
        // name, or an IOException) ends here.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String listId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
        }
        if (listId != null) {
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", listId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status rather than the instance field, so components without a service
     * reference can check progress, and the value still shows the last step after the service has
     * stopped. Before any setStatus it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name is the action prefix without its trailing dot,
        // "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager". It must match the name
        // used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while a request is between setStatus(EXPANDING) and the next status change.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Expanding counts as loading
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Covers the span of a LOAD or EXPAND request until its outcome status is written.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Expanding may be followed by saving
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // Expanding with SAVE_AFTER_EXPANDING moves straight from EXPANDED into SAVING, so either
        // state means a write may follow.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and the preferences file together; commit writes synchronously on the
     * calling thread, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the list from the last successful load or expansion, or whatever setCurrentPlaylist
     * stored.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
