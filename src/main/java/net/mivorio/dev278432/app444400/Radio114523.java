/*
 * Shows a station list in a RecyclerView and controls playback through a bound AudioService, while
 * a bound AudioCacheService handles downloads and cache state. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by Radio114523_PlaylistManager. The
 * manager reports back through local broadcasts that replace the playlist field and push it to the
 * service. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so most service calls first check audioService or
 * audioCacheService for null. Clicks, the options menu and the per-track context menu become
 * Intents started on the services, and a two-step dialog flow fetches stream or tag details for
 * one track before showing them.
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

/**
 * Implements the adapter's click and context-menu listeners, so taps on rows come to onItemClick
 * and long presses to onCreateTrackMenu; the adapter is given this activity for both roles in
 * refreshAdapter.
 */
public class Radio114523 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  /**
   * Ids passed to showDialog. DIALOG_GETTING_TRACK_INFO is a progress dialog whose preparation
   * starts the lookup, and its result swaps it for DIALOG_TRACK_INFO through removeDialog and
   * showDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Age limit in milliseconds handed to loadPlaylist: 24 * 60 * 60 * 1000 = 86,400,000. onCreate
   * passes 0 instead when track info was showing or being fetched before a restart.
   */
  private static final long CACHE_MAX_AGE = 24 * 60 * 60 * 1000L; // 1 day

  private LocalBroadcastManager localBroadcastManager;
  private static boolean firstRun = true;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it is later passed to
   * AppInfo.getAppName when share text falls back to the app name.
   */
  int themeStyle = -1;

  /**
   * Permission type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
   * permission dialogs, the system request and the write-settings screen. Both go back to -1 once
   * the request is finished, denied or cancelled, and onActivityResult resumes only when neither
   * is -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * Contents of the track info dialog. showTrackInfo or the tag callback fill them,
   * onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can rebuild
   * the dialog after a restart without a new lookup.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private View trackInfoView;
  /**
   * Track whose details are being fetched. The context menu sets it before showing the progress
   * dialog, and it is cleared when a result arrives or the lookup is cancelled; a non-null saved
   * value makes onCreate load with an age limit of 0.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose query gave a null result. isNewFailedUrl compares against it
   * so the same stream is not queried again, and it is carried through the saved state.
   */
  volatile String lastFailedUrl;

  /**
   * Last text put in the track title view; it is saved and restored so onCreate shows it again,
   * and the Stopped and now-playing handlers compare it with the no_track string.
   */
  private String statusText;
  boolean showingTrackInfo;
  /**
   * True when the resource arrays hold tracks that the playlist manager must expand; it decides
   * whether onStop saves the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayPending asks for track 0 once both the service and the playlist are ready, and
   * autoPlayTrack, when 0 or more, asks for that track instead. Whichever of onServiceConnected or
   * refreshAdapter finds both ready first uses and clears them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
   * that the spinner was wanted before the menu existed, so onCreateOptionsMenu starts it once the
   * item is found.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Held only while needRefreshAction is true; its action view is swapped for a progress layout
   * while the playlist expands and set back to null when the result or an expansion error arrives.
   */
  private MenuItem refreshMenuItem;

  private Playlist playlist;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;
  /**
   * showToast reuses this single Toast, changing its text for each message.
   */
  private Toast toast = null;

  private int toolbarColor;
  /**
   * Default accent and tint, white with alpha 0xDF, used until applyToolbarColor resolves colors
   * from the toolbar theme or the swatch.
   */
  private int accentColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives. onStart checks both so it does not bind a second time, and onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * True between the cache connection callback and onStop or a disconnect; onStart binds the cache
   * service only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionVisible = true;
  private boolean blinkOn = false;

  /**
   * Created with the activity on the main thread, so runnables posted from lookup callbacks can
   * change dialogs and views.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * The cache sync task, cancelled and dropped in onStop.
   */
  private CacheSyncTask infoTask;
  private TrackInfoLoader cacheHolder;

  /**
   * On connect, the service is taken from the binder, the controls are redrawn and the playlists
   * are reconciled: an empty service gets this playlist, and a service holding the same list has
   * its copy adopted so activity, adapter and service share one Playlist object.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // audioService can still be null after this line, so each step below checks it again.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;

      refreshPlaybackUi();

      // A service paused on this list should not leave the elapsed time blinking.
      if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      // An empty service playlist is replaced with this one, with auto play turned off so handing
      // the list over does not by itself start it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          // For the same list the service's object replaces the local one and is handed to the
          // adapter, so the rows show the index and state that the service updates.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
              pa.setPlaylist(servicePlaylist);
            }
          }
        }
        // A specific track from the launch intent wins over the default of track 0. Both flags are
        // cleared so the pending play runs only once per launch.
        // Play only if the player is stopped, or paused on a different list.
        boolean startAllowed = audioService.isStopped()
                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // For example, a launch with AutoPlayTrack 3 while the service is paused on another list
        // plays track 3, while a service paused on this list starts nothing; the flags are cleared
        // in both cases.
        if (autoPlayTrack >= 0) {
          if (startAllowed) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (startAllowed) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * On connect the cache service is asked to merge the index file named here and then to switch to
   * this screen's cache name, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;
      final String cacheIndexFile = "audio_cache.dat";
      final String cacheFolder = "Radio114523_cache.dat";
      audioCacheService.requestMerge(cacheIndexFile);
      audioCacheService.switchCache(cacheFolder);
    }
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // The loader reference is dropped together with the lost cache connection.
      cacheHolder = null;
    }
  };

  // Toggles the visibility of the elapsed time while running.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // blinkOn flips on each tick, so the elapsed time is shown on one tick and hidden on the
        // next.
        blinkOn = !blinkOn;
      }
    }
  });

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio114523_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Lower-cases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
   * "Song (A, 1999)". A shareable item also gets " " and its uri. With no title, the uri is used
   * alone, and with neither, the fact is empty.
   */
  private String formatNowPlaying(final AudioItem item) {
    String fact = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Only non-empty parts go in the parentheses, joined by ", ". For example, title "Song"
        // with only album "B" gives "Song (B)", and a title with no details stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          String detail = title + " (";
          if (hasArtist) {
            detail += artist;
            if (hasAlbum) {
              detail += ", " + album;
            }
            if (hasYear) {
              detail += ", " + year;
            }
          } else if (hasAlbum) {
            detail += album;
            if (hasYear) {
              detail += ", " + year;
            }
          } else if (hasYear) {
            detail += year;
          }
          detail += ")";
          title = detail;
        }

        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        fact = title;
      } else {
        String path = item.uri;
        if (path != null && path.length() > 0) {
          fact = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, fact);
  }


  /**
   * permType is 1 for ringtone, 2 for notification and 3 for alarm. The same value is used as the
   * permission request code so onRequestPermissionsResult can map back. trackIndex comes from the
   * context menu and is passed on to setRingtone.
   */
  private void checkPermissionAndSetRingtone(int permType, int trackIndex) {
    // Stored before any branch, so the dialog listeners and onRequestPermissionsResult can finish
    // the request for this track.
    pendingRequestCode = permType;
    pendingTrackIndex = trackIndex;
    // Storage write permission is checked at run time. Without it, an explanation dialog or the
    // system request comes first, and setRingtone runs later from onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // OK in the explanation dialog starts the system request with the stored code; Cancel or
        // dismissing the dialog drops the pending request.
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio114523.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      else {
        // permType is also the request code, so onRequestPermissionsResult cases 1 to 3 pick the
        // matching ringtone type.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permType);
      }
    }
    else {
      // Permission has already been granted
      switch (permType) {
        // Maps type 1, 2 and 3 to the RingtoneManager types; any other value sets nothing but
        // still clears the pending fields below.
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // The play, pause and stop buttons reach the service through Intents only when it is bound;
      // with no service a click does nothing.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // Play hands this playlist to the service and starts it at the playlist's current index,
          // or at 0 with no playlist.
          final Intent playIntent = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
          playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio114523");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Prev and next go to the service only when it plays this list; otherwise only the local
        // cursor moves and the rows are redrawn, so no playback starts.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // getPlaylistMode reads the playlist first, so the click flips the mode the list shows,
        // and the toast names the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The current repeat mode is taken from the playlist, or OFF without one.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step. For example, two clicks from OFF end on ALL_TRACKS.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {

    // The menu item id carries the row position (onCreateTrackMenu passes it as the id), and the
    // group id selects the action below.
    int itemId = item.getItemId();
    // An id of -1 names no track, so the item is left to the base class.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1: // ringtone
        // Each sound type needs the write-settings permission first; when it is missing, the
        // dialog route stores type and index and onActivityResult resumes with the storage check.
        if (ringtoneEnabled) {
          // Check if we have permission.
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(1, itemId);
          }
          else {
            requestWriteSettingsPermission(1, itemId);
          }
          return true;
        }
        break;
      case 2: // notification
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(2, itemId);
          }
          else {
            requestWriteSettingsPermission(2, itemId);
          }
          return true;
        }
        break;
      case 3: // alarm
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetRingtone(3, itemId);
          }
          else {
            requestWriteSettingsPermission(3, itemId);
          }
          return true;
        }
        break;
      case 4: // share
        // The share text comes from formatNowPlaying for the chosen row, with the app name as
        // fallback; a missing row or playlist only shows a toast and breaks out to the final
        // return.
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              String shareText = formatNowPlaying(track);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeStyle));
              }
              shareIntent =
                      new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                      shareText);
            } else {
              Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG)
                      .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      // Only stores the item and opens the progress dialog; the lookup itself starts when
      // onPrepareDialog prepares that dialog.
      case 6: // track info
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(itemId);
          if (playItem != null) {
            playItem.type.isLiveStream();
            gettingTrackInfoItem = playItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Offered only for downloadable items that are not live streams. The play Intent carries the
      // track index, playlist id, playlist manager prefix, title and a pending reload Intent for
      // the saved playlist file.
      case 11: {  // Download and play
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(itemId);
          if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
            // The request code of the pending play intent.
            int notificationId = IdGenerator.next();
            final Playlist mediaPlaylist = playlist;
            final String title = playItem.title;
            final Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            if (mediaPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", mediaPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio114523_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
            }

            // Create an Intent that reloads the playlist.
            Intent playlistIntent = Radio114523_PlaylistManager.createLoadIntent(this,
                    "Radio114523_playlist.json");
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

            // Wrap the play Intent; the audio cache service sends it once the download is done.
            PendingIntent playPending = PendingIntent.getService(this,
                    notificationId,
                    playIntent,
                    0);
            // With a bound cache service the download starts by a direct call that carries the
            // pending play Intent.
            if (playPending != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(playItem.uri, false, true, playPending);
              } else {
                // No service reference, so ask the cache service to handle the download.
                final Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", playPending);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio114523");
            } else {
              Toast.makeText(this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG)
                      .show();
              // A null PendingIntent means no play could be scheduled, so a toast is shown and no
              // download starts.
              return true;
            }
          }
        }
      }
        // Cases 11 to 19 report the item as handled even when the row, playlist or service is
        // missing.
        return true;
      // Queues the uri with no play Intent; without a bound service it sends a DOWNLOAD Intent
      // with AUTOPLAY false.
      case 12: {  // Download only
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(itemId);
          if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(playItem.uri);
            } else {
              // No service reference, so ask the cache service to handle the download.
              final Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
              intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
      }
        return true;
      case 13: { // Stop download
        // Cancelling needs the bound cache service; with none, nothing is sent.
        if (playlist != null && audioCacheService != null) {
          AudioItem playItem = playlist.getItem(itemId);
          if (playItem != null) {
            audioCacheService.cancelDownload(playItem.uri);
          }
        }
      }
        return true;
      // Play and resume rows both go through playTrack, which hands this list to the service and
      // starts the row.
      case 14: // play or resume (play)
      case 15: // play or resume (resume)
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio114523");
        return true;
      case 16: // pause
        // Pause and stop reach the service only when it plays this list and the row is current.
        // Auto-start is turned off first.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        return true;
      case 17: // stop
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        return true;
      case 18: { // reset playback and cache progress
        boolean needAdapterRefresh = false;
        if (audioService != null && playlist != null) {
          // Playback is reset only when the service plays this list. The cache progress drops to 0
          // in both branches. The list is redrawn only when something changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(itemId), 0);
            }
            needAdapterRefresh = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(itemId), 0);
              needAdapterRefresh = true;
            }
          }
          if (needAdapterRefresh) {
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
      }
        return true;
      // Deletes the cached copy through the bound service or, unbound, through a DELETE Intent for
      // the uri.
      case 19: // Delete cached
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(itemId);
          if (playItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(playItem.uri);
            } else {
              final Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    } // switch (item.getGroupId())

    // Reached when a sound or share case breaks out without returning; the item still counts as
    // handled.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio114523_activity_title);

    // The stub is inflated with the radio_controls layout; setInflatedId(-1) leaves the inflated
    // view with the id from its own layout instead of the stub's.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(-1);
      View view = musicControls.inflate();
      if (view == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up once and kept; updatePlayButtons repeats the same lazy lookup.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only an unset value of -1 is replaced.
    if (themeStyle == -1) {
      themeStyle = AppInfo.getAppNameResId(this);
    }

    boolean hasTrackInfo = false;
    // Restores the dialog, title and menu state written by onSaveInstanceState; a lookup that was
    // under way sets hasTrackInfo.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem =
              (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        hasTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
              savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
              savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady =
              savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
              savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
              savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not start the
      // track again; autoPlayPending is likewise off after a restore or a launch with
      // fromNotification set.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // When the playlist manager is not already loading, expandable resources are loaded from the
    // saved file, while plain ones are built straight into a playlist here.
    if (!Radio114523_PlaylistManager.isLoading(this)) {
      boolean hasAudioTracks = Playlist.isExpandable(this,
              R.array.Radio114523_track_types, R.array.Radio114523_track_files);
      playlistExpandable = hasAudioTracks;
      if (hasAudioTracks) {
        needRefreshAction = true;
        // For example, a restart with gettingTrackInfoItem saved passes 0, and a normal launch
        // passes 86,400,000.
        long expiryInterval = showingTrackInfo || hasTrackInfo ? 0 : CACHE_MAX_AGE;
        loadPlaylist(expiryInterval);
      } else {
        // The four resource arrays give files, titles, descriptions and types. In onCreate no
        // playlist exists and audioService is still null, so getPlaylistMode returns SEQUENTIAL,
        // and repeat starts OFF.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Radio114523/radio_playlist_444400_278432_114523";
        Playlist.PlaylistBuilder resourceBuilder = pb.withResources(this,
                R.array.Radio114523_track_files,
                R.array.Radio114523_track_titles,
                R.array.Radio114523_track_descriptions,
                R.array.Radio114523_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    } else {
      // While a load is already running, only a fresh launch recomputes the flags, a restored one
      // keeps its saved flags, and an expansion in progress shows the spinner.
      if (savedInstanceState == null) {
        boolean hasAudioTracks = Playlist.isExpandable(this,
                R.array.Radio114523_track_types, R.array.Radio114523_track_files);
        playlistExpandable = hasAudioTracks;
        needRefreshAction = hasAudioTracks;
      }
      if (Radio114523_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take the accent from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Stores the first fully visible row (0 when none) and, with a playlist, its playback state name
   * and current index in the activity's private preferences; refreshAdapter scrolls back to
   * listIndex.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }


  /**
   * Shows the spinner in the refresh item when the menu exists; otherwise startProgressWhenReady
   * stays true so onCreateOptionsMenu calls back here once the item is found.
   */
  private void updateRefreshAction() {
    boolean scrollIntoView = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      scrollIntoView = false;
    }

    // Start the progress once the refresh action is available.
    startProgressWhenReady = scrollIntoView;
  }

  /**
   * Clears both the spinner and any pending request to show it, so a later menu build does not
   * start it again.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  private void showToast(final String message) {
    // Null or empty messages show nothing.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }


  /**
   * Sets the shuffle mode on the local and the service playlist, which can be the same object,
   * stores its name under PLAYLIST_MODE in the player preferences and shows the message when one
   * is given.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the repeat mode through the service and on the local playlist, stores its name under
   * REPEAT_MODE and shows the message when one is given.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indexes are ignored; others start playback the same way as the play context item.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio114523");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // When shareActionVisible is set the share item is pinned to the bar with its icon; otherwise
    // it is removed.
    if (shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only while needRefreshAction holds; a spinner wanted earlier starts
    // now that the item is known.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved first so refreshAdapter can return to it when the expanded
      // list arrives.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio114523");
        handled = true;
        break;
      // handled stays false for the two shuffle items, so they are also passed to the base class
      // after the mode change.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Repeat items act and count as handled only with a playlist loaded.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        String shareText = "";
        // The service's title is used unless it is the no_track placeholder, with the uri added
        // for shareable tracks. Without a service track, the playlist's current item is used, and
        // the app name is the last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
                  && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.isShareable()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentTrack.uri;
          }
        } else if (playlist != null) {
          // A current index of -1 means no track is chosen, so the text stays empty and the
          // app-name fallback below applies.
          if (playlist.getCurrentIndex() != -1) {
            shareText = formatNowPlaying(playlist.getCurrentItem());
          }
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
    }
    // Unhandled items go to the base class, whose result is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else
      return true;

    return false;

  }


  @Override
  public final void onCreateTrackMenu(final ContextMenu menu, final int menuInfoPosition) {
    if (playlist != null && playlist.isValidIndex(menuInfoPosition)) {
      AudioItem item = playlist.getItem(menuInfoPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6,  // group ID - get relevant info
                menuInfoPosition,    // the currently selected track line item
                0,                 // order (unused)
                R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1,  // group ID
                menuInfoPosition,   // the currently selected track line item
                0,                // order (unused)
                R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2,  // group ID
                menuInfoPosition,   // the currently selected track line item
                0,                // order (unused)
                R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3,  // group ID
                menuInfoPosition,   // the currently selected track line item
                0,                // order (unused)
                R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4,  // group ID
                menuInfoPosition,   // the currently selected track line item
                0,                // order (unused)
                R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code of the write settings screen.
    if (requestCode == 50) {
      // Back from the write-settings screen: if the permission now holds, the stored request goes
      // on to the storage check; otherwise it is dropped.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * Preferences file shared under the AudioActivity name, where the shuffle and repeat modes are
   * kept.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the playlist's mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode modeValue = null;
    if (modeValue == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      else if (audioService != null) {
        return audioService.getShuffleMode();
      }
      modeValue = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return modeValue;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onPause() {
    // The list position is saved each time the activity leaves the foreground.
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    // Writes the dialog, lookup, menu and title state that onCreate reads back. The scroll offset
    // is written only while the dialog is showing; otherwise onCreate reads the default of 0.
    super.onSaveInstanceState(savedInstanceState);

    // Save dialog state
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio114523_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(CACHE_MAX_AGE);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    // The player service is bound with the START action and player type 3 unless a bind is already
    // done or under way.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
              null,
              this,
              AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start where it is not already bound; onStop unbinds it.
    if (!cacheBound) {
      Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered once per start; onStop unregisters them and resets the
    // fields to null, so the next start registers them again.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
                filter);
      }
    }

    // Redraws from a service that is already bound; on a new instance audioService is still null
    // here and the connection callback redraws instead.
    refreshPlaybackUi();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, adLayout);
  }

  /**
   * True when the service holds the same list as the activity; broadcasts, prev and next act on
   * the service only then.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * True for a non-null url other than the last failed one; for example, after a null result for
   * uri "s", a new lookup of "s" returns false.
   */
  private boolean isNewFailedUrl(final String url) {
    return (url != null && !url.equals(lastFailedUrl));
  }

  /**
   * Ends a stream lookup: clears the task, then on the main handler swaps the progress dialog for
   * the info dialog. A song title from the stream is added below the item title, and the stream
   * counts fill the shoutcast section.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String title = item.title;
          String nl = System.getProperty("line.separator");
          // For example, item title "Station" and song title "X" give "Station", two line
          // separators, then "X".
          if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
            if (streamInfo.getSongTitle().length() > 0) {
              title += nl + nl + streamInfo.getSongTitle();
            }
          }
          trackInfoTitle = title;
          String shoutcast = "";
          if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
            // An online value of 0 shows the offline text; any other value shows online, followed
            // by listeners, peak, maximum and bitrate lines.
            if (streamInfo.online == 0) {
              shoutcast = getString(R.string.metadata_status_offline);
            } else {
              shoutcast = getString(R.string.metadata_status_online);
            }
            shoutcast += nl + getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners) + nl;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) + nl;
            shoutcast += getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners) + nl;
            shoutcast += getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
          } else {
            shoutcast = "";
          }
          // Stream lookups carry no tags, so artist, album and year are blanked and
          // onPrepareDialog hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcast;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewFailedUrl(item.uri);
        }
      });
    }
  }

  /**
   * Keeps the text in statusText so it survives a restart, and finds the view lazily because
   * onStop and playTrack drop the cached view.
   */
  private void setTrackTitle(final String label) {
    statusText = label;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(label);
    }
  }

  private void setTimeText(final String current) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(current);
    }
  }

  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      // The playlist cursor moves even when no service is bound.
      playlist.setCurrentIndex(trackIndex);
    }
    // Without an item from the adapter for this index, nothing is sent to the service.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null) {

        // The service gets this playlist, player type 3 and auto play off before the PLAY Intent
        // for the index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Now send to service.
        final Intent playIntent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Dropping the cached title view makes refreshPlaybackUi take the title from the service
        // again, since it sets the title only while that view is null.
        trackTitleView = null;

        // If the service is not bound yet, it is bound with the same Intent and the connection
        // callback redraws; otherwise the controls are redrawn now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  @Override
  protected void onStop() {

    super.onStop();

    // An expandable list is saved unless the manager is already saving.
    if (playlistExpandable && !Radio114523_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    // The system does not call onServiceDisconnected for an unbind, so the flags are cleared here.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Pending progress ticks are removed from both views the updater may have posted on.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or hands the existing one the new playlist, then scrolls to
   * the saved listIndex and runs any pending auto play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
              new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114523));
    } else {
      PlaylistAdapter adapter =
              (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int layoutIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(layoutIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // Pending auto-play runs only when the player is stopped, or is paused on a different list.
      // It never interrupts playback of this list. The flags are cleared either way, so it is
      // tried at most once.
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Play if the player is stopped, or paused on a different list.
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        }
        else if (audioService.isPaused() && !sameList) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Play if the player is stopped, or paused on a different list.
        if (audioService.isStopped()) {
          playTrack(0);
        }
        else if (audioService.isPaused() && !sameList) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  // Hands the new playlist to the audio service, keeping its current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service already shares the activity's object nothing is matched; only a
        // different object of the same list has its current index carried over.
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only when it still points at the item being played.
          // Otherwise the item is looked up in the new list, first by identity and then by uri.
          // For example, a track that moved from index 4 to index 2 after a refresh keeps playing
          // as index 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Before Android M the permission is granted at install, so only M and later ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * False only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as having
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * trackIndex is the track chosen in the context menu. The write-settings screen is opened with
   * request code 50, which onActivityResult checks.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the write-settings screen for this app.
                    writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                    startActivityForResult(writeSettingsIntent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Requires mounted external storage, a valid index and an item that is not a live stream, then
   * starts SetRingtoneService with the item, the playlist folder and the type; each failure shows
   * a toast.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
    } else {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
          } else {
            // A ringtone needs a telephony device.
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                      .show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display string; any other type throws
   * IllegalArgumentException, and the callers here pass only the three types.
   */
  private String getRingtoneTypeName(int which) {
    int typeName = 0;
    switch (which) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + which);
    }
    return getString(typeName);
  }

  /**
   * Sets a playlist built with this screen's folder, id and modes as the manager's current list,
   * then asks the manager to expand it from the four resource arrays and save the result to the
   * JSON file; the spinner starts at once.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio114523_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = "Radio114523/radio_playlist_444400_278432_114523";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.id = getClass().getName();
    Radio114523_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio114523_track_files);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio114523_track_titles);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio114523_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio114523_track_types);

    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio114523_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Applies playlist manager results: a load or expansion replaces the playlist, resets repeat to
   * OFF, keeps shuffle, syncs the service and redraws; a failed load starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // serviceRunning is judged against the old list before playlist is replaced; a service
        // with no list also counts.
        boolean serviceRunning = false;
        if (audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceRunning = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio114523_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (serviceRunning) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlaylistActive()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.stop();
            }
          }
        }
      } else if ("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceRunning = false;
        if (audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceRunning = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio114523_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (serviceRunning) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops on an expansion result even when no playlist came back.
        stopRefreshAnimation();

      } else if ("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name the enum does not have.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_LOADING:
              break;
            // Only an expansion error needs the spinner stopped; loading and saving errors change
            // nothing here.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Updates the title, time and buttons only when the service plays this list. The title is set
   * only while the view is not cached, a position of -1 shows 0:00, and while playing a one-second
   * progress tick is scheduled.
   */
  private void refreshPlaybackUi() {
    if (audioService != null) {
      if (isPlaylistActive()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          String currentTime = "0:00";
          if (currentPosition != -1) {
            currentTime = TimeFormatter.format(currentPosition);
          }
          setTimeText(currentTime);
          if (audioService.isPlaying() && timeCurrentView != null) {
            // Removing before posting keeps at most one pending tick on this view.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }

  // Hands the playlist to the playlist manager and asks it to save it.
  private void savePlaylist() {
    final Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.action.SAVE",
            null,
            this,
            Radio114523_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio114523_playlist.json");
    // The playlist reaches the manager through this static setter, not the Intent, so it is set
    // before the service is started.
    Radio114523_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Asks the playlist manager to load the saved playlist.
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio114523.PlaylistManager.action.LOAD",
            null,
            this,
            Radio114523_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio114523_playlist.json");
    // Results come back as broadcasts handled by PlaylistManagerReceiver.
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Mirrors service broadcasts in the controls and ignores every one of them unless the service
   * plays this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only proceed if we have the same playlist as the audio service
      if (!isPlaylistActive()) {
        return;
      }

      if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
        int playerType = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
        // valueOf throws for a state name that is not a PlaybackState constant, and for a missing
        // extra.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the service's title and the pause button, starts the blinking time and
          // resets progress to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.start();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped resets the seek bar and time, shows play, restarts the blinker and clears the
          // title unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinker != null && timeCurrentView != null) {
              blinker.start();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing restarts the progress ticks through refreshPlaybackUi; Paused only swaps the
          // buttons and stops the blinker.
          case Playing:
            refreshPlaybackUi();
            updatePlayButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.start();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.stop();
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so they show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar when it has been found, and set the time text in both
        // branches.
        if (seekBar != null) {
          int trackTime = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          seekBar.setProgress(trackTime);
          setTimeText(TimeFormatter.format(trackTime));
        }
        else {
          int trackTime = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(trackTime));
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String currentTitle = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. With the service stopped and a real title still shown,
        // the title is cleared instead of showing the new text.
        if (currentTitle == null || currentTitle.length() == 0) {
          currentTitle = getString(R.string.no_track);
        }
        else if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          currentTitle = "";
        }
        setTrackTitle(currentTitle);
      } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes.
      } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reads the position, sets the seek bar and time, and reposts itself one second later on the
   * same view only while isPlaying holds, so the loop ends when playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int trackPosition = audioService.getPosition();
          String currentTime = "0:00";
          if (trackPosition != -1) {
            currentTime = TimeFormatter.format(trackPosition);
          }
          seekBar.setProgress(trackPosition);
          setTimeText(currentTime);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int trackPosition = audioService.getPosition();
          String currentTime = "0:00";
          if (trackPosition != -1) {
            currentTime = TimeFormatter.format(trackPosition);
          }
          setTimeText(currentTime);
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int colorAccent) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(colorAccent);
  }

  /**
   * With -1 the accent becomes the toolbar theme's primary color if a theme is set, else the
   * previous accent stays. tintColor starts as the accent and takes the theme's accent when a
   * theme exists, while the buttons, title and time all use accentColor.
   */
  private void applyToolbarColor(int colorAccent) {
    if (colorAccent == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        colorAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.accentColor = colorAccent;
      }
    } else {
      this.accentColor = colorAccent;
    }

    this.tintColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }
    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pause is shown and play hidden only when playing this list; in every other case play is shown
   * and pause hidden.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean show = isPlaying && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (!show) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // With no task running, nothing is cleared here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The info dialog is filled only while showingTrackInfo holds; after a restart it uses the
        // restored fields.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          String title = null;
          // An empty or null title shows the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          text.setText(title);
        }
        View container = null;
        TextView textView = null;

        // Each section's heading, divider and text are shown only for a non-empty value, else all
        // three are hidden. For example, a stream result blanks artist, album and year, so only
        // title, stream details and description can appear.
        container = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (container != null) {
            container.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }

        } else {
          if (container != null) {
            container.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        container = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (container != null) {
            container.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }

        } else {
          if (container != null) {
            container.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        container = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (container != null) {
            container.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }

        } else {
          if (container != null) {
            container.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        container = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (container != null) {
            container.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }

        } else {
          if (container != null) {
            container.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        container = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (container != null) {
            container.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the previous scroll position.
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (container != null) {
            container.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // The lookup starts when the progress dialog is prepared, so it runs again when the dialog
        // is re-shown after a restart with gettingTrackInfoItem restored.
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {

            // Skip the stream query for a URL that failed before.
            if (isNewFailedUrl(item.uri)) {
              gettingTrackInfoItem = item;
              // A null result records the uri as failed and still opens the dialog with the item's
              // own fields.
              StreamInfoTask.ItemListener streamListener = new StreamInfoTask.ItemListener() {
                @Override
                public void onError(String url, int code) {
                  // The failed URL is kept in onStreamInfo, which follows with a null result.
                }

                @Override
                public void onStreamInfo(StreamInfo streamInfo) {
                  if (streamInfo == null) {
                    lastFailedUrl = item.uri;
                  }
                  showTrackInfo(item, streamInfo);
                }
              };
              StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            }
            else {
              // A stream that failed before skips the query and shows an empty stream section.
              showTrackInfo(item, StreamInfo.emptyStreamInfo());
            }

          } else {
            gettingTrackInfoItem = item;
            // Tags for files and assets come through one callback that posts the dialog swap to
            // the main handler; a non-empty tag title replaces the item's title.
            TrackInfoCallback metadataListener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo trackInfo) {
                // The tags come in one TrackInfo; a failed lookup (null) leaves them all blank.
                final String title = trackInfo != null ? trackInfo.title : "";
                final String artist = trackInfo != null ? trackInfo.artist : "";
                final String album = trackInfo != null ? trackInfo.album : "";
                final String year = trackInfo != null ? trackInfo.year : "";
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };

            // Assets open from the playlist folder, or the default folder without a playlist, and
            // an empty folder uses the uri as the path. For example, folder "F" and uri "a.mp3"
            // open "F/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
              trackInfoTask = assetInfoTask;
              try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : "Radio114523/radio_playlist_444400_278432_114523";
                String filePath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
              } catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {
              // Items that are not assets are read from their uri by MetadataTask.
              MetadataTask metadataTask = new MetadataTask(metadataListener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to look up, the progress dialog is removed through the handler.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which value; dismissing by back
   * or outside touch goes to cancelHandler.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener handler,
                                    DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex,
                  RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex,
                  RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex,
                  RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    blinker.stop();
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

  /**
   * Background pass over the playlist that brings cache entries in line with files and playback,
   * and returns whether any entry changed so onPostExecute redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio114523 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
      boolean refreshAdapter = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean autoCacheAllowed = NetworkState.isDownloadAllowed();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean serviceRunning =
                  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the current track is AudioItem.empty().
          AudioItem currentTrack = serviceRunning
                  ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            // A cancel from onStop ends the loop at the next row.
            if (isCancelled()) {
              break;
            }
            AudioItem playItem = activity.playlist.getItem(i);
            if (playItem != null) {
              String sourcePath = playItem.uri;
              boolean isCurrentTrack = playItem.isSameAs(currentTrack);
              boolean isCached = activity.audioCacheService.hasItem(sourcePath);
              if (isCached) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
                // A pinned entry loses its flag when caching is not allowed, its file name is
                // empty or its file is missing.
                if (cacheItem.pinned) {
                  // Should we still have it cached?
                  final boolean shouldBeCached = autoCacheAllowed
                          && activity.audioCacheService != null
                          && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                  if (!shouldBeCached) {
                    activity.audioCacheService.setFlag(sourcePath, false);
                    refreshAdapter = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean shouldBeCached = autoCacheAllowed
                          && activity.audioCacheService != null
                          && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                  if (shouldBeCached) {
                    activity.audioCacheService.setFlag(sourcePath, true);
                  } else {
                    activity.audioCacheService.setState(sourcePath, CacheItem.CacheState.NONE);
                  }
                  refreshAdapter = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries are queued again while downloads are allowed; a PLAYING or
                // STREAMING entry on any row but the current one becomes STOPPED.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(playItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        && !(serviceRunning && isCurrentTrack)) {
                  activity.audioCacheService.setState(sourcePath, CacheItem.CacheState.STOPPED);
                  refreshAdapter = true;
                }
              }
              // The current row follows the service whether or not it is cached: STREAMING or
              // PLAYING while playing, PAUSED when paused.
              if (serviceRunning && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(sourcePath, CacheItem.CacheState.STREAMING);
                    refreshAdapter = true;
                  }
                  else {
                    activity.audioCacheService.setState(sourcePath, CacheItem.CacheState.PLAYING);
                    refreshAdapter = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(sourcePath, CacheItem.CacheState.PAUSED);
                  refreshAdapter = true;
                }
              }
            }
          }
        } else {
          // No audio service, so only the cache entries are checked.
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem sourceItem = activity.playlist.getItem(i);
            if (sourceItem != null) {
              String sourcePath = sourceItem.uri;
              if (activity.audioCacheService.hasItem(sourcePath)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourcePath);
                if (cacheItem.pinned) {
                  // Should we still have it cached?
                  final boolean shouldBeCached = autoCacheAllowed
                          && activity.audioCacheService != null
                          && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                  if (!shouldBeCached) {
                    activity.audioCacheService.setFlag(sourcePath, false);
                    refreshAdapter = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean shouldBeCached = autoCacheAllowed
                          && activity.audioCacheService != null
                          && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                          && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                  if (shouldBeCached) {
                    activity.audioCacheService.setFlag(sourcePath, true);
                  } else {
                    activity.audioCacheService.setState(sourcePath, CacheItem.CacheState.NONE);
                  }
                  refreshAdapter = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return refreshAdapter;
    }

    @Override
    protected final void onPostExecute(final Boolean refreshAdapter) {
      // A cancelled task leaves the rows as they are.
      if (!isCancelled() && refreshAdapter) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

}
