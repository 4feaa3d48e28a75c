/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting progress as a
 * status kept in shared preferences and results as local broadcasts. onHandleIntent picks a branch
 * by intent action: load reads a file through a PlaylistLoader and checks its age, expand builds a
 * new playlist on top of the current one from four resource string arrays, and save writes the
 * current playlist out. The static currentPlaylist holds the last loaded or expanded playlist
 * across service instances, and AudioService is told of each fresh load and expansion. Cancel
 * intents are handled in onStartCommand on the main thread, which sets volatile flags and states
 * that the worker checks once loading or building returns.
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

public class Radio121366_PlaylistManager extends IntentService {
  /**
   * Last status passed to setStatus; it is also persisted to preferences and sent as the status
   * extra in PLAYLIST_NOT_LOADED and error broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getCurrentPlaylist for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
   * change it on the main thread; it holds whichever loader was used last, for loading or for
   * saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a cancel intent and never reset in this class, so later load or expand intents on
   * the same instance report cancellation.
   */
  private volatile boolean cancelled;

  public Radio121366_PlaylistManager() {
    super("Radio121366_PlaylistManager");
  }

  /**
   * The extras carry MAX_AGE_ANY, so a load started this way skips the age check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.LOAD", null, context, Radio121366_PlaylistManager.class);
    intent.putExtra(PLAYLIST_FILENAME, filename);
    intent.putExtra(MAX_AGE_MILLISECS, MAX_AGE_ANY);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader also performs saves, so a save in progress is left running on destroy; an
    // unfinished expansion is cancelled in every status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
        // Without the extra, the limit is MAX_AGE_DEFAULT, one day.
        final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Checked only after loadPlaylist returns, so a cancel that arrives during the load wins
          // even if a playlist was read; the expander may still be set from an earlier expansion
          // on this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // A null playlist here means stale, not found or failed, and loadPlaylist has already
            // set that status, which the broadcast carries.
            if (playlist == null) {
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(PLAYLIST_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(PLAYLIST_FILENAME, filename);
                broadcast.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; if there is none, the outer else reports
        // ERROR_EXPANDING with no id.
        final Playlist playlist = currentPlaylist;
        String originalPlaylistId = null;
        if (playlist != null) {
          originalPlaylistId = playlist.id;
          final int filesId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
          final String expandedPlaylistFilename = intent.getStringExtra(PLAYLIST_FILENAME);
          // Saving afterwards needs both the flag and a non-empty name; a null name passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // A cancel that arrived before building returns early, without touching the expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Initialize the expander
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null) {
                final String[] files = res.getStringArray(filesId);
                final String[] titles = res.getStringArray(titlesId);
                final String[] descriptions = res.getStringArray(descriptionsId);
                final String[] trackTypes = res.getStringArray(trackTypesId);
                // Preserve the metadata and the folder from the current playlist
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.folder = playlist.folder;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

              }
            }
          }
          // A cancel during building takes precedence over any playlist that build produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else {
            if (expandedPlaylist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, originalPlaylistId);
            } else {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is notified before the broadcast and before the static playlist is
              // replaced.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              // The save runs after the expanded broadcast, so the status moves on from EXPANDED
              // to SAVING and then to SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, expandedPlaylistFilename);
              }
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist; if there is none, savePlaylist reports ERROR_SAVING.
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
    // while an earlier intent is still being handled instead of waiting its turn in the queue.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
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
    // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when it
    // reaches it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * These checks read the persisted status rather than a live instance, so they report the last
   * status written, even after the service has stopped; EXPANDING counts as busy for both loading
   * and saving.
   */
  static boolean isBusyLoading(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
      // A stored name that matches no PlaylistStatus constant makes valueOf throw
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, status.name()));
    }
    return status;
  }

  /**
   * The field is updated first, then written with a synchronous commit, so readStatus elsewhere
   * sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      final SharedPreferences.Editor e = sharedPrefs.edit();
      if (e != null) {
        e.putString(STATUS, status.name());
        e.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // A new loader for each load, and cancel and destroy act on whichever loader this field holds
    // at that moment.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Taken before loading, so the time spent in load() does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          playlist = null;
        } else {
          final long ageOfLoad = now - loader.timestamp;
          // A limit of MAX_AGE_ANY (0) disables the check; otherwise a negative age or one above
          // the limit counts as stale. Example: limit 86,400,000 and timestamp 90,000,000 ms
          // before now gives age 90,000,000, which is greater, so the status becomes STALE.
          if (maxAgeMilliSecs > MAX_AGE_ANY && (ageOfLoad < MAX_AGE_ANY || ageOfLoad > maxAgeMilliSecs)) { // The playlist is too old
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving, which is why onDestroy looks at the SAVING status
      // before cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is set only when save returns without throwing.
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(PLAYLIST_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Carries the current status; the filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(PLAYLIST_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  // Prefix of this service's actions and broadcasts
  public static String getActionPrefix() {
    return "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.";
  }

  /**
   * Action and broadcast names start with getActionPrefix, while the extra keys below use a
   * different prefix.
   */
  private static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.CANCEL";

  private static final String PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String ERROR = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.ERROR";

  private static final String PLAYLIST_MANAGER = "net.mivorio.dev278432.app444400.Radio121366.PlaylistManager";
  private static final String STATUS = "STATUS";
  private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PLAYLIST_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening to
   * long.
   */
  private static final long MAX_AGE_DEFAULT = 60 * 60 * 24 * 1000;
  /**
   * Zero disables the age check in loadPlaylist, and any age is accepted.
   */
  private static final long MAX_AGE_ANY = 0L;
  private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
