/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each action path records a
 * PlaylistStatus in a volatile field and also under the key "STATUS" in private shared
 * preferences. Because of that, static helpers such as readStatus and isExpanding can check
 * progress from any ContextWrapper without binding to the service. A loaded or expanded playlist
 * is kept in a static field, read through getCurrentPlaylist, and is also handed to AudioService.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the loader and
 * builder the worker thread is using.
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

public class Radio87706_PlaylistManager extends IntentService
{

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD   = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    private static final String ACTION_ERROR           = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED  = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys shared by request and result intents; receivers must read results with these
     * exact keys.
     */
    private static final String EXTRA_FILES_RES_ID        = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME            = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS              = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID         = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is visible to other components for as
     * long as the process lives; it is replaced only through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private              LocalBroadcastManager  broadcastManager;
    /**
     * The loader and builder are created on the worker thread but cancelled from the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand on a CANCEL intent; checked after a load finishes and before an
     * expand starts.
     */
    private volatile boolean cancelled;

    public Radio87706_PlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super("Radio87706_PlaylistManager");
    }

    /**
     * A maximum age of 0 means loadPlaylist accepts any cached copy regardless of its timestamp;
     * without this extra, onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87706_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The trailing dot is cut off to form the preferences file name
     * "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager". readStatus and setStatus must
     * derive it the same way.
     */
    public static String getPrefix()
    {
        return "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.";
    }

    /**
     * Returns null when loading is cancelled, fails, finds stale data or throws, and leaves the
     * reason in status. Example: a timestamp of 1000, now 5000 and a max of 3000 give an age of
     * 4000, which is over 3000, so the status is STALE and null is returned; a max of 0 would read
     * the playlist anyway.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before load runs, so the age is measured from the moment loading
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A negative age, with timestamp later than now, is treated as stale whenever a
                    // positive maximum is given.
                    if (maxCacheAgeMillis <= 0 || (age >= 0 && age <= maxCacheAgeMillis))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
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
     * Reads the status persisted by setStatus, so it works from any component and returns UNKNOWN
     * when nothing has been stored yet; valueOf relies on setStatus only ever writing enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio87706_PlaylistManager.getPrefix()
                                                                   .substring(0, Radio87706_PlaylistManager.getPrefix()
                                                                       .length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status sent is taken from the field, so callers set it first; the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio87706_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Bad input, meaning a null playlist or a null or empty filename, skips the save and falls
     * through to ERROR_SAVING plus an error broadcast. A successful save returns early, so that
     * tail runs only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING keeps onDestroy from marking
            // this save as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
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
     * commit writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows and readStatus sees it at once.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(Radio87706_PlaylistManager.getPrefix()
                                                           .substring(0, Radio87706_PlaylistManager.getPrefix()
                                                               .length() - 1), MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Answers from the persisted status, so the result reflects the last status written even if no
     * job is currently running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while saving so an in-progress write is not flagged as cancelled,
        // whereas a pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; each branch sets a starting status, does its work and ends with a
     * result or error broadcast.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day (86400000 ms).
                final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxCacheAge);
                    // Checked after loading finishes, so even a successfully read playlist is
                    // discarded and reported as CANCELLED_LOADING if cancellation arrived
                    // meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell the reason apart by this status, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else
                {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                // Rebuilds the current playlist from four parallel string-array resources, keeping
                // its id, name and folder.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    Playlist playlist = null;
                    // A missing extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not, because
                    // "".equals(null) is false; savePlaylist then turns the null into
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            builder = new Playlist.PlaylistBuilder(
                                currentPlaylist.id,
                                currentPlaylist.name);
                            if (builder != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String types[] = resources.getStringArray(trackTypesResId);
                                // Copies the folder so the expanded playlist's asset tracks
                                // still play from it.
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                playlistBuilder.folder = currentPlaylist.folder;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, types)
                                    .build();
                            }
                        }
                    }
                    // The builder may have been cancelled from the main thread while build ran.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        // EXPANDED is set and AudioService notified before the broadcast; an
                        // optional save that follows then moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfter)
                        {
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, savePlaylist gets null and reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the running job. The cancel intent is still passed
     * to super, so it is queued and later hits the empty CANCEL branch in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader's state is set directly; loadPlaylist and onHandleIntent then see
                    // isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null until a load or expand succeeds in this process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so callers can tell a load or expand is under way without
     * holding a service reference.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
