/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording a status in private shared preferences. A LOAD
 * intent reads a file through a PlaylistLoader and checks its age. An EXPAND intent rebuilds the
 * current playlist with tracks from string-array resources and may then save it. A SAVE intent
 * writes the current playlist. The loaded or expanded playlist is held in a static field shared
 * with other classes, and AudioService is told of each load and expansion. Cancel intents are
 * handled in onStartCommand on the main thread, so they can stop the loader or builder the worker
 * thread is using.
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

public class Radio130587_PlaylistManager
    extends IntentService
{
    private static final String PACKAGE_NAME = "net.mivorio.dev278432.app444400";
    /**
     * Prefix for every extra key, both in incoming intents and in outgoing broadcasts, so senders
     * and receivers must build keys the same way.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    /**
     * Name of the private preferences file; the status is stored there under the key "STATUS".
     */
    private static final String STATE_PREFS = "net.mivorio.dev278432.app444400.Radio130587.PlaylistManager";

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "net.mivorio.dev278432.app444400.Radio130587.PlaylistManager" + ".";
    private static final String ACTION_LOAD =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PREFIX =
            "net.mivorio.dev278432.app444400.Radio130587.PlaylistManager" + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate, so every method that sends a broadcast depends on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the service's field, so it works from any component
     * and still gives the last status set after the service has stopped. It returns UNKNOWN when
     * no status was ever stored. A stored string that is not an enum constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statePrefs =
                context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if ((statePrefs != null) && (statePrefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(statePrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Radio130587_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Radio130587_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Otherwise the loader is marked cancelled and a
        // pending or running builder is cancelled, so the worker thread can stop its step.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String action = intent.getAction();

        /*
         * Load the playlist.
         *
         * Parameters:
         * 	- file name
         *  - [optional] maximum file age in milliseconds
         */
        if (ACTION_LOAD.equals(action))
        {
            // Persisting LOADING before any work lets isLoadingOrExpanding report true while the
            // file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A value of 0
            // or less turns off the age check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            if ((filename != null) && !"".equals(filename))
            {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist that was fully read is
                // still discarded once any cancel flag is set.
                if (cancelled || ((storage != null) && storage.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers calling
                        // getCurrentPlaylist already see it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // Without cancellation, a null playlist carries the status loadPlaylist left,
                    // such as STALE, NOT_FOUND or ERROR_LOADING, in the STATUS extra.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", getStatus().name());
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        /*
         * Expand an existing playlist.
         *
         * Parameters:
         * 	- string-array resource id of the playlist files
         *  - string-array resource id of the playlist titles
         *  - string-array resource id of the playlist descriptions
         *  - string-array resource id of the playlist track types
         *  - [optional] boolean indicating whether to save the expanded playlist
         *  - [optional] file name for the playlist, if saving will happen afterwards
         *    (when saving playlist, the file name is mandatory)
         */
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // The local copy shadows the static field, so the whole expansion works on one
            // snapshot even if setCurrentPlaylist is called meanwhile.
            final Playlist currentPlaylist = Radio130587_PlaylistManager.currentPlaylist;
            String playlistId = null;
            if (currentPlaylist != null)
            {
                playlistId = currentPlaylist.id;
                // A missing resource id defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saving happens only when the flag is true and the file name is not empty. A null
                // file name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist resultPlaylist = null;
                // A cancel that arrived before building ends the action early, and the current
                // playlist is left unchanged.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The builder is stored in the field, so onStartCommand or onDestroy can
                        // cancel it while addTracks and build run.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Repeat and shuffle are copied, so the expanded playlist keeps its
                            // modes, and the folder, so its asset tracks still play from it.
                            expander.folder = currentPlaylist.folder;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation again outranks a built result, which is then dropped and not
                // published.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (resultPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the static field is replaced and
                    // before receivers are told.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio130587_PlaylistManager.currentPlaylist = resultPlaylist;
                        expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", resultPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save follows the broadcast, so the status moves from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(resultPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        /*
         * Save the current playlist.
         *
         * Parameters:
         * 	- file name
         */
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Saves whatever the static field holds. If no playlist was loaded or expanded,
            // savePlaylist sets ERROR_SAVING.
            savePlaylist(Radio130587_PlaylistManager.currentPlaylist, filename);
        }

        /*
         * Cancel the playlist operation.
         *
         * Parameters:
         * 	- none
         */
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile. Once set it stays true for this service instance.
     */
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work. The intent is still passed on, and
        // onHandleIntent does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader, builder and status are shared between the main and worker threads, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        // A new loader replaces any earlier one, so a cancel always reaches the loader of the
        // latest operation.
        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    long age = now - storage.timestamp;
                    // With maxAge 86,400,000 and a file stamped two hours earlier, age is
                    // 7,200,000 and the file is FRESH. A timestamp later than now gives a negative
                    // age, so the file is STALE. A maxAge of 0 accepts any file.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // the static field and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException nf)
            {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename)
    {
        // A missing playlist or file name is reported with whatever file name was given, which may
        // be null.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field. onDestroy skips cancelling it while the status is
            // SAVING, so the write can complete.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    expandedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously. Static
     * callers reading preferences therefore see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences statePrefs = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (statePrefs != null)
        {
            SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private PlaylistStatus getStatus()
    {
        return status;
    }

    /**
     * STATUS is always included; the file name and playlist id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", getStatus().name());
        if (fileName != null)
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Static, so it outlives any single service instance and is shared with the callers of the
     * accessors below for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio130587_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A maximum age of 0 turns off the age check, so any readable saved file is accepted as
        // FRESH.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // All three helpers read the persisted status, so they reflect the last setStatus call
        // even when the service is not running.
        final PlaylistStatus status = getSavedStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getSavedStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
}
