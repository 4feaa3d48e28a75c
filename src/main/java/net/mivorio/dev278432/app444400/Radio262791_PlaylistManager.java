/*
 * Runs playlist work as an IntentService. Callers send LOAD, EXPAND or SAVE intents, and
 * onHandleIntent handles them one at a time on a worker thread. A CANCEL intent is acted on at
 * once in onStartCommand on the main thread. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through the static helpers,
 * and the outcome is reported with local broadcasts. The static current playlist is replaced by
 * LOAD and EXPAND, read by EXPAND as its starting point, and written to a file by SAVE.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev278432.app444400.Playlist.PlaylistBuilder;
import net.mivorio.dev278432.app444400.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262791_PlaylistManager extends IntentService
{
    // constants

    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio262791.PlaylistManager.";
    /**
     * Drops the trailing dot, so "…Radio262791.PlaylistManager." names the preferences file
     * "…Radio262791.PlaylistManager"; lastIndexOf finds the final character because the prefix
     * ends in a dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions for outcomes; the saved broadcast's action is built inline in
     * savePlaylist from the same prefix.
     */
    private static final String BROADCAST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR          = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME                    = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                      = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS           = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID                = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                 = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";

    // members

    private volatile PlaylistLoader    playlistLoader;    // used by worker-thread & main-thread
    /**
     * Volatile because onStartCommand and onDestroy cancel the builder from the main thread while
     * the worker thread uses it.
     */
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
     * this service instance; both LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status given to setStatus; broadcasts report its name, and
     * onDestroy reads it to leave an in-progress save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and is shared with callers through the getter
     * and setter; only a successful LOAD or EXPAND replaces it here.
     */
    private static Playlist currentPlaylist;

    /************************************************************************/
    /** STATIC METHODS INTENDED FOR OUTSIDE USE                            **/
    /************************************************************************/

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio262791_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        // A maximum age of 0 makes loadPlaylist accept the stored file however old it is, instead
        // of the one-day default used when the extra is missing.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

        // Returns UNKNOWN until something is stored; setStatus writes enum names here, and valueOf
        // throws IllegalArgumentException for any other string.
        if ( prefs != null && prefs.contains( KEY_STATUS ) )
        {
             result = PlaylistStatus.valueOf( prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        // These helpers read the persisted status rather than the field, so any component can ask
        // without a reference to the running service.
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /************************************************************************/
    /** METHODS                                                            **/
    /************************************************************************/

    public Radio262791_PlaylistManager()
    {
        super( "Radio262791_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        // Must call this first!
        super.onCreate();

        // Must be set before any intent is handled, since every branch of onHandleIntent can end
        // in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread as soon as the intent arrives, so cancellation reaches work
        // already running on the worker thread; the intent is still queued, but onHandleIntent
        // ignores it.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;

            if ( playlistLoader != null )
            {
                // The loader is cancelled by writing its state directly.
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if ( playlistExpander != null )
            {
                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader field holds the saver, so destroying the service does
        // not cancel a save in progress; only pending or running work is cancelled.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null )
        {
            if ( playlistLoader.isPending() || playlistLoader.isRunning() )
            {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( playlistExpander != null )
        {
            if ( playlistExpander.isPending() || playlistExpander.isRunning() )
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            // Pattern for following actions
            // --------------------------------------------------------------
            // 1. Set status to a transient status, e.g., LOADING
            // 2. Perform the action
            // 3. If cancelled, set status to a cancelled status, e.g. CANCELLED_LOADING, and stop processing
            // 4. If failed, set status to an error status, e.g. ERROR_LOADING, and stop processing
            // 5. Set status to a permanent status, e.g., FRESH
            // 6. If OK, broadcast a message

            if ( ACTION_LOAD.equals( action ) )
            {
                // Persisted before the work starts, so isLoadingOrExpanding reports true during
                // the load.
                setStatus( PlaylistStatus.LOADING );

                final String  filename      = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day
                final long    maxAgeMillis  = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                final boolean ERROR_LOADING = filename == null || "".equals( filename );

                if ( !ERROR_LOADING )
                {
                    // Blocks the worker thread; on return the status is FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader was cancelled or failed
                    // without throwing.
                    Playlist newPlaylist = loadPlaylist( filename, maxAgeMillis );

                    // Checked after the load returns, so a cancel during loading discards any
                    // result; the flag, the loader, and an expander left from an earlier EXPAND
                    // each count.
                    if ( !cancelled && ( ( playlistLoader == null ) || !playlistLoader.isCancelled() ) && ( ( playlistExpander == null ) || !playlistExpander.isCancelled() ) )
                    {
                        if ( newPlaylist != null )
                        {
                            if ( newPlaylist != null )
                            {
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction( BROADCAST_LOADED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                                // Replaced only after a successful, uncancelled load, so a failed
                                // load keeps the previous playlist.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );

                                broadcastManager.sendBroadcast( broadcastIntent );
                            }
                        }
                        else
                        {
                            // A null result that was not cancelled is reported as NOT_LOADED
                            // rather than as an error, carrying the status loadPlaylist left, e.g.
                            // STALE for a file older than maxAgeMillis.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction( BROADCAST_NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                    else
                    {
                        // The status is set before broadcastError because the error broadcast
                        // reports the current status.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Read once into a local, so the whole expansion works from one playlist and can
                // report its id on every error path.
                final Playlist oldPlaylist = currentPlaylist;

                if ( oldPlaylist != null )
                {
                    final int _EXTRA_FILES            = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int _EXTRA_TITLES           = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int _EXTRA_DESCRIPTIONS     = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int _EXTRA_TRACK_TYPES      = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String _EXTRA_FILENAME      = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the flag and a filename. A null filename passes this test, e.g.
                    // flag true with no filename, and savePlaylist then reports ERROR_SAVING.
                    final boolean _SAVE_AFTER_EXPANDING = ! "".equals( _EXTRA_FILENAME ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    Playlist newPlaylist = null;

                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                        return;
                    }
                    else if ( oldPlaylist != null )
                    {
                        Resources resources = getResources();

                        if ( resources != null )
                        {
                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel it while addTracks runs.
                            this.playlistExpander = new PlaylistBuilder( oldPlaylist.id, oldPlaylist.name );

                            if ( this.playlistExpander != null )
                            {
                                String[] files = resources.getStringArray( _EXTRA_FILES );
                                String[] titles = resources.getStringArray( _EXTRA_TITLES );
                                String[] descriptions = resources.getStringArray( _EXTRA_DESCRIPTIONS );
                                String[] trackTypes = resources.getStringArray( _EXTRA_TRACK_TYPES );

                                // Copies the old playlist's metadata, so the expanded playlist
                                // keeps author, artwork and category, and the folder its asset
                                // tracks play from.
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.folder = oldPlaylist.folder;

                                newPlaylist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks discards the result and
                    // the old playlist stays current.
                    if ( playlistExpander != null && playlistExpander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                        return;
                    }

                    if ( newPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded( newPlaylist );

                        if ( newPlaylist != null )
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction( BROADCAST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Replaced after AudioService has the new playlist and before the
                            // broadcast, so receivers that call getCurrentPlaylist see the
                            // expanded one.
                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                            this.broadcastManager.sendBroadcast( broadcastIntent );
                        }

                        if ( _SAVE_AFTER_EXPANDING )
                        {
                            // Runs on the same worker thread after the broadcast and moves the
                            // status on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist( newPlaylist, _EXTRA_FILENAME );
                        }
                    }
                    else
                    {
                        // A null result without cancellation, e.g. when Resources was unavailable,
                        // counts as an expansion error.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }

            else if ( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever playlist is current at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final Playlist playlist = currentPlaylist;

                savePlaylist( playlist, filename );
            }

            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /*************************************************************************/
    /* Loads the playlist from the given file                                */
    /*************************************************************************/
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        // Returns a playlist only when the stored file loads without failure or cancellation and
        // is recent enough; every other path returns null, and the status is left for the caller
        // to report.
        Playlist result = null;

        // Kept in the field so a cancel from the main thread can reach it while load runs.
        playlistLoader = new PlaylistLoader();

        if ( playlistLoader != null )
        {
            try
            {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                playlistLoader.load( this, filename );

                if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed() )
                {
                    // We have a cached file
                    final long loadIntervalMillis = now - playlistLoader.timestamp;

                    // Use the cached file unless it's older than the caller requires
                    if ( maxAgeMillis <= 0 || loadIntervalMillis >= 0 && loadIntervalMillis <= maxAgeMillis )
                    {
                        // Because && binds tighter than ||, a maxAge of 0 or less accepts any age;
                        // otherwise the age must lie in 0..maxAge. For example, a file two hours
                        // old (7,200,000 ms) passes the one-day default of 86,400,000 ms, while a
                        // future timestamp gives a negative age and STALE.
                        result = playlistLoader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // the current playlist.
                        AudioService.onPlaylistLoaded( result );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                // A missing file gets its own status, so NOT_LOADED receivers can tell it apart
                // from other I/O errors.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // error path at the end.
        boolean ERROR_SAVING = playlist == null || filename == null || "".equals( filename );

        if ( ! ERROR_SAVING )
        {
            setStatus( PlaylistStatus.SAVING );
            // Replaces the loader field with one holding the playlist to write, so onDestroy sees
            // this saver and its SAVING status.
            playlistLoader = new PlaylistLoader( playlist );

            if ( playlistLoader == null )
            {
                return;
            }

            try
            {
                playlistLoader.save( this, filename );

                setStatus( PlaylistStatus.SAVED );

                final Intent playlistSavedIntent = new Intent();

                // The saved action is built here rather than held in a constant, so receivers must
                // match this exact string.
                playlistSavedIntent.setAction( ACTION_PREFIX  + "broadcast.PLAYLIST_SAVED" );
                playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                playlistSavedIntent.putExtra( EXTRA_FILENAME, filename );

                broadcastManager.sendBroadcast( playlistSavedIntent );

                // Returning keeps a successful save from reaching the error status below; an
                // IOException falls through to it.
                return;
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }


    private void broadcastError( String filename, String id )
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // Reports the current status, so callers must set the error or cancelled status first.
        errorIntent.putExtra( EXTRA_STATUS, status.name() );

        // The filename and id are added only when known, so receivers must allow either one to be
        // absent.
        if ( filename != null )
        {
            errorIntent.putExtra( EXTRA_FILENAME, filename );
        }

        if ( id != null )
        {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, id );
        }

        this.broadcastManager.sendBroadcast( errorIntent );
    }


    private void setStatus( PlaylistStatus val )
    {
        // The field serves broadcasts from this instance, while the preference is what the static
        // helpers read.
        status = val;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            SharedPreferences.Editor editPrefs = prefs.edit();

            if ( editPrefs != null )
            {
                editPrefs.putString( KEY_STATUS, val.name() );
                // commit writes synchronously, so the status is stored before the worker moves on
                // to the next step.
                editPrefs.commit();
            }
        }
    }
}
