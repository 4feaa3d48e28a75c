/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions begin with getActionPrefix().
 * Each status change goes through setStatus, which keeps it in a volatile field and also commits
 * it to private shared preferences, so the static status helpers can read it from any context. A
 * static field holds the current playlist: a successful load or expansion replaces it, expand and
 * save read it, and setCurrentPlaylist sets it from outside. Cancel intents are acted on in
 * onStartCommand on the main thread, so they can flag the loader and builder while a worker-thread
 * request is still using them.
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

public class Radio87566_PlaylistManager extends IntentService {

  /**
   * Request actions are matched only with getActionPrefix() prepended, so intents sent here must
   * build their action the same way createLoadIntent does.
   */
  private static final String ACTION_LOAD = "action.LOAD";
  private static final String ACTION_EXPAND = "action.EXPAND";
  private static final String ACTION_SAVE = "action.SAVE";
  private static final String ACTION_CANCEL = "action.CANCEL";

  /**
   * Broadcast actions also carry the prefix, so receivers must register for the prefix plus these
   * suffixes.
   */
  private static final String BROADCAST_ACTION_ERROR = "broadcast.ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

  private static final String EXTRA_FILENAME =
      "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so the current playlist outlives this service instance, which IntentService stops once
   * its queue is empty.
   */
  private static Playlist lastPlaylist;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistBuilder playlistExpander;

  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Set by a cancel intent and not cleared anywhere in this class, so later load and expand
   * requests handled by the same instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Radio87566_PlaylistManager() {
    super("Radio87566_PlaylistManager");
  }

  /**
   * An intent built elsewhere without the max-age extra gets the one-day default of 86400000 ms in
   * onHandleIntent instead of this 0.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent =
        new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio87566_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the maximum age check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.";
  }

  /**
   * Returns null when the loader is cancelled or failed, when the data is stale, or on an I/O
   * error; only the fresh path reads the playlist, sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      PlaylistStatus newStatus;
      try {
        // Taken before load() so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long millisOld = now - playlistLoader.timestamp;
          // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give millisOld
          // 90000000, over the limit, so STALE and null; a timestamp in the future makes millisOld
          // negative and is also stale.
          if (maxAgeMillis > 0L && (millisOld < 0L || millisOld > maxAgeMillis)) {
            newStatus = PlaylistStatus.STALE;
            setStatus(newStatus);
          } else {
            playlist = playlistLoader.readPlaylist(this);

            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must come first for a
        // missing file to report NOT_FOUND rather than ERROR_LOADING.
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);
      }
    }

    return playlist;
  }

  /**
   * Reads the value setStatus persisted; with no stored value the result is UNKNOWN, and a stored
   * string that is not an enum name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * The status extra is taken from the field, so callers call setStatus before this to send the
   * matching error status.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + BROADCAST_ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING,
   * as does an IOException; only success returns early after the SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a readStatus call made after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs =
        getSharedPreferences("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefEd = prefs.edit();
      if (prefEd != null) {
        prefEd.putString("STATUS", newStatus.name());
        prefEd.commit();
      }
    }

  }

  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }

  /**
   * These helpers query the persisted status rather than a service instance, so they need only a
   * ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader is left alone while saving so teardown does not flag a save in progress; an active
   * expansion is always cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      Playlist playlist;
      if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A load intent without the max-age extra allows data up to one day old; createLoadIntent
        // passes 0 to skip the check.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          playlist = this.loadPlaylist(filename, maxAgeMillis);
          // Any cancellation, whether the service flag, the loader or the builder, overrides the
          // load outcome and replaces the status loadPlaylist set with CANCELLED_LOADING.
          if (!this.cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
              && (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix()
                    + BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                lastPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            } else {
              // The status extra holds what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
              // still LOADING when the loader failed without an exception.
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        playlist = lastPlaylist;
        if (playlist != null) {
          String previousPlaylistId = playlist.id;
          // Each of the four array resource ids defaults to 0 when its extra is missing, so
          // callers must supply all four.
          int filesArrayId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesArrayId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsArrayId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesArrayId = intent.getIntExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String savedFile = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off even when the save flag is true; a null filename
          // still lets doSave be true, and savePlaylist then reports ERROR_SAVING.
          boolean doSave = "".equals(savedFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder takes the current playlist's id and name, so the expanded playlist
              // keeps the same id; the other metadata is copied below.
              playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesArrayId);
                String[] titles = resources.getStringArray(titlesArrayId);
                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                String[] strTrackTypes = resources.getStringArray(typesArrayId);

                Playlist.PlaylistBuilder expanderPivot = playlistExpander;
                expanderPivot.description = playlist.description;
                expanderPivot.author = playlist.author;
                expanderPivot.artwork = playlist.artwork;
                expanderPivot.category = playlist.category;
                // The folder is kept so that asset tracks still play from it.
                expanderPivot.folder = playlist.folder;
                expanded = expanderPivot.addTracks(
                    files, titles, descriptions, strTrackTypes).build();
              } else {
                expanded = null;
              }
            } else {
              expanded = null;
            }
          } else {
            expanded = null;
          }

          // Checked after build() because onStartCommand can cancel the builder from the main
          // thread while tracks are being added; the id captured before expansion identifies the
          // playlist in the error.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, previousPlaylistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix()
                  + BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = expanded;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Saving runs after the expanded broadcast, so status moves from EXPANDED on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (doSave) {
              this.savePlaylist(expanded, savedFile);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, previousPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
        // savePlaylist sets SAVING again itself, and reports ERROR_SAVING when no current playlist
        // has been set.
        setStatus(PlaylistStatus.SAVING);
        playlist = lastPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }

  }

  /**
   * The cancel branch runs here on the main thread, before the intent reaches the worker queue, so
   * it can interrupt a request already being handled; the loader is flagged through its state
   * field and the builder through cancel().
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        this.stopSelf();
      }
    }

    // Cancel intents are still passed to super, which queues them; onHandleIntent matches them to
    // an empty branch.
    return super.onStartCommand(intent, flags, startId);
  }
}
