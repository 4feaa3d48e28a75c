/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Progress is kept as a PlaylistStatus in a field and also written to private SharedPreferences,
 * so other components can read it through getStatus and the isLoading, isSaving and isExpanding
 * helpers. The static currentPlaylist links the steps: LOAD sets it, EXPAND reads it and replaces
 * it with the expanded copy, and SAVE writes it out. A CANCEL intent is acted on in onStartCommand
 * on the main thread. It sets flags and cancels the active loader or builder, and onHandleIntent
 * checks these after its long steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio87702_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy change
     * its state from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent. onHandleIntent checks it after loading and before building an
     * expanded playlist.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. It is shared with getCurrentPlaylist and
     * setCurrentPlaylist and is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    // Status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio87702_PlaylistManager() {
        super("Radio87702_PlaylistManager");
    }

    /**
     * Also names the status preferences file, with the trailing dot removed.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app444400.Radio87702.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a cached file of any age. An intent without this
     * extra would fall back to a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio87702_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every result path sends a broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save can finish. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent works through queued intents one by one and
            // would only reach CANCEL after the current job. stopSelf then leads to onDestroy,
            // which cancels again. The intent is still passed to super and queued, where
            // onHandleIntent ignores it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Interrupt if we're still (down)loading / expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so a getStatus call from another component sees the new
        // value as soon as this returns.
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result;
        result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handles intents.
     * Implements behavior for LOAD, EXPAND and SAVE actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 60 * 60 * 1000 * 24 = 86,400,000 ms, one
                // day. It stays within int range before widening to long.
                final long maxAge = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 1000 * 24);

                // A null file name is left out of the error broadcast, because broadcastError
                // skips null extras.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Try to load the playlist from the cache.
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // These cancellation checks win even when a playlist was read. Their status
                // replaces FRESH and currentPlaylist is not updated.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (loader != null && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent mIntent = new Intent();
                        mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
                        mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(mIntent);
                    }
                } else {
                    // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader reported failure without
                    // throwing.
                    Intent mIntent = new Intent();
                    mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
                    mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(mIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Can't expand empty playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setCurrentPlaylist does not change the source halfway
                // through.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistID = sourcePlaylist.id;

                    // An absent extra gives 0, which is not a valid resource id, so the matching
                    // getStringArray call below throws.
                    final int fileListResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleListResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionListResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeListResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test. If SAVE_AFTER_EXPANDING is
                    // true, savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist targetPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                                if (expander != null) {
                                    final String[] fileList = resources.getStringArray(fileListResId);
                                    final String[] titleList = resources.getStringArray(titleListResId);
                                    final String[] descriptionList = resources.getStringArray(descriptionListResId);
                                    final String[] trackTypeList = resources.getStringArray(trackTypeListResId);
                                    // The expanded playlist keeps the source's id, name and
                                    // metadata and only gains the tracks from the four resource
                                    // arrays.
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.artwork = sourcePlaylist.artwork;
                                    expander.category = sourcePlaylist.category;
                                    // The folder too, so asset tracks still play from it.
                                    expander.folder = sourcePlaylist.folder;

                                    targetPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                                }
                            }
                        }
                    }

                    // If the builder was cancelled during build, the result is discarded and
                    // currentPlaylist keeps the source playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // Save the expanded playlist if required and
                    // inform any listeners about the expanded playlist.
                    if (targetPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify any services about various events.
                        AudioService.onPlaylistExpanded(targetPlaylist);

                        if (targetPlaylist != null) {
                            Intent mIntent = new Intent();
                            mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            currentPlaylist = targetPlaylist;
                            mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);
                            broadcastManager.sendBroadcast(mIntent);
                        }

                        // Status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(targetPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Intent is handled in onStartCommand!
            }
        }
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist. On success it sends
     * PLAYLIST_SAVED with the file name; on a null playlist, an empty name or an IOException it
     * sends an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that onDestroy, seeing status SAVING, leaves this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent mIntent = new Intent();
                    mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(mIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The STATUS extra is read from the field at call time, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent mIntent = new Intent();
        mIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            mIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Returns the playlist only when the loader finishes without cancelling or failing and the
     * file's timestamp is within the age limit. Otherwise it returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load so the age reflects when the request started.
                // For example, with a limit of 86,400,000 and a timestamp two hours back, age is
                // 7,200,000 and the file is FRESH. A timestamp in the future gives a negative age,
                // which is STALE unless the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // Status stays LOADING here, and onHandleIntent then checks the loader for
                // cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // NOOP - Cancelled!
                } else {
                    long age = ((now - loader.timestamp));
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
