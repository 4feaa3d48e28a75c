/*
 * Runs playlist work in the background as an IntentService: it loads a playlist from a file,
 * expands the shared playlist with tracks from string-array resources, or saves it, and reports
 * each outcome by local broadcast. Intents are handled one at a time on the worker thread by
 * onHandleIntent, which dispatches on the action. Every step records progress through setStatus,
 * which writes the status to a field and to private shared preferences, so other components can
 * query it through readStatus and the is* helpers. A loaded or expanded playlist is published in
 * the static sharedPlaylist, which the expand and save actions read, so a load or
 * setSharedPlaylist call has to come before them. Cancellation arrives through onStartCommand on
 * the main thread, which sets flags that the worker checks after each long step.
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

public class Radio87565_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value passed to setStatus and starts as UNKNOWN. It is volatile because the
     * worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for the current load, and is replaced by the saver during a save, so
     * onDestroy and onStartCommand can reach whichever one is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the expand action; cancel requests reach a running expansion through it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand. The load and expand paths poll it between steps.
     */
    private volatile boolean cancelRequested;

    public static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87565.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives any single service instance. Load and expand write it on the worker
     * thread, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    public Radio87565_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super ("Radio87565_PlaylistManager");
    }

    static Playlist getSharedPlaylist ()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist (final Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    static Intent createLoadIntent (Context _context, String filename)
    {
        Intent intent = new Intent (ACTION_LOAD, null, _context, Radio87565_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
        // maxAge > 0. Without this extra, onHandleIntent falls back to 86400000 ms, which is 24
        // hours.
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when
     * nothing has been stored yet. Values are written only as enum names, so they round-trip
     * through valueOf.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences ("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager", MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains ("STATUS"))
            {
                status = PlaylistStatus.valueOf (sp.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
            }
        }

        return status;
    }

    static boolean isLoading (ContextWrapper context)
    {
        PlaylistStatus plstt = readStatus (context);

        // EXPANDING counts as loading here and also as saving-or-expanding in the next helper.
        return ((plstt == PlaylistStatus.LOADING) || (plstt == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus plstt = readStatus (context);

        return ((plstt == PlaylistStatus.SAVING) || (plstt == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding (ContextWrapper context)
    {
        return (readStatus (context) == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate ();
        // Obtained here because onCreate runs before any onHandleIntent, and every broadcast path
        // depends on this field.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy ()
    {
        // savePlaylist also keeps its saver in loader, so this status check is what keeps a
        // running save from being cancelled here.
        if ((status != PlaylistStatus.SAVING) // never cancel saving
                && (loader != null))
        {
            // cancel loading
            if (loader.isRunning () || loader.isPending ()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning () || expander.isPending ())) {
            // cancel expanding
            expander.cancel ();
        }

        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            // Each branch sets a starting status first, so readers of the preferences see the work
            // as in progress before it begins.
            final String action = intent.getAction ();
            if (ACTION_LOAD.equals (action))
            {
                setStatus (PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename goes straight to ERROR_LOADING. The error broadcast
                // omits the filename extra when it is null.
                if ((filename != null) && !"".equals (filename))
                {
                    final Playlist playlist = loadPlaylist (filename, maxAge);

                    // Cancellation is checked only after loadPlaylist returns. Any of the three
                    // flags turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if (cancelRequested
                            || ((loader != null) && loader.isCancelled ())
                            || ((expander != null) && expander.isCancelled ()))
                    {
                        // the operation was cancelled
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError (filename, null);
                        return;
                    }

                    // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING when the loader reported failure. The status name sent in the
                    // broadcast lets receivers tell these cases apart.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction (PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // that call getSharedPlaylist see the new one.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcast_intent = new Intent ();
                        broadcast_intent.setAction (PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast_intent.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra (EXTRA_STATUS, status.name ());
                        broadcast_intent.putExtra (EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (filename, null);
                }
            }
            else if (ACTION_EXPAND.equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field so the whole expansion works on one
                // playlist even if the field is replaced meanwhile.
                final Playlist playlist_to_expand = sharedPlaylist;

                String playlistId = null;
                boolean save_after_expanding = false;
                String filename = null;
                Playlist new_playlist = null;

                if (playlist_to_expand != null)
                {
                    playlistId = playlist_to_expand.id;

                    // Callers have to supply all four resource ids. Each defaults to 0, and no
                    // array resource has that id.
                    final int files_res_id = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

                    save_after_expanding = intent
                            .getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    filename = intent.getStringExtra (EXTRA_FILENAME);
                    // Trace: flag true with a null filename gives "".equals(null) false, so saving
                    // stays on. savePlaylist then rejects the null name and reports ERROR_SAVING.
                    // An empty name turns saving off here.
                    save_after_expanding = save_after_expanding && (!"".equals (filename));

                    final String[] files;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] track_types;
                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (cancelRequested)
                    {
                        // the operation was cancelled
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError (null, playlist_to_expand.id);
                        return;
                    }
                    else if (playlist_to_expand != null)
                    {
                        Resources resources = getResources ();
                        if (resources != null)
                        {
                            // The builder reuses the old playlist's id and name, so the expanded
                            // playlist keeps the same identity. The lines below carry over author,
                            // link, description and folder.
                            expander = new Playlist.PlaylistBuilder (playlist_to_expand.id,
                                    playlist_to_expand.name);
                            if (expander != null)
                            {
                                files = resources.getStringArray (files_res_id);
                                titles = resources.getStringArray (titles_res_id);
                                descriptions = resources.getStringArray (descriptions_res_id);
                                track_types = resources.getStringArray (track_types_res_id);

                                // Copy information from the old playlist
                                expander.author = playlist_to_expand.author;
                                expander.link = playlist_to_expand.link;
                                expander.description = playlist_to_expand.description;
                                expander.folder = playlist_to_expand.folder;

                                new_playlist = expander.addTracks (files, titles, descriptions,
                                        track_types).build ();
                            }
                        }
                    }

                    // A cancel sent while the builder ran is caught here, and the built result is
                    // discarded.
                    if ((expander != null) && expander.isCancelled ())
                    {
                        // the operation was cancelled
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError (null, playlistId);
                        return;
                    }

                    if (new_playlist != null)
                    {
                        // EXPANDED is set before handing off and broadcasting. If a save follows,
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus (PlaylistStatus.EXPANDED);
                        // AudioService is given the new, expanded playlist.
                        AudioService.onPlaylistExpanded (new_playlist);
                        if (new_playlist != null)
                        {
                            Intent broadcast_intent = new Intent ();
                            broadcast_intent.setAction (PLAYLIST_EXPANDED_BROADCAST);
                            broadcast_intent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist here means a later ACTION_SAVE writes
                            // the expanded version.
                            sharedPlaylist = (new_playlist);
                            broadcast_intent.putExtra (EXTRA_PLAYLIST_ID, new_playlist.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }

                        if (save_after_expanding)
                        {
                            // Runs inside the same intent on the worker thread, so the next queued
                            // intent waits until the save finishes.
                            savePlaylist (new_playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError (null, playlistId);
                    }
                }
                else
                {
                    // Nothing has been shared yet, so the error broadcast carries only the status.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action))
            {
                setStatus (PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Saves whatever is shared right now. If no playlist is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Radio87565_PlaylistManager.sharedPlaylist;

                savePlaylist (playlist, filename);
            }
            else if (ACTION_CANCEL.equals (action))
            {
                // Just flag cancellation, tasks will stop eventually
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued. This lets a cancel reach
     * a task that is already running on the worker, instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();
            if (ACTION_CANCEL.equals (action))
            {
                cancelRequested = true;

                // cancel running tasks
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel ();
                }
                // Requests the service stop; onDestroy then repeats the cancellation on the loader
                // and expander.
                stopSelf ();
            }
        }

        // The cancel intent is still passed on and queued, which is why onHandleIntent has a
        // branch for it.
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and passes the freshness check. Otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist (String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader ();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the time spent loading the file does not add
                // to its age.
                long current_time = System.currentTimeMillis ();

                loader.load (this, filename);

                // Stop if cancelled or failed
                if (loader.isCancelled () || loader.hasFailed ())
                    return playlist;

                // The file's timestamp comes from the loader after load has run.
                long lastModified = loader.timestamp;
                long diff = current_time - lastModified;

                // Example: maxAge 86400000 with a file 25 hours old gives a diff of 90000000,
                // which is over the limit, so the result is STALE. A timestamp in the future makes
                // diff negative and is also treated as stale.
                if ((maxAge > 0) && ((diff < 0) || (diff > maxAge)))
                {
                    // Too stale, don't load it
                    setStatus (PlaylistStatus.STALE);
                }
                else
                {
                    // The playlist is read only after the freshness check passes, and status
                    // becomes FRESH only after the read succeeds.
                    playlist = this.loader.readPlaylist (this);
                    setStatus (PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded (playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                this.setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure ends in the single check at the bottom: a null playlist, a null or empty
     * filename, or an IOException. Each produces ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        boolean playlist_saved = false;

        if ((playlist != null) && (filename != null) && !"".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);
            // Stored in the loader field so the cancel paths can see it. onDestroy skips it while
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader (playlist);

            if (loader != null)
            {
                try
                {
                    loader.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    // The flag is set only after save returns without throwing, so a failed write
                    // falls through to the error path below.
                    playlist_saved = true;

                    Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction (PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace ();
                }
            }
        }

        if (!playlist_saved)
        {
            this.setStatus (PlaylistStatus.ERROR_SAVING);

            this.broadcastError (filename, null);
        }
    }

    private void setStatus (PlaylistStatus newStatus)
    {
        // The field is updated first, so broadcasts built right after this call carry the new
        // status.
        this.status = newStatus;

        // Store the status
        SharedPreferences sp = getSharedPreferences ("net.mivorio.dev278432.app444400.Radio87565.PlaylistManager", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit ();
            if (ed != null)
            {
                ed.putString ("STATUS", newStatus.name ());
                // commit writes synchronously, so readStatus in other components sees the new
                // status before the next step starts. Blocking is acceptable because the callers
                // run on the worker thread.
                ed.commit ();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus first. The filename and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (ERROR_BROADCAST);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null)
        {
            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
