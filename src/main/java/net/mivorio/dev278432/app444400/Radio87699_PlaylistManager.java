/*
 * Runs playlist jobs on a background worker: it loads a playlist from a file, expands the held
 * playlist with tracks from string-array resources, and saves a playlist to a file, reporting each
 * outcome as a local broadcast. Load, expand and save intents are handled one at a time in
 * onHandleIntent. A cancel request is acted on in onStartCommand, on the main thread, by raising a
 * flag and cancelling the current loader or builder, so a job already running can see it. Expand
 * and save act on the static loadedPlaylist, so a successful load or a setLoadedPlaylist call must
 * come first. Each status change is also written to SharedPreferences, where readStatus and the
 * isX helpers read it from any context.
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

public class Radio87699_PlaylistManager extends IntentService
{
    /**
     * Builder for the current expansion; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Replaced by every loadPlaylist and savePlaylist call, so a cancel only reaches the most
     * recent load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the held playlist outlives one service instance and is shared through
     * getLoadedPlaylist and setLoadedPlaylist; it stays null until a load succeeds or a caller
     * sets it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and nothing here resets it, so any later load or expand
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio87699_PlaylistManager()
    {
        super("Radio87699_PlaylistManager");
    }

    /**
     * The ACTION_ and BROADCAST_ constants below are built on this prefix.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev278432.app444400.Radio87699.PlaylistManager.";
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service class that carries the file name.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio87699_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of zero skips the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needs a Context, so it is fetched here; every result intent is sent through this local
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loads or expansions
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            // Reached only when the status is not SAVING, so a save in progress keeps its loader
            // state.
            if (playlistLoader.isPending() || playlistLoader.isRunning())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null)
        {
            // Unlike the loader, the builder is cancelled whatever the status is.
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on the main thread for each intent before queuing it, so a cancel
     * reaches a job that is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Check if it is a cancellation request
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onHandleIntent checks this flag after a load and before an expansion starts.
                cancelled = true;

                // Try cancelling the load
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Try cancelling the expander
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stop the service.
                // Don't broadcast an intent cos we're shutting down
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time; null intents and unknown actions do
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name skips the load and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName))
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Success is reported only if no cancel was flagged and neither the loader nor
                    // a leftover expander says it was cancelled; otherwise the loaded playlist is
                    // dropped and loadedPlaylist is left unchanged.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep a reference to the loaded playlist
                                loadedPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                                // Receivers get only the id; they can fetch the playlist itself
                                // through getLoadedPlaylist.
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        }
                        else
                        {
                            // The status extra gives the reason set by loadPlaylist: NOT_FOUND,
                            // STALE or ERROR_LOADING. It stays LOADING when the loader failed
                            // without throwing.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                    else
                    {
                        // Cancelled
                        // Report error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus has to run first, as
                        // it does in every error path here.
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // Report error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedList = null;
                // The static field is read once, so the rest of this branch uses one source even
                // if setLoadedPlaylist replaces it meanwhile.
                final Playlist sourceList = loadedPlaylist;
                if (sourceList != null)
                {
                    final String sourceId = sourceList.id;
                    // A missing id extra gives 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int fileNameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null target passes the empty-string test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(targetFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only need to expand if we haven't already been cancelled
                    if (!cancelled)
                    {
                        if (sourceList != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The builder starts from the source's id and name. Storing it in
                                // the field lets a cancel request reach it while tracks are added.
                                playlistExpander = new Playlist.PlaylistBuilder(sourceList.id, sourceList.name);
                                if (playlistExpander != null)
                                {
                                    final String[] absoluteUrls;
                                    final String[] titleArray;
                                    final String[] descArray;
                                    final String[] trackTypeArray;
                                    absoluteUrls = resources.getStringArray(fileNameResId);
                                    titleArray = resources.getStringArray(titleResId);
                                    descArray = resources.getStringArray(descResId);
                                    trackTypeArray = resources.getStringArray(trackTypesResId);
                                    // Carry over the folder the asset tracks play from
                                    playlistExpander.folder = sourceList.folder;

                                    // If a cancel arrives during addTracks or build, the
                                    // isCancelled check below reports it, even when a list came
                                    // back.
                                    expandedList = playlistExpander.addTracks(absoluteUrls, titleArray, descArray, trackTypeArray).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Cancelled before expanding
                        // Report error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns before any builder is made, so the checks below never run.
                        broadcastError(null, sourceList.id);
                        return;
                    }

                    // This is checked before expandedList, so a cancel during building wins over a
                    // built list.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Cancelled
                        // Report error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if (expandedList != null)
                    {
                        // Report success and send back expanded list
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded list, before loadedPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(expandedList);

                        if (expandedList != null)
                        {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the expanded playlist
                            loadedPlaylist = expandedList;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // Save if necessary
                        if (saveAfterExpansion)
                        {
                            // The save runs in the same worker call, so its SAVED or ERROR_SAVING
                            // result follows the EXPANDED broadcast.
                            savePlaylist(expandedList, targetFileName);
                        }
                    }
                    else
                    {
                        // Report error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else
                {
                    // Report error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is held, so neither a file name nor an id can go in the error.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = loadedPlaylist;
                // If nothing is held, savePlaylist gets null and reports ERROR_SAVING; on a valid
                // call it sets SAVING again.
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing.  ACTION_CANCEL is handled by onStartCommand()
            }
        }
    }

    /**
     * Loads the file with a new loader, checks its age, then reads the playlist. It returns null
     * after a cancel, a failure, a stale file or an I/O error, having set the matching status,
     * except that a cancelled or failed loader leaves the status as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading is not counted in
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, diff is over the limit and the result is STALE; a timestamp 5,000 ms
                    // after now gives diff -5,000, also STALE.
                    final long diff = now - playlistLoader.timestamp;
                    // With a positive max age, treat an older or future-dated playlist as stale
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it can receive a playlist that is never broadcast or stored.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // otherwise it would be reported as ERROR_LOADING.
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

    /**
     * Saves through a loader that wraps the playlist. A null playlist, a null or empty name, or an
     * IOException all end in ERROR_SAVING plus an error broadcast; success returns early after the
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, so a broadcastError right after this call sends the new status.
        this.status = status;
        // Save the status so that other instances and new instances of
        // the service can access it
        final SharedPreferences storage = getSharedPreferences("net.mivorio.dev278432.app444400.Radio87699.PlaylistManager", Context.MODE_PRIVATE);
        if (storage != null)
        {
            final SharedPreferences.Editor editor = storage.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, status.name());
                // commit() writes before returning, so a readStatus call made afterwards sees this
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. The preferences name must match the one in
     * setStatus. Stored values come from status.name(), so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences storage = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app444400.Radio87699.PlaylistManager", Context.MODE_PRIVATE);
        if (storage != null)
        {
            if (storage.contains(KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(storage.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here as well as in isLoading.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code supply the playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * The status extra is always sent; the file name and id are added only when they are non-null.
     */
    private void broadcastError(String sourceFileName, String sourceId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (sourceFileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, sourceFileName);
        }
        if (sourceId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; the l suffix makes the product long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24l * 60 * 60 * 1000; // 1 day in milliseconds

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are fixed literals, not built from getActionPrefix, so senders and receivers must
     * use these constants.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESC_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences key for the status name written by setStatus and read by readStatus.
     */
    public static final String KEY_STATUS = "STATUS";
}
