/*
 * Shows a playlist of audio tracks and live streams in a RecyclerView and forwards play, pause,
 * stop, next and previous to a bound audio service. The list is either built directly from
 * resource arrays or loaded, expanded and saved by a playlist manager service that reports back
 * through local broadcasts. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes both. Broadcasts from the manager swap in a new list and sync it
 * with the service, while service broadcasts update the title, time and buttons. Track menu
 * actions fetch info in background tasks, set system sounds behind permission prompts, share, or
 * manage cached downloads.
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

public class Radio87551 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * -1 means not yet resolved. onCreate fills it once from AppInfo, and it then supplies the app
   * name for the fallback share text.
   */
  int appNameRes = -1;
  /**
   * Static, so every instance of the activity shares one checker. isParentReachable asks it with
   * the "material" key.
   */
  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
  private Playlist playlist;
  protected RecyclerView recyclerView;
  /**
   * True when the resource arrays describe a list that the playlist manager must expand. It
   * decides whether onRestart reloads and onStop saves the list, and it survives recreation
   * through the saved bundle.
   */
  private boolean playlistExpandable;
  /**
   * Records that the refresh spinner was asked for before the options menu existed.
   * onCreateOptionsMenu starts the spinner when it sees this flag, and updateRefreshAnimation
   * clears the flag once the spinner is shown.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes the
   * item and drops its reference.
   */
  private boolean needRefreshAction;
  /**
   * True only on a fresh launch that did not come from a notification. Whichever of
   * updatePlaylistView or the service connection first sees both a list and a service plays track
   * 0, then clears the flag.
   */
  private boolean autoPlayOnLoad;
  /**
   * Uri of the last live stream whose status page could not be parsed. isNewHtml compares against
   * it so that page is not fetched again, and it is kept across recreation under the key
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * -1 means no request. The value is taken from the AutoPlayTrack launch extra only on first
   * creation, and it is reset to -1 once a bound service and a list are both present, whether or
   * not playback started.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * The sound request in flight: the menu group (1 ringtone, 2 notification, 3 alarm) and the
   * track it targets, both -1 when there is none. They outlive the permission prompts so the
   * result callbacks know what to set.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private MenuItem refreshMenuItem;
  private boolean retainingInstance;
  /**
   * Item whose info is being fetched while dialog 3 is up. It is non-null only while a fetch is
   * pending, and it is saved so onCreate can tell that a fetch was interrupted.
   */
  AudioItem trackInfoItem;
  /**
   * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  private LocalBroadcastManager localBroadcast;
  private View trackInfoView;
  /**
   * Contents of the track info dialog. They are kept in fields and in the saved bundle so
   * onPrepareDialog can refill the dialog after recreation. A null or empty field hides its
   * section.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  protected LinearLayoutManager layoutManager;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private static boolean enabled = true;
  private static final String ANALYTICS_TYPE = "Radio";
  /**
   * Last text passed to setTrackTitle. It is saved and restored, and it is compared with the
   * no-track text to decide whether a stop or a late now-playing broadcast blanks the title.
   */
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused for all mode messages, so a quick second toggle replaces the first message
   * instead of queuing behind it.
   */
  private Toast toast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int toolbarColor;

  /**
   * serviceBound is set by the connection callback. serviceBindRequested marks a bind already
   * asked for, so onStart does not bind a second time while the first is still pending. onStop
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean cacheBound;

  /**
   * Gates for the track context menu. With these starting values the ringtone, notification and
   * alarm entries are not added, while share is.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  /**
   * Looked up only when a Stopped broadcast arrives and dropped again in onStop. While it is null,
   * progress updates change only the time text.
   */
  private SeekBar seekBar;
  private boolean blinkVisible = false;
  /**
   * Created with the looper of the thread that constructs the activity, the main thread. Task
   * callbacks post their dialog and toast work through it.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private int lastDisplayRotation = -1;
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio87551_activity_title);
  }
  @Override
  public String[] getParentClassNamesArray() {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }
  /**
   * Delegates reachability to the shared static checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_TYPE;
  }
  @Override
  protected boolean isToolbarEnabled() {
    // Returns the static flag, which starts true and is not changed in this class.
    return (enabled);
  }
  @Override
  protected boolean isDetailActivity() {
    return (false);
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return (false);
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  /**
   * Builds the share text for one item. It takes the title, then in parentheses whichever of
   * album, artist and year are non-empty, comma separated, then the uri if the item is shareable.
   * Without a title only the uri is used. For example, title "Song", no album, artist "Band" and
   * year "1999", not shareable, gives "Song (Band, 1999)". The result is always wrapped in the
   * listening_to string.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      boolean hasTitle = (title != null && title.length() > 0);
      if (hasTitle) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Album leads when present, and artist and year follow it in that order. Without an album,
        // artist leads, and year alone stands by itself.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist)
              title += ", " + artist;
            if (hasYear)
              title += ", " + year;
          } else if (hasArtist) {
            title += artist;
            if (hasYear)
              title += ", " + year;
          } else if (hasYear)
            title += year;
          title += ")";
        }
        // The uri follows the title after a single space, so shared text reads as a description
        // followed by a link.
        if (item.isShareable()) {
          if (title.length() > 0)
            title += " ";
          title += item.uri;
        }
        nowPlayingText = title;
      } else {
        // A title-less item falls back to its uri. With neither a title nor a uri, the wrapped
        // text has an empty slot.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return (getString(R.string.listening_to, nowPlayingText));
  }
  /**
   * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
   * The type doubles as the permission request code, which lets onRequestPermissionsResult map
   * codes 1, 2 and 3 back to the three sound kinds. If the permission is missing, the pending
   * fields stay set for that callback. If it is held, the sound is set at once and the pending
   * fields are cleared.
   */
  private void setSoundWithPermission(int type, int trackIndex) {
    permissionRequestCode = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The rationale dialog passes this same listener for OK and Cancel. Only OK goes
                // on to the system prompt, and anything else drops the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored permissionRequestCode is used as the request code, so the result
                    // arrives with the same sound kind that was chosen.
                    ActivityCompat.requestPermissions(Radio87551.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
        // The callback method gets the result of the request.
      }
    } else {
      // Permission has already been granted
      switch(type) {
        // Types outside 1 to 3 set nothing, but the pending request is still cleared below.
        case 1:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Codes 1 to 3 are the sound kinds set by setSoundWithPermission. An empty result array, as
    // with a cancelled request, or a denial sets nothing, and the user must choose the menu entry
    // again.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Every branch clears the pending request, including codes handed to the superclass, so a
    // second result for the same request finds nothing to act on.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMilliseconds
   * as an extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, which sets the list or falls back to expanding.
   */
  private void loadPlaylistService(long maxAgeMilliseconds) {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.LOAD",
        null, Radio87551.this, Radio87551_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87551_playlist.json");
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // The same click listener serves OK and Cancel, so callers switch on the button id. Back or an
    // outside touch reaches the cancel listener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }
  /**
   * Final step of a live-stream info fetch. It clears the pending fetch fields at once, then on
   * the handler swaps the progress dialog 3 for the info dialog 2. The listener counts come from
   * the stream info unless it is null or the instance returned by emptyStreamInfo(), in which case
   * the status section stays empty and is hidden.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {

    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          if (info != null && info != StreamInfo.emptyStreamInfo()) {
            String lineSep = System.getProperty("line.separator");
              // A non-empty song title comes after the title, separated by a blank line.
              trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + lineSep + lineSep + info.getSongTitle()
                : item.title;
              // Five lines in order: online or offline, current and unique listeners, peak,
              // maximum and bitrate, joined with the platform line separator.
              trackInfoShoutcast = getString(info.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + lineSep + getString(R.string.metadata_current_listeners,
                  info.currentListeners, info.uniqueListeners)
                + lineSep + getString(R.string.metadata_peak_listeners,
                  info.peakListeners)
                + lineSep + getString(R.string.metadata_max_listeners,
                  info.maxListeners)
                + lineSep + getString(R.string.metadata_bitrate, info.bitrate)
              ;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // The live-stream path sets no artist, album or year, so onPrepareDialog hides those
          // three sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Fresh info always opens scrolled to the top. Only a dialog restored after recreation
          // uses a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
  }
  /**
   * True for a non-null uri that differs from the last uri whose status page failed to parse. A
   * null uri gives false, which makes onPrepareDialog skip the fetch and show the dialog without
   * stream status.
   */
  private boolean isNewHtml(String uri) {
    boolean result = (uri != null && !uri.equals(lastBadHtml));
    return (result);
  }
  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored. Otherwise the tapped row plays and a Play event is logged
    // under the Radio type.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent(ANALYTICS_TYPE, "Play", "Radio87551");
    }
  }
  /**
   * Each entry stores the row position as its item id and the action as its group id, which is how
   * onContextItemSelected decodes them. Track info is offered only when the item exists. Ringtone
   * also needs a phone radio, and the sound and share entries follow their allow flags. With no
   * list or an invalid position the menu stays empty.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneAllowed && hasTelephony())
        menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed)
        menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundAllowed)
        menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }
  /**
   * Reverses the encoding from onCreateTrackMenu: the item id is the track position and the group
   * id is the action. An id of -1 or an unknown group goes to the superclass. Every known group
   * returns true, even when its checks let nothing happen.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      int menuItemId = item.getGroupId();
      switch (menuItemId) {
        case MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(3);  // Pop up the "Getting track info" dialog
            }
          }
          break;
        case MENU_RINGTONE:
          if (ringtoneAllowed) {
            // Setting a system sound needs write-settings access here and storage write permission
            // inside setSoundWithPermission. Without the first, the user is sent to the system
            // screen, and onActivityResult resumes the request on return.
            if (canWriteSettings())
              setSoundWithPermission(MENU_RINGTONE, position);
            else
              requestWriteSettingsPermission(MENU_RINGTONE, position);
          }
          break;
        case MENU_NOTIFICATION_SOUND:
          if (notificationSoundAllowed) {
            if (canWriteSettings())
              setSoundWithPermission(MENU_NOTIFICATION_SOUND, position);
            else
              requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
          }
          break;
        case MENU_ALARM_SOUND:
          if (alarmSoundAllowed) {
            if (canWriteSettings())
              setSoundWithPermission(MENU_ALARM_SOUND, position);
            else
              requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
          }
          break;
        case MENU_SHARE:
          if (shareAllowed) {
            Intent shareIntent = null;
            String audioName;
            // The text comes from getNowPlayingText, which wraps the title and details in the
            // listening_to string. A missing list or item gives a toast and no share sheet.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioName = getNowPlayingText(audioItem);
                if (audioName.length() == 0)
                  audioName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioName);
              } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case MENU_DOWNLOAD:
          // Download-and-play accepts only downloadable items that are not live streams. The cache
          // service receives a PendingIntent that asks the audio service to play this track. That
          // intent also carries the list id, the manager's action prefix, the title and a second
          // PendingIntent that reloads the saved playlist file.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent takes a fresh request code from IdGenerator. PendingIntents
              // that differ only in extras and share a request code would otherwise resolve to one
              // shared instance, and with flags 0 it keeps the extras it was created with.
              int autoPlayPendingIntentId = IdGenerator.next();
              Intent autoPlayIntentGetter = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                  null, Radio87551.this, AudioService.class);
              autoPlayIntentGetter.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
              autoPlayIntentGetter.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
              if (playlist != null)
                autoPlayIntentGetter.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
              autoPlayIntentGetter.putExtra(
                  "net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87551_PlaylistManager.getActionPrefix());
              String title = audioItem.title;
              if (title != null && !title.isEmpty())
                autoPlayIntentGetter.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
              Intent playlistLoadIntent = Radio87551_PlaylistManager.createLoadIntent(
                  this, "Radio87551_playlist.json");
              PendingIntent getPlaylist = PendingIntent.getService(this,
                  IdGenerator.next(), playlistLoadIntent, 0);
              autoPlayIntentGetter.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", getPlaylist);
              PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayPendingIntentId, autoPlayIntentGetter, 0);
              if (autoPlayIntent != null) {
                // A bound cache service is called directly. Otherwise the same request goes out as
                // a DOWNLOAD intent that starts the service with the uri, the autoplay flag and
                // the PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                } else {
                  Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                  intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
              } else {
                // When no PendingIntent could be made, the user is told, the method returns, and
                // no Play event is logged.
                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                toast.show();
                return true;
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent(ANALYTICS_TYPE, "Play", "Radio87551");
            }
          }
          break;
        case MENU_DOWNLOAD_ONLY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Queues the file for caching without playback. The eligibility test is the same as
            // for download-and-play.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri);
              } else {
                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case MENU_CANCEL_DOWNLOAD:
          if (playlist != null) {
            // Unlike download and delete, cancelling has no intent fallback, so it does nothing
            // while the cache service is unbound.
            if (audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          break;
        case MENU_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deleting works with or without a bound cache service. The unbound path starts the
              // service with a DELETE intent that carries the uri.
              if (audioCacheService != null) {
                audioCacheService.deleteCache(audioItem.uri);
              } else {
                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // If this list is playing and the track is its current one, the player is released before
        // the track's cache progress is reset.
        case MENU_PRIORITY:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // Progress 0 is set in both branches. Only the player release depends on this list
            // being the one playing.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null)
                audioCacheService.updateProgress(playlist.getUri(position), 0);
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(position), 0);
              changed = true;
            }
            // The rows are redrawn only when a progress reset happened, and that needs the cache
            // service.
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_PLAY:
        case MENU_PLAY_STREAM:
          // Both play entries run the same playTrack call on the chosen position and log the same
          // Play event.
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent(ANALYTICS_TYPE, "Play", "Radio87551");
          break;
        case MENU_PAUSE:
          // Pause and stop apply only when the service is holding this list and the row is its
          // current track. Other rows are ignored without a message.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The request goes through startService with the service's own pause action rather
            // than a direct method call, and stop below does the same.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case MENU_STOP:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        default:
          return (super.onContextItemSelected(item));
      }
      return true;
    }
    return (super.onContextItemSelected(item));
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the radio controls, wires the buttons and the list, restores dialog and status
    // state, and then obtains the playlist. The list is built here when the arrays need no
    // expanding, and otherwise it is requested from the manager, whose broadcast fills it in
    // later. Auto-play is worked out here but acted on only once the service is bound and a list
    // exists.
    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio87551_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if it is not already set. A missing control is skipped, so a
    // layout without it still works.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameRes == -1)
      appNameRes = AppInfo.getAppNameResId(this);

    boolean restoreTrackInfo = false;
    // Restores everything onSaveInstanceState wrote. A saved trackInfoItem means a fetch was
    // running, and that makes the playlist request below use a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        restoreTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restoring through setTrackTitle puts the text back into the title view, not only into
      // statusText.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean noAuto = false;
    Intent launchIntent = getIntent();
    if (launchIntent != null) {
      // The launch index is read only on first creation, so a rotation does not restart the
      // requested track.
      autoPlayTrackIndex = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      noAuto = launchIntent.getBooleanExtra("fromNotification", false);
    }
    // A launch from a notification and any recreation both skip auto-playing track 0.
    autoPlayOnLoad = (savedInstanceState == null && !noAuto);

    // If the manager is already loading or expanding this list, no new request is sent, and its
    // broadcast delivers the list.
    if (!Radio87551_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio87551_track_types, R.array.Radio87551_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age 0 while track info is shown or being restored. Otherwise it is one day: 24 × 60
        // × 60 × 1000 = 86,400,000 ms.
        long refreshMillis = (showingTrackInfo || restoreTrackInfo)
            ? 0
            : (24 * 60 * 60 * 1000);
        loadPlaylistService(refreshMillis);
      } else {
        // A list that needs no expanding is built synchronously from the four resource arrays. It
        // uses the same folder, source, repeat mode and class-name id that expandPlaylist uses.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio87551/radio_playlist_444400_278432_87551";
        playlistBuilder = playlistBuilder.withResources(this,
            R.array.Radio87551_track_files,
            R.array.Radio87551_track_titles,
            R.array.Radio87551_track_descriptions,
            R.array.Radio87551_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        playlist = playlistBuilder.build();
        updatePlaylistView();
      }
    } else {
      // On first creation the expandable flag is recomputed. After recreation the flags restored
      // from the bundle are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio87551_track_types, R.array.Radio87551_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion shows the spinner again, or marks it pending until the menu exists.
      if (Radio87551_PlaylistManager.isExpanding(this)) {
        updateRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attachBanner(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation is recorded once at creation and is not read again in this class.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastDisplayRotation = display.getRotation();
    // -1 asks applyThemeColor to take the tint from the toolbar theme until a swatch arrives.
    applyThemeColor(-1);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.attachBanner(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means there is no swatch colour, so the controls background changes only for a real
    // colour. The text colour always goes on to applyThemeColor, where -1 in turn means reading it
    // from the theme.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout playback = (LinearLayout) findViewById(R.id.music_controls);
      if (playback != null) {
        playback.setBackgroundColor(toolbarColor);
      }
    }
    int primaryColor = textColor;
    applyThemeColor(primaryColor);
  }
  /**
   * Applies the mode to this list and to the service's list, which can be a different object. It
   * then stores the mode name under PLAYLIST_MODE with a synchronous commit. A null or empty
   * message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist applyPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (applyPlaylist != null)
      applyPlaylist.shuffleMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }
  /**
   * Prefers this list's mode, then the service's mode, and falls back to sequential when neither
   * exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    if (playlistMode == null) {
      if (playlist != null)
        playlistMode = playlist.shuffleMode;
      else if (audioService != null)
        playlistMode = audioService.getShuffleMode();
      else
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return (playlistMode);
  }
  /**
   * Same pattern as setShuffleMode but stored under REPEAT_MODE. The service takes the mode
   * through its setter rather than a field on its list.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }
  /**
   * True only when both the service and a list exist and the service's list matches this one by
   * isSamePlaylist.
   */
  private boolean isPlayingThisPlaylist() {
    boolean sameList = (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
    return (sameList);
  }
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then only re-texted, so each call replaces
      // the message on screen.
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
   * Creates the adapter on the first call and afterwards only swaps its list. It then scrolls to
   * the row index stored by savePlaybackState. When the service is bound it also consumes any
   * pending auto-play, and otherwise the service connection does that later.
   */
  private void updatePlaylistView() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87551));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore the scroll position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // 0 is the default, so a first visit opens at the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrackIndex >= 0) {
          boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          // && binds tighter than ||. Playback starts while the service is stopped, or while it is
          // paused on a different playlist, but not while paused on this one.
          if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList)
            playTrack(autoPlayTrackIndex);
          // The request is cleared even when playback was skipped, so it fires at most once.
          // autoPlayOnLoad is dropped with it, so track 0 does not play afterwards.
          autoPlayTrackIndex = -1;
          autoPlayOnLoad = false;
        } else if (autoPlayOnLoad) {
          boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList)
            playTrack(0);
          autoPlayOnLoad = false;
        }
      }
    }
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share:
        String nowPlayingText = "";
        // With a track in the service, its now-playing text is used unless it is the no-track
        // placeholder, and a shareable item adds its uri. Without one, the list's current item is
        // described instead.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            nowPlayingText = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += currentItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlayingText = getNowPlayingText(currentItem);
          }
        }
        // Falls back to the app name so the shared text is never empty.
        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        break;
      case R.id.refresh:
        // The scroll position is stored before refreshing because updatePlaylistView scrolls the
        // refreshed list back to that stored index.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_TYPE, "Refresh", "Radio87551");
        break;
      case R.id.goto_current_track:
        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
        toast.show();
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else
          handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;
      default:
        handled = false;
        break;
    }
    return (handled ? true : super.onOptionsItemSelected(item));
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share stays an action button while visible and is removed otherwise. The refresh item is
    // kept only when needRefreshAction is set. Holding its reference lets updateRefreshAnimation
    // swap in the spinner, and a spinner requested before the menu existed starts now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        updateRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean menuActive = super.onCreateOptionsMenu(inflater, menu, true);
    return (menuActive);
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return (super.onPrepareOptionsMenu(menu));
  }
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent streamIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          streamIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          streamIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
          startService(streamIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent(ANALYTICS_TYPE, "Play", "Radio87551");
        }
      } else if (id == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (id == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // True while the mode is sequential, so this click switches to shuffle. Any other mode
        // switches back to sequential.
        boolean isShuffle_ON = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
        if (isShuffle_ON)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles off, then one track, then all tracks, then off, starting from off when
        // there is no list. For example, a list at OFF moves to ONE_TRACK with the
        // repeating-current-song toast.
        Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
  }
  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of play and pause is visible. Pause shows only while playing and the service's
    // list is this list.
    boolean playingThisList = playing && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playingThisList)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playingThisList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  // Toggles the elapsed time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        // The flag flips after each tick, so consecutive ticks alternate between shown and hidden.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes the time text, and the seek bar when present, then reschedules itself one second
   * later while the service reports playing. The chain ends on its own once playback stops. A
   * position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  /**
   * Does nothing unless the service is bound and playing this list. The title is filled only when
   * the view has not been looked up yet, because broadcasts keep it current afterwards. Any
   * pending tick is removed before a new one is posted, so there is only ever one chain of
   * one-second updates.
   */
  private void updatePlaybackUi() {
    if (audioService == null)
      return;
    boolean forThisPlaylist = isPlayingThisPlaylist();
    if (forThisPlaylist) {
      if (!audioService.hasTrack()) {
        setCurrentTimeText("0:00");
      } else {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. The empty list passed
   * along uses the same folder and id as the one onCreate builds.

   */
  private void expandPlaylist() {
    // The result arrives as a PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast with
    // ERROR_EXPANDING. Both stop the spinner started at the end of this method.
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio87551_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = "Radio87551/radio_playlist_444400_278432_87551";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.id = getClass().getName();
    Playlist currentApp = playlistBuilder.build();
    // The empty list is registered with the manager through its static setter before the EXPAND
    // intent is started.
    Radio87551_PlaylistManager.setCurrentPlaylist(currentApp);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87551_track_files);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87551_track_titles);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87551_track_descriptions);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87551_track_types);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87551_playlist.json");
    // Asks the manager to write the expanded list to the same JSON file that loadPlaylistService
    // reads.
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAnimation();
  }
  /**
   * Stores the first fully visible row in the activity's own preferences, or 0 when no row is
   * fully visible, along with the list's playback state name and current index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      // Save the list index so we know where to go back to when we resume.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * -1 means taking the colour from the toolbar theme's primary colour. If the theme attribute is
   * missing, the previous tintColor stays. The theme's accent colour then becomes
   * secondaryTintColor, falling back to tintColor. Play, pause and stop are tinted with SRC_IN,
   * which keeps each icon's shape but replaces its colour.
   */
  private void applyThemeColor(int foregroundColor) {
    // Get primary color
    if (foregroundColor == -1) {
      int tag = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (tag != 0) {
        foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tag));
        tintColor = foregroundColor;
      }
    } else {
      tintColor = foregroundColor;
    }
    secondaryTintColor = tintColor;
    int tag = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (tag != 0) {
      secondaryTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tag), tintColor);
    }
    // Play button
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    // Pause Button
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    // Song Title
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setTextColor(tintColor);
    // Song Time Elapsed
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(tintColor);
    // Stop Icon
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }
  private int tintColor = -536870913;
  private int secondaryTintColor = -536870913;
  /**
   * Replaces the refresh icon with an indeterminate spinner. If the menu item does not exist yet,
   * the wish is stored in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void updateRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else
      startProgressWhenReady = true;
  }
  /**
   * Restores the plain refresh icon and clears any pending spinner request, so a later menu
   * rebuild does not start one.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }
  @Override
  protected void onDestroy() {
    // Cancels any running info fetch, allowing interruption, and stops the blink ticks before the
    // activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    blinkTimer.stop();
    audioService = null;
    super.onDestroy();
  }
  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 2 is the track info dialog. Its content view is kept in trackInfoView for onPrepareDialog
    // to fill, and closing it either way clears showingTrackInfo so it is not restored. Id 3 is
    // the indeterminate progress shown during a fetch. Cancelling it cancels the task and removes
    // the managed dialog instead of keeping it for reuse.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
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
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
    }
    return (super.onCreateDialog(id));
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on each showDialog call. For id 2 it fills the title and shows or hides each section's
    // heading, rule and text depending on whether its field is empty. For id 3 it starts the fetch
    // for trackInfoItem. Live streams read the status page unless that uri failed before, asset
    // tracks read tags from the bundled asset, and other tracks read tags from the uri.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the no-title placeholder rather than a blank line.
            if (trackTitleView != null)
              trackTitleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0)
                  ? getString(R.string.track_has_no_title)
                  : trackInfoTitle);
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
          if (hasArtist) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistView != null)
              artistView.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
          if (hasAlbum) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumView != null)
              albumView.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
          if (hasYear) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearView != null)
              yearView.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
          if (hasShoutcast) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
          if (hasDescription) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the text has its height.
                // trackInfoScrollY is 0 for new info and the saved offset after recreation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        final AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // A uri whose status page failed before skips the fetch, and the dialog opens without
            // the stream status section.
            boolean isNewUri = isNewHtml(audioItem.uri);
            if (isNewUri) {
              trackInfoItem = audioItem;
              StreamInfoTask.ItemListener callbacks = new StreamInfoTask.ItemListener() {
                @Override
                public void onStreamInfo(final StreamInfo info) {
                  // A null info follows onError, which has answered already.
                  if (info != null)
                    onStreamInfoReady(info);
                }
                @Override
                public void onError(final String url, final int code) {
                  // A page that is no status page is marked bad; without a readable page the
                  // info is shown empty.
                  if (code == StreamInfoTask.ERROR_BAD_HTML)
                    onBadHtml();
                  else
                    onNoHtml();
                }
                void onStreamInfoReady(final StreamInfo info) {
                  showTrackInfo(audioItem, info);
                }
                // Remembers the uri so later requests skip the fetch. It clears the pending fields
                // now and does the dialog and toast work on the handler.
                void onBadHtml() {
                  lastBadHtml = audioItem.uri;
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null)
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio87551.this, R.string.audio_track_info_error_html_format, Toast.LENGTH_LONG).show();
                      }
                    });
                }
                void onNoHtml() {
                  showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                }
              };
              // The task is stored before it starts, so the cancel listener and onDestroy can
              // reach it at once.
              StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(audioItem.uri);
            } else
              showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
          } else {
            trackInfoItem = audioItem;
            // Both outcomes follow the same pattern: clear the pending fields at once, then remove
            // the progress dialog on the handler before showing info or a toast.
            TrackInfoCallback callbacks = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo info) {
                // Tags that could not be read count as no metadata.
                if (info != null)
                  onMetadata(info.title, info.artist, info.album, info.year);
                else
                  onNoMetadata();
              }
              void onMetadata(final String title, final String artist, final String album, final String year) {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      // A tag title wins, and an empty one falls back to the playlist title.
                      trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      // Tagged tracks have no stream status, so that section is hidden, while the
                      // playlist description is kept.
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
              }
              void onNoMetadata() {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(Radio87551.this, R.string.audio_track_info_error_no_metadata, Toast.LENGTH_LONG).show();
                    }
                  });
              }
            };
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
              trackInfoTask = assetInfoTask;
              String assetName = audioItem.uri;
              // Assets are looked up under the list's folder, or under the built-in folder when
              // there is no list. An empty folder leaves the bare name. For example, uri a.mp3 in
              // folder F becomes F/a.mp3.
              String audioFolder = playlist != null ? playlist.folder : "Radio87551/radio_playlist_444400_278432_87551";
              if (audioFolder != null && !"".equals(audioFolder))
                assetName = audioFolder + "/" + assetName;
              try {
                // openFd throws IOException when the asset cannot be opened. That is reported as
                // asset not found, and the pending fields are cleared.
                assetInfoTask.execute(getAssets().openFd(assetName));
              } catch (IOException exception) {
                exception.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      Toast.makeText(
                          Radio87551.this, R.string.audio_track_info_error_asset_not_found, Toast.LENGTH_LONG).show();
                    }
                  });
              }
            } else {
              MetadataTask metadataTask = new MetadataTask(callbacks);
              trackInfoTask = metadataTask;
              metadataTask.execute(audioItem.uri);
            }
          }
        } else {
          // No pending item means nothing to fetch. The progress dialog is removed, and the user
          // is told nothing is playing.
          if (handler != null)
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(
                    Radio87551.this, R.string.error_no_currently_playing, Toast.LENGTH_LONG).show();
              }
            });
        }
        break;
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and current track each time the activity leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return(super.onRetainCustomNonConfigurationInstance());
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is written only while a fetch is running. Its presence on restore is what
    // tells onCreate that a fetch was interrupted.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's live scroll offset is captured only while the info dialog is up. Otherwise no
    // offset is written, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // On return from stopped, an expandable list is refreshed according to the manager's last
    // status. EXPANDED runs expansion again, and SAVED reloads the file with a one-day age (1000 ×
    // 60 × 60 × 24 = 86,400,000 ms). Any other status does nothing.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio87551_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long refreshMilliseconds = 1000 * 60 * 60 * 24;
        loadPlaylistService(refreshMilliseconds);
      }
    }
  }
  /**
   * Preferences for shuffle and repeat modes. They are separate from the activity-private
   * getPreferences that holds the scroll position.
   */
  private SharedPreferences getPrefs() {
    return (getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE));
  }
  /**
   * Write-settings access needs a runtime check only from API 23 (Marshmallow). Below that this
   * returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return(Settings.System.canWrite(this));
    else
      return(true);
  }
  /**
   * A missing TelephonyManager counts as having telephony. Only a phone type of NONE counts as no
   * phone radio.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * Stores the pending request, explains why access is needed, and on OK opens the system
   * write-settings screen for this package. onActivityResult picks the request back up, while
   * Cancel or back drops it.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    permissionRequestCode = type;
    pendingTrackIndex = trackIndex;
    // Explain why the permission is needed before opening the system settings screen.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
              startActivityForResult(intent, WRITE_SETTINGS_RESULT);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void onActivityResult(int requestCode,
      int resultCode,
      Intent data) {
    // The settings screen's result code is not used, because access is checked again directly. If
    // access is now held and a request is pending, the storage-permission step runs next. If
    // access is still missing, the request is dropped.
    if (requestCode == WRITE_SETTINGS_RESULT) {
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  protected void onStart() {
    // Binds the audio service once, because the requested flag stops a second bind while one is
    // pending. It then binds the cache service and registers the three local receivers, each only
    // if not already registered. Last it refreshes the playback UI, which does nothing until the
    // service connects.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
          null, Radio87551.this, AudioService.class);
      intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, 1);
    }
    if (!cacheBound) {
      Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, Radio87551.this, AudioCacheService.class);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
        localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
          localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
        }
    }
    if (playlistManagerReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
          localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }
    // Usually a no-op on first start, because audioService is still null until playerConnection
    // fires.
    updatePlaybackUi();
  }
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
          // Takes the service from the binder's reference. It then asks the service to merge
          // audio_cache.dat and switch to this list's own cache file, in that order.
          ServiceBinder binder = (ServiceBinder) service;
          audioCacheService = (AudioCacheService) binder.serviceReference.get();
          cacheBound = true;
          audioCacheService.requestMerge("audio_cache.dat");
          audioCacheService.switchCache("Radio87551_cache.dat");
      }
      @Override
      public void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheSession = null;
      }
  };
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder service) {
      // On connect, the UI is refreshed and blinking resumes if the service is paused on this
      // list, and then the lists are reconciled. A missing or empty service list receives this one
      // without autoplay. A matching one replaces this activity's object, so both share one
      // instance and the adapter shows it. A different list is left playing. Last, pending
      // auto-play is consumed as in updatePlaylistView.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null)
          blinkTimer.start();
      }
      if (playlist != null && audioService != null) {
        Playlist applyPlaylist = audioService.getPlaylist();
        if (applyPlaylist == null || applyPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          // Use the service's playlist when it matches this one
          if (playlist.isSamePlaylist(applyPlaylist)) {
            playlist = applyPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(applyPlaylist);
            }
          }
        }
        if (autoPlayTrackIndex >= 0) {
          boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList)
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnLoad = false;
        } else {
          if (autoPlayOnLoad) {
            boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList)
              playTrack(0);
            autoPlayOnLoad = false;
          }
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  @Override
  protected void onStop() {
    super.onStop();
    // Saves an expandable list unless the manager is already saving or expanding it. The list then
    // goes to the JSON file that onRestart and onCreate load.
    if (playlistExpandable && !Radio87551_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Clearing both bind flags lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Removes any pending one-second tick from both views, so the progress chain ends while the
    // activity is stopped.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunnable);
    }
    // Cached views are forgotten so they are looked up again after a restart, and updatePlaybackUi
    // refills the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
    /**
     * Hands a freshly loaded list to the service while keeping its position. With no old list, or
     * when the old list is this activity's object, the new list goes straight in. Otherwise it
     * must match the old one by isSamePlaylist or nothing changes, and the cursor is carried over
     * or looked up. In both cases the new list takes the service's playback state before being
     * installed.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            boolean isCurrentPlaylist = oldPlaylist == playlist;

            if (!isCurrentPlaylist) {
                boolean isNewPlaylist = oldPlaylist.isSamePlaylist(newPlaylist);
                if (!isNewPlaylist)
                    return;
                int currentIndex = oldPlaylist.getCurrentIndex();
                // When the old cursor is -1 or points at a different item than the service's
                // track, the track is found in the new list. For example, if the service plays uri
                // U and the refreshed list holds U at index 2, indexOf finds 2, with indexOfUri as
                // the fallback, and the cursor moves there.
                if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // Look up the service's current track in the new playlist
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    if (serviceCurrentItem != null) {
                        currentIndex = newPlaylist.indexOf(serviceCurrentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                    } else
                        currentIndex = -1;
                }
                // An index not found, -1, leaves the new list's cursor unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Mark the playlist with the current playback state
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }
  /**
   * The list to save is handed over through the manager's static slot before the SAVE intent
   * starts. The file name matches the one that loading reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.action.SAVE",
        null, this, Radio87551_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87551_playlist.json");
    Radio87551_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED replace this activity's list with the one the manager holds, resetting
     * repeat to off and keeping the current shuffle mode. They then sync the list to the service
     * and refresh the rows. LOADED also saves the list back and resumes blinking when paused.
     * NOT_LOADED starts an expansion, and EXPANDED and ERROR_EXPANDING stop the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced. It is true when the service has no list or one
        // that matches the list being replaced.
        boolean isPlayingThisList = (audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio87551_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          updatePlaylistView();
          savePlaylist();
          // In that case the service receives the new object even if syncPlaylist returned without
          // installing it.
          if (isPlayingThisList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingThisList = (audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio87551_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          updatePlaylistView();
          if (isPlayingThisList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev278432.app444400.Radio87551.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatusStr = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
        if (playlistStatusStr != null) {
          // valueOf throws IllegalArgumentException for a status string that names no constant.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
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
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service is bound and playing this list. STATE_CHANGED
     * sets buttons, blinking, time and seek bar by state and redraws the rows. POSITION_CHANGED
     * moves the time and seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean foundSong = isPlayingThisPlaylist();
      if (!foundSong) {
        return;
      }
      if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
        intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a PlaybackState constant. valueOf throws for
        // null or unknown text.
        switch (AudioService.PlaybackState.valueOf(stateStr)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // Entering Preparing or Playing stops the blink and leaves the time visible, because
            // the timer may have stopped while the text was hidden.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            // The seek bar is looked up here on demand and dropped again in onStop.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // A stop blanks the title unless it already shows the no-track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
        }
        // Every state change redraws all rows, so per-row play indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track placeholder. Real text that arrives while stopped is
        // blanked unless statusText is null or the placeholder, which matches the stop handling
        // above.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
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

  private void setTrackTitle(String title) {
    // The text goes into statusText even when the view is missing, so it can still be saved and
    // restored.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }
  /**
   * Group ids for the track context menu. Ringtone, notification and alarm are 1 to 3, the same
   * values that setSoundWithPermission and onRequestPermissionsResult use as sound types and
   * request codes.
   */
  private static final int MENU_TRACK_INFO = 6;
  /**
   * Request code that ties the write-settings screen's result to onActivityResult.
   */
  private static final int WRITE_SETTINGS_RESULT = 50;
  static final int MENU_RINGTONE = 1;
  static final int MENU_NOTIFICATION_SOUND = 2;
  static final int MENU_ALARM_SOUND = 3;
  static final int MENU_SHARE = 4;
  static final int MENU_DOWNLOAD = 11;
  static final int MENU_DOWNLOAD_ONLY = 12;
  static final int MENU_CANCEL_DOWNLOAD = 13;
  static final int MENU_PLAY = 14;
  static final int MENU_PLAY_STREAM = 15;
  static final int MENU_PAUSE = 16;
  static final int MENU_STOP = 17;
  static final int MENU_PRIORITY = 18;
  static final int MENU_DELETE = 19;
  /**
   * Checks, in order, mounted external storage, a list, a valid index, a non-live item and, for
   * ringtones, a phone radio, with a toast for the first failure. A passing item goes to
   * SetRingtoneService together with the list folder and the RingtoneManager type.
   */
  private void setTrackAsSound(int trackIndex, int type) {
    boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (isMounted) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex)
            ? playlist.getItem(trackIndex)
            : null;
        if (audioItem != null) {
          boolean isLiveStream = audioItem.type.isLiveStream();
          if (isLiveStream) {
            Toast.makeText(
                Radio87551.this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
          } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Radio87551.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG)
                  .show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(Radio87551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(Radio87551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          Radio87551.this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG)
          .show();
    }
  }
  /**
   * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names. Any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
    }
    return getString(resId);
  }
  /**
   * Moves this list's cursor, then asks the service to play that index if the adapter has an item
   * there and the service is set. Clearing trackTitleView makes the next updatePlaybackUi look the
   * view up and fill the title. When serviceBound is false, the play intent itself is used to bind
   * again, and the UI refresh waits for the connection.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, Radio87551.this, audioService.getClass());
      intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }
  /**
   * Builds "radio_event" from the analytics type.
   */
  static private String getEventName() {
    return (ANALYTICS_TYPE.toLowerCase() + "_event");
  }
  /**
   * Background pass that reconciles cache records with files and playback for every track in the
   * list, stopping early when cancelled. Pinned items lose their flag unless the file is found.
   * Downloaded items get the flag if the file exists and drop to NONE otherwise. Playing or
   * streaming entries that are not the current track become STOPPED. The current track is marked
   * STREAMING, PLAYING or PAUSED, and onPostExecute redraws only if something changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio87551 activity;
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changesMade = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean isWifi = NetworkState.isWifi();
        boolean isCellular = NetworkState.isCellular();
        if (activity.audioService != null) {
          boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is playing another list, the empty item stands in as the current
          // track, so no item in this list matches it.
          AudioItem currentAudioItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUrl = audioItem.uri;
              boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
              if (activity.audioCacheService.hasItem(audioUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  // File presence is checked only on Wi-Fi. On any other network fileExists stays
                  // false, which clears the pinned flag.
                  if (isWifi) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                      fileExists = file.exists();
                    }
                  }
                  if (!fileExists) {
                    activity.audioCacheService.setFlag(audioUrl, false);
                    changesMade = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (isWifi) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                      fileExists = file.exists();
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setFlag(audioUrl, true);
                  } else {
                    activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                  }
                  changesMade = true;
                }
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // On cellular, queued items that are downloadable and not live are handed to
                // queueDownload again.
                if (isCellular && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(audioItem.uri);
                  }
                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                    && (!isPlayingThisList || !isCurrentTrack)) {
                  activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                  changesMade = true;
                }
              }
              // The current track's state follows the service, with streaming and local playback
              // told apart. A stopped service leaves the record as it was.
              if (isPlayingThisList && isCurrentTrack) {
                // Find currently playing track and update it
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
                  changesMade = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                  changesMade = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run, and no playback states change.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String audioUrl = audioItem.uri;
              if (activity.audioCacheService.hasItem(audioUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (isWifi) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                      fileExists = file.exists();
                    }
                  }
                  if (!fileExists) {
                    activity.audioCacheService.setFlag(audioUrl, false);
                    changesMade = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (isWifi) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                      fileExists = file.exists();
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setFlag(audioUrl, true);
                  } else {
                    activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                  }
                  changesMade = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      Boolean result = new Boolean(changesMade);
      return (result);
    }
    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Nothing is redrawn if the task was cancelled or made no change.
      if (isCancelled() || !changed)
        return;
      if (activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  private CacheSyncTask cacheSyncTask;
  /**
   * Set by playerConnection and nulled in onDestroy, so the code checks it for null before use.
   */
  private AudioService audioService;
  /**
   * Set when the cache service connects. Menu actions fall back to service intents while it is
   * null.
   */
  private AudioCacheService audioCacheService;
  private TrackInfoLoader cacheSession;
}
