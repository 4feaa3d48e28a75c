/*
 * An activity that shows one radio playlist in a RecyclerView and plays it through a bound
 * AudioService, with a bound AudioCacheService tracking downloads for the same tracks. The
 * playlist is loaded, expanded and saved by sending intents to Radio87555_PlaylistManager. The
 * playlist object itself is handed over through that class's static loaded-playlist slot, and
 * results come back as local broadcasts to PlaylistManagerReceiver. That receiver swaps in the new
 * playlist, pushes it to the audio service and rebinds the adapter. onStart binds both services
 * and registers the receivers, and onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers. Track context menus set system sounds after permission checks, share
 * text, manage cached downloads and fetch track or stream details into the legacy managed dialogs
 * 2 and 3.
 */
package net.mivorio.dev278432.app444400;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio87555
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * One checker is shared by every instance of this activity. isParentReachable asks it about the
   * "material" key for this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * Lowercases the fixed activity type and appends "_event", so the result is "radio_event" on
   * every call.
   */
  private static String getEventPrefix()
  {
    String activityType = "Radio";
    String prefix = activityType.toLowerCase() + "_event";
    return prefix;
  }
  
  /**
   * Asks the playlist manager service to build the playlist again from the four resource arrays.
   * The empty playlist built here carries the folder, id and modes and is parked in the manager's
   * static slot before the intent goes out. The refresh spinner started here is stopped by
   * PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an ERROR broadcast with status
   * ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87555_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio87555/radio_playlist_444400_278432_87555";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is used as the id, as in onCreate's resource-built playlist, so both routes
    // give playlists with the same id.
    builder.id = getClass().getName();
    Playlist playlistToLoad = builder.build();
    Radio87555_PlaylistManager.setLoadedPlaylist(playlistToLoad);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87555_track_files);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87555_track_titles);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87555_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87555_track_types);
    // The same file name is used by savePlaylist and loadPlaylist, so all three actions work on
    // one JSON file.
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87555_playlist.json");
    // The manager is asked to save once expansion finishes, so the PLAYLIST_EXPANDED branch of the
    // receiver does not call savePlaylist itself.
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Writes the activity's current playlist to the shared JSON file. The playlist must be placed in
   * the manager's static slot before startService, because the SAVE intent carries only the file
   * name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.SAVE", null, this, Radio87555_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87555_playlist.json");
    Radio87555_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * maxAge is sent in milliseconds. onCreate passes 86400000 (24 hours), or 0 while a track-info
   * dialog is being restored, and onRestart passes 86400000. The reply arrives as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED, and the second one falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.action.LOAD", null, this, Radio87555_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87555_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  // Hands the new playlist to the audio service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a bound service or with a null new playlist. The service keeps
    // whatever it had.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      // When the service has no playlist, the index matching is skipped and the new playlist is
      // handed over unchanged.
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already holds this activity's own playlist object, the new playlist
        // keeps its own index, and only the playback state is copied below.
        if (servicePlaylist != this.playlist)
        {
          // A service playlist with a different identity belongs to another screen, so the method
          // returns and leaves the service's playlist in place.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentTrack = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only while it still points at the track the service
          // is actually playing. Otherwise the playing track is looked up in the new playlist,
          // first as an item and then by its uri. With no playing track the index becomes -1.
          if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())))
          {
            AudioItem playingTrack = this.audioService.getCurrentItem();
            if (playingTrack != null)
            {
              currentTrack = newPlaylist.indexOf(playingTrack);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(playingTrack.uri);
              }
            }
            else
            {
              currentTrack = -1;
            }
          }
          // -1, or an index past the end of the new playlist, leaves the new playlist's current
          // index as it was built.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The service's state is copied so that the new playlist reports the same playing, paused
        // or stopped state the service is in.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      // Player type 3 is set here each time a playlist is handed over. It is the same value the
      // play intents send as PLAYER_TYPE.
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Handles the manager's replies: a loaded or expanded playlist replaces the activity's playlist,
   * a missing file triggers expansion, and an expansion error stops the spinner. Registered in
   * onStart and unregistered in onStop, so replies that arrive while the activity is stopped are
   * not seen here.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean startPlaying = false;
      if ("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The check runs before this.playlist is replaced, so it compares the service's playlist
        // with the old playlist. It is true when the service has none, or when the service is on
        // this screen's playlist.
        if ((Radio87555.this.audioService != null) && ((Radio87555.this.audioService.getPlaylist() == null) || (Radio87555.this.audioService.getPlaylist().isSamePlaylist(Radio87555.this.playlist)))) {
          startPlaying = true;
        }
        // The file's saved repeat and shuffle modes are overridden: repeat becomes OFF and shuffle
        // comes from getPlaylistMode, which reads the old playlist before the swap.
        Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode currentMode = Radio87555.this.getPlaylistMode();
        Playlist savedPlaylist = Radio87555_PlaylistManager.getLoadedPlaylist();
        if (savedPlaylist != null)
        {
          Radio87555.this.playlist = savedPlaylist;
          Radio87555.this.playlist.repeatMode = currentRepeat;
          Radio87555.this.playlist.shuffleMode = currentMode;
          Radio87555.this.syncServicePlaylist(Radio87555.this.playlist);
          Radio87555.this.bindPlaylistAdapter();
          // The loaded playlist is written straight back, so the file then holds the modes just
          // applied.
          Radio87555.this.savePlaylist();
          if (startPlaying)
          {
            // startPlaying only decides whether the service is given the playlist a second time.
            // No play intent is sent from this receiver.
            Radio87555.this.audioService.setPlaylist(Radio87555.this.playlist);
            Radio87555.this.audioService.playerType = 3;
          }
          Radio87555.this.refreshPlaybackUi();
          // A paused service on this playlist starts the blinking time text, matching what
          // onServiceConnected and the Paused broadcast do.
          if ((Radio87555.this.audioService != null) && (Radio87555.this.isPlayingPlaylist()) && (Radio87555.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (Radio87555.this.blinker != null) {
              Radio87555.this.blinker.start();
            }
          }
        }
      }
      else if ("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, for example one older than the max age or a missing one, leads to
        // rebuilding from the resource arrays.
        Radio87555.this.expandPlaylist();
      }
      else if ("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same test as the loaded branch, made before the expanded playlist replaces the old one.
        if ((Radio87555.this.audioService != null) && ((Radio87555.this.audioService.getPlaylist() == null) || (Radio87555.this.audioService.getPlaylist().isSamePlaylist(Radio87555.this.playlist)))) {
          startPlaying = true;
        }
        Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode currentMode = Radio87555.this.getPlaylistMode();
        Playlist savedPlaylist = Radio87555_PlaylistManager.getLoadedPlaylist();
        if (savedPlaylist != null)
        {
          Radio87555.this.playlist = savedPlaylist;
          Radio87555.this.playlist.repeatMode = currentRepeat;
          Radio87555.this.playlist.shuffleMode = currentMode;
          Radio87555.this.syncServicePlaylist(Radio87555.this.playlist);
          Radio87555.this.bindPlaylistAdapter();
          if (startPlaying)
          {
            Radio87555.this.audioService.setPlaylist(Radio87555.this.playlist);
            Radio87555.this.audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager left no playlist in its slot.
        Radio87555.this.stopRefreshAnimation();
      }
      else if ("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status travels as an enum name. PlaylistStatus.valueOf throws if the name is not a
        // PlaylistStatus constant.
        String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            Radio87555.this.stopRefreshAnimation();
          case ERROR_LOADING: 
          case ERROR_SAVING: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Background pass that brings the cache service's records in line with the files on disk and
   * with what the audio service is playing. It returns whether anything changed, and onPostExecute
   * then redraws the list. The activity field must be set before execute, because doInBackground
   * reads it without a null check.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio87555 activity;
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final Object doInBackground(Object... params)
    {
      // Set by every branch that changes a cache record. The list is redrawn only when it is true.
      boolean dirty = false;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        // Both flags are read once per pass. Without storage, each file-existence check below
        // reports the file as missing.
        boolean okToDeleteCache = NetworkState.isStorageAvailable();
        boolean okToDownloadCache = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          // Playback states are mirrored only when the service is on this screen's playlist, and
          // only for the service's current item.
          boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentTrack = playingPlaylist ? this.activity.audioService.getCurrentItem() : 
            AudioItem.empty();
          int count = this.activity.playlist.size();
          // isCancelled is checked on every step, so onStop's cancel(true) ends the pass between
          // tracks.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String filename = trackItem.uri;
              boolean playingTrack = trackItem.isSameAs(currentTrack);
              if (this.activity.cacheService.hasItem(filename))
              {
                CacheItem queueItem = this.activity.cacheService.getCacheItem(filename);
                // For a pinned record whose cache file is missing, or cannot be checked because
                // storage or the file name is unavailable, setFlag(filename, false) is called and
                // the pass is marked dirty.
                if (queueItem.pinned)
                {
                  String partialFilename = queueItem.fileName;
                  boolean partialExists;
                  if ((okToDeleteCache) && (this.activity.cacheService != null) && (partialFilename != null) && 
                    (partialFilename.length() > 0)) {
                    partialExists = new File(this.activity.cacheService.getCacheFilePath(partialFilename)).exists();
                  } else {
                    partialExists = false;
                  }
                  if (!partialExists)
                  {
                    this.activity.cacheService.setFlag(filename, false);
                    dirty = true;
                  }
                }
                else if (queueItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  String diskFilename = queueItem.fileName;
                  boolean downloadedExists;
                  if ((okToDeleteCache) && (this.activity.cacheService != null) && (diskFilename != null) && 
                    (diskFilename.length() > 0)) {
                    downloadedExists = new File(this.activity.cacheService.getCacheFilePath(diskFilename)).exists();
                  } else {
                    downloadedExists = false;
                  }
                  if (downloadedExists) {
                    this.activity.cacheService.setFlag(filename, true);
                  } else {
                    this.activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                  }
                  dirty = true;
                }
                CacheItem.CacheState cacheState = queueItem.state;
                // QUEUED records are queued again only when downloads are allowed and the track is
                // downloadable and not a live stream. PLAYING or STREAMING records for any track
                // other than the service's current one on this playlist are moved to STOPPED.
                if ((okToDownloadCache) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                    this.activity.cacheService.queueDownload(trackItem.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || 
                  (cacheState == CacheItem.CacheState.STREAMING)) && (
                  (!playingPlaylist) || (!playingTrack)))
                {
                  this.activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                  dirty = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped service leaves the record as it is.
              if ((playingPlaylist) && (playingTrack)) {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                  }
                  dirty = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                  dirty = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the disk checks run. Playback states are not
          // touched because there is no current track to compare.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String filename = trackItem.uri;
              if (this.activity.cacheService.hasItem(filename))
              {
                CacheItem queueItem = this.activity.cacheService.getCacheItem(filename);
                if (queueItem.pinned)
                {
                  String partialFilename = queueItem.fileName;
                  boolean partialExists;
                  if ((okToDeleteCache) && (this.activity.cacheService != null) && (partialFilename != null) && 
                    (partialFilename.length() > 0)) {
                    partialExists = new File(this.activity.cacheService.getCacheFilePath(partialFilename)).exists();
                  } else {
                    partialExists = false;
                  }
                  if (!partialExists)
                  {
                    this.activity.cacheService.setFlag(filename, false);
                    dirty = true;
                  }
                }
                else if (queueItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  String diskFilename = queueItem.fileName;
                  boolean downloadedExists;
                  if ((okToDeleteCache) && (this.activity.cacheService != null) && (diskFilename != null) && 
                    (diskFilename.length() > 0)) {
                    downloadedExists = new File(this.activity.cacheService.getCacheFilePath(diskFilename)).exists();
                  } else {
                    downloadedExists = false;
                  }
                  if (downloadedExists) {
                    this.activity.cacheService.setFlag(filename, true);
                  } else {
                    this.activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                  }
                  dirty = true;
                }
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localCacheService = this.activity.cacheService;
      }
      // The flag is boxed because the task is declared with raw types, and onPostExecute unboxes
      // it.
      return new Boolean(dirty);
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the UI thread, as AsyncTask does. A cancelled pass, or one with no changes, leaves
      // the list alone.
      boolean dirty = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (dirty) && (this.activity.recycler != null))
      {
        RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask syncTask;
  protected LinearLayoutManager layoutManager;
  /**
   * Set when the track arrays describe an expandable playlist. It decides whether onCreate loads
   * through the manager, whether onStop saves, and whether onRestart reloads. Saved across
   * recreation.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh start that did not come from a notification. Consumed by bindPlaylistAdapter or
   * onServiceConnected, which then play track 0 if the service is idle.
   */
  private boolean autoLoadPending;
  private boolean retainedForConfig;
  /**
   * Kept only when refreshNeeded is true when the menu is created. Null means the spinner cannot
   * be shown yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that a spinner was requested before the menu existed. onCreateOptionsMenu starts it
   * once the item is available, and the flag is saved across recreation.
   */
  private boolean progressPending;
  private boolean refreshNeeded;
  /**
   * The track-info fields hold the text shown by dialog 2. They are filled by the info callbacks
   * and showTrackInfo, read in onPrepareDialog, and saved and restored with the instance state.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched for dialog 3. Non-null also marks a fetch in
   * progress, which onSaveInstanceState stores so that onCreate can show the dialog again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  volatile String lastBadHtml;
  /**
   * True while dialog 2 is meant to be open. Its OK button and cancel clear it, and it is saved
   * across recreation.
   */
  boolean showingTrackInfo;
  
  /**
   * Delegates to the shared static checker with this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio87555_activity_title);
  }
  
  /**
   * The candidate parent activities come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  /**
   * Builds share text such as "Song (Album, Artist, 1999)". Missing parts are left out, and the
   * brackets are dropped when all three are missing. A shareable track also gets a space and its
   * uri. With no title, the uri alone is used.
   */
  private String describeTrack(AudioItem trackItem)
  {
    String trackDescription = "";
    if (trackItem != null)
    {
      String title = trackItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = trackItem.album;
        String artist = trackItem.artist;
        String year = trackItem.year;
        
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // With title "Song", no album, artist "Band" and year "1999", the middle branch gives
        // "Song (Band, 1999)". With only a year it gives "Song (1999)".
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          trackDescription = title + " (";
          if (hasAlbum)
          {
            trackDescription = trackDescription + album;
            if (hasArtist) {
              trackDescription = trackDescription + ", " + artist;
            }
            if (hasYear) {
              trackDescription = trackDescription + ", " + year;
            }
          }
          else if (hasArtist)
          {
            trackDescription = trackDescription + artist;
            if (hasYear) {
              trackDescription = trackDescription + ", " + year;
            }
          }
          else if (hasYear)
          {
            trackDescription = trackDescription + year;
          }
          trackDescription = trackDescription + ")";
        }
        else
        {
          trackDescription = title;
        }
        // A shareable item appends a space and its uri after the text built above.
        if (trackItem.isShareable()) {
          if (trackDescription.length() > 0) {
            trackDescription = trackDescription + " " + trackItem.uri;
          } else {
            trackDescription = trackItem.uri;
          }
        }
      }
      else
      {
        // The title variable is reused to hold the uri. An item with neither title nor uri leaves
        // the text empty.
        title = trackItem.uri;
        if ((title != null) && (title.length() > 0)) {
          trackDescription = trackItem.uri;
        }
      }
    }
    // Every result, empty or not, is wrapped in the listening_to format string.
    trackDescription = getString(R.string.listening_to, trackDescription);
    return trackDescription;
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored. A valid tap plays the track
   * and logs a Radio/Play event.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio87555");
  }
  
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play first gives the service this screen's playlist, so the play action applies to it. The
    // index sent is the playlist's current index, or 0 with no playlist.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        audioIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", this.playlist != null ? 
          this.playlist.getCurrentIndex() : 0);
        audioIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
        startService(audioIntent);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87555");
      }
    }
    else if (id == R.id.pause)
    {
      // Pause and stop act on whatever the service is playing, and nothing happens while unbound.
      if (this.audioService != null)
      {
        Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service is on this playlist, previous and next go to the service. Otherwise only
      // the local current index moves and the list is redrawn, so the highlighted row changes
      // without playing anything.
      if (isPlayingPlaylist())
      {
        Intent audioIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        Intent audioIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Only SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL. The toast
      // names the new state.
      Playlist.ShuffleMode currentMode = getPlaylistMode();
      if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With
      // no playlist the current mode counts as OFF, so the first tap gives ONE_TRACK.
      Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (currentMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }
  
  /**
   * Builds a row's menu. The group id names the action and the item id carries the row position,
   * and onContextItemSelected reads both back. Nothing is added for a position the playlist does
   * not hold.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem trackItem = this.playlist.getItem(position);
      if (trackItem != null)
      {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone. isPhoneAvailable treats a missing TelephonyManager
      // as a phone.
      if ((this.ringtoneAllowed) && 
        (isPhoneAvailable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * One Toast is created lazily and reused, so each new message replaces the text of the same
   * toast. Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * -1 means no pending request. Otherwise the value is 1, 2 or 3, the same ids used as menu
   * groups and as permission request codes, and pendingPermItem holds the row position.
   */
  private int pendingPermRequest = -1;
  private int pendingPermItem = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;
  private int textColor = -536870913;
  /**
   * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share code
   * passes it to AppInfo.getAppName.
   */
  int accentColor = -1;
  private int iconTint = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding marks
   * a bind in flight so that onStart does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Initial values: only sharing is allowed. The ringtone, notification and alarm entries appear
   * only when their flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  private boolean timeBlinkOn = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted from the info
   * callbacks run there.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded once in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Row to play once the playlist and service are ready. It comes from the launching intent's
   * AutoPlayTrack extra on a fresh start, and -1 means none.
   */
  private int autoPlayIndex = -1;
  
  /**
   * The request and row are stored before any dialog or system prompt, because the rationale
   * callbacks, onRequestPermissionsResult and onActivityResult all resume from these fields rather
   * than from arguments.
   */
  private void requestSoundWithPermission(int requestId, int item)
  {
    this.pendingPermRequest = requestId;
    this.pendingPermItem = item;
    // A result other than PackageManager.PERMISSION_GRANTED sends the user through the
    // rationale or the system request. onRequestPermissionsResult then resumes it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        showRationaleDialog(message, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any answer other than positive drops the pending request.
            case DialogInterface.BUTTON_POSITIVE: 
              // The stored request id doubles as the permission request code, so
              // onRequestPermissionsResult can tell which sound type to set.
              ActivityCompat.requestPermissions(Radio87555.this, 
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio87555.this.pendingPermRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              Radio87555.this.pendingPermRequest = -1;
              Radio87555.this.pendingPermItem = -1;
              break;
            default: 
              Radio87555.this.pendingPermRequest = -1;
              Radio87555.this.pendingPermItem = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            Radio87555.this.pendingPermRequest = -1;
            Radio87555.this.pendingPermItem = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
          requestId);
      }
    }
    else
    {
      // With storage permission already granted, the sound is set at once. Id 1 maps to ringtone,
      // 2 to notification and 3 to alarm, and the pending fields are then cleared.
      switch (requestId)
      {
      case 1: 
        setSoundForTrack(item, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setSoundForTrack(item, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setSoundForTrack(item, RingtoneManager.TYPE_ALARM);
      }
      this.pendingPermRequest = -1;
      this.pendingPermItem = -1;
    }
  }
  
  /**
   * Shows the rationale every time it is called. OK opens the system write-settings screen for
   * this app with request code 50, and onActivityResult resumes the sound request only if settings
   * can now be written.
   */
  private void requestSettingsWithPermission(int requestId, int item)
  {
    this.pendingPermRequest = requestId;
    this.pendingPermItem = item;
    String message = getString(R.string.write_settings_permission_request);
    showRationaleDialog(message, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
          Radio87555.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          Radio87555.this.pendingPermRequest = -1;
          Radio87555.this.pendingPermItem = -1;
          break;
        default: 
          Radio87555.this.pendingPermRequest = -1;
          Radio87555.this.pendingPermItem = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        Radio87555.this.pendingPermRequest = -1;
        Radio87555.this.pendingPermItem = -1;
      }
    });
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument. The cancel
   * listener covers back and outside taps, which fire neither button.
   */
  private void showRationaleDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
    aDialog.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
    
    AlertDialog dialog = aDialog.create();
    dialog.show();
  }
  
  /**
   * A toolbarColor of -1 takes the text color from the toolbar theme's primary color, and any
   * other value is used directly. If the theme attribute does not resolve, textColor keeps its
   * previous value. The text color is then applied to the play, pause and stop icons and to the
   * title and time texts.
   */
  private void applyThemeColor(int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      this.textColor = toolbarColor;
    }
    this.iconTint = this.textColor;
    int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.textColor);
    }
    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(this.textColor);
    }
    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    // Runs each time dialog 2 is shown, so the same dialog can show a different track's details.
    // The title falls back to the track_has_no_title string when empty.
    if (dialogId == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          String titleText = getString(R.string.track_has_no_title);
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText = this.trackInfoTitle;
          }
          titleView.setText(titleText);
        }
        View sectionHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View headingLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Every section follows one rule: shown when its text is non-empty,
        // otherwise removed from layout.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        sectionHeading = this.trackInfoView.findViewById(R.id.album_heading);
        headingLine = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        sectionHeading = this.trackInfoView.findViewById(R.id.year_heading);
        headingLine = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        sectionHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        sectionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        headingLine = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so that it runs after the new text is laid out. It restores
            // trackInfoScrollY, which onSaveInstanceState reads from the live view.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, Radio87555.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (sectionHeading != null) {
            sectionHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (dialogId == 3)
    {
      // Dialog 3 starts the fetch when it is prepared, using the item set by the info menu entry
      // or restored in onCreate.
      final AudioItem trackItem = this.pendingTrackItem;
      if (trackItem == null)
      {
        // With no item, the progress dialog is removed through a posted runnable instead of inside
        // this prepare call.
        if (this.handler != null) {
          this.handler.post(new Runnable()
          {
            public void run()
            {
              Radio87555.this.removeDialog(3);
            }
          });
        }
      }
      else if (trackItem.type.isLiveStream()) {
        // A uri equal to lastBadHtml skips the stream query and shows empty stream info. A null
        // uri takes the same route.
        if (isNewBadHtml(trackItem.uri))
        {
          this.pendingTrackItem = trackItem;
          StreamInfoTask.ItemListener callbacks = new StreamInfoTask.ItemListener()
          {
            // The task's two calls, handed to the two methods below: a failure gives no message,
            // and its null info then shows the item's own title.
            @Override
            public void onError(String url, int code)
            {
              onError(trackItem, null);
            }
            
            @Override
            public void onStreamInfo(StreamInfo info)
            {
              onResult(trackItem, info);
            }
            
            public void onResult(AudioItem trackItem, StreamInfo info)
            {
              Radio87555.this.showTrackInfo(trackItem, info);
            }
            
            public void onError(AudioItem trackItem, final String errorMessage)
            {
              Radio87555.this.pendingTask = null;
              Radio87555.this.pendingTrackItem = null;
              if (Radio87555.this.handler != null) {
                Radio87555.this.handler.post(new Runnable()
                {
                  public void run()
                  {
                    Radio87555.this.removeDialog(3);
                    String errorText = errorMessage;
                    if (errorText == null) {
                      errorText = Radio87555.this.getString(R.string.error_no_info_available);
                    }
                    Radio87555.this.showToast(errorText);
                  }
                });
              }
            }
          };
          // The task is stored before it runs, so that cancelling the progress dialog or
          // destroying the activity can stop it.
          StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
          this.pendingTask = streamInfoTask;
          streamInfoTask.execute(new String[] { trackItem.uri });
        }
        else
        {
          // Shows the item's own title and description with empty stream details.
          showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
        }
      }
      else
      {
        this.pendingTrackItem = trackItem;
        TrackInfoCallback callbacks = new TrackInfoCallback()
        {
          // The task's tags, handed to the two methods below: title and description come from the
          // item, album, artist and year from the tags, and no tags at all is the error.
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            if (info == null) {
              onError(trackItem, null);
            } else {
              onResult(trackItem, trackItem.title, info.album, info.artist, info.year, trackItem.description);
            }
          }
          
          public void onResult(AudioItem trackItem, String title, String album, String artist, String year, String description)
          {
            Radio87555.this.trackInfoTitle = title;
            Radio87555.this.trackInfoAlbum = album;
            Radio87555.this.trackInfoArtist = artist;
            Radio87555.this.trackInfoYear = year;
            // File tracks have no stream details, so that section is emptied and hidden by
            // onPrepareDialog.
            Radio87555.this.trackInfoShoutcast = "";
            Radio87555.this.trackInfoDescription = description;
            Radio87555.this.trackInfoScrollY = 0;
            Radio87555.this.showingTrackInfo = true;
            Radio87555.this.pendingTask = null;
            Radio87555.this.pendingTrackItem = null;
            if (Radio87555.this.handler != null) {
              // Dialog 3 is removed and dialog 2 shown in one posted runnable, so the progress
              // dialog closes before the info dialog opens.
              Radio87555.this.handler.post(new Runnable()
              {
                public void run()
                {
                  Radio87555.this.removeDialog(3);
                  Radio87555.this.showDialog(2);
                }
              });
            }
          }
          
          public void onError(AudioItem trackItem, final String errorMessage)
          {
            Radio87555.this.pendingTask = null;
            Radio87555.this.pendingTrackItem = null;
            if (Radio87555.this.handler != null) {
              Radio87555.this.handler.post(new Runnable()
              {
                public void run()
                {
                  Radio87555.this.removeDialog(3);
                  String errorText = errorMessage;
                  if (errorText == null) {
                    errorText = Radio87555.this.getString(R.string.error_no_info_available);
                  }
                  Radio87555.this.showToast(errorText);
                }
              });
            }
          }
        };
        // Assets are opened under the playlist folder. With folder "Music" and uri "a.mp3" the
        // path becomes "Music/a.mp3", and an empty or null folder leaves the uri alone.
        if (trackItem.isAsset())
        {
          AssetInfoTask infoTask = new AssetInfoTask(callbacks);
          this.pendingTask = infoTask;
          try
          {
            String assetPath = trackItem.uri;
            String localFolder = this.playlist != null ? this.playlist.folder : "Radio87555/radio_playlist_444400_278432_87555";
            if ((localFolder != null) && (!"".equals(localFolder))) {
              assetPath = localFolder + "/" + assetPath;
            }
            // openFd throws IOException when the asset cannot be opened, which leads to the catch
            // below.
            infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                public void run()
                {
                  String errorMessage = Radio87555.this.getString(R.string.unable_to_find_in_assets, 
                    new Object[] { trackItem.uri });
                  Radio87555.this.showToast(errorMessage);
                }
              });
            }
          }
        }
        else
        {
          // Any item that is not an asset is read by MetadataTask from its uri.
          MetadataTask infoTask = new MetadataTask(callbacks);
          this.pendingTask = infoTask;
          infoTask.execute(new String[] { trackItem.uri });
        }
      }
    }
  }
  
  private View trackInfoView;
  
  /**
   * Clears the pending fetch at once, then fills the info fields and swaps dialog 3 for dialog 2
   * on the handler.
   */
  void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public void run()
        {
          Radio87555.this.removeDialog(3);
          
          String description;
          // Only the exact emptyStreamInfo instance counts as empty, because the test compares
          // references.
          if ((streamInfo != null) && (streamInfo != StreamInfo.emptyStreamInfo()))
          {
            String newline = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
              // A station titled "Station" playing "Tune" gets the title "Station", two line
              // separators, then "Tune".
              Radio87555.this.trackInfoTitle = (trackItem.title + newline + newline + streamInfo.getSongTitle());
            } else {
              Radio87555.this.trackInfoTitle = trackItem.title;
            }
            // Any non-zero online value reads as online.
            String status = Radio87555.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string
              .metadata_status_offline);
            String currentListeners = Radio87555.this.getString(R.string.metadata_current_listeners, 
              new Object[] { Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) });
            String peakListeners = Radio87555.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) });
            String maxListeners = Radio87555.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.maxListeners) });
            String bitrate = Radio87555.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) });
            
            // The five stream lines are joined with the platform line separator into the shoutcast
            // section.
            description = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
          }
          else
          {
            Radio87555.this.trackInfoTitle = trackItem.title;
            description = "";
          }
          Radio87555.this.trackInfoShoutcast = description;
          
          // Artist, album and year are blanked for streams, so onPrepareDialog hides those
          // sections.
          Radio87555.this.trackInfoArtist = "";
          Radio87555.this.trackInfoAlbum = "";
          Radio87555.this.trackInfoYear = "";
          Radio87555.this.trackInfoDescription = trackItem.description;
          Radio87555.this.trackInfoScrollY = 0;
          Radio87555.this.showingTrackInfo = true;
          Radio87555.this.showDialog(2);
          Radio87555.this.isNewBadHtml(trackItem.uri);
        }
      });
    }
  }
  
  /**
   * The new mode is written to the activity's playlist and to the service's playlist, which can be
   * separate objects. It is then committed under PLAYLIST_MODE in the shared AudioActivity
   * preferences.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, String announcement)
  {
    Playlist settingsPlaylist = null;
    if (this.playlist != null)
    {
      settingsPlaylist = this.playlist;
      settingsPlaylist.shuffleMode = newMode;
    }
    if (this.audioService != null)
    {
      settingsPlaylist = this.audioService.getPlaylist();
      if (settingsPlaylist != null) {
        settingsPlaylist.shuffleMode = newMode;
      }
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null)
      {
        e.putString("PLAYLIST_MODE", newMode.name());
        e.commit();
      }
    }
    if ((announcement != null) && (announcement.length() > 0)) {
      showToast(announcement);
    }
  }
  
  /**
   * Takes the shuffle mode from the activity's playlist first, then from the service, and falls
   * back to SEQUENTIAL when neither is available.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * The service is updated through its setter and the local playlist directly. The mode name is
   * committed under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String announcement)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(newMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null)
      {
        e.putString("REPEAT_MODE", newMode.name());
        e.commit();
      }
    }
    if ((announcement != null) && (announcement.length() > 0)) {
      showToast(announcement);
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // The file name is not tied to Radio87555.
    return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Exactly one of play and pause is shown when both buttons exist. Pause is shown only when
   * playing is true and the service is on this playlist. Buttons are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean playMode = (playing) && (isPlayingPlaylist());
    
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (playMode) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playMode) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only for a non-null value that differs from lastBadHtml.
   */
  private boolean isNewBadHtml(String html)
  {
    if ((html == null) || (html.equals(this.lastBadHtml))) {
      return false;
    }
    return true;
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    // The info view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can
    // reach its children. OK and cancel both clear showingTrackInfo.
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Radio87555.this.showingTrackInfo = false;
        }
      };
      builder.setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          Radio87555.this.showingTrackInfo = false;
        }
      });
      return builder.create();
    case 3: 
      // The cancel listener stops the running task and removes the dialog, so the next
      // showDialog(3) builds a new one and starts a new fetch.
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          if (Radio87555.this.pendingTask != null)
          {
            Radio87555.this.pendingTask.cancel(true);
            Radio87555.this.pendingTask = null;
            Radio87555.this.pendingTrackItem = null;
            Radio87555.this.removeDialog(3);
          }
        }
      });
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  
  private void setSoundForTrack(int itemId, int type)
  {
    String state = Environment.getExternalStorageState();
    // The checks run in order, and each failure shows a
    // long toast and stops.
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      String soundName = getSoundTypeName(type);
      String msg = getString(R.string.unable_to_set_no_external_storage, new Object[] { soundName });
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem trackItem = null;
    if (this.playlist.isValidIndex(itemId)) {
      trackItem = this.playlist.getItem(itemId);
    }
    if (trackItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (trackItem.type.isLiveStream())
    {
      String soundName = getSoundTypeName(type);
      String msg = getString(R.string.unable_to_set_live_stream, new Object[] { soundName });
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }
    if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The item is sent as a parcelable extra together with the playlist folder and the
    // RingtoneManager type. The service's RINGTONE_SET and ERROR broadcasts reach
    // SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", trackItem);
    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", this.playlist
      .folder);
    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  
  /**
   * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
   * and TYPE_ALARM. Any other value throws.
   */
  private String getSoundTypeName(int type)
  {
    // Holds a string resource id, not text.
    int typeStr = 0;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      typeStr = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      typeStr = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      typeStr = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeStr);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set in onCreateTrackMenu. -1 belongs to entries that are not
    // track entries and goes to the base class.
    int itemIdx = item.getItemId();
    if (itemIdx == -1) {
      return super.onContextItemSelected(item);
    }
    boolean playStarted = false;
    switch (item.getGroupId())
    {
    // Groups 1 to 3 first check system-settings write access. Without it the settings rationale
    // runs first, and the storage-permission step follows from onActivityResult.
    case 1: 
      if (this.ringtoneAllowed) {
        if (canWriteSettings()) {
          requestSoundWithPermission(1, itemIdx);
        } else {
          requestSettingsWithPermission(1, itemIdx);
        }
      }
      break;
    case 2: 
      if (this.notificationAllowed) {
        if (canWriteSettings()) {
          requestSoundWithPermission(2, itemIdx);
        } else {
          requestSettingsWithPermission(2, itemIdx);
        }
      }
      break;
    case 3: 
      if (this.alarmAllowed) {
        if (canWriteSettings()) {
          requestSoundWithPermission(3, itemIdx);
        } else {
          requestSettingsWithPermission(3, itemIdx);
        }
      }
      break;
    case 4: 
      if (this.shareAllowed)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(itemIdx);
          if (trackItem != null)
          {
            // The share text comes from describeTrack. An empty result is replaced by the
            // listening_to text with the app name.
            String description = describeTrack(trackItem);
            if (description.length() == 0)
            {
              String appName = AppInfo.getAppName(this, this.accentColor);
              description = getString(R.string.listening_to, new Object[] { appName });
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    case 13: 
      // Group 13 cancels a download, and only through a bound cache service.
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem trackItem = this.playlist.getItem(itemIdx);
        if (trackItem != null) {
          this.cacheService.cancelDownload(trackItem.uri);
        }
      }
      break;
    case 12: 
      // Group 12 queues a download without autoplay. It uses the bound cache service, or a
      // DOWNLOAD intent with AUTOPLAY false when unbound.
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemIdx);
        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
        {
          Intent intent;
          if (this.cacheService != null)
          {
            this.cacheService.queueDownload(trackItem.uri);
          }
          else
          {
            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, 
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    case 11: 
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemIdx);
        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream()))
        {
          // Two separate request codes come from IdGenerator, so the load and play PendingIntents
          // do not match each other or earlier ones.
          int requestCode = IdGenerator.next();
          Playlist localPlaylist = this.playlist;
          String trackTitle = trackItem.title;
          // The play intent names the row, player type 3, the playlist id and the manager's action
          // prefix, and it carries a PendingIntent that loads the playlist file.
          Intent trackIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
          trackIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemIdx);
          trackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null) {
            trackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", localPlaylist.id);
          }
          trackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87555_PlaylistManager.getActionPrefix());
          if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            trackIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", trackTitle);
          }
          Intent loadIntent = Radio87555_PlaylistManager.createLoadIntent(this, "Radio87555_playlist.json");
          PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
          trackIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
          PendingIntent trackPendingIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);
          // Only a created PendingIntent starts the download. The autoplay flag hands the play
          // intent to the cache service, which runs it later.
          if (trackPendingIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(trackItem.uri, false, true, trackPendingIntent);
            }
            else
            {
              Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
              intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
              intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", trackPendingIntent);
              startService(intent);
            }
            playStarted = true;
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Groups 14 and 15 both play the row now.
    case 14: 
    case 15: 
      playTrack(itemIdx);
      playStarted = true;
      break;
    // Group 19 deletes the cached file, through the bound service or a DELETE intent when unbound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemIdx);
        if (trackItem != null)
        {
          Intent intent;
          if (this.cacheService != null)
          {
            this.cacheService.deleteCache(trackItem.uri);
          }
          else
          {
            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, 
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
            startService(intent);
          }
        }
      }
      break;
    case 6: 
      if (this.playlist != null)
      {
        AudioItem trackItem = this.playlist.getItem(itemIdx);
        if (trackItem != null)
        {
          trackItem.type.isLiveStream();
          
          // The fetch itself starts in onPrepareDialog for dialog 3.
          this.pendingTrackItem = trackItem;
          showDialog(3);
        }
      }
      break;
    case 16: 
    {
      // Pause and stop apply only when the row is the service's current track on this playlist.
      // Autoplay is turned off first.
      boolean isCurrentTrack = (this.audioService != null) && (this.playlist != null) && (this.playlist
        .isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIdx));
      if (isCurrentTrack)
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
      break;
    }
    case 17: 
    {
      boolean isCurrentTrack = (this.audioService != null) && (this.playlist != null) && (this.playlist
        .isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIdx));
      if (isCurrentTrack)
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
      break;
    }
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        // Group 18 resets the row's saved progress to 0. For the current track it also stops
        // playback. When the row is not current and the cache service is unbound, nothing changes.
        boolean isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIdx));
        if (isCurrentTrack)
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.stopPlayback();
          if (this.cacheService != null) {
            this.cacheService.updateProgress(this.playlist.getUri(itemIdx), 0);
          }
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.updateProgress(this.playlist.getUri(itemIdx), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Only the play groups log a Radio/Play event.
    if (playStarted)
    {
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio87555");
    }
    return true;
  }
  
  /**
   * Sets the index, then reads the item through the adapter, so an index the adapter does not hold
   * returns without playing. Nothing is sent while the service is not bound.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
    AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
    if (trackItem == null) {
      return;
    }
    if (this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      audioIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
      startService(audioIntent);
      // Clearing titleView makes refreshPlaybackUi set the now-playing text again, because it sets
      // the title only when that field is null.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // serviceBinding stops onStart from binding a second
        // time before onServiceConnected arrives.
        bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  
  /**
   * Requires a bound service holding a playlist with the same identity as this screen's. Most
   * playback broadcasts and controls check this first.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && 
      (this.playlist != null) && 
      (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * Gates the ringtone menu entry and refuses ringtones in setSoundForTrack when there is no
   * phone.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as a phone being present.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Before Android 6.0 (M) there is no write-settings grant to check, so access is assumed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
   * listIndex scroll saved by saveListPosition and consumes any one-shot autoplay.
   */
  private void bindPlaylistAdapter()
  {
    if (this.recycler == null) {
      return;
    }
    RecyclerView.Adapter adapter = this.recycler.getAdapter();
    if (adapter == null)
    {
      this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87555));
    }
    else
    {
      PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
      if (audioAdapter != null) {
        audioAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int scrollIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(scrollIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      // autoPlayIndex takes precedence over autoLoadPending, and both are cleared after one check.
      // Example: launched without extras, the index is -1 and autoLoadPending is true, so a
      // stopped service starts track 0.
      if (this.autoPlayIndex >= 0)
      {
        boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrack(this.autoPlayIndex);
        }
        this.autoPlayIndex = -1;
        this.autoLoadPending = false;
      }
      else if (this.autoLoadPending)
      {
        boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrack(0);
        }
        this.autoLoadPending = false;
      }
    }
  }
  
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // The service comes from the binder's serviceReference. The UI is refreshed and, if the
    // service is paused on this playlist, the time starts blinking.
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
      Radio87555.this.audioService = ((AudioService)((ServiceBinder)serviceBinder).serviceReference.get());
      Radio87555.this.serviceBound = true;
      
      Radio87555.this.refreshPlaybackUi();
      if ((Radio87555.this.audioService != null) && (Radio87555.this.isPlayingPlaylist()))
      {
        AudioService.PlaybackState state = Radio87555.this.audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (Radio87555.this.blinker != null) {
            Radio87555.this.blinker.start();
          }
        }
      }
      if ((Radio87555.this.playlist != null) && (Radio87555.this.audioService != null))
      {
        Playlist servicePlaylist = Radio87555.this.audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given this screen's playlist. If it
        // already holds the same playlist, the activity adopts the service's object so both share
        // one index and state. A service on another playlist is left alone.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Radio87555.this.audioService.setPlaylist(Radio87555.this.playlist);
          Radio87555.this.audioService.playerType = 3;
          Radio87555.this.audioService.setAutoPlay(false);
        }
        else if (Radio87555.this.playlist.isSamePlaylist(servicePlaylist))
        {
          Radio87555.this.playlist = servicePlaylist;
          Radio87555.this.audioService.playerType = 3;
          Radio87555.this.audioService.setAutoPlay(false);
          
          PlaylistAdapter adapter = (PlaylistAdapter)Radio87555.this.recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // As in bindPlaylistAdapter, auto-play starts only when the service is stopped, or when it
        // is paused on another playlist.
        boolean isCurrentPlaylist = Radio87555.this.playlist.isSamePlaylist(Radio87555.this.audioService.getPlaylist());
        // Same one-shot autoplay as in bindPlaylistAdapter, repeated here because either the
        // playlist or the service may become ready last.
        if (Radio87555.this.autoPlayIndex >= 0)
        {
          if ((Radio87555.this.audioService.isStopped()) || ((Radio87555.this.audioService.isPaused()) && (!isCurrentPlaylist))) {
            Radio87555.this.playTrack(Radio87555.this.autoPlayIndex);
          }
          Radio87555.this.autoPlayIndex = -1;
          Radio87555.this.autoLoadPending = false;
        }
        else if (Radio87555.this.autoLoadPending)
        {
          if ((Radio87555.this.audioService.isStopped()) || ((Radio87555.this.audioService.isPaused()) && (!isCurrentPlaylist))) {
            Radio87555.this.playTrack(0);
          }
          Radio87555.this.autoLoadPending = false;
        }
      }
    }
    
    // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
    public final void onServiceDisconnected(ComponentName className)
    {
      Radio87555.this.serviceBound = false;
    }
  };
  /**
   * The three receivers are registered with the local broadcast manager in onStart and
   * unregistered in onStop. Null means not registered.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }
  
  /**
   * Updates the title, time, seek bar and buttons from the service's broadcasts. Broadcasts that
   * arrive while the service is not on this playlist are dropped.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio87555.this.isPlayingPlaylist()) {
        return;
      }
      if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the now-playing text and the pause button, stops the blinking and resets
        // the seek bar and time to zero.
        case Preparing: 
          if (Radio87555.this.audioService != null) {
            Radio87555.this.setTrackTitle(Radio87555.this.audioService.getNowPlayingText());
          }
          Radio87555.this.updatePlayPauseButtons(true);
          if ((Radio87555.this.timeView != null) && (Radio87555.this.blinker != null))
          {
            Radio87555.this.blinker.stop();
            Radio87555.this.timeView.setVisibility(View.VISIBLE);
          }
          if (Radio87555.this.seekBar != null) {
            Radio87555.this.seekBar.setProgress(0);
          }
          Radio87555.this.setTimeText("0:00");
          break;
        case Stopped: 
          if (Radio87555.this.seekBar == null) {
            Radio87555.this.seekBar = ((SeekBar)Radio87555.this.findViewById(R.id.seekbar));
          }
          if (Radio87555.this.seekBar != null) {
            Radio87555.this.seekBar.setProgress(0);
          }
          Radio87555.this.setTimeText("0:00");
          Radio87555.this.updatePlayPauseButtons(false);
          if ((Radio87555.this.timeView != null) && (Radio87555.this.blinker != null))
          {
            Radio87555.this.blinker.stop();
            Radio87555.this.timeView.setVisibility(View.VISIBLE);
          }
          // On Stopped the title is cleared unless it already shows the no_track text.
          if ((Radio87555.this.statusText != null) && 
            (!Radio87555.this.statusText.equals(Radio87555.this.getString(R.string.no_track)))) {
            Radio87555.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio87555.this.refreshPlaybackUi();
          Radio87555.this.updatePlayPauseButtons(true);
          if ((Radio87555.this.timeView != null) && (Radio87555.this.blinker != null))
          {
            Radio87555.this.blinker.stop();
            Radio87555.this.timeView.setVisibility(View.VISIBLE);
          }
          break;
        case Paused: 
          // Paused shows the play button and starts the time blinking. The other states stop the
          // blinking and force the time visible.
          Radio87555.this.updatePlayPauseButtons(false);
          if (Radio87555.this.blinker != null) {
            Radio87555.this.blinker.start();
          }
          break;
        }
        // Every state change redraws the list, so row indicators follow the service.
        RecyclerView.Adapter adapter = Radio87555.this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio87555.this.seekBar != null)
        {
          // The seek bar and the time text both take the SEEK_POSITION extra, and a missing extra
          // counts as 0.
          int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          Radio87555.this.seekBar.setProgress(position);
          Radio87555.this.setTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          Radio87555.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String newTitle = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While the service is stopped, any other text is replaced
        // by "" unless the title already reads no_track. Example: stopped with title "Song A" and
        // a new text "Song B" gives an empty title.
        if ((newTitle == null) || (newTitle.length() == 0)) {
          newTitle = Radio87555.this.getString(R.string.no_track);
        } else if ((Radio87555.this.audioService != null) && 
          (Radio87555.this.audioService.getState() == AudioService.PlaybackState.Stopped) && 
          (Radio87555.this.statusText != null) && 
          (!Radio87555.this.statusText.equals(Radio87555.this.getString(R.string.no_track)))) {
          newTitle = "";
        }
        Radio87555.this.setTrackTitle(newTitle);
      }
      else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Errors are shown in place of the track title. A broadcast without a message changes
          // nothing.
          Radio87555.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  private void setTrackTitle(String title)
  {
    // statusText is kept even when the view is missing, because onSaveInstanceState stores it and
    // the receivers compare against it.
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }
  
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * On connect the cache service is asked to merge audio_cache.dat and then to switch to this
   * screen's Radio87555_cache.dat, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
      Radio87555.this.cacheService = ((AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get());
      Radio87555.this.cacheBound = true;
      Radio87555.this.cacheService.requestMerge("audio_cache.dat");
      Radio87555.this.cacheService.switchCache("Radio87555_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      Radio87555.this.cacheBound = false;
      Radio87555.this.trackInfoLoader = null;
    }
  };
  private AudioCacheService cacheService;
  private Playlist playlist;
  private TrackInfoLoader trackInfoLoader;
  /**
   * Set in onCreate, and dereferenced without a check by the playback and menu code.
   */
  protected RecyclerView recycler;
  private TextView titleView;
  /**
   * Looked up lazily, only by the Stopped broadcast. While it is null, the ticker and position
   * updates change only the time text.
   */
  private SeekBar seekBar;
  private TextView timeView;
  
  private void setTimeText(String text)
  {
    if (this.timeView == null) {
      this.timeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeView != null) {
      this.timeView.setText(text);
    }
  }
  
  /**
   * Flashes the time text while paused. It is started by the Paused state and by service
   * connection, and stopped by the other states and in onDestroy.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (Radio87555.this.timeView != null)
      {
        // Alternates between visible and INVISIBLE, which keeps the layout space so the
        // controls do not shift.
        if (Radio87555.this.timeBlinkOn) {
          Radio87555.this.timeView.setVisibility(View.VISIBLE);
        } else {
          Radio87555.this.timeView.setVisibility(View.INVISIBLE);
        }
        Radio87555.this.timeBlinkOn = (!Radio87555.this.timeBlinkOn);
      }
    }
  });
  /**
   * Shows the service position once and, while playing, posts itself again one second later on the
   * seek bar or the time view. A position of -1 shows "0:00". refreshPlaybackUi removes any
   * pending tick before posting, and onStop removes it from both views.
   */
  private Runnable timeTicker = new Runnable()
  {
    public void run()
    {
      if (Radio87555.this.audioService != null)
      {
        if (Radio87555.this.seekBar != null)
        {
          int position = Radio87555.this.audioService.getPosition();
          if (position != -1)
          {
            Radio87555.this.seekBar.setProgress(position);
            Radio87555.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio87555.this.seekBar.setProgress(position);
            Radio87555.this.setTimeText("0:00");
          }
          if (Radio87555.this.audioService.isPlaying()) {
            Radio87555.this.seekBar.postDelayed(Radio87555.this.timeTicker, 1000L);
          }
        }
        else
        {
          int position = Radio87555.this.audioService.getPosition();
          if (position != -1) {
            Radio87555.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio87555.this.setTimeText("0:00");
          }
          if (Radio87555.this.audioService.isPlaying()) {
            Radio87555.this.timeView.postDelayed(Radio87555.this.timeTicker, 1000L);
          }
        }
      }
    }
  };
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Inflates the radio controls into the stub, wires the buttons, sets up the list and restores
   * the saved dialog and menu state. It then either asks the manager to load an expandable
   * playlist or builds a fixed one from the resource arrays and binds it at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio87555_activity_title);
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null)
    {
      controls.setLayoutResource(R.layout.radio_controls);
      // The inflated controls keep the id from their own layout instead of
      // taking a new one.
      controls.setInflatedId(View.NO_ID);
      View controlView = controls.inflate();
      if (controlView == null) {
        controls.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recycler = ((RecyclerView)findViewById(R.id.recycler));
    
    this.recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);
    // Filled from AppInfo.getAppNameResId only while it still holds the -1 start value.
    if (this.accentColor == -1) {
      this.accentColor = AppInfo.getAppNameResId(this);
    }
    boolean showingDialog = false;
    // The keys match onSaveInstanceState. A saved pendingTrackItem marks a fetch that was
    // interrupted, so it counts as a dialog being shown.
    if (savedInstanceState != null)
    {
      showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingDialog;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        showingDialog = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent callingIntent = getIntent();
    if (callingIntent != null)
    {
      // AutoPlayTrack is read only on a fresh start. A recreated activity gets -1, so a rotation
      // does not restart playback.
      this.autoPlayIndex = (savedInstanceState == null) ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoLoadPending = ((savedInstanceState == null) && (!fromNotification));
    // While the manager is already loading or expanding, no new request is sent. Only the refresh
    // flags are recomputed on a fresh start and the spinner is restarted for a running expansion,
    // and the manager's broadcast delivers the playlist.
    if (!Radio87555_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87555_track_types, R.array.Radio87555_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        long maxPlaylistAge = 86400000L;
        // Restoring a track-info dialog asks for a max age of 0 instead of one day.
        if ((this.showingTrackInfo) || (showingDialog)) {
          maxPlaylistAge = 0L;
        }
        loadPlaylist(maxPlaylistAge);
      }
      else
      {
        // A fixed playlist is built in place from the four resource arrays with the same folder,
        // id and modes that expandPlaylist uses.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87555/radio_playlist_444400_278432_87555";
        Playlist.PlaylistBuilder arrayBuilder = builder.withResources(this, R.array.Radio87555_track_files, R.array.Radio87555_track_titles, R.array.Radio87555_track_descriptions, R.array.Radio87555_track_types);
        arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        arrayBuilder.shuffleMode = getPlaylistMode();
        arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
        arrayBuilder.id = getClass().getName();
        
        this.playlist = arrayBuilder.build();
        bindPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87555_track_types, R.array.Radio87555_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      if (Radio87555_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    applyThemeColor(-1);
  }
  
  /**
   * Stores the first fully visible row under listIndex, which bindPlaylistAdapter scrolls back to.
   * It also stores the playlist's state name and current index. These go to the activity's own
   * preferences, not the shared AudioActivity file.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      // NO_POSITION means no row is fully visible, and it is stored as 0.
      int scrollIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollIndex == RecyclerView.NO_POSITION) {
        scrollIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor shpe = prefs.edit();
        if (shpe != null)
        {
          shpe.putInt("listIndex", scrollIndex);
          if (this.playlist != null)
          {
            shpe.putString("playerState", this.playlist.playbackState.name());
            shpe.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          shpe.commit();
        }
      }
    }
  }
  
  /**
   * Does nothing unless the service is on this playlist. With a track it shows the position and
   * restarts the one-second ticker while playing; without one it shows "0:00". The buttons always
   * follow isPlaying.
   */
  private void refreshPlaybackUi()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.titleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        String positionStr = position != -1 ? TimeFormatter.format(position) : "0:00";
        setTimeText(positionStr);
        if ((this.audioService.isPlaying()) && 
          (this.timeView != null)) {
          this.timeView.removeCallbacks(this.timeTicker);
          this.timeView.postDelayed(this.timeTicker, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      boolean playing = this.audioService.isPlaying();
      updatePlayPauseButtons(playing);
    }
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    // The START intent binds with player type 3. serviceBinding stays true until onStop finds the
    // service bound.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent audioIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
      bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound whenever it is not already bound.
    if (!this.cacheBound)
    {
      Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
      
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio87555.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Uses whatever audioService reference is held. onStop does not clear it, so a restart
    // refreshes from the old reference until the service reconnects.
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Radio87555_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.syncTask != null)
    {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // Unbinding clears both service flags, so the next onStart binds again.
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.timeView != null) {
      this.timeView.removeCallbacks(this.timeTicker);
    }
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.timeTicker);
    }
    // Cached views are dropped so they are looked up again after the restart.
    this.titleView = null;
    this.seekBar = null;
    
    // Also clears progressPending, so a spinner does not restart from that flag after a stop.
    stopRefreshAnimation();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position on every pause, so bindPlaylistAdapter restores it on the next load.
    saveListPosition();
    this.retainedForConfig = false;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes back from the write-settings screen. If access was granted and a
    // request is still pending, the sound flow resumes with the storage-permission step; otherwise
    // the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingPermRequest != -1) && (this.pendingPermItem != -1)) {
          requestSoundWithPermission(this.pendingPermRequest, this.pendingPermItem);
        }
      }
      else
      {
        this.pendingPermRequest = -1;
        this.pendingPermItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any running info task, stops the blinker and drops the service reference before the
   * base teardown.
   */
  @Override
  protected void onDestroy()
  {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;
    this.blinker.stop();
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing. Otherwise
    // TrackInfoScrollY is not written and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollingView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollingView != null)
      {
        this.trackInfoScrollY = scrollingView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }
  
  /**
   * Pins share as an always-shown action or removes it. Keeps refresh only when refreshNeeded is
   * true, and starts a spinner that was requested before the menu existed. Then finishes through
   * the base class's three-argument variant.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuShown)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  /**
   * Handled items set result to true, and anything left false is offered to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    Playlist.RepeatMode newRepeatMode;
    Playlist.ShuffleMode newShuffleMode;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      result = true;
      
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.refresh: 
      result = true;
      
      saveListPosition();
      expandPlaylist();
      
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio87555");
      
      break;
    case R.id.share: 
      result = true;
      
      String description = "";
      // With a current service track, the text is the now-playing title, which is skipped when it
      // is the no_track text, followed by the uri for a shareable item. Otherwise the playlist's
      // current item is described. An empty text falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          description = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem currentTrack = this.audioService.getCurrentItem();
        if ((currentTrack != null) && (currentTrack.isShareable()))
        {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + currentTrack.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem currentTrack = this.playlist.getCurrentItem();
        description = describeTrack(currentTrack);
      }
      if (description.length() == 0)
      {
        String appName = AppInfo.getAppName(this, this.accentColor);
        description = getString(R.string.listening_to, new Object[] { appName });
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, description);
      
      startActivity(intent);
      
      break;
    case R.id.stop: 
      result = true;
      
      if (this.audioService != null)
      {
        Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(audioIntent);
      }
      break;
    case R.id.repeat_mode_off: 
      // Repeat choices act only with a playlist. Without one, result stays false and the base
      // class receives the item.
      if (this.playlist != null)
      {
        result = true;
        
        newRepeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(newRepeatMode, null);
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        result = true;
        
        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(newRepeatMode, null);
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        result = true;
        
        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(newRepeatMode, null);
      }
      break;
    case R.id.shuffle_mode_off: 
      // The shuffle choices change the mode but leave result false, so the base class also
      // receives these items.
      newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setPlaylistMode(newShuffleMode, null);
      break;
    case R.id.shuffle_mode_on: 
      newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setPlaylistMode(newShuffleMode, null);
    }
    if (!result) {
      if (super.onOptionsItemSelected(item)) {
        result = true;
      }
    }
    return result;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Replaces the refresh item's view with the indeterminate progress layout.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      pending = false;
    }
    else
    {
      // No menu item yet; start once the options menu is created.
      pending = true;
    }
    this.progressPending = pending;
  }
  
  /**
   * Clearing the action view brings back the refresh item's normal icon.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }
    this.progressPending = false;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from requestSoundWithPermission and map to ringtone, notification and
    // alarm. A denied permission sets nothing. The pending fields are cleared after every code,
    // including those passed to the base class.
    switch (requestCode)
    {
    case 1: 
      // grantResults can be empty when the request is interrupted, so its length is checked before
      // the first result is read.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundForTrack(this.pendingPermItem, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundForTrack(this.pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSoundForTrack(this.pendingPermItem, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermRequest = -1;
    this.pendingPermItem = -1;
  }
  
  /**
   * On return to an expandable playlist, the manager's last status decides the action: EXPANDED
   * expands again and SAVED loads with a one-day max age. Any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resume();
      
      PlaylistStatus status = Radio87555_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  /**
   * A toolbar swatch of -1 leaves the controls background as it is. The body swatch goes to
   * applyThemeColor, where -1 selects the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int bodySwatchColor)
  {
    if (toolbarSwatchColor != -1)
    {
      this.toolbarColor = toolbarSwatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(bodySwatchColor);
  }
}
