/*
 * Runs a radio playlist screen that shows a Playlist of tracks in a RecyclerView and drives a
 * bound AudioService by sending it play, pause, stop, previous and next intents. In onCreate the
 * playlist is either built at once from resource arrays or requested from
 * Radio262792_PlaylistManager, whose LOADED and EXPANDED broadcasts later install it through
 * syncServicePlaylist and updateList. onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them again.
 * Service broadcasts update the title, time text, play/pause buttons and blink timer, but only
 * while the service holds this same playlist. Track context menu items open an info dialog fed by
 * background lookups, set ringtone, notification or alarm sounds after a two-step permission
 * chain, share a track, or download, cancel or delete its cached copy.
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

public class Radio262792 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Name under which the playlist manager loads and saves this screen's playlist; the same name
   * goes with every LOAD, SAVE and EXPAND request and into the load intent built for
   * download-then-play, so all of them refer to one stored file.
   */
  private static final String PLAYLIST_FILENAME = "Radio262792_playlist.json";

  /**
   * Ids for the managed dialogs: onCreateDialog builds each one once, onPrepareDialog refills it
   * every time it is shown, and removeDialog discards it so the next showDialog builds it again.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Codes 1 to 3 double as the runtime permission request codes, so onRequestPermissionsResult can
   * map them back to a RingtoneManager type; code 50 marks the return from the system
   * write-settings screen in onActivityResult.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_PERMISSION = 50;

  /**
   * Shared by every instance of this screen, since it is static; isParentReachable asks it whether
   * the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions use it to
   * name the app when there is no track text to share.
   */
  int appIndex = -1;

  private static boolean sEnabled = true;

  /**
   * Overwritten from PodcastPreferences in each onStart, so the initial value only holds before
   * the first start.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Playlist playlist;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;
  private CacheSyncTask cacheSyncTask;
  private TrackInfoLoader trackInfoLoader;
  private TextView trackTitle;
  private String statusText;
  /**
   * Both are -1 when no ringtone-type request is pending. They are set before any permission
   * prompt and cleared on every denial, cancel or completion, so a later grant or settings return
   * acts on the track that was chosen before the prompt.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView timeCurrent;
  private Toast toast = null;
  /**
   * Starting colors that stand until applyToolbarColor replaces them with theme or swatch colors.
   */
  private int textColor = -536870913;
  private int accentColor = -536870913;
  private int swatchColor;
  /**
   * Display rotation read once in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack extra on a fresh start, -1 otherwise. It is used once, by
   * updateList or onServiceConnected, whichever first sees both a playlist and a service, and is
   * reset to -1 right after.
   */
  private int autoPlayTrack = -1;
  /**
   * bindRequested keeps onStart and playTrack from issuing a second bind while one is in flight;
   * onStop resets both flags after unbinding.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private View trackInfoView;
  /**
   * State of the track info dialog, kept in fields so onPrepareDialog can fill the dialog from
   * them and onSaveInstanceState and onCreate can carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  /**
   * The running info lookup, if any; it is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared by showTrackInfo.
   */
  TrackInfoTask infoTask;
  /**
   * Compared against a live item's uri in isNewHtml; a match means no stream lookup is started and
   * empty stream info is shown instead. It is saved and restored under the key "LastBad7Html".
   * volatile makes a write from one thread visible to reads on another.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  /**
   * Binding callback for AudioService; on connect it shares the playlist with the service and
   * consumes any pending autoplay request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder; the null checks below allow for get() returning null.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioBound = true;
      // Refreshing before the playlist handshake below means the controls reflect whatever the
      // service is already playing when the screen comes back.
      refreshPlaybackUi();

      // When the service is paused on this playlist the blinking time display is stopped so the
      // time stays put.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
        }
      }

      // Playlist handshake: a service with no or an empty playlist gets this screen's list without
      // autoplay; a service already holding the same playlist by isSamePlaylist has its instance
      // adopted here and in the adapter, so both share one object and one current index; a
      // different list in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();
        if (playlist == null || playlist.size() == 0) {
          // There is no current playlist in the service - tell it to load (and not play) the selected one
          audioService.setPlaylist(Radio262792.this.playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          if (Radio262792.this.playlist.isSamePlaylist(playlist)) {
            Radio262792.this.playlist = playlist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Update the adapter to use the playlist from the service
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }
        // Computed after the possible adoption above, so it compares against the service's list as
        // it stands now.
        boolean isSamePlaylist = Radio262792.this.playlist.isSamePlaylist(audioService.getPlaylist());
        // A requested track plays only if the service is stopped, or paused on a different
        // playlist. Example: autoPlayTrack 2 with the service paused on another list plays track
        // 2; paused on this list, nothing plays. Either way the request is used up.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference itself is kept until onDestroy.
      audioBound = false;
    }
  };
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Binding callback for AudioCacheService; the service reference it stores is what the context
   * menu download actions and CacheSyncTask use when it is present.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;
      // On each connect a merge naming the shared cache file is requested first, then the service
      // switches to this screen's own cache file, in that order.
      audioCacheService.requestMerge("audio_cache.dat");
      audioCacheService.switchCache("Radio262792_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The loader is dropped together with the cache service it depended on.
      trackInfoLoader = null;
    }
  };
  private boolean blinkShown = false;
  /**
   * Each tick flips timeCurrent between visible and invisible; blinkShown holds the state to apply
   * next. The timer is started on Preparing, Stopped and Playing broadcasts and stopped on Paused,
   * on a paused service at connect or load, and in onDestroy.
   */
  private BlinkTimer blinkTimer =
      new BlinkTimer(new Runnable() {
        @Override
        public void run() {
          if (timeCurrent != null) {
            timeCurrent.setVisibility(blinkShown ? View.VISIBLE : View.INVISIBLE);
            blinkShown = !blinkShown;
          }
        }
      });

  /**
   * Created on the thread that builds the activity, so runnables posted to it run there;
   * showTrackInfo and onPrepareDialog post their dialog and toast work through it.
   */
  private final Handler handler = new Handler();
  /**
   * Progress tick: reads the service position, shows it on the seek bar and time text, and reposts
   * itself one second later only while the service is playing, so it stops by itself on pause or
   * stop. A position of -1 shows "0:00". It is queued on the seek bar when one exists, otherwise
   * on the time view.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrent.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Whether the resource arrays let the playlist manager load and expand this playlist; it decides
   * whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;

  /**
   * True on a fresh launch that did not come from the notification; it starts track 0 once
   * playlist and service are both ready.
   */
  private boolean autoPlayPending;
  /**
   * Set while the activity is being retained across a configuration change and reset in onPause.
   */
  private boolean retaining;
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner was wanted before the menu item existed;
   * onCreateOptionsMenu applies it once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; only expandable playlists set it.
   */
  private boolean needRefreshAction;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio262792_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Builds share text of the form title (artist, album, year) followed by the uri when the item is
   * shareable, then wraps it in listening_to. Example: title "Song", no artist, album "Live", year
   * "1999" gives "Song (Live, 1999)". With no title the uri alone is used; with no item, title or
   * uri an empty string is formatted into listening_to.
   */
  private String getListeningText(AudioItem audioItem) {
    String listening = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          // Combine artist/album/year in parentheses: (artist, album, year), (artist, album),
          // (artist, year), (artist)
          String trackInfo = " (";
          if (haveArtist) {
            trackInfo += artist;
            if (haveAlbum) {
              trackInfo += ", " + album;
            }
            if (haveYear) {
              trackInfo += ", " + year;
            }
          } else {
            if (haveAlbum) {
              trackInfo += album;
              if (haveYear) {
                trackInfo += ", " + year;
              }
            } else if (haveYear) {
              trackInfo += year;
            }
          }
          trackInfo += ")";
          if (trackInfo.length() > 0) {
            title += trackInfo;
          }
        }
        if (audioItem.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }
        listening = title;
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          listening = audioItem.uri;
        }
      }
    }
    listening = getString(R.string.listening_to, listening);
    return listening;
  }

  /**
   * Records the pending request, then checks the storage permission. When missing it shows a
   * rationale dialog or asks directly, using requestCode as the permission code so
   * onRequestPermissionsResult resumes the same action; when granted it sets the sound at once and
   * clears the pending state.
   */
  private void setWithPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    int permissionCheck =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // The dialog reads the pending field, which still holds requestCode unless another
                // request replaced it meanwhile.
                ActivityCompat.requestPermissions(Radio262792.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            onClickListener, onCancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
   * milliseconds. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the result,
   * PLAYLIST_NOT_LOADED falls back to expanding from resources.
   */
  private void loadPlaylist(long maxAge) {
    Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.action.LOAD",
        null, this, Radio262792_PlaylistManager.class);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; the
   * cancel listener covers back-press and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Runs when a stream lookup finishes. The work is posted to the main-thread handler: it removes
   * the progress dialog, then opens the info dialog. Artist, album and year are always cleared;
   * only the title, the stream details and the description are filled.
   */
  void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
    final AudioItem thisAudioItem = audioItem;
    final StreamInfo thisStreamInfo = streamInfo;
    // Cleared on the caller's thread, before the posted work runs, so a state save in between no
    // longer records a lookup in progress.
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String scString;
          // Only the shared emptyStreamInfo instance counts as empty, since it is compared by
          // identity. Example title: item "Station" with song title "Tune" gives "Station", two
          // line separators, then "Tune".
          if (thisStreamInfo != null && thisStreamInfo != StreamInfo.emptyStreamInfo()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = thisStreamInfo.getSongTitle().length() > 0
                ? thisAudioItem.title + sep + sep + thisStreamInfo.getSongTitle()
                : thisAudioItem.title;
            scString = getString(thisStreamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + sep + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(thisStreamInfo.currentListeners), Integer.valueOf(thisStreamInfo.uniqueListeners))
                + sep + getString(R.string.metadata_peak_listeners, Integer.valueOf(thisStreamInfo.peakListeners))
                + sep + getString(R.string.metadata_max_listeners, Integer.valueOf(thisStreamInfo.maxListeners))
                + sep + getString(R.string.metadata_bitrate, Integer.valueOf(thisStreamInfo.bitrate));
          } else {
            trackInfoTitle = thisAudioItem.title;
            scString = "";
          }
          trackInfoShoutcast = scString;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = thisAudioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(thisAudioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist, which may be the
   * same object, then saves it under PLAYLIST_MODE in the named preferences file; commit writes
   * synchronously. A toast is shown only for non-empty text.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The service receives the mode through its own setter rather than by writing its playlist
   * directly; the mode is also saved under REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service
   * holds this playlist, play otherwise. The buttons are looked up lazily because the views may
   * not exist on the first call.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null uri or for the uri remembered in lastBadHtml, true otherwise.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step of the settings chain: the positive button opens the system write-settings screen
   * for this package, and onActivityResult continues to setWithPermission for the storage
   * permission once writing is allowed. Negative or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
            startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        onClickListener, onCancelListener);
  }

  /**
   * A single Toast instance is created lazily and reused, with its text replaced on each call;
   * null or empty text shows nothing.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  // Keeps the service's playlist in step with a reloaded or expanded playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        // The service's list is prepared before it is compared and indexed below.
        Playlist.prepare();
        // When the service holds the very object this screen holds, its index is already right and
        // the lookups are skipped.
        if (audioServicePlaylist != playlist) {
          // A different playlist in the service is not touched at all: the method returns before
          // handing the new list over.
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if it points at the item the service is playing;
          // otherwise the playing item is looked up in the new list, first by item and then by
          // uri. Example: the service plays uri U whose old index was 4, and the rebuilt list has
          // U at 2, so the new current index is 2.
          int listPosition = audioServicePlaylist.getCurrentIndex();
          if (listPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(listPosition),
              audioService.getCurrentItem())) {
            // Look for the current track in the recreated playlist
            AudioItem audioPlayerItem = audioService.getCurrentItem();
            if (audioPlayerItem != null) {
              listPosition = newPlaylist.indexOf(audioPlayerItem);
              if (listPosition == -1) {
                listPosition = newPlaylist.indexOfUri(audioPlayerItem.uri);
              }
            } else {
              listPosition = -1;
            }
          }
          if (newPlaylist.isValidIndex(listPosition)) {
            newPlaylist.setCurrentIndex(listPosition);
          }
        }
        // The new list inherits the service's playback state before it replaces the old one; a
        // service with no playlist skips this and simply receives the new list.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * A value of -1 means no swatch color: the text color then comes from the toolbar theme's
   * primary color, and stays as it was if that theme attribute is missing. The accent color falls
   * back to the text color. The play, pause and stop icons and the title and time text are tinted
   * with the text color.
   */
  private void applyToolbarColor(int toolbarColor) {
    int themeResId;
    if (toolbarColor == -1) {
      themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        textColor = toolbarColor;
      }
    } else {
      textColor = toolbarColor;
    }

    accentColor = textColor;
    themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and for the ringtone type that the device has a phone; any
   * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and
   * the RingtoneManager type.
   */
  private void setRingtone(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
          } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String timeText) {
    if (timeCurrent == null) {
      timeCurrent = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(timeText);
    }
  }

  /**
   * Moves this playlist's current index even when nothing can play. Only when the adapter gives an
   * item and the service is known does the service get the playlist and a play intent with the
   * index; if not yet bound, the same intent is used to bind.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
      startService(intent);
      // Clear the list title - when updating later, refreshPlaybackUi() will set it to the track title
      trackTitle = null;
      if (!audioBound) {
        // Need to bind to the service
        bindRequested = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      } else {
        // Already bound - refresh the now playing display (which will update the title)
        refreshPlaybackUi();
      }
    }
  }

  /**
   * statusText keeps the last title shown, so it can be saved across recreation and checked
   * against no_track when playback stops.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitle == null) {
      trackTitle = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitle != null) {
      trackTitle.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
   */
  private String getRingtoneLabel(int type) {
    int stringId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  /**
   * Always returns "radio_event".
   */
  private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * Hands the manager a template playlist through its static setCurrentPlaylist before starting
   * EXPAND with the four resource array ids, so the manager fills that template; the result is
   * saved after expanding and arrives as PLAYLIST_EXPANDED or ERROR. The refresh spinner starts
   * here and stops when either arrives.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio262792_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio262792/radio_playlist_444400_278432_262792";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio262792_PlaylistManager.setCurrentPlaylist(builder.build());
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio262792_track_files);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio262792_track_titles);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio262792_track_descriptions);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio262792_track_types);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    updateRefreshMenu();
  }

  /**
   * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
   * position saved under listIndex in this activity's own preferences. It then consumes a pending
   * autoplay if the service is already known; otherwise onServiceConnected does it.
   */
  private void updateList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262792));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Auto-play this track
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // The requested track plays if the service is stopped, or if it is paused on a different
        // playlist. A pause on this same playlist is left alone. The request is used up either
        // way.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Named preferences file shared with other audio screens for shuffle and repeat modes, separate
   * from this activity's own getPreferences file that holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Takes the mode from this screen's playlist, then from the service, and falls back to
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
   * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * playback state and current index, with a synchronous commit.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * True whenever the service holds a playlist that isSamePlaylist matches with this one, whatever
   * its playback state.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below Android M writing system settings needs no grant, so this is always true there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a
   * phone.
   */
  private boolean isPhoneDevice() {
    boolean isPhone = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        isPhone = false;
      }
    }
    return isPhone;
  }

  /**
   * When the refresh item exists its action view becomes an indeterminate progress bar; otherwise
   * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void updateRefreshMenu() {
    boolean getItem = true;
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      getItem = false;
    }
    startProgressWhenReady = getItem;
  }

  /**
   * Clears both the visible spinner and any remembered request for one.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service holds this playlist. With a track it shows the position, or
   * "0:00" for -1, and while playing restarts the progress tick; removing it before posting keeps
   * one pending copy. The buttons follow the service's playing state.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitle == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrent != null) {
          timeCurrent.removeCallbacks(progressRunnable);
          timeCurrent.postDelayed(progressRunnable, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Publishes the playlist through the manager's static handoff before starting SAVE, since the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.action.SAVE",
        null, this, Radio262792_PlaylistManager.class);
    serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio262792_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  @Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio262792");
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_PERMISSION) {
      // Check whether the permission was granted when returning to this activity
      boolean canWrite = canWriteSettings();
      if (canWrite) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Local copy that can differ from the field: a restored lookup in progress also counts here,
    // to pick the load age below.
    boolean showingTrackInfo = false;
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio262792_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIndex == -1) {
      appIndex = AppInfo.getAppNameResId(this);
    }
    // Keys read here must match those written in onSaveInstanceState, including the "LastBad7Html"
    // spelling.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingTrackInfo = true;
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Autoplay requests apply only to a fresh start, so recreating the screen does not restart a
      // track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch from anything but the notification plays track 0 once ready unless a specific
    // track was requested.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    boolean resourcesValid;
    // While the manager is busy no new request is made; on a fresh start the expandable flags are
    // computed here, and the spinner shows if it is expanding.
    if (Radio262792_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        resourcesValid = Playlist.isExpandable(this,
            R.array.Radio262792_track_types, R.array.Radio262792_track_files);
        playlistExpandable = resourcesValid;
        needRefreshAction = resourcesValid;
      }
      if (Radio262792_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    } else if ((playlistExpandable = resourcesValid = Playlist.isExpandable(
        this, R.array.Radio262792_track_types, R.array.Radio262792_track_files))) {
      needRefreshAction = true;
      // Info dialog state forces a max age of 0; otherwise a saved playlist up to 86400000 ms,
      // which is 24 hours, is accepted.
      long maxAge = showingTrackInfo || trackInfoItem != null ?
          0L : 86400000L;
      loadPlaylist(maxAge);
    } else {
      // When isExpandable is false, the playlist is built here on the main thread and the list is
      // filled at once. No refresh action is enabled on this path.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = "Radio262792/radio_playlist_444400_278432_262792";
      Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio262792_track_files,
          R.array.Radio262792_track_titles, R.array.Radio262792_track_descriptions,
          R.array.Radio262792_track_types);
      resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      resourceBuilder.shuffleMode = getShuffleMode();
      resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
      resourceBuilder.id = getClass().getName();
      this.playlist = resourceBuilder.build();
      updateList();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks for theme colors until onToolbarSwatchReady supplies real ones.
    applyToolbarColor(-1);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventPrefix();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio262792");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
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
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // The progress dialog's onPrepareDialog reads trackInfoItem and starts the matching
          // lookup.
          trackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    boolean played = false;
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setWithPermission(REQUEST_RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setWithPermission(REQUEST_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setWithPermission(REQUEST_ALARM, trackIndex);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String listening = getListeningText(audioItem);
              if (listening.length() == 0) {
                // Falls back to naming the app when the track text is empty.
                listening = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
              }
              Intent share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, listening);
              startActivity(share);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Fresh request codes from IdGenerator give each PendingIntent its own identity, so a
            // second download-and-play does not replace the first.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            // The play intent carries the playlist id, the manager action prefix and a pending
            // load intent, so it can name and reload this playlist when it fires after the
            // download.
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                Radio262792_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
            }
            Intent loadIntent = Radio262792_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // The bound cache service is called directly; without it the same download starts
            // through a DOWNLOAD intent with autoplay on.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            played = true;
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(trackIndex);
        played = true;
        break;
      case 16:
        // Pause and stop act only when the chosen track is the current one in the service's
        // matching playlist.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        // Reset: the current track in the service is stopped and its saved progress set to 0; any
        // other track only has its progress reset, which needs the cache service. The list redraws
        // when either happened.
        if (audioService != null && playlist != null) {
          boolean updated = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
            }
            updated = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    if (played) {
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio262792");
    }
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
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

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshMenu();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    if (id == R.id.goto_current_track) {
      // This screen always reports that there is no current track.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    } else if (id == R.id.share) {
      String listening = "";
      if (audioService != null && audioService.hasTrack()) {
        String track = audioService.getNowPlayingText();
        if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
          listening = getString(R.string.listening_to, track);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isShareable()) {
          if (listening.length() > 0) {
            listening += " ";
          }
          listening += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        listening = getListeningText(playlist.getCurrentItem());
      }
      if (listening.length() == 0) {
        String name = AppInfo.getAppName(this, appIndex);
        listening = getString(R.string.listening_to, name);
      }
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, listening);
      startActivity(share);
      handled = true;
    } else if (id == R.id.refresh) {
      saveListPosition();
      expandPlaylist();
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio262792");
      handled = true;
    } else if (id == R.id.shuffle_mode_off) {
        // The shuffle items leave handled false, so the base class's result decides what is
        // returned for them.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.repeat_mode_off) {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
    } else if (id == R.id.repeat_mode_single) {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
    } else if (id == R.id.repeat_mode_all) {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
    }
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the scroll position and playback state for the next updateList.
    saveListPosition();
    retaining = false;
  }

  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        // Each time the progress dialog is prepared, a lookup for trackInfoItem starts: stream
        // info for live items, asset info for assets, metadata for other URLs. Stream info ends in
        // showTrackInfo, the tags in Radio262792TrackInfoLoadedCallback.
        final AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // Live items: a lookup starts only when the uri is not the remembered lastBadHtml;
            // otherwise empty stream info is shown at once.
            if (isNewHtml(audioItem.uri)) {
              trackInfoItem = audioItem;
              final StreamInfoTask.ItemListener callback = new Radio262792TrackInfoStreamListener(this, audioItem);
              StreamInfoTask finalTask = new StreamInfoTask(callback);
              infoTask = finalTask;
              finalTask.execute(new String[]{audioItem.uri});
            } else {
              showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
            }
          } else {
            trackInfoItem = audioItem;
            final TrackInfoCallback callback = new Radio262792TrackInfoLoadedCallback(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask finalTask = new AssetInfoTask(callback);
              infoTask = finalTask;
              try {
                // Asset files live under the playlist folder. Example: folder
                // "Radio262792/radio_playlist_444400_278432_262792" and uri "a.mp3" open
                // "Radio262792/radio_playlist_444400_278432_262792/a.mp3". Without a playlist that
                // same folder is used.
                String fileName = audioItem.uri;
                String folder = playlist != null ? playlist.folder : "Radio262792/radio_playlist_444400_278432_262792";
                if (folder != null && !"".equals(folder)) {
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                finalTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException ex) {
                ex.printStackTrace();
                infoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio262792.this,
                          getString(R.string.file_not_found, audioItem.uri),
                          Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              MetadataTask finalTask = new MetadataTask(callback);
              infoTask = finalTask;
              finalTask.execute(new String[]{audioItem.uri});
            }
          }
        } else {
          // With no item there is nothing to look up, so the progress dialog is removed through
          // the handler instead of inside this callback.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      case DIALOG_TRACK_INFO:
        // Each of the five sections shows its heading, line and text only when its text is
        // non-empty; for stream lookups artist, album and year stay hidden because showTrackInfo
        // clears them.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scroll =
                 (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posted to the ScrollView so the saved offset is applied after this pass,
                // restoring the position saved across recreation.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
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
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio262792_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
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
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Radio262792_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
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
    if (timeCurrent != null) {
      timeCurrent.removeCallbacks(progressRunnable);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunnable);
    }
    trackTitle = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColor(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
   * with repeat OFF and the previous shuffle mode, sync it into the service, refill the list and,
   * when the service had no list or a matching one, give it to the service; LOADED also saves it
   * back. NOT_LOADED falls back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist, before it is replaced below.
        boolean playing = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Radio262792_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Radio262792.this.playlist = playlist;
          Radio262792.this.playlist.repeatMode = repeatMode;
          Radio262792.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Radio262792.this.playlist);
          updateList();
          savePlaylist();
          if (playing) {
            audioService.setPlaylist(Radio262792.this.playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      } else if ("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist in the background
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Radio262792_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Radio262792.this.playlist = playlist;
          Radio262792.this.playlist.repeatMode = repeatMode;
          Radio262792.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Radio262792.this.playlist);
          updateList();
          if (playing) {
            audioService.setPlaylist(Radio262792.this.playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app444400.Radio262792.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise. Only
          // an expand error stops the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Applies service broadcasts, all ignored unless the service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Preparing:
            // Preparing a track
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              if (timeCurrent != null) {
                blinkTimer.start();
                timeCurrent.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              if (timeCurrent != null) {
                blinkTimer.start();
                timeCurrent.setVisibility(View.VISIBLE);
              }
            }
            // On stop the title is blanked unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null) {
              if (timeCurrent != null) {
                blinkTimer.start();
                timeCurrent.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so rows can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra shows 0:00.
          int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text arriving while the service is stopped and the
        // title is not no_track is blanked, matching what the Stopped state does.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that reconciles this playlist with the cache service's entries. The activity
   * field must be set before execute, since every step reads through it.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio262792 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled task or a pass with no changes leaves the list as it is.
      Boolean itemUpdated = (Boolean)result;
      if (!isCancelled() && itemUpdated) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // Each cached item is checked: a pinned entry stays pinned only when online and its file
      // exists, and a downloaded unpinned entry is pinned under the same test or reset to NONE.
      // Example: a pinned item while offline fails the test, is unpinned and marks the list
      // changed.
      boolean itemUpdated = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean online = NetworkState.isAvailable();
        boolean wifi = NetworkState.isWifi();
        if (activity.audioService != null) {
          boolean runningPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when the service is on another playlist, so isSameAs can
          // still be called for each item.
          AudioItem runningAudioItem = runningPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem thisItem = activity.playlist.getItem(i);
            if (thisItem == null) {
              continue;
            }

            String thisUrl = thisItem.uri;
            boolean isRunningItem = thisItem.isSameAs(runningAudioItem);

            boolean keepCached;
            if (activity.audioCacheService.hasItem(thisUrl)) {
              CacheItem thisEntry = activity.audioCacheService.getCacheItem(thisUrl);
              if (thisEntry.pinned) {
                keepCached =
                    online &&
                        activity.audioCacheService != null &&
                        thisEntry.fileName != null &&
                        thisEntry.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCacheFilePath(thisEntry.fileName)).exists();
                if (!keepCached) {
                  // Unpin an item that was going to be kept if it doesn't exist or if there isn't internet
                  activity.audioCacheService.setFlag(thisUrl, false);
                  itemUpdated = true;
                }
              } else {
                if (thisEntry.state == CacheItem.CacheState.DOWNLOADED) {
                  // Make sure the file still exists
                  keepCached =
                      online &&
                          activity.audioCacheService != null &&
                          thisEntry.fileName != null &&
                          thisEntry.fileName.length() > 0 &&
                          new File(activity.audioCacheService.getCacheFilePath(thisEntry.fileName)).exists();
                  if (keepCached) {
                    // File still exists, so keep it cached
                    activity.audioCacheService.setFlag(thisUrl, true);
                  } else {
                    // No longer need to keep this
                    activity.audioCacheService.setState(thisUrl, CacheItem.CacheState.NONE);
                  }
                  itemUpdated = true;
                }
              }
              // If queued, download if there's wifi (and is downloadable, not live)
              CacheItem.CacheState cacheState = thisEntry.state;
              // Queued entries download only on wifi and only for downloadable non-live items;
              // PLAYING or STREAMING entries that are not the running item become STOPPED.
              if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(thisItem.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem
                  .CacheState.STREAMING)
                  && (
                  !runningPlaylist || !isRunningItem
              )) {
                // A track other than the running one that was playing/streaming is changed to stopped
                activity.audioCacheService.setState(thisUrl, CacheItem.CacheState.STOPPED);
                itemUpdated = true;
              }
            }

            // If this is the current item in the currently selected playlist, make sure it's the
            // right state (playing, streaming, paused)
            if (runningPlaylist && isRunningItem) {
              // Running item state: playing and streaming gives STREAMING, playing gives PLAYING,
              // paused gives PAUSED; anything else maps to NONE and writes nothing.
              CacheItem.CacheState newState =
                  activity.audioService.isPlaying() ?
                      (activity.audioService.isStreaming() ?
                          CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                      activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED :
                          CacheItem.CacheState.NONE;
              if (newState != CacheItem.CacheState.NONE) {
                activity.audioCacheService.setState(thisUrl, newState);
                itemUpdated = true;
              }
            }
          }
        } else {
          // Without a service only the pin and downloaded checks run, and every cached item that
          // reaches the end of its branch counts as changed.
          final int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem thisItem = activity.playlist.getItem(i);
            if (thisItem == null) {
              continue;
            }

            String thisUrl = thisItem.uri;

            boolean keepCached;
            if (activity.audioCacheService.hasItem(thisUrl)) {
              CacheItem thisEntry = activity.audioCacheService.getCacheItem(thisUrl);
              if (thisEntry.pinned) {
                keepCached =
                    online &&
                        activity.audioCacheService != null &&
                        thisEntry.fileName != null &&
                        thisEntry.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCacheFilePath(thisEntry.fileName)).exists();
                if (keepCached) {
                  continue;
                }
                // Unpin an item that was going to be kept if it doesn't exist or if there isn't internet
                activity.audioCacheService.setFlag(thisUrl, false);
              } else {
                if (thisEntry.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                // Make sure the file still exists
                keepCached =
                    online &&
                        activity.audioCacheService != null &&
                        thisEntry.fileName != null &&
                        thisEntry.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCacheFilePath(thisEntry.fileName)).exists();
                if (keepCached) {
                  // File still exists, so keep it cached
                  activity.audioCacheService.setFlag(thisUrl, true);
                } else {
                  // No longer need to keep this
                  activity.audioCacheService.setState(thisUrl, CacheItem.CacheState.NONE);
                }
              }
              itemUpdated = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(itemUpdated);
    }
  }
}
