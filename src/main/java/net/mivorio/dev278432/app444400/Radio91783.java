/*
 * Runs a radio playlist screen that plays tracks through a bound audio service and keeps the track
 * list, play/pause buttons, time label and seek bar in step with that service. On start it binds
 * the audio service and an audio cache service and registers local receivers for playback,
 * ringtone and playlist-manager broadcasts; on stop it undoes all of these. The playlist either
 * comes from a playlist-manager service, which loads a saved JSON file or expands resource arrays
 * when no saved file loads, or it is built straight from resource arrays in onCreate. Many
 * controls first check isSamePlaylist between the activity's playlist and the service's, and
 * either command the service or only move the local cursor. A launch auto-play request is carried
 * out by whichever of onServiceConnected and refreshPlaylistAdapter first finds both a playlist
 * and a service.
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

public class Radio91783 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enableFlag = true;

  /**
   * Static, so every instance of this screen shares one checker; it is read only by
   * isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Last non -1 background colour from onToolbarSwatchReady, painted on the player controls
   * layout.
   */
  private int controlsBackgroundColor;

  /**
   * Last text passed to setStatusText. It is saved under "StatusText" across recreation and
   * compared with the no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;

  /**
   * True only on a fresh launch that did not come from the notification; cleared once
   * onServiceConnected or refreshPlaylistAdapter has decided whether to start playback.
   */
  private boolean autoPlayPending;
  private boolean retainedConfig;
  /**
   * Whether the playlist is managed by the playlist-manager service; it gates saving in onStop and
   * reloading in onRestart, and it is persisted across recreation.
   */
  private boolean playlistExpandable;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Deferred request to show the refresh spinner, set when startRefreshProgress runs before the
   * options menu exists; onCreateOptionsMenu acts on it once refreshItem is found.
   */
  private boolean progressActive;
  /**
   * Keeps the refresh entry in the options menu; set when the playlist is expandable and persisted
   * across recreation.
   */
  private boolean needRefresh;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh is
   * false.
   */
  private MenuItem refreshItem;

  // Pending permission request
  private int pendingRequestCode = -1;
  /**
   * -1 means no request is pending. pendingTrackIndex holds the playlist position of the track.
   */
  private int pendingTrackIndex = -1;

  /**
   * Result code for the system write-settings screen, matched in onActivityResult; 0x32 (50)
   * cannot collide with the permission request codes 1 to 3.
   */
  private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 0x32;

  /**
   * Receivers are registered on this manager in onStart and unregistered in onStop; each receiver
   * field is nulled after unregistering so the next onStart registers a fresh one.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Null until built or loaded. When the service already holds the same playlist, this field is
   * replaced by the service's instance, so the current index and modes are then shared with the
   * service.
   */
  private Playlist playlist;

  /**
   * Views are looked up lazily and cached. trackTitleView and seekBar are nulled in onStop, and
   * trackTitleView also in playTrack, so the next update finds them again and refreshes their
   * content.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;

  // Toast for transient messages
  private Toast toast = null;

  /**
   * ARGB colours used until applyToolbarColors derives them from the toolbar theme or swatch.
   */
  private int textColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;

  // Audio service stuff
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is issued, so onStart and playTrack do not bind a second time while the
   * connection callback is still pending; reset in onStop after unbinding.
   */
  private boolean serviceBindRequested = false;
  /**
   * Taken from the binder's serviceReference, which can yield null, so callers check it; nulled in
   * onDestroy.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * cacheBound tracks the cache connection for unbinding in onStop; cacheSyncTask, when present,
   * is cancelled there too.
   */
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;

  // Metadata stuff
  private View trackInfoView;
  /**
   * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and
   * saved and restored with the instance state, so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private TrackInfoLoader cacheTask;
  /**
   * Track whose info is being fetched. It is saved as a parcelable so that after recreation the
   * progress dialog's onPrepareDialog can restart the fetch; showTrackInfo and a cancelled
   * progress dialog clear it.
   */
  AudioItem pendingTrack;
  /**
   * Running background fetch of track info; cancelled by the progress dialog's cancel listener and
   * by onDestroy.
   */
  TrackInfoTask metadataLoader;
  /**
   * Compared with a track URI by isNewBadHtml and persisted under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is open; cleared by its OK button or cancel, and it decides
   * whether onSaveInstanceState records the dialog's scroll position.
   */
  boolean trackInfoShowing;

  // Settings
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareButton = true;

  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * Each timer tick alternates the time label between visible and invisible to mark a paused
   * track; stopBlinking leaves the label visible.
   */
  private boolean blinkVisible = false;
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Created when the activity is constructed, so posted runnables run on that thread's looper;
   * showTrackInfo and the asset-error path post through it before touching dialogs.
   */
  private final Handler uiHandler = new Handler();

  private int rotation = -1;
  /**
   * Track index from the "AutoPlayTrack" launch extra, read only on a fresh creation; -1 means no
   * specific track was requested.
   */
  private int autoPlayTrack = -1;

  /**
   * Set in onCreate from AppInfo.getAppNameResId and passed to AppInfo.getAppName when a share
   * message falls back to the app name.
   */
  int themeColor = -1;

  /**
   * On connect it refreshes the UI, reconciles the activity's playlist with the service's, and
   * then carries out a pending auto-play; the order matters because playTrack hands the reconciled
   * playlist to the service.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();

      serviceBound = true;

      // Runs before the playlist reconciliation, so the buttons reflect what the service was doing
      // at bind time.
      updatePlaybackUi();

      // Player UI might not show the correct state because of broadcast timing
      if (audioService != null && isPlayingPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // If the service holds the same non-empty playlist, the activity adopts the service's
      // instance so both share the current index. If the service holds none or an empty one, this
      // playlist is pushed to it. A different non-empty service playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(newPlaylist)) {
            playlist = newPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // After the playlist has been set on the audio service, play a track if
        // we have a request to do so, or auto play is pending.
        if (autoPlayTrack >= 0) {
          // A track starts only when the service is stopped, or paused on some other playlist, so
          // a service that is playing, or is paused on this playlist, is not interrupted; either
          // way the request is used up.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Polls the service position once per second while it plays, rescheduling itself on the seek bar
   * if one is cached and on the time label otherwise. A position of -1 is shown as "0:00", and the
   * chain ends as soon as the service is no longer playing.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Audio cache service connection
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;

      // On each connection the merge of "audio_cache.dat" is requested first, and then the service
      // is switched to this screen's own cache file.
      cacheService.requestMerge("audio_cache.dat");
      cacheService.switchCache("Radio91783_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // cacheService itself is not cleared here, so code that tests cacheService for null can
      // still reach the old reference after a disconnect.
      cacheTask = null;
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio91783_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Asks the playlist-manager service to load the saved JSON playlist, passing the largest age it
   * will accept. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * which PlaylistManagerReceiver handles.
   */
  private void startPlaylistLoad(long maxAgeMS) {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.action.LOAD",
        null, this, Radio91783_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91783_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    startService(intent);
  }

  /**
   * Clears the loader state at once, then on the handler's thread closes progress dialog 3, builds
   * the title and shoutcast texts, resets artist, album and year, and opens dialog 2.
   * onPrepareDialog then fills the dialog from these fields.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    // Clear item being loaded and task
    metadataLoader = null;
    pendingTrack = null;

    // Dismiss "Loading..." and instead show information we have gathered
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // StreamInfo.emptyStreamInfo() is compared by reference. For it, and for null, the
          // shoutcast text is set empty, so that section is hidden.
          if (streamInfo == null || streamInfo == StreamInfo.emptyStreamInfo()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String sep = System.getProperty("line.separator");
            // Example: item title "Station" with stream song title "Song" gives "Station", two
            // line separators, then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                item.title + sep + sep + streamInfo.getSongTitle() : item.title;
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate, all joined with the platform line separator.
            trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + sep +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                    streamInfo.uniqueListeners) + sep +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          trackInfoShowing = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Exactly one of play and pause is left visible. Pause shows only when the service is playing
   * and its playlist is this one; for example, if the service is playing another screen's
   * playlist, play stays visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Only show the pause button if the service is playing this activity's playlist
    boolean isPlayingPlayList = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingPlayList) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingPlayList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns false for a null value or one equal to lastBadHtml. onPrepareDialog uses it to decide
   * whether to query a live stream's server or show the empty stream info.
   */
  private boolean isNewBadHtml(String html) {
    // If HTML is different from last HTML we parsed, we should
    // try to parse it, even if it failed before.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * False with no bound cache service or a null or empty name; otherwise it checks that the file
   * exists at the path the cache service gives for that name.
   */
  private boolean cacheFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getCacheFilePath(fileName)).exists();
  }

  /**
   * Records the pending request first, because the dialog and permission callbacks read it later.
   * With permission already granted it calls setAsSound at once (1 ringtone, 2 notification, 3
   * alarm) and clears the request. Otherwise it shows a rationale or requests directly, and
   * onRequestPermissionsResult finishes the work using pendingTrackIndex.
   */
  private void checkStoragePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showRationaleDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both dialog buttons, so which tells them apart; any
                // outcome other than OK drops the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio91783.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    return;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        // Returning here leaves the pending request set for the dialog or the permission result to
        // finish.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    switch (requestCode) {
      case 1:
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Shows the rationale every time it is called; OK opens the system write-settings screen for
   * this package, and onActivityResult re-checks the permission and continues into
   * checkStoragePermission with the stored request.
   */
  private void requestWriteSettings(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    showRationaleDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                return;
              }
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * One listener handles both OK and Cancel; the cancel listener covers dismissal by back or
   * outside touch, where neither button fires.
   */
  private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Moves the playlist cursor even when no service is connected. Playback starts only if the
   * adapter has an item at pos and the service is connected: the playlist is handed over, a play
   * intent carries the index, and the service is bound if it is not already, otherwise the UI is
   * refreshed straight away.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(pos) : null;
    if (item != null && audioService != null) {
      // Send to audio service with details about playlist
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", pos);

      startService(intent);

      // Our local reference to the title is now invalid, so clear it.
      trackTitleView = null;

      // Bind to service if we aren't bound to it yet, otherwise just update UI
      if (!serviceBound) {
        serviceBindRequested = true;
        // The same play intent is used for the bind, so the connection callback runs the usual
        // reconciliation once binding completes.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Stores the text before updating the view, so it is kept for the instance state even when the
   * title view cannot be found.
   */
  private void setStatusText(String trackText) {
    statusText = trackText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackText);
    }
  }

  /**
   * Maps the three RingtoneManager types to their label strings and throws
   * IllegalArgumentException for any other value; the callers shown pass only those three.
   */
  private String getSoundTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * "Radio" lower-cased plus "_event" gives "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Fixed at OFF, and applied by PlaylistManagerReceiver to every loaded or expanded playlist, so
   * a repeat mode stored inside a saved playlist is replaced with OFF.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds an empty playlist carrying the folder, modes and id, stashes it in the manager's static
   * slot, and sends the resource-array ids for the manager to fill it. The manager saves the
   * result and replies with PLAYLIST_EXPANDED or an ERROR status; the refresh spinner started here
   * is stopped by either reply.
   */
  private void expandPlaylist() {
    // Service intent to expand playlist of files to playlist of asset resource items
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio91783_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio91783/radio_playlist_444400_278432_91783";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    // Keeps the current shuffle choice so a re-expanded playlist does not reset it.
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = this.getClass().getName();

    // Stash this playlist, so it doesn't need to travel inside the Intent
    Playlist currentPlaylist = builder.build();
    Radio91783_PlaylistManager.setCurrentPlaylist(currentPlaylist);

    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio91783_track_files);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio91783_track_titles);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio91783_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio91783_track_types);

    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91783_playlist.json");

    // Save playlist after expanding
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshProgress();
  }

  /**
   * Hands the playlist over through the manager's static slot rather than the intent and asks the
   * manager to write it to the same JSON file that startPlaylistLoad reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.action.SAVE", null,
        Radio91783.this, Radio91783_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91783_playlist.json");
    Radio91783_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls to
   * the row saved under "listIndex". It also carries out a pending auto-play when a service is
   * connected; without one, the flags stay set for onServiceConnected.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      int id = R.layout.audio_list_row_radio91783;
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, id));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the position within the recycler view so we don't lose our place
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int pos = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }

    // Play a requested track, or the first one if auto play is pending
    if (playlist != null && audioService != null) {
      // Example: autoPlayTrack 2 with a stopped service plays track 2, then autoPlayTrack becomes
      // -1 and autoPlayPending false.
      if (autoPlayTrack >= 0) {
        boolean isServicingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isServicingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          // No specific track and no pending auto-play: there is nothing to start, and the flag is
          // already false.
          return;
        }
        boolean isServicingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isServicingPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file, unlike the per-activity getPreferences file; shuffle and repeat
   * choices are stored here as enum names under "PLAYLIST_MODE" and "REPEAT_MODE".
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Takes the shuffle mode from the activity's playlist, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row (NO_POSITION, as for an empty list, is stored as 0) and,
   * when a playlist exists, its playback state name and current index. commit writes
   * synchronously, so refreshPlaylistAdapter reads the updated "listIndex" right after.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // Back up current list scroll position
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      pos = pos != RecyclerView.NO_POSITION ? pos : 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            int trackIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", trackIndex);
          }
          editor.commit();
        }
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // Settings.System.canWrite only exists from API 23, and below that no runtime grant is
    // involved.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      // Permission not needed before Marshmallow
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Used to hide the ringtone entry and refuse to set a ringtone. A missing TelephonyManager
   * counts as having a phone, and PHONE_TYPE_NONE counts as no phone.
   */
  private boolean hasTelephony() {
    boolean hasPhone;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      hasPhone = true;
    }
    return hasPhone;
  }

  /**
   * Does nothing unless the service is playing this activity's playlist. The title is written only
   * while trackTitleView is null, which is after onStop or playTrack cleared it. The poll is
   * removed before it is re-posted, so repeated calls keep a single one-second chain instead of
   * stacking several.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      if (isPlayingPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

          if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        } else {
          setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Without the menu item it only records the request, and onCreateOptionsMenu calls this again
   * once refreshItem exists.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressActive = false;
    } else {
      // Start it once the menu item exists
      progressActive = true;
    }
  }

  /**
   * Removing the action view restores the normal refresh icon; the deferred request is dropped as
   * well.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressActive = false;
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then shows position 0 and "0:00".
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Needs the time view as well as the timer, so the label is never left hidden after the timer
   * stops.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * When the service already holds a different object for the same playlist, its current track is
   * carried into newPlaylist, and the service state is copied. The service then receives
   * newPlaylist; a service holding a different playlist is left unchanged.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service playlist's index is trusted only if it points at the item the service is
          // actually playing; otherwise the item is searched for in newPlaylist, first as an item
          // and then by URI. Example: the service playlist index is 3 but the playing item is row
          // 5 of newPlaylist, so the index becomes 5.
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
          // An index of -1, or any index outside newPlaylist, leaves newPlaylist's own current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored, so nothing plays and no event is logged.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio91783");
  }

  /**
   * Handles only the return from the write-settings screen: once writing is allowed, the stored
   * request moves on to the storage permission step; if it is not allowed, the request is dropped.
   * Every result is still passed on to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Play, pause and stop are sent to the service as intents. Previous and next go to the service
   * only when it is playing this playlist; otherwise they move the local cursor and redraw the
   * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The playlist is handed over before the play intent, so the index in the intent refers to
        // this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Example: with the cursor on row 4 the service is asked to play index 4; with no playlist
        // it is asked for index 0.
        int requestedTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", requestedTrackIndex);
        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91783");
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
      // isPlayingPlaylist is true only with a connected service, so audioService is not null in
      // this branch.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else {
        // Move to previous track on playlist
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        // Move to next track on playlist
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat) {
      // A missing playlist is treated as OFF, so the first tap selects ONE_TRACK.
      switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

  /**
   * Sets the mode on both the activity's and the service's playlist, which can be the same object,
   * stores its name in the shared preferences, and shows the message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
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
   * Sets the repeat mode and displays a message for it
   *
   * @param repeatMode User-selected repeat mode
   * @param message    Message to display, or null for none
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service's repeat mode is set through its own method, while the local playlist field is
    // written directly.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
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

  /**
   * Whether the audio service is playing the playlist shown by this activity.
   */
  private boolean isPlayingPlaylist() {
    boolean isPlayingPlaylist = false;
    if (audioService != null && playlist != null) {
      // False when either the service or the playlist is missing.
      isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return isPlayingPlaylist;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist position and the group id selects the action, matching how
    // onCreateTrackMenu builds the items.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Group 6 stores the track and opens progress dialog 3; its onPrepareDialog then starts the
    // right metadata loader for that track.
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
          trackItem.type.isLiveStream();
          pendingTrack = trackItem;
          showDialog(3);
        }
      }
      return true;
    }

    Intent intent = null;
    switch (groupId) {
      // Groups 1 to 3 are ringtone, notification and alarm. With the feature enabled,
      // write-settings access is obtained first and storage permission second; with it disabled,
      // the switch breaks and the item is still reported as handled.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(1, position);
            return true;
          }
          requestWriteSettings(1, position);
          return true;
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(2, position);
            return true;
          }
          requestWriteSettings(2, position);
          return true;
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(3, position);
            return true;
          }
          requestWriteSettings(3, position);
          return true;
        }
        break;

      // The share text comes from buildNowPlayingText, with the app-name message used if it comes
      // back empty; problems are reported with a toast and no chooser is started.
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String titleAndUrl = buildNowPlayingText(selectedItem);
              String message = titleAndUrl.length() == 0 ?
                  getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : titleAndUrl;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Downloads a track and plays it when the download finishes. Live streams and tracks that
      // cannot be downloaded are skipped. The play intent, tagged with the playlist id, manager
      // prefix and title, is wrapped in a PendingIntent together with a load intent for the saved
      // playlist.
      case 11: {
        if (playlist == null) {
          return true;
        }

        AudioItem trackItem = playlist.getItem(position);
        if (trackItem == null) {
          return true;
        }
        if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
          return true;
        }

        // Each PendingIntent gets a fresh request code from IdGenerator, so one built for an
        // earlier download is not reused in place of this one.
        int playRequestCode = IdGenerator.next();

        Playlist currentList = playlist;
        String title = trackItem.title;
        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
            Radio91783.this, AudioService.class);
        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

        if (currentList != null) {
          playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentList.id);
        }

        String playlistPrefix = Radio91783_PlaylistManager.getPrefix();
        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
        }

        // A playlist load intent is used to reload the playlist
        String fileName = "Radio91783_playlist.json";
        Intent loadIntent = Radio91783_PlaylistManager.createLoadIntent(Radio91783.this, fileName);
        PendingIntent loadPendingIntent = PendingIntent.getService(Radio91783.this,
            IdGenerator.next(), loadIntent, 0);
        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // Started when the download completes
        PendingIntent playPendingIntent = PendingIntent.getService(Radio91783.this, playRequestCode, playIntent, 0);

        if (playPendingIntent == null) {
          Toast.makeText(Radio91783.this, R.string.error_unable_to_start_audio_service,
              Toast.LENGTH_LONG).show();
          return true;
        }
        // With the cache service bound, the download starts directly with the play PendingIntent;
        // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to the
        // service.
        if (cacheService != null) {
          cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
        } else {
          Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
          downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
          downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", playPendingIntent);
          startService(downloadIntent);
        }
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91783");
        return true;
      }

      // Queues a download with no auto-play, under the same track checks as group 11, sent
      // directly or by intent.
      case 12:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem == null) {
            return true;
          }
          if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
            return true;
          }
          if (cacheService != null) {
            cacheService.queueDownload(trackItem.uri);
          } else {
            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        return true;

      // Cancelling needs a bound cache service; without one the request is silently handled.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem == null) {
            return true;
          }
          cacheService.cancelDownload(trackItem.uri);
        }
        return true;

      // Both groups play the track just as a tap on its row does.
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91783");
        return true;

      // Pause is sent only when the service is on this playlist and the chosen row is its current
      // track, so pausing another row does nothing.
      case 16:
        if (audioService != null && playlist != null) {
          boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          if (canPause) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;

      // Stop uses the same rule as pause: this playlist and the current row only.
      case 17:
        if (audioService != null && playlist != null) {
          boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          if (canStop) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;

      case 18:
        if (audioService != null && playlist != null) {
          boolean deleted = false;
          boolean canDelete = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          // When this list is playing, the service's player is stopped before the cache entry's
          // progress is reset to 0.
          if (canDelete) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(position), 0);
            }
            deleted = true;
          } else if (cacheService != null) {
            // Reset the entry's progress in the cache
            cacheService.updateProgress(playlist.getUri(position), 0);
            deleted = true;
          }
          // The list is redrawn only when a cache entry was reset, so the row drops its progress.
          if (deleted) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      // Removes the cached file for the track, directly when the cache service is bound and
      // otherwise by a DELETE intent.
      case 19:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem == null) {
            return true;
          }
          if (cacheService != null) {
            cacheService.deleteCache(trackItem.uri);
          } else {
            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", trackItem.uri);
            startService(intent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }

    // Reached when a feature flag was off or sharing failed; the item still counts as handled.
    return true;
  }

  /**
   * Dialog 2 inflates a fresh info view each time it is created and keeps it in trackInfoView for
   * onPrepareDialog; OK and cancel both clear trackInfoShowing. Dialog 3 is the loading spinner,
   * and its cancel stops the loader and removes the dialog so the next showDialog(3) builds it
   * again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                trackInfoShowing = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                trackInfoShowing = false;
              }
            }).create();

      case 3: // Progress while loading track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (metadataLoader != null) {
              metadataLoader.cancel(true);
              metadataLoader = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Each entry's item id is the row position and its group id is the action, which
   * onContextItemSelected decodes. Invalid positions get an empty menu, and the ringtone entry
   * also needs a phone.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing this activity's playlist, so updates
   * meant for another screen's playlist never touch these controls. After any state change the
   * list is redrawn, so rows follow the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the service's text and the pause button, and holds the position at 0
          // until real positions arrive.
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();

            // Put at 0 until the position is known
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // Stopped resets the progress and blanks the title, except when the title already shows
          // the no_track string.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and blinks the time label.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        } else {
          int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }

      } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
        if (trackText == null || trackText.length() == 0) {
          trackText = getString(R.string.no_track);
        } else {
          // When stopped, clear the display instead of showing the text
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackText = "";
          }
        }

        setStatusText(trackText);
      } else if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action) &&
          "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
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
   * Handles playlist-manager replies: a loaded playlist is adopted, synced to the service, shown
   * and saved; no saved playlist starts an expansion; an expanded one is adopted and shown; an
   * expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Update the service's playlist too if it has none or plays this one
        boolean isAutoPlayByService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode newPlaylistRepeatMode = getRepeatMode();
        Playlist.ShuffleMode newPlaylistShuffleMode = getShuffleMode();

        // This local shadows the field, so every write goes through Radio91783.this.
        Playlist playlist = Radio91783_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Radio91783.this.playlist = playlist;
          Radio91783.this.playlist.repeatMode = newPlaylistRepeatMode;
          Radio91783.this.playlist.shuffleMode = newPlaylistShuffleMode;
          // Syncing before refreshPlaylistAdapter lets the auto-play check there compare against
          // the service's updated playlist.
          syncServicePlaylist(Radio91783.this.playlist);
          refreshPlaylistAdapter();
          savePlaylist();

          if (isAutoPlayByService) {
            audioService.setPlaylist(Radio91783.this.playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          // Player UI might not show the correct state because of broadcast timing
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist, expand the seed playlist
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same order as the loaded branch. This branch does not save, since expandPlaylist asked
        // the manager to save after expanding, and it stops the spinner even when no playlist came
        // back.
        boolean isAutoPlayByService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode newPlaylistRepeatMode = getRepeatMode();
        Playlist.ShuffleMode newPlaylistShuffleMode = getShuffleMode();

        // The playlist manager hands over the playlist instead of a copy
        Playlist playlist = Radio91783_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Radio91783.this.playlist = playlist;
          Radio91783.this.playlist.repeatMode = newPlaylistRepeatMode;
          Radio91783.this.playlist.shuffleMode = newPlaylistShuffleMode;
          syncServicePlaylist(Radio91783.this.playlist);
          refreshPlaylistAdapter();

          if (isAutoPlayByService) {
            audioService.setPlaylist(Radio91783.this.playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
      } else if (!"net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action) &&
          "net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING changes anything, stopping the spinner started by expandPlaylist;
          // saving and loading errors are ignored.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Compares the cache entry of each track in the owner's playlist with wifi state, file presence
   * and playback state in the background, and returns whether any entry changed. onPostExecute
   * redraws the list only for a change and a task that was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio91783 owner;

    @Override
    protected Object doInBackground(Object[] objects) {
      Playlist playlist = owner.playlist;
      boolean modified = false;
      if (playlist != null && owner.cacheService != null) {
        boolean wifiConnected = NetworkState.isWifi();
        boolean mobileAllowed = NetworkState.isDownloadAllowed();

        // With the audio service connected it also matches playing states; the else branch only
        // checks pinning against wifi and files.
        if (owner.audioService != null) {
          // Which track might be currently playing
          boolean isServicingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is on another playlist, an empty item stands in as the current track,
          // so no row counts as playing.
          AudioItem currentTrack = isServicingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String playlistLocation = item.uri;
              boolean isPlayingThis = item.isSameAs(currentTrack);
              if (owner.cacheService.hasItem(playlistLocation)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(playlistLocation);
                // A pinned entry is unpinned unless wifi is connected and its file still exists.
                if (cacheItem.pinned) {
                  // The cached file is gone, so drop the flag
                  if (!(wifiConnected && owner.cacheFileExists(cacheItem.fileName))) {
                    owner.cacheService.setFlag(playlistLocation, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifiConnected && owner.cacheFileExists(cacheItem.fileName)) {
                    owner.cacheService.setFlag(playlistLocation, true);
                  } else {
                    owner.cacheService.setState(playlistLocation, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads start only while downloads are allowed. Live and
                // non-downloadable items stay queued.
                if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.cacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                    (!isServicingPlaylist || !isPlayingThis)) {
                  // No longer being played
                  owner.cacheService.setState(playlistLocation, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // Mirror the playback state of the current track
              if (isServicingPlaylist && isPlayingThis) {
                if (owner.audioService.isPlaying()) {
                  CacheItem.CacheState state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                      CacheItem.CacheState.PLAYING;
                  owner.cacheService.setState(playlistLocation, state);
                  modified = true;
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setState(playlistLocation, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String location = item.uri;
              if (owner.cacheService.hasItem(location)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(location);
                if (cacheItem.pinned) {
                  if (wifiConnected && owner.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  owner.cacheService.setFlag(location, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifiConnected && owner.cacheFileExists(cacheItem.fileName)) {
                    owner.cacheService.setFlag(location, true);
                  } else {
                    owner.cacheService.setState(location, CacheItem.CacheState.NONE);
                  }
                }
                modified = true;
              }
            }
          }
        }
      }

      return new Boolean(modified);
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * The result is boxed as a Boolean by doInBackground, so the cast is safe to unbox here.
     */
    @Override
    protected void onPostExecute(Object object) {
      Boolean modified = (Boolean) object;
      if (!isCancelled() && modified && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Empty or null messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(Radio91783.this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Looks the time view up again if it is not cached yet.
   */
  private void setTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * A foreground of -1 takes the primary colour of the toolbar theme, and if no theme style
   * resolves, the current textColor is kept. The tint becomes the theme's accent colour, with
   * textColor as its fallback. textColor is then applied to the play, pause and stop icons and to
   * the title and time texts.
   */
  private void applyToolbarColors(int foregroundColor) {
    if (foregroundColor == -1) {
      int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
        this.textColor = foregroundColor;
      }
    } else {
      this.textColor = foregroundColor;
    }
    this.tintColor = this.textColor;
    int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), this.textColor);
    }

    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(this.textColor);
    }
    TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentTextView != null) {
      timeCurrentTextView.setTextColor(this.textColor);
    }
    ImageView stopImageView = (ImageView) findViewById(R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Refuses when external storage is not mounted, the playlist or row is missing, or the track is
   * a live stream. It starts SetRingtoneService with the item, folder and type. A ringtone needs a
   * phone, while notification and alarm sounds do not: for example, a notification sound on a
   * device with no phone is still sent.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem != null) {
          // Disallow live streams
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Radio91783.this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

          } else {
            // Ringtones need a phone, other sounds are fine without one
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(Radio91783.this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(Radio91783.this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(Radio91783.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio91783.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio91783.this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, reads the launch
   * extras, and either starts a playlist load or builds the playlist from resources. Broadcast
   * results are received only after onStart registers the receivers.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio91783_activity_title);

    // Inflate the player controls
    ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsViewStub != null) {
      // The controls stub is inflated before the buttons are looked up, since play, pause and stop
      // live in the inflated layout; NO_ID lets the inflated root keep its own id.
      controlsViewStub.setLayoutResource(R.layout.radio_controls);
      controlsViewStub.setInflatedId(View.NO_ID);
      View root = controlsViewStub.inflate();
      if (root == null) {
        controlsViewStub.setVisibility(View.GONE);
      }
    }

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
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getAppNameResId(this);
    }

    boolean showShowInfo = false;
    if (savedInstanceState != null) {
      // Track info should come back if the dialog was open or a fetch was still pending.
      showShowInfo = trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        showShowInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Only a fresh creation honours the extra, so recreating the activity does not replay the
      // requested track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto play unless restoring state or coming from the notification
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager is not already loading, an expandable playlist is loaded from the saved file
    // and a plain one is built from the resource arrays and shown at once. If a load is already in
    // progress, its reply will arrive through the receiver, so only the menu flags and spinner are
    // restored here.
    if (!Radio91783_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio91783_track_types,
          R.array.Radio91783_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Load the saved playlist, accepting it if less than a day old
        startPlaylistLoad(!trackInfoShowing && !showShowInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio91783/radio_playlist_444400_278432_91783";
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio91783_track_files,
            R.array.Radio91783_track_titles,
            R.array.Radio91783_track_descriptions,
            R.array.Radio91783_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91783_track_types,
            R.array.Radio91783_track_files);
      }

      if (Radio91783_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Let the volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Colours come from the theme until onToolbarSwatchReady passes actual swatch colours.
    applyToolbarColors(-1);
  }

  /**
   * For dialog 2 it writes the title and shows each section only when its text is non-empty. For
   * dialog 3 it starts the loader that fits pendingTrack: the stream server for live streams, an
   * asset descriptor for bundled files, and a remote metadata fetch for the rest.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        if (trackInfoShowing && trackInfoView != null) {
          TextView itemView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (itemView != null) {
            String title;
            // An empty or missing title shows the track_has_no_title string instead.
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              title = getString(R.string.track_has_no_title);
            } else {
              title = trackInfoTitle;
            }
            itemView.setText(title);
          }

          // Hide artist if nothing to display there
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (itemView != null) {
              itemView.setText(trackInfoArtist);
              itemView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (itemView != null) {
              itemView.setVisibility(View.GONE);
            }
          }

          // Hide album if nothing to display there
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (itemView != null) {
              itemView.setText(trackInfoAlbum);
              itemView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (itemView != null) {
              itemView.setVisibility(View.GONE);
            }
          }

          // Hide year if nothing to display there
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (itemView != null) {
              itemView.setText(trackInfoYear);
              itemView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (itemView != null) {
              itemView.setVisibility(View.GONE);
            }
          }

          // Hide shoutcast if nothing to display
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (itemView != null) {
              itemView.setText(trackInfoShoutcast);
              itemView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (itemView != null) {
              itemView.setVisibility(View.GONE);
            }
          }

          // Hide description if nothing to display there
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (itemView != null) {
              itemView.setText(trackInfoDescription);
              itemView.setVisibility(View.VISIBLE);

              // Restore the saved scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting waits until the dialog has been laid out, since a scroll done before
                // layout has no effect.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (itemView != null) {
              itemView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

      case 3: {
        final AudioItem trackItem = pendingTrack;
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            // Live streams get their info from the stream server
            if (isNewBadHtml(trackItem.uri)) {
              pendingTrack = trackItem;
              StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio91783StreamInfoListener(this, trackItem));
              metadataLoader = shoutcastTask;
              shoutcastTask.execute(new String[]{trackItem.uri});
              return;
            }
            showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
            return;
          }

          pendingTrack = trackItem;
          TrackInfoCallback listener = new Radio91783TrackInfoListener(this, trackItem);
          if (trackItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            metadataLoader = assetTask;
            try {
              String fileName = trackItem.uri;
              String folder = playlist != null ? playlist.folder : "Radio91783/radio_playlist_444400_278432_91783";
              // Example: folder "F" and URI "a.mp3" open "F/a.mp3"; a null or empty folder opens
              // "a.mp3" as it is.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              metadataLoader = null;
              pendingTrack = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
                  }
                });
              }
              return;
            }
          }
          MetadataTask remoteTask = new MetadataTask(listener);
          metadataLoader = remoteTask;
          remoteTask.execute(new String[]{trackItem.uri});
          return;
        }
        // With no pending track, as after recreation with nothing to fetch, the spinner is simply
        // removed.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
      break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareButton) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // A spinner requested before the menu existed is shown now that refreshItem has been found.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The banner is attached again once delayed ads are ready.
    AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh: {
        // The list position is saved before re-expanding, so refreshPlaylistAdapter scrolls back
        // to the same row when the new playlist arrives.
        savePlaybackState();

        // Re-expand the playlist
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio91783");
        handled = true;
        break;
      }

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

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      // Prefers the service's now-playing text plus the item's URI when it is shareable, then the
      // playlist's current item, and finally the app-name message. Example: now-playing "T" and a
      // shareable URI "u" give the listening_to text for "T", then " u".
      case R.id.share: {
        String messageToShare = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            messageToShare = getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (messageToShare.length() > 0) {
              messageToShare += " ";
            }
            messageToShare += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          messageToShare = buildNowPlayingText(playlist.getCurrentItem());
        }
        String textToPost = messageToShare.length() == 0 ?
            getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : messageToShare;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, textToPost);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        handled = false;
    }

    // Items not handled here go to the superclass.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The fetch is cancelled before the activity goes away, the blink timer is stopped, and the
   * service reference is dropped.
   */
  @Override
  protected void onDestroy() {
    if (metadataLoader != null) {
      // Cancel any pending load
      metadataLoader.cancel(true);
      metadataLoader = null;
    }
    pendingTrack = null;
    blinkTimer.stop();

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    // Binding is skipped while a bind is already pending; the cache service is bound whenever it
    // is not connected.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only if onStop has cleared it, so restarting never
    // registers a second copy.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio91783.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Fills the controls from a service that may already be connected; a fresh bind refreshes them
    // again in onServiceConnected.
    updatePlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Writes the keys onCreate restores; the scroll offset is read from the live view only while the
   * info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
      // Preserve the scroll position of the track info
      View scollView = trackInfoView.findViewById(R.id.scrollview);
      if (scollView != null) {
        trackInfoScrollY = scollView.getScrollY();

        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Appends album, artist and year in parentheses, skipping empty parts, then a space and the URI
   * if the item is shareable; an item without a title uses just its URI. The result is wrapped in
   * the listening_to string. Example: title "Song", empty album, artist "A", year "1999" gives
   * "Song (A, 1999)".
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        // Check validity of optional album, artist and year
        boolean albumIsValid = false;
        boolean artistIsValid = false;
        boolean yearIsValid = false;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        if (album != null && album.length() > 0) {
          albumIsValid = true;
        }
        if (artist != null && artist.length() > 0) {
          artistIsValid = true;
        }
        if (year != null && year.length() > 0) {
          yearIsValid = true;
        }

        if (albumIsValid || artistIsValid || yearIsValid) {
          title += " (";
          if (albumIsValid) {
            title += album;

            if (artistIsValid) {
              title += ", " + artist;
            }

            if (yearIsValid) {
              title += ", " + year;
            }

          } else {
            if (artistIsValid) {
              title += artist;

              if (yearIsValid) {
                title += ", " + year;
              }

            } else {
              if (yearIsValid) {
                title += year;
              }
            }
          }
          title += ")";
        }

        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        text = title;
      } else {
        // No title, use the URL
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, and unregisters the receivers. It also stops the one-second poll and clears the
   * cached title and seek bar so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio91783_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunnable);
    }
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position and playback state each time the screen leaves the foreground.
    savePlaybackState();

    retainedConfig = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * After a restart an expandable playlist is refreshed: an EXPANDED status expands again, while
   * SAVED reloads the file and accepts it up to a day old. Any other status leaves the playlist as
   * it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus playlistStatus = Radio91783_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Accept a saved playlist up to one day old
        startPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Codes 1 to 3 set the sound for the row stored in pendingTrackIndex when the first result is a
   * grant; any other code goes to the superclass. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // The position comes from pendingTrackIndex, stored when the request started.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls colour unchanged; the foreground goes to
    // applyToolbarColors, where -1 means to use the theme.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

}
