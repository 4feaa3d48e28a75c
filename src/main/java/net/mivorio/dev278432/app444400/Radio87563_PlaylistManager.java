/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader, rejects copies older than a given age and makes the result the current
 * playlist for the process. An expand rebuilds that current playlist with tracks from four
 * string-array resources and can then save it. A save writes the current playlist to a named file.
 * Each outcome's PlaylistStatus is written to shared preferences before its broadcast goes out, so
 * other components can poll it with only a Context. A cancel request is handled in onStartCommand
 * on the main thread; it flags the running loader or builder, and the worker checks those flags
 * when a load or expand returns.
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

public class Radio87563_PlaylistManager extends IntentService
{
  /**
   * Command actions and broadcast actions share this prefix, which getActionPrefix exposes so
   * receivers can match them.
   */
  private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87563.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Results are sent only through LocalBroadcastManager, so only receivers registered in this
   * process get them.
   */
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Error broadcasts carry EXTRA_STATUS with the status name, plus the filename or playlist id
   * when one is known.
   */
  private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.";
  /**
   * The four resource ids name parallel string arrays read by an expand; a missing extra reads as
   * 0.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  /**
   * Honoured only when the filename extra is not the empty string; see the expand branch.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * In milliseconds. A value of 0 or less turns the age check off, and a missing extra means one
   * day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Drops the trailing dot, so the preferences file is named
   * net.mivorio.dev278432.app444400.Radio87563.PlaylistManager.
   */
  private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so the current playlist outlives each service instance and other classes in the
   * process can read it through getCurrentPlaylist.
   */
  private static Playlist lastPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent assigns them on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;

  /**
   * In-memory copy of the last status. setStatus keeps it equal to the stored preference, and
   * broadcasts take their status name from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Set by a cancel request on the main thread. The worker reads it after a load and before an
   * expand.
   */
  private volatile boolean cancelled;

  public Radio87563_PlaylistManager()
  {
    super( "Radio87563_PlaylistManager" );
  }

  /**
   * A max age of 0 disables the staleness check, so a load started this way accepts a stored copy
   * of any age.
   */
  static Intent createLoadIntent( Context con, String filename )
  {
    Intent intent = new Intent( ACTION_LOAD, null, con, Radio87563_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return intent;
  }

  public static String getActionPrefix() { return ACTION_PREFIX; }

  /**
   * Returns null on cancel, loader failure, stale copy, missing file or read error, and only a
   * successful read sets FRESH. When the loader reports cancel or failure, no status is set here,
   * so the status stays as the caller left it.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader( );
    if ( loader != null )
    {
        PlaylistStatus s = null;
        try
        {
            // The age is measured from before load(), so time spent loading does not count against
            // the copy.
            long nowMillis = System.currentTimeMillis( );
            // The age check below reads loader.timestamp after this call.
            loader.load( this, filename );

            // Stop if cancelled or the load failed
            if ( loader.isCancelled() || loader.hasFailed() ) return playlist;

            // Don't load a copy older than the given maximum age
            long ageMillis = nowMillis - loader.timestamp;
            // A timestamp in the future (ageMillis < 0) is treated as stale. For example, with
            // maxAgeMillisecs = 86,400,000 (one day), a copy saved 25 hours ago gives ageMillis =
            // 90,000,000 > maxAgeMillisecs, so it is rejected. A maxAgeMillisecs of 0 or less skips
            // the check.
            if ( maxAgeMillisecs > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillisecs ) )
            {
              setStatus( PlaylistStatus.STALE );
              return playlist;
            }

            // Reached only after the cancel, failure and age checks have passed.
            playlist = loader.readPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService hears of the loaded playlist before onHandleIntent makes it current and
            // broadcasts it.
            AudioService.onPlaylistLoaded( playlist );
        }
        catch ( FileNotFoundException e ) { s = PlaylistStatus.NOT_FOUND; }
        catch ( IOException e ) { e.printStackTrace( ); s = PlaylistStatus.ERROR_LOADING; }
        // s is set only by the catches. FileNotFoundException must be caught first because it is a
        // subclass of IOException: a missing file yields NOT_FOUND, and any other I/O error yields
        // ERROR_LOADING.
        if ( s != null )
        {
            setStatus( s );
        }
      }

    return playlist;
  }

  static Playlist getCurrentPlaylist() { return lastPlaylist; }
  /**
   * These helpers read the persisted status, so they work from any ContextWrapper without a
   * reference to the running service.
   */
  static boolean isExpanding( ContextWrapper wrapper ) { return getStatus( wrapper ) == PlaylistStatus.EXPANDING ; }
  /**
   * Expansion counts as both loading and saving, so isLoading and isSaving also return true while
   * the status is EXPANDING.
   */
  static boolean isLoading( ContextWrapper wrapper ) {
       PlaylistStatus s = getStatus( wrapper );
       return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING ; }
  static boolean isSaving( ContextWrapper wrapper ) {
       PlaylistStatus s = getStatus( wrapper );
       return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING ; }

  static void setCurrentPlaylist( Playlist p ) {
    lastPlaylist = p;
  }

  private void savePlaylist( Playlist playlist, String filename )
  {
    // A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an error
    // broadcast.
    if ( playlist != null && filename != null && !"".equals( filename ) )
    {
        boolean saved = false;
        setStatus( PlaylistStatus.SAVING );
        // The new loader replaces the field, so a later cancel request targets this save rather
        // than an earlier load.
        loader = new Playlist.PlaylistLoader( playlist );
        if ( loader == null ) return;

        try
        {
            loader.save( this, filename );
            saved = true;
        }
        catch ( IOException e ) { e.printStackTrace(); }

        // An IOException leaves saved false, and control falls through to ERROR_SAVING below.
        if ( saved )
        {
            setStatus( PlaylistStatus.SAVED );
            Intent intent = new Intent( );
            intent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( intent );
            return;
        }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * The broadcast copies the status at send time, so each caller runs setStatus first to report
   * the right state.
   */
  private void broadcastError( String filename, String id )
  {
      Intent intent = new Intent( );
      intent.setAction( BROADCAST_ACTION_ERROR );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_STATUS, status.name() );

      if ( filename != null ) intent.putExtra( EXTRA_FILENAME, filename );
      if ( id != null ) intent.putExtra( EXTRA_PLAYLIST_ID, id );

      broadcastManager.sendBroadcast( intent );
  }

  /**
   * Updates the field and the preferences file together. commit writes synchronously, so getStatus
   * returns the new value before any following broadcast is sent.
   */
  private void setStatus( PlaylistStatus s )
  {
      status = s;
      SharedPreferences prefs = getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
      if ( prefs != null )
      {
          SharedPreferences.Editor edit = prefs.edit( );
          if ( edit != null )
          {
              edit.putString( PREF_STATUS, s.name( ) );
              edit.commit( );
          }
      }
  }

  static PlaylistStatus getStatus( ContextWrapper wrapper )
  {
      PlaylistStatus s = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
      // A missing key gives UNKNOWN. setStatus stores enum names, so valueOf maps them back to
      // constants.
      if ( prefs != null && prefs.contains( PREF_STATUS ) ) s = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
      return s;
  }

  @Override public void onCreate()
  {
      super.onCreate();
      // Every result is sent through this manager, and onCreate runs before any intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance( this );
  }

  @Override public void onDestroy()
  {
      // While saving, the loader is left alone so a write in progress is not marked cancelled. The
      // builder is cancelled in either case.
      if ( status != PlaylistStatus.SAVING )
      {
          if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) expander.cancel();
      super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
      // Runs on the worker thread, one intent at a time. An action that matches no branch, such as
      // a queued cancel, does nothing here.
      if ( intent != null )
      {
        final String action = intent.getAction( );
        if ( ACTION_LOAD.equals( action ) )
        {
            setStatus( PlaylistStatus.LOADING );
            String fileName = intent.getStringExtra( EXTRA_FILENAME );
            // Without the extra, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L );
            Playlist playlist = null;
            if ( fileName != null && !"".equals( fileName ) )
            {
                playlist = loadPlaylist( fileName, maxAgeMillis );
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING through an error broadcast even if a playlist came back.
                if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                if ( playlist != null )
                {
                    // Just loaded a playlist so send broadcast
                    if ( playlist != null )
                    {
                        Intent broadcastIntent = new Intent( );
                        broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist see it.
                        setCurrentPlaylist( playlist );
                        broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent( );
                    broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                    // or LOADING when the loader reported failure.
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else
            {
                // A null or empty filename is reported as an error without creating a loader.
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( fileName, null );
            }
        }
        else if ( ACTION_EXPAND.equals( action ) )
        {
            setStatus( PlaylistStatus.EXPANDING );
            // Expansion works on the current playlist, so a load or setCurrentPlaylist must come
            // first. With no current playlist, the branch ends in ERROR_EXPANDING.
            Playlist oldPlaylist = getCurrentPlaylist();
            if ( oldPlaylist != null )
            {
                String oldPlaylistId = oldPlaylist.id;
                // Each id must name a string array. Resources.getStringArray throws for an id that
                // names none, such as the default 0.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A null filename passes the empty check, since "".equals(null) is false. With the
                // flag set, savePlaylist then runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist newPlaylist = null;
                if ( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, oldPlaylist.id );
                    return;
                }
                else
                {
                    if ( oldPlaylist != null )
                    {
                        Resources res = getResources();
                        if ( res != null )
                        {
                            // The builder keeps the old id and name, and the lines below copy
                            // description, author, category, artwork and folder, so only the
                            // tracks change.
                            expander = new Playlist.PlaylistBuilder( oldPlaylist.id, oldPlaylist.name );
                            if ( expander != null )
                            {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.artwork = oldPlaylist.artwork;
                                expander.folder = oldPlaylist.folder;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, matching the four resource extras.
                                newPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                }

                // Checked after the build, so a cancel that arrives during the build drops the new
                // playlist and reports CANCELLED_EXPANDING.
                if ( expander != null && expander.isCancelled() )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, oldPlaylistId );
                    return;
                }

                if ( newPlaylist != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService is told of the expansion with the new playlist before it
                    // replaces the old one as current.
                    AudioService.onPlaylistExpanded( newPlaylist );

                    // Just expanded a playlist so send broadcast
                    if ( newPlaylist != null )
                    {
                        Intent broadcastIntent = new Intent( );
                        broadcastIntent.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The new playlist replaces the old one as current before receivers are
                        // told.
                        setCurrentPlaylist( newPlaylist );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }

                    // The save follows the EXPANDED broadcast, so the status then moves to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if ( saveAfterExpanding )
                    {
                        savePlaylist( newPlaylist, filename );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, oldPlaylistId );
                }
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }
        }
        else if ( ACTION_SAVE.equals( action ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // The current playlist is read at this point, so whatever the last load or expand left
            // is what gets written.
            savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
        }
      }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches a job that is still
   * running on the worker.
   */
  @Override public int onStartCommand( Intent intent, int flags, int startId )
  {
      if ( intent != null )
      {
          if ( ACTION_CANCEL.equals( intent.getAction() ) )
          {
              cancelled = true;

              // Cancel loading in the background
              if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

              // The builder's own cancel flag is what the expand branch checks once the build
              // returns.
              if ( expander != null ) expander.cancel();

              // Stop service
              stopSelf( );
          }
    }

    // Every intent, a cancel included, is passed to IntentService, which queues it for
    // onHandleIntent.
    return super.onStartCommand( intent, flags, startId );
  }
}
