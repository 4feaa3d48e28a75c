/*
 * Runs playlist work in a background IntentService: load intents read a saved playlist file,
 * expand intents rebuild the current playlist with tracks from string-array resources, and save
 * intents write the current playlist to a file. Work intents are handled one at a time on the
 * worker thread. Cancel intents are caught earlier in onStartCommand on the main thread, so the
 * fields both threads touch are volatile. Each step records its PlaylistStatus in a field and in
 * SharedPreferences, so other components can follow progress through the static is* helpers. Each
 * result goes out as a local broadcast, and the last loaded or expanded playlist is kept in a
 * static field shared across the process.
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

public class Radio114519_PlaylistManager extends IntentService
{
    /**
     * Name of the SharedPreferences file that holds the last status under PREF_STATUS; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFS = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Results sent to local listeners: LOADED and EXPANDED carry the playlist id, while NOT_LOADED
     * and ERROR carry the status name, plus the filename or playlist id when known.
     */
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.broadcast.ERROR";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; components outside the service read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can reach the loader or
     * builder the worker thread is using and stop it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand paths check it before
     * reporting a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared start of the action and broadcast names declared above, for callers that build or
     * match those names.
     */
    public static String getPrefix()
    {
        return "net.mivorio.dev278432.app444400.Radio114519.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the saved copy is new enough, and null otherwise. It sets
     * STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the loader stops because it was cancelled or
     * failed, no status is set and null is returned. The loader goes into the field first so a
     * cancel can reach it during load().
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            PlaylistStatus errorStatus = null;
            try
            {
                // The time is taken before loading, so the file's age is measured from when the
                // request began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                final boolean stopped = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                if (!stopped)
                {
                    final long timeSinceSaved = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less turns the check off. Example: maxAge 86,400,000 and a
                    // copy saved 90,000,000 ms ago is stale. A timestamp later than now gives a
                    // negative age, which also counts as stale.
                    final boolean isStale = maxAgeMillisecs > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMillisecs);
                    if (isStale)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so listeners can tell an absent file from an
                // unreadable one.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The error status is applied once, after whichever catch block ran.
            if (errorStatus != null)
            {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so callers outside the running service can see its progress;
     * returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Stored values come from setStatus, which writes status.name(), so valueOf maps them
            // back to the enum.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can end with a save.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from another component sees the
     * new value. Callers set the status before broadcastError, because it reads this field.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * On success it sets SAVED, broadcasts SAVED with the filename, and returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        if (playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, so onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is taken from the field, so it reflects the most recent setStatus call.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an intent for starting this service; a max age of 0 makes loadPlaylist skip the
     * staleness check, so any saved copy is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio114519_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // do not check playlist age
        return intent;
    }

    public Radio114519_PlaylistManager()
    {
        super("Radio114519_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be ready before any intent is handled, since every result path broadcasts through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Runs on the main thread when the service stops, possibly in the middle of work: a
        // running save is left to finish, while a pending or running expansion is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) // if saving, don't cancel
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch first sets an in-progress
     * status, then a final status and a broadcast; expand can also go on to save.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age defaults to 24*60*60*1000 = 86,400,000 ms,
                // one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // On a load, the static playlist is replaced only here, right before the
                        // LOADED broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells listeners why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the current playlist with tracks from four string-array resources. The
                // new playlist keeps the source's id, name, author, link, description, artwork and
                // the folder its asset tracks play from.
                final Playlist singleTrackPlaylist = currentPlaylist;
                if (singleTrackPlaylist != null)
                {
                    final String singleTrackPlaylistId = singleTrackPlaylist.id;
                    
                    // All four resource ids must be supplied by the caller; the default 0 does not
                    // name a resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename. An empty filename turns it off here. A
                    // null filename with the flag set goes on to savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expansion started ends this intent without
                    // building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, singleTrackPlaylist.id);
                        return;
                    }
                    else if (singleTrackPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building, so a cancel intent can call
                            // cancel() on it while tracks are being added.
                            playlistExpander = new Playlist.PlaylistBuilder(singleTrackPlaylist.id,
                                    singleTrackPlaylist.name);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = singleTrackPlaylist.author;
                                playlistExpander.link = singleTrackPlaylist.link;
                                playlistExpander.description = singleTrackPlaylist.description;
                                playlistExpander.artwork = singleTrackPlaylist.artwork;
                                playlistExpander.folder = singleTrackPlaylist.folder;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As in the load path, cancellation takes priority over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, singleTrackPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and this happens before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so listeners see EXPANDED first and
                        // then SAVED or an error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, singleTrackPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is reached; if none has been
                // loaded or expanded, savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work that onHandleIntent is already doing. The cancel intent is still passed to
        // super and queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which applies its own cancel rules to the
            // loader and the expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
