/*
 * Runs playlist jobs as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * adds tracks from string-array resources to the current playlist, and SAVE writes the current
 * playlist to a file. The jobs run one at a time on the service's worker thread. Each job moves a
 * PlaylistStatus through states that setStatus keeps both in a field and in shared preferences,
 * and reports its outcome with a local broadcast. The last loaded or expanded playlist is held in
 * a static field that the static helpers and the SAVE and EXPAND jobs read. CANCEL is handled on
 * the main thread in onStartCommand, which flags the running loader or builder through volatile
 * fields.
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

public class Radio91779_PlaylistManager extends IntentService
{
  /**
   * Last status set by this instance. broadcastError and the NOT_LOADED broadcast send this value,
   * so setStatus must run before them. It is volatile so onDestroy on the main thread sees the
   * worker thread's writes.
   */
  private volatile PlaylistStatus status               = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager   broadcastManager;
  /**
   * Static, so it outlives a single service instance: LOAD and EXPAND replace it, SAVE and EXPAND
   * read it, and other classes reach it through the static accessors.
   */
  private static Playlist         currentPlaylist;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing here clears it again.
   */
  private volatile boolean        cancelled;
  /**
   * Builder and loader of the job in progress are kept in fields so that a CANCEL or onDestroy on
   * the main thread can cancel them.
   */
  private volatile Playlist.PlaylistBuilder   expander;
  private volatile Playlist.PlaylistLoader   loader;

  /**
   * Builds a LOAD request whose maximum age of 0 makes loadPlaylist accept the stored playlist
   * however old it is, unlike the one-day default used when the extra is missing.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(context, Radio91779_PlaylistManager.class);
    intent.setAction("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.action.LOAD");
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Matches the start of every action and broadcast string used here, but not the extra keys,
   * which lack the Radio91779 part.
   */
  public static String getActionPrefix()
  {
    return "net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the status from shared preferences rather than the field, so callers outside the service
   * see the state last committed by whichever instance ran.
   */
  static boolean isExpanding(final ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the playlist only when loading succeeds and its age is accepted. It returns null when
   * the file is missing, reading throws, the loader is cancelled or fails, or the playlist is
   * stale.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so the time spent in load is not counted in the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: with the one-day default of 86400000 ms, a timestamp 3600000 ms before now
          // gives an age of 3600000 and is FRESH. A timestamp after now gives a negative age and
          // is STALE unless the maximum age is 0 or less.
          final long ageMillisecs = now - loader.timestamp;

          /* A non-positive maximum age accepts a playlist of any age. */
          if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs)))
          {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent replaces currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      }
      catch (final FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so catching it first is what gives a
        // missing file its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist, a null filename or an empty filename is rejected with ERROR_SAVING and an
   * ERROR broadcast, before any loader is made.
   */
  private void savePlaylist(final Playlist playlistToSave, final String filename)
  {
    if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a CANCEL arriving now targets the save loader; onDestroy
      // leaves this loader alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlistToSave);

      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          final Intent intent = new Intent();
          intent.setAction("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent);
        }
        catch (final IOException e)
        {
          e.printStackTrace();

          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Falls back to UNKNOWN when the key is absent. A stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null)
    {
      final String statusStr = sp.contains("STATUS") ? sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();

      status = PlaylistStatus.valueOf(statusStr);
    }

    return status;
  }

  /**
   * Sends the current status field with the ERROR broadcast, and adds the filename and playlist id
   * extras only when they are not null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);

    if (playlistId != null)
      intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    broadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Updates the field and then commits synchronously, so readStatus on any thread returns the new
   * value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences sp = getSharedPreferences("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager", Context.MODE_PRIVATE);

    if (sp != null)
    {
      final SharedPreferences.Editor edit = sp.edit();

      if (edit != null)
      {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  public Radio91779_PlaylistManager()
  {
    super("Radio91779_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must be set before any job runs, since every broadcast goes through it; these broadcasts
    // reach only receivers in this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is flagged cancelled only when the job is not saving, so a save in progress is
    // left to finish; the builder is cancelled in any case.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // Status becomes LOADING before the filename is checked, so an empty request still passes
      // through LOADING to ERROR_LOADING.
      if ("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
        /* Defaults to one day. */
        final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist newPlaylist = null;

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

          // A cancel outranks a loaded result: even if loadPlaylist returned a playlist, the job
          // reports CANCELLED_LOADING and does not replace currentPlaylist.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist != null)
          {
            if (newPlaylist != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // Reached when loadPlaylist returned null without a cancel. The STATUS extra tells
            // receivers why, such as NOT_FOUND, STALE or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        final Playlist currentPlaylist = getCurrentPlaylist();
        String filename = null;
        boolean saveAfterExpanding = false;

        // EXPAND needs a playlist from an earlier LOAD or EXPAND in this process; without one it
        // reports ERROR_EXPANDING with no filename or id.
        if (currentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, null);
        }
        else
        {
          final String basePlaylistId = currentPlaylist.id;
          // The four ids default to 0 when missing. getStringArray throws
          // Resources.NotFoundException for an id that names no array, so callers must send all
          // four.
          final int filesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
          // Example: a null filename with the flag true still gives true here, and savePlaylist
          // then reports ERROR_SAVING; an empty filename turns the save off.
          saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            final Resources res = getResources();

            if (res != null)
            {
              // The builder keeps the base id and name, so the expanded playlist has the same id; the
              // folder is copied so its asset tracks still play from it.
              expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

              if (expander != null)
              {
                final String[] files         = res.getStringArray(filesResId);
                final String[] titles        = res.getStringArray(titlesResId);
                final String[] descriptions  = res.getStringArray(descriptionsResId);
                final String[] trackTypesStrs = res.getStringArray(trackTypesResId);
                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.folder = currentPlaylist.folder;
                expander.artwork = currentPlaylist.artwork;
                expanded = expander.addTracks(files, titles, descriptions, trackTypesStrs).build();
              }
            }
          }

          // A cancel that reaches the builder during addTracks or build outranks any result, and
          // the error reports the base playlist id.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, basePlaylistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The local currentPlaylist shadows the static field, so this qualified name is what
              // replaces the static current playlist with the expanded one.
              this.currentPlaylist = expanded;
              broadcastIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving runs only after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or the save error.
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, basePlaylistId);
          }
        }
      }
      else if ("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current when this intent reaches the front of the queue, not
        // the one current when it was sent.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlistToSave = currentPlaylist;
        final String filename = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
      }
      else if ("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.action.CANCEL".equals(action))
      {
        /* Cancellation is handled in onStartCommand. */
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // onStartCommand runs on the main thread before the intent joins the worker's queue, so a
    // CANCEL acts at once on the job in progress instead of waiting behind it.
    if ((intent != null) && ("net.mivorio.dev278432.app444400.Radio91779.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;

      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null)
        expander.cancel();

      // stopSelf asks the system to stop the service, which leads to onDestroy. The CANCEL intent
      // is still handed to super below, and onHandleIntent ignores it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
