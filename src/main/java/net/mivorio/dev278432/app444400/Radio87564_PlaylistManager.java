/*
 * Runs playlist work on the IntentService worker thread: a load request reads a playlist file and
 * checks its age, an expand request rebuilds the current playlist from four string-array
 * resources, and a save request writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through the static read helpers. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The current playlist is a static field shared between
 * requests, so expand and save need an earlier load or setCurrentPlaylist call. Cancel intents are
 * handled in onStartCommand on the main thread and reach the running loader or expander through
 * volatile fields.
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

/*
Background service that loads, expands and saves playlists,
persisting its status and reporting the results through local broadcasts
*/
public class Radio87564_PlaylistManager extends IntentService
{
    /**
     * Broadcast actions are this base plus ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED, so receivers must register for the full strings.
     */
    private static final String BROADCAST_ACTION_BASE = "net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.broadcast.";

    private static final String ACTION_COMMAND_BASE = "net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_COMMAND_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_COMMAND_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_COMMAND_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_COMMAND_BASE + "CANCEL";

    /**
     * Extra keys use a different base from the actions, one without the Radio87564 segment, so
     * senders should use these constants rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_DATA_BASE = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_DATA_BASE + "FILENAME";
    /**
     * When this extra is absent, a load uses the one-day default. When it is zero or negative,
     * loadPlaylist accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_DATA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_DATA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_DATA_BASE + "PLAYLIST_ID";
    /**
     * These four extras are resource ids for parallel string arrays that the expand request reads.
     * A missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_DATA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_DATA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_DATA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_DATA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * This flag has effect only when the filename extra is also non-empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_DATA_BASE + "SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The worker thread writes this through setStatus, and onDestroy reads it on the main thread,
     * which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static so it outlives each service instance, because a later expand or save reads it
     * after the earlier instance may have been destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Each load or save replaces the loader. The main thread cancels it by writing its state field
     * directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * A cancel intent sets this on the main thread, and this class never clears it, so later loads
     * and expands in the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Radio87564_PlaylistManager()
    {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Radio87564_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager must exist before any request is handled, because every branch of
        // onHandleIntent broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // off. A running or pending load is marked cancelled, and the expander is cancelled
        // whatever the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here, before the intent is queued, because onHandleIntent runs one
            // request at a time and would only see a queued cancel after the current work
            // finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, where onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both the command and the broadcast action strings begin with this value, so it can serve as
     * a common prefix when filtering.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev278432.app444400.Radio87564.PlaylistManager.";
    }

    /**
     * Lets other components read the last persisted status without binding. The
     * file name must match PREF_PLAYLIST_PREFS. valueOf throws if the stored
     * name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // The result stays UNKNOWN when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app444400.Radio87564.PlaylistManager", Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end by
        // saving its result.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // =============================== Cmd Stuff ====================
    static Intent buildLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes this load accept a file of any age, instead of the one-day default
        // used when the extra is missing.
        Intent intent = new Intent(context, Radio87564_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    // =============================== Loader Stuff ====================

    /**
     * Attempts to load a playlist into memory, if it exists
     *
     * @param filename the filename (without path, but including extension) of the file holding the playlist
     * @param maxAge the maximum age, in milliseconds; zero or less accepts any age
     *
     * @return The Playlist object, if successful, else null
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        PlaylistStatus errorState = null;
        // The loader is stored in the field before load() runs, so a cancel from onStartCommand
        // can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading. For example, a file stamped 1000 ms before
                // curr with the default maxAge of 86400000 gives an age of 1000 and passes. A
                // stamp later than curr gives a negative age, which counts as STALE unless maxAge
                // is zero or less.
                long curr = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves errorState null, so no status is written
                // here. The caller then checks for cancellation itself.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        long age = (curr - loader.timestamp);
                        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                        {
                            result = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service is notified before this method returns, which is
                            // before currentPlaylist is replaced and before PLAYLIST_LOADED is
                            // broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else
                        {
                            errorState = PlaylistStatus.STALE;
                        }
                    }
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                errorState = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                errorState = PlaylistStatus.ERROR_LOADING;
            }
            if (errorState != null)
            {
                setStatus(errorState);
            }
        }
        return result;
    }

    /**
     * The ERROR broadcast carries the current status name, so callers must call setStatus first
     * for receivers to see the reason. A null filename or playlist id is left out of the
     * broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio87564_PlaylistManager.BROADCAST_ACTION_BASE + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio87564_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(Radio87564_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(Radio87564_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String PREF_PLAYLIST_PREFS = "net.mivorio.dev278432.app444400.Radio87564.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Sets the currently running status of the PlaylistManager service
     * and persists it to the shared preferences.
     *
     * @param status The new PlaylistStatus
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // This must be the same preferences file that readStatus opens.
        SharedPreferences preferences = this.getSharedPreferences(PREF_PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast carrying whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist and replaces the field while the status is SAVING, so
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    saved = true;
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the default, a file older than one day is reported as STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;
                if ((filename != null) && (!"".equals(filename)))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finishes
                    // loading just as a cancel arrives is discarded as CANCELLED_LOADING. A
                    // cancelled expander left over from an earlier expand counts as well.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            // Broadcast PLAYLIST_LOADED
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast PLAYLIST_NOT_LOADED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static current playlist. If there is none, the result is
                // ERROR_EXPANDING with no playlist id in the broadcast.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrives before building returns at once, so no expander is
                    // created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is published before addTracks() so a cancel can reach it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);

                                // Category, shuffle mode and source are copied so the expanded
                                // playlist keeps the original's settings.
                                expander.category = playlist.category;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.source = playlist.source;
                                // The folder is kept so that asset tracks still play from it.
                                expander.folder = playlist.folder;

                                // The four arrays are passed in files, titles, descriptions,
                                // trackTypes order, and a cancel during addTracks is detected only
                                // afterwards, through the expander.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks takes precedence over a built playlist, which is
                    // then discarded.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the expanded playlist before currentPlaylist
                        // is replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            // Broadcast PLAYLIST_EXPANDED
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, so the persisted EXPANDED value is
                        // overwritten.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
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
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If no current playlist exists, savePlaylist turns this SAVING status into
                // ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

}
