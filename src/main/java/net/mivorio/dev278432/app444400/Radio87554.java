/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * AudioCacheService, sending most commands as started-service intents built from the service's own
 * action names. The playlist is either built directly from resource arrays in onCreate or, when it
 * is expandable, loaded, expanded and saved through Radio87554_PlaylistManager, whose results come
 * back as local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop undoes all of that and saves the playlist, so every
 * start is paired with a stop. Service broadcasts update the seek bar, elapsed time, title line
 * and play/pause buttons, while a per-track context menu offers track info, sharing, cache actions
 * and setting a ringtone, notification or alarm sound after a two-step permission flow tracked in
 * pendingPermissionType and pendingTrackIndex.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the transport buttons and mode indicators, and as the adapter's
 * item-click and context-menu listener; refreshPlaylistView passes this same instance to
 * PlaylistAdapter for all three roles.
 */
public class Radio87554 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Replaced in onStart by the value read from PodcastPreferences.getPlayerType, so the initial
    * STREAM value only lasts until the first start.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created lazily by showToast and then reused, so a quick series of mode changes replaces the
    * visible text instead of queueing several toasts.
    */
   private Toast toast = null;
   int accentColor = -1;
   /**
    * applyToolbarTheme overwrites this when it gets a real ripple color or can resolve the toolbar
    * theme attribute; otherwise this starting value tints the controls.
    */
   private int primaryColor = 0xdfffffff;
   private int toolbarColor;
   /**
    * Set by applyToolbarTheme to a copy of primaryColor, or to the themed accent color derived
    * from it when the toolbar theme attribute resolves.
    */
   private int secondaryColor = 0xdfffffff;
   /**
    * Cancelled and cleared in onStop whenever it is set, so a sync run never outlives the started
    * state of the activity.
    */
   private CacheSyncTask cacheTask;
   /**
    * True only between onServiceConnected and either onStop or onServiceDisconnected; onStop uses
    * it to decide whether unbindService must be called.
    */
   private boolean serviceBound = false;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Set before each bindService call in onStart and playTrack so onStart does not bind a second
    * time while a connection is pending; onStop clears it together with serviceBound.
    */
   private boolean bindRequested = false;

   /**
    * These flags gate both which entries onCreateTrackMenu adds and whether onContextItemSelected
    * acts on them; with these initial values only sharing and track info are offered.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * Read by onCreateOptionsMenu: when true the share action is pinned to the toolbar with its
    * icon, when false the share item is removed from the menu.
    */
   private boolean shareMenuEnabled = true;

   /**
    * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
    * invisible while playback is paused.
    */
   private boolean timeBlinkVisible = false;
   /**
    * Created with the activity on its construction thread; used to defer dialog removal and the
    * track info dialog out of onPrepareDialog and out of task callbacks.
    */
   private final Handler handler = new Handler();

   /**
    * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
    * after onStop; nearly every use is guarded by a null check.
    */
   private AudioService audioService;
   /**
    * Created in onCreate and required by onStart and onStop, which register and unregister all
    * receivers on it.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so a single checker instance is shared by every instance of this activity.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private static boolean enabled = true;


   /**
    * True when the service's playlist is the same as this activity's according to
    * Playlist.isSamePlaylist; AudioServiceReceiver and refreshPlaybackUi return early when it is
    * false, so updates about another screen's playlist are ignored.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null &&
              playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as the -1 a RecyclerView reports for a row that is no longer
      // bound, are ignored rather than passed to playTrack.
      if (position < 0) return;
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio87554");
   }

   /**
    * Each added entry uses the track index as its item id and a MENU_* constant as its group id;
    * onContextItemSelected reads both back. An invalid index leaves the menu empty.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
      if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

      AudioItem item = playlist.getItem(trackIndex);
      // When the playlist has no item at this index the header falls back to a generic title and
      // the track info entry is left out.
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony hardware, because a ringtone is pointless on a
      // device that cannot receive calls; notification and alarm entries do not check this.
      if (ringtoneAllowed && isPhoneCapable())
         menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
         menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
         menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
         menu.add(MENU_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio87554_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   /**
    * Returns "radio_event": the literal is lower-cased before the suffix is appended.
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Delegates to the static checker shared by all instances, passing the fixed key "material".
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Handles the return from the system write-settings screen. If the permission is now granted
    * and a menu request is still pending, the flow continues with the storage permission step;
    * otherwise the pending request is forgotten. The base class still receives every result.
    */
   @Override
   @SuppressWarnings("ResourceType")
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
               // Both values must be set; requestWriteSettingsPermission stores them before it
               // launches the settings screen, and any cancel path resets them to -1.
               if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                  requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
            } else {
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if (v == null) return;
      int viewId = v.getId();

      switch (viewId) {
         case R.id.play:
            if (audioService != null) {
               // The service is given this activity's playlist before the play intent is sent, so
               // pressing play switches the service to this list even if it was playing another
               // one.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent play = new Intent(audioService.getPlayAction(),
                       null, this, audioService.getClass());

               // Resumes from the playlist's current index; without a playlist index 0 is sent.
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               play.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
               play.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
               startService(play);

               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio87554");
            }
            break;
         case R.id.pause:
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(),
                       null, this, audioService.getClass()));
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass()));
            }
            break;
         case R.id.prev:
            // When the service is playing this list it moves to the previous track itself.
            // Otherwise only the local playlist cursor moves and the list is redrawn so the
            // highlighted row changes; nothing starts playing.
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(),
                       null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case R.id.next:
            // Same split as the previous-track case: the service advances when it owns this list,
            // otherwise the local cursor advances with AdvanceMode.MANUAL and the rows are
            // redrawn.
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(),
                       null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         case R.id.indicator_shuffle:
            // defaultPlaylistMode reads the playlist, then the service, then falls back to
            // SEQUENTIAL. SEQUENTIAL switches to SHUFFLE and every other mode switches to
            // SEQUENTIAL, each with a confirming toast.
            Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // cycle starts from OFF, so the first tap gives ONE_TRACK, and setRepeatMode then only
            // updates the service and the stored preference.
            Playlist.RepeatMode repeatMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
            break;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // The item id is the track index placed there by onCreateTrackMenu; -1 marks an item that
      // did not come from the track menu, so it goes to the base class.
      int trackIndex = item.getItemId();
      if (trackIndex == -1) return super.onContextItemSelected(item);

      int group = item.getGroupId();
      switch (group) {
         // If system settings are already writable, the flow goes straight to the storage
         // permission step; otherwise write-settings access is requested first and
         // onActivityResult resumes the flow. When the entry is not allowed the break reaches the
         // final return, so the item is still reported as handled.
         case MENU_RINGTONE:
            if (!ringtoneAllowed) break;
            if (canWriteSettings())
               requestRingtonePermission(REQUEST_SAVE_RINGTONE_FILE, trackIndex);
            else
               requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE_FILE, trackIndex);
            return true;
         case MENU_NOTIFICATION:
            if (!notificationAllowed) break;
            if (canWriteSettings())
               requestRingtonePermission(REQUEST_SAVE_NOTIFICATION_FILE, trackIndex);
            else
               requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_FILE, trackIndex);
            return true;
         case MENU_ALARM:
            if (!alarmAllowed) break;
            if (canWriteSettings())
               requestRingtonePermission(REQUEST_SAVE_ALARM_FILE, trackIndex);
            else
               requestWriteSettingsPermission(REQUEST_SAVE_ALARM_FILE, trackIndex);
            return true;
         case MENU_SHARE_TRACK:
            if (!shareAllowed) break;

            // The share text comes from describeTrack. If the item or playlist is missing, a toast
            // is shown and share stays null, so no chooser starts.
            Intent share = null;
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null) {
                  String description = describeTrack(selectedItem);

                  if (description.length() == 0) {
                     description = getString(R.string.listening_to,
                             AppInfo.getAppName(this, accentColor));
                  }

                  share = new Intent(android.content.Intent.ACTION_SEND);
                  share.setType("text/plain");
                  share.putExtra(android.content.Intent.EXTRA_TEXT, description);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // With no intent built, control breaks out of the switch and the method still returns
            // true.
            if (share != null) {
               startActivity(share);
               return true;
            }
            break;

         case MENU_TRACK_INFO:
            // Remembers the item and opens the progress dialog; the actual metadata fetch starts
            // in onPrepareDialog when that dialog is shown.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null) {
                  selectedItem.type.isLiveStream();
                  pendingItem = selectedItem;
                  showDialog(DIALOG_TASK_IN_PROGRESS);
               }
            }
            return true;
         case MENU_CACHE_DOWNLOAD_WIFI:
            // Only downloadable items that are not live streams are queued. A bound cache service
            // is called directly; otherwise the service is started with a DOWNLOAD intent and
            // autoplay turned off.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.queueDownload(selectedItem.uri);
                  } else {
                     Intent i = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
                     i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
                     i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                     startService(i);
                  }
               }
            }
            return true;
         case MENU_CACHE_PLAY_WIFI:
            // Builds a play request for AudioService and wraps it in a PendingIntent that the
            // cache service fires once the download completes. Fresh request codes from
            // IdGenerator keep this PendingIntent and the nested playlist-load one from matching
            // earlier ones, since PendingIntents are matched by intent and request code but not by
            // extras.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  int requestCode = IdGenerator.next();

                  Playlist p = playlist;
                  String title = selectedItem.title;
                  Intent i = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                          this, AudioService.class);
                  i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                  i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                  if (p != null)
                     i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", p.id);
                  i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                          Radio87554_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                     i.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                  // The nested intent reloads the saved playlist file, so the service can rebuild
                  // the playlist when it is started from the download result.
                  Intent playlistIntent = Radio87554_PlaylistManager.createLoadIntent(this,
                          "Radio87554_playlist.json");
                  i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                  PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);

                  // If the system cannot create the PendingIntent, the user is told and nothing is
                  // downloaded.
                  if (pi == null) {
                     Toast.makeText(this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // A bound cache service starts the download directly with autoplay; otherwise
                  // the same request goes through a started DOWNLOAD intent that carries the
                  // PendingIntent as AUTOPLAY_INTENT.
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(selectedItem.uri,
                             false, true, pi);
                  } else {
                     i = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
                     i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
                     i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                     i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pi);
                     startService(i);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio87554");
               }
            }
            return true;
         case MENU_CACHE_REMOVE:
            // Deletes the item's cached copy, through the bound service or through a started
            // DELETE intent when it is not bound.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(selectedItem.uri);
                  } else {
                     Intent i = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                             getApplicationContext(), AudioCacheService.class);
                     i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", selectedItem.uri);
                     startService(i);
                  }
               }
            }
            return true;
         case MENU_CACHE_PLAY_LOCAL:
            // Cancels the item's download in the cache service; without a bound cache service
            // nothing happens.
            if (playlist != null && audioCacheService != null) {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null) {
                  audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            return true;
         case MENU_CACHE_STOP:
            // Acts only when the chosen row is the service's current track in this playlist.
            // Autoplay is switched off before the stop intent so the service does not move on to
            // another track.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent stopIntent = new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
               startService(stopIntent);
            }
            return true;
         case MENU_CACHE_PAUSE:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               Intent pauseIntent = new Intent(audioService.getPauseAction(),
                       null, this, audioService.getClass());
               startService(pauseIntent);
            }
            return true;
         case MENU_CACHE_CLEAR:
            // Resets the cached progress of the chosen track to 0. If it is the service's current
            // track, playback is stopped first. The rows are redrawn only when progress was
            // actually reset.
            if (audioService != null && playlist != null) {
               boolean needRefresh = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (audioCacheService != null) {
                     audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                  }
                  needRefresh = true;
               } else if (audioCacheService != null) {
                  audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                  needRefresh = true;
               }
               if (needRefresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            return true;
         case MENU_TRACK_PLAY_LOCAL:
         case MENU_TRACK_PLAY_STREAM:
            // Both entries simply play the track; whether it streams or plays from cache is left
            // to the service.
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio87554");
            return true;
         default:
            return super.onContextItemSelected(item);
      }

      // Reached only through a break: a disallowed ringtone, notification, alarm or share entry,
      // or a share that could not be built.
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must be set before onStart, which registers all receivers on this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio87554_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         // The stub is replaced by the radio control layout. With NO_ID as the inflated id, the
         // inflated view keeps the id from its own layout.
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) stub.setVisibility(View.GONE);
      }

      // The buttons are looked up after the stub is inflated so views added by the inflated layout
      // can be found; the null checks cover a layout without them.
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

      // The layout is assumed to contain this RecyclerView; there is no null check before it is
      // configured.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 marks the value as unresolved. The resolved id is later passed to AppInfo.getAppName for
      // the fallback share text.
      if (accentColor == -1) {
         accentColor = AppInfo.getAppNameResId(this);
      }

      boolean gettingMetadata = false;
      // gettingMetadata becomes true when the info dialog was showing or a metadata fetch was
      // pending; it later forces the load max age to 0 instead of one day.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         gettingMetadata = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingMetadata = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The last title line is shown again straight away, before the service reconnects and
         // sends its own updates.
         if (statusText != null)
            setTrackTitle(statusText);
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      boolean launchedFromNotification = false;
      if (intent != null) {
         // An AutoPlayTrack extra is honoured only on a fresh launch; after recreation the value
         // is -1, meaning no requested track.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // On a fresh launch not started from a notification, track 0 plays once the service and
      // playlist are both ready, but only if the service is stopped, or paused on another list.
      autoPlayPending = savedInstanceState == null && !launchedFromNotification;

      // If the playlist manager reports work in progress, nothing new is started here; its result
      // arrives later through PlaylistManagerReceiver.
      boolean playlistWasLoaded = Radio87554_PlaylistManager.isLoading(this);
      if (!playlistWasLoaded) {

         // Expandable playlists are loaded asynchronously by the playlist manager; any other
         // playlist is built synchronously from resource arrays below.
         playlistExpandable = Playlist.isExpandable(this,
                 R.array.Radio87554_track_types, R.array.Radio87554_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            long maxAge = 0;
            if (!showingTrackInfo && !gettingMetadata) {
               // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
               maxAge = 24L * 60L * 60L * 1000L;
            }
            loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Files, titles, descriptions and types come from four parallel resource arrays. The
            // id is the class name, the same id loadPlaylistFromResources uses.
            builder.folder = "Radio87554/radio_playlist_444400_278432_87554";
            Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                    R.array.Radio87554_track_files,
                    R.array.Radio87554_track_titles,
                    R.array.Radio87554_track_descriptions,
                    R.array.Radio87554_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = defaultPlaylistMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.id = getClass().getName();
            playlist = trackBuilder.build();

            // Attaches the adapter, restores the scroll position and may start autoplay if the
            // service is already connected.
            refreshPlaylistView();
         }
      } else {

         // After recreation playlistExpandable and needRefresh already came from the saved state,
         // so they are only recomputed on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87554_track_types, R.array.Radio87554_track_files);
            needRefresh = playlistExpandable;
         }

         // While the manager is expanding, the refresh spinner is requested; if the menu does not
         // exist yet, updateRefreshMenu marks it to be applied when the menu is created.
         if (Radio87554_PlaylistManager.isExpanding(this)) {

            updateRefreshMenu();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.attachBanner(this, adLayout);

      WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      Display d =  wm.getDefaultDisplay();
      // Records the current display rotation when a display is available.
      if (d != null) rotation = d.getRotation();

      // Make sure we get initialized
      applyToolbarTheme(-1);
   }

   /**
    * Kept from onCreateDialog so onPrepareDialog can fill in its fields and onSaveInstanceState
    * can read its scroll position.
    */
   private View trackInfoView;

   @Override
   protected Dialog onCreateDialog(int id) {

      // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
      // runs before each showing.
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          // Closing the dialog in either way clears showingTrackInfo, so it is
                          // neither saved nor shown again after recreation.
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
         case DIALOG_TASK_IN_PROGRESS:
            ProgressDialog ndlg = new ProgressDialog(this);
            ndlg.setMessage(getString(R.string.getting_track_info));
            ndlg.setIndeterminate(true);
            ndlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the running fetch and removes the dialog, so the next request
                  // builds a fresh progress dialog and a new task.
                  if (currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_TASK_IN_PROGRESS);
                  }
               }
            });
            return ndlg;
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      int resId = R.menu.radio_list_options_menu;
      inflater.inflate(resId, menu);

      // When sharing is enabled the share action is pinned to the toolbar with its icon; otherwise
      // it is removed.
      if (shareMenuEnabled) {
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

      // The refresh item is kept only when needRefresh is set. If a refresh began before the menu
      // existed, progressWhenReady shows its spinner now.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) updateRefreshMenu();
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      // The banner is attached again once ads are ready, in the same container onCreate used.
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.attachBanner(this, adLayout);
   }

   @Override
   protected void onDestroy() {

      // The metadata task is cancelled so its callback cannot touch a destroyed activity; the
      // service binding itself was already released in onStop.
      if (currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      blinker.stop();

      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean gotIt = true;

      switch (item.getItemId()) {
         // The scroll position and playback state are saved first, then the manager is asked to
         // rebuild the playlist from resources; the result arrives as PLAYLIST_EXPANDED.
         case R.id.refresh:

            savePlaybackState();
            loadPlaylistFromResources();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio87554");
            break;
         case R.id.shuffle_mode_on:
            // The shuffle items change the mode silently but leave gotIt false, so the base class
            // also receives them.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            gotIt = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            gotIt = false;
            break;
         case R.id.repeat_mode_off:
            // Without a playlist the repeat items are not consumed here and go to the base class.
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               gotIt = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               gotIt = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               gotIt = false;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass()));
            }
            break;
         case R.id.goto_current_track:
            // This entry only tells the user there is no current track.
            Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.share:
            String description = "";
            // The service's now-playing text is preferred. For example, a text "Song" gives the
            // listening_to string formatted with "Song", followed by a space and the current
            // item's uri when that item is shareable.
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 &&
                       !trackTitle.equals(getString(R.string.no_track))) {
                  description = getString(R.string.listening_to, trackTitle);
               }

               AudioItem selectedItem = audioService.getCurrentItem();
               if (selectedItem != null && selectedItem.isShareable()) {
                  if (description.length() > 0)
                     description += " ";
                  description += selectedItem.uri;
               }
            } else {
               // With no service track, the playlist's current item is described instead, as long
               // as one is selected.
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem selectedItem = playlist.getCurrentItem();
                  description = describeTrack(selectedItem);
               }
            }

            // When nothing else produced text, the share line names the app, resolved through the
            // id stored in accentColor.
            if (description.length() == 0) {
               description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(share);
            break;
         default:
            gotIt = false;
      }

      if (gotIt) return true;

      // Items this activity does not handle are answered by the base class.
      if (super.onOptionsItemSelected(item)) return true;

      return false;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saving on every pause keeps the stored list position current even when the activity is
      // later destroyed without onStop.
      savePlaybackState();

      // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
      // kept across a configuration change.
      retainedInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Fills the info dialog only while it is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) break;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or missing title is replaced by the "no title" string.
            if (titleText != null)
               titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                       trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and text only when its value is
            // non-empty; otherwise all three are hidden so no empty section appears.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeadingView != null)
                  artistHeadingView.setVisibility(View.VISIBLE);

               if (artistLineView != null)
                  artistLineView.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeadingView != null)
                  artistHeadingView.setVisibility(View.GONE);
               if (artistLineView != null)
                  artistLineView.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeadingView != null)
                  albumHeadingView.setVisibility(View.VISIBLE);

               if (albumLineView != null)
                  albumLineView.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeadingView != null)
                  albumHeadingView.setVisibility(View.GONE);
               if (albumLineView != null)
                  albumLineView.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeadingView != null)
                  yearHeadingView.setVisibility(View.VISIBLE);

               if (yearLineView != null)
                  yearLineView.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeadingView != null)
                  yearHeadingView.setVisibility(View.GONE);
               if (yearLineView != null)
                  yearLineView.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeadingView != null)
                  shoutcastHeadingView.setVisibility(View.VISIBLE);

               if (shoutcastLineView != null)
                  shoutcastLineView.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeadingView != null)
                  shoutcastHeadingView.setVisibility(View.GONE);
               if (shoutcastLineView != null)
                  shoutcastLineView.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeadingView != null)
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               if (descriptionLineView != null)
                  descriptionLineView.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The saved scroll position is applied after layout through post, because
                     // before layout the content has no height and the scroll would be clamped to
                     // 0.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeadingView != null)
                  descriptionHeadingView.setVisibility(View.GONE);
               if (descriptionLineView != null)
                  descriptionLineView.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
            break;
         case DIALOG_TASK_IN_PROGRESS:
            final AudioItem metadataTaskItem = pendingItem;
            // With no item to fetch, for example after a restore that saved none, the dialog is
            // removed from a posted runnable rather than during its own preparation.
            if (metadataTaskItem == null) {
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Radio87554.this.removeDialog(DIALOG_TASK_IN_PROGRESS);
                     }
                  });
               }
               return;
            }
            // Live streams get a StreamInfoTask unless the uri equals lastBadHtml, in which case
            // empty stream info is shown at once without a fetch.
            if (metadataTaskItem.type.isLiveStream()) {
               if (differsFromLastHtml(metadataTaskItem.uri)) {
                  pendingItem = metadataTaskItem;
                  StreamInfoTask.ItemListener callback = new Radio87554StreamInfoListener(this, metadataTaskItem);
                  StreamInfoTask streamTask = new StreamInfoTask(callback);
                  currentTask = streamTask;
                  streamTask.execute(new String[]{metadataTaskItem.uri});
               } else {
                  showTrackInfo(metadataTaskItem, StreamInfo.emptyStreamInfo());
               }
            } else {
               pendingItem = metadataTaskItem;
               TrackInfoCallback callback = new Radio87554TrackInfoListener(this, metadataTaskItem);

               // Assets are opened from the playlist folder joined with the item uri; for example,
               // folder "F" and uri "a.mp3" open "F/a.mp3". An empty folder leaves the uri
               // unchanged.
               if (metadataTaskItem.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  currentTask = assetTask;

                  try {
                     String objName = metadataTaskItem.uri;
                     String folder = playlist != null ? playlist.folder : "Radio87554/radio_playlist_444400_278432_87554";
                     if (folder != null && !"".equals(folder)) {
                        objName = folder + "/" + objName;
                     }
                     AssetManager am = getAssets();
                     AssetFileDescriptor afd = am.openFd(objName);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     currentTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              Radio87554.this.showTrackInfo(metadataTaskItem, null);
                           }
                        });
                     }
                  }
               } else {
                  // Any other item has its metadata read from its uri by a MetadataTask.
                  MetadataTask metadataTask = new MetadataTask(callback);
                  currentTask = metadataTask;
                  metadataTask.execute(new String[]{metadataTaskItem.uri});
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
   @SuppressWarnings("ResourceType")
   public void onRequestPermissionsResult(
           int requestCode, String permissions[], int[] grantResults) {
      // The request code is one of the REQUEST_SAVE_* types passed to requestPermissions, so it
      // selects the RingtoneManager type when the first permission was granted.
      switch (requestCode) {
         case REQUEST_SAVE_RINGTONE_FILE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // pendingTrackIndex holds the track index chosen in the menu; the RingtoneManager
               // type comes from the request code.
               setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_SAVE_NOTIFICATION_FILE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_SAVE_ALARM_FILE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared whatever the outcome, so a denied permission does not leave
      // a stale track index behind.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For expandable playlists the stored status decides: EXPANDED rebuilds from resources,
      // SAVED reloads the saved file with a one-day max age, and any other status does nothing.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Radio87554_PlaylistManager.loadStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            loadPlaylistFromResources();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(24L * 60L * 60L * 1000L);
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
      // Set here and cleared again in onPause.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   private boolean retainedInstance;

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The keys written here must match those read back in onCreate, including the "LastBad7Html"
      // spelling.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is showing; otherwise the
      // previously stored value is saved.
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   @SuppressWarnings("ResourceType")
   protected void onStart() {
      super.onStart();

      // The preference is read on every start, so a change made elsewhere applies the next time
      // this screen becomes visible.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binding starts the service with BIND_AUTO_CREATE; the START action and player type travel
      // with the bind intent. bindRequested stops a second bind while this one is pending.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
                 null, this,
                 AudioService.class);
         intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
         bindService(intent,
                 serviceConnection,
                 BIND_AUTO_CREATE);
      }
      // The cache service is bound on each start while it is not bound; its connection callback
      // selects this activity's cache file.
      if (!cacheBound) {
         Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
      }

      // Set up a receiver so we know when the service broadcasts
      IntentFilter intentFilter;
      // Each receiver is registered only when its field is null; onStop unregisters it and clears
      // the field, so every start registers a fresh receiver exactly once.
      if (audioReceiver == null) {
         intentFilter = new IntentFilter(
                 "net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
         intentFilter.addAction(
                 "net.mivorio.dev278432.app444400.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
      if (ringtoneReceiver == null) {
         intentFilter = new IntentFilter(
                 "net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
      if (playlistReceiver == null) {
         intentFilter = new IntentFilter(
                 "net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }

      // audioService survives onStop, since it is cleared only in onDestroy, so on a restart the
      // controls can be refreshed before the new binding completes.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on every stop unless the manager is already saving it.
      if (playlistExpandable) {
         if (!Radio87554_PlaylistManager.isSaving(this)) {

            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding is paired with the bound flags; bindRequested is reset too so the next onStart
      // binds again.
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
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

      // The progress loop may be posted on either the time view or the seek bar, so callbacks are
      // removed from both.
      if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
      if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
      // Cached view references are dropped so they are looked up again the next time they are
      // needed, and the refresh spinner is cleared.
      seekBar = null;
      trackTitleView = null;
      hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int rippleColor) {
      // A background of -1 means no swatch color; only a real color repaints the control bar.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicLayout != null) {
            musicLayout.setBackgroundColor(toolbarColor);
         }
      }

      // The ripple color then tints the controls, and -1 makes applyToolbarTheme resolve the color
      // from the theme.
      applyToolbarTheme(rippleColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Ids for the managed dialogs used with showDialog and removeDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TASK_IN_PROGRESS = 3;

   /**
    * Group ids for track context menu entries. onContextItemSelected switches on the group id, so
    * each value must stay distinct; the values shown are.
    */
   private static final int MENU_TRACK_PLAY_STREAM = 15;
   private static final int MENU_RINGTONE = 1;
   private static final int MENU_NOTIFICATION = 2;
   private static final int MENU_ALARM = 3;
   private static final int MENU_SHARE_TRACK = 4;
   private static final int MENU_CACHE_REMOVE = 19;
   private static final int MENU_CACHE_DOWNLOAD_WIFI = 12;
   private static final int MENU_CACHE_PLAY_WIFI = 11;
   private static final int MENU_TRACK_INFO = 6;

   private static final int MENU_CACHE_PLAY_LOCAL = 13;
   private static final int MENU_TRACK_PLAY_LOCAL = 14;
   private static final int MENU_CACHE_STOP = 17;
   private static final int MENU_CACHE_PAUSE = 16;
   private static final int MENU_CACHE_CLEAR = 18;

   /**
    * REQUEST_WRITE_SETTINGS is the activity-result code for the settings screen. The
    * REQUEST_SAVE_* codes serve both as permission request codes and as the pending type.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   private static final int REQUEST_SAVE_RINGTONE_FILE = 1;
   private static final int REQUEST_SAVE_NOTIFICATION_FILE = 2;
   private static final int REQUEST_SAVE_ALARM_FILE = 3;
   /**
    * -1 means no request is pending. pendingPermissionType holds one of the REQUEST_SAVE_* codes,
    * and pendingTrackIndex holds the track index it applies to.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;

   private int rotation = -1;

   /**
    * May be replaced by the service's own instance in onServiceConnected, after which changes such
    * as repeat mode reach the service directly.
    */
   private Playlist playlist;
   /**
    * Index to play once on a fresh launch; -1 means none. It is consumed by whichever of
    * refreshPlaylistView or onServiceConnected runs the autoplay check first.
    */
   private int autoPlayTrack = -1;
   private boolean autoPlayPending;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private ImageButton playButton,
           pauseButton,
           stopButton;
   /**
    * Whether the playlist goes through the playlist manager; saved and restored so a recreated
    * activity does not re-check the resources.
    */
   private boolean playlistExpandable;

   /**
    * Null when the menu has not been created yet or the refresh item was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when the spinner was requested before the refresh item existed, so onCreateOptionsMenu
    * can apply it later; cleared by hideRefreshAction.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
    */
   private boolean needRefresh;

   // Toggles the visibility of the elapsed time view while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            if (timeBlinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   /**
    * The last text set on the title line, kept even when no view exists; the Stopped and
    * NOW_PLAYING_TEXT handling compare it against the "no track" string.
    */
   private String statusText;

   /**
    * Shows the service position once and reposts itself every second while the service is playing.
    * A position of -1 shows "0:00". It uses the seek bar when one is known, otherwise only the
    * time text.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setTimeText(TimeFormatter.format(seekPosition));
               } else {
                  seekBar.setProgress(seekPosition);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressRunnable, 1000);
            } else {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  setTimeText(TimeFormatter.format(seekPosition));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  currentTimeView.postDelayed(progressRunnable, 1000);
            }
         }
      }
   };

   /**
    * True while the info dialog is meant to be visible; saved so the dialog can be prepared again
    * after recreation.
    */
   boolean showingTrackInfo;

   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;

   /**
    * The item whose info is being fetched; parcelled on save, so after recreation onCreate
    * restores it and the fetch can start again.
    */
   AudioItem pendingItem;
   TrackInfoTask currentTask;
   /**
    * Compared with a live-stream uri by differsFromLastHtml; when they are equal the stream fetch
    * is skipped. Saved and restored with the instance state.
    */
   volatile String lastBadHtml;

   /**
    * Stores the first fully visible row, with 0 when none is fully visible (-1), in the activity's
    * private preferences, plus the playback state name and current index when there is a playlist.
    * commit writes synchronously.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1)
            index = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    * Removes the spinner from the refresh item and drops any deferred request for it.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      progressWhenReady = false;
   }

   /**
    * Asks the playlist manager to load the saved JSON file, passing how old a saved copy may be.
    * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent i = new Intent("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.LOAD", null, this,
              Radio87554_PlaylistManager.class);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87554_playlist.json");
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(i);
   }

   /**
    * The base playlist carries the settings but no tracks. It is handed over through the manager's
    * static shared slot before the EXPAND intent is sent, and the resource ids tell the manager
    * where to read the tracks. The manager is also told to save after expanding.
    */
   private void loadPlaylistFromResources() {
      Intent i = new Intent("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio87554_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.folder = "Radio87554/radio_playlist_444400_278432_87554";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = defaultPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = this.getClass().getName();

      Playlist basePlaylist = builder.build();

      Radio87554_PlaylistManager.setSharedPlaylist(basePlaylist);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
              R.array.Radio87554_track_files);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Radio87554_track_titles);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Radio87554_track_descriptions);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Radio87554_track_types);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87554_playlist.json");
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(i);

      // Show the refresh action
      updateRefreshMenu();
   }

   private void updateRefreshMenu() {
      // Show the refresh action
      boolean doIt = refreshMenuItem == null;
      // If the item exists the spinner shows now; if not, progressWhenReady is set so
      // onCreateOptionsMenu shows it later.
      if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressWhenReady = doIt;
   }

   /**
    * For example, title "T", artist "A", no album and year "Y" give "T (A, Y)", followed by a
    * space and the uri when the item is shareable. Without a title only the uri is used. The
    * result is always wrapped in the listening_to string.
    */
   private String describeTrack(AudioItem selectedItem) {
      String description = "";

      if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
         String artist = selectedItem.artist;
         String album = selectedItem.album;
         String year = selectedItem.year;
         boolean prependArtist = artist != null && artist.length() > 0;
         boolean prependAlbum = album != null && album.length() > 0;
         boolean prependYear = year != null && year.length() > 0;

         description = selectedItem.title;
         if (prependArtist || prependAlbum || prependYear) {
            description += " (";
            if (prependArtist) {
               description += artist;
               if (prependAlbum) {
                  description += ", " + album;
               }
               if (prependYear) {
                  description += ", " + year;
               }
            } else {
               if (prependAlbum) {
                  description += album;
                  if (prependYear) {
                     description += ", " + year;
                  }
               } else {
                  if (prependYear) {
                     description += year;
                  }
               }
            }
            description += ")";
         }

         if (selectedItem.isShareable()) {
            if (description.length() > 0) description += " ";
            description += selectedItem.uri;
         }
      } else if (selectedItem != null && selectedItem.uri != null &&
              selectedItem.uri.length() > 0) {
         description = selectedItem.uri;
      }

      description = getString(R.string.listening_to, description);

      return description;
   }

   /**
    * Null never counts as differing, so a missing uri never starts a stream fetch.
    */
   private boolean differsFromLastHtml(String filename) {
      return filename != null && !filename.equals(lastBadHtml);
   }

   /**
    * False when the cache service is not bound or the name is empty; otherwise checks the file at
    * the path the cache service reports.
    */
   private boolean cacheFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getCacheFilePath(fileName)).exists();
   }

   /**
    * May be called from a task callback, so the task fields are cleared at once and all view work
    * is posted to the handler.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      currentTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               Radio87554.this.removeDialog(DIALOG_TASK_IN_PROGRESS);

               // With no stream data only the item's title and description are shown and all other
               // fields are blanked.
               if (info == null || info == StreamInfo.emptyStreamInfo()) {
                  trackInfoTitle = item.title;
                  trackInfoAlbum = "";
                  trackInfoArtist = "";
                  trackInfoYear = "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
               } else {
                  String cr = System.getProperty("line.separator");
                  // A non-empty song title is appended below the item title after two line
                  // separators; otherwise the item title stands alone.
                  trackInfoTitle = info.getSongTitle().length() > 0
                          ? item.title + cr + cr + info.getSongTitle() : item.title;
                  trackInfoAlbum = "";
                  trackInfoArtist = "";
                  trackInfoYear = "";
                  // The Shoutcast field lists online status, current and unique listeners, peak,
                  // maximum and bitrate, one per line; online is shown when info.online is
                  // non-zero.
                  trackInfoShoutcast = "" +
                          getString(info.online != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline) + cr +
                          getString(R.string.metadata_current_listeners,
                                  info.currentListeners, info.uniqueListeners) + cr +
                          getString(R.string.metadata_peak_listeners,
                                  info.peakListeners) + cr +
                          getString(R.string.metadata_max_listeners,
                                  info.maxListeners) + cr +
                          getString(R.string.metadata_bitrate,
                                  info.bitrate);
                  trackInfoDescription = item.description;
               }
               // A fresh dialog always opens scrolled to the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               Radio87554.this.showDialog(DIALOG_TRACK_INFO);
               differsFromLastHtml(item.uri);
            }
         });
      }
   }

   /**
    * Returns the playlist's mode, else the service's mode, else SEQUENTIAL.
    */
   private Playlist.ShuffleMode defaultPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      if (mode == null) {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Updates both the local and the service playlist, which may be one object, and stores the mode
    * name under "PLAYLIST_MODE". mode must not be null, since mode.name() is called. A null or
    * empty message shows no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null)
         playlist.shuffleMode = mode;
      Playlist servicePlaylist = audioService != null ?
              audioService.getPlaylist() : null;
      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = mode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Same pattern for repeat mode: service, local playlist, then "REPEAT_MODE" in the shared
    * preferences file; the toast appears only for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
   }

   private void refreshPlaybackUi() {
      // Does nothing unless the service is connected and playing this activity's list.
      if (audioService == null || !isPlayingThisPlaylist()) return;

      if (audioService.hasTrack()) {
         // The title is taken from the service only when no title view is cached, which playTrack
         // and onStop force by clearing the reference.
         if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
         int position = audioService.getPosition();
         setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
         if (audioService.isPlaying() && currentTimeView != null) {
            // Any earlier post is removed before reposting, so the one-second loop never runs
            // twice at once.
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.postDelayed(progressRunnable, 1000);
         }
      } else {
         setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
   }

   private void playTrack(int trackIndex) {
      // The current index is set before the service is told to play, so the row highlight and the
      // service agree.
      if (playlist != null) playlist.setCurrentIndex(trackIndex);

      // The item is read through the adapter. Nothing is sent unless both that item and the
      // service exist.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selectedItem = adapter != null ?
              adapter.getItem(trackIndex) : null;

      if (selectedItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         // Autoplay is switched off before sending the play intent.
         audioService.setAutoPlay(false);

         Intent play = new Intent(audioService.getPlayAction(),
                 null, this, audioService.getClass());
         play.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
         startService(play);
         // Cleared so the next title update looks the view up again and refreshPlaybackUi
         // refreshes the title.
         trackTitleView = null;
         // When not yet bound, the play intent doubles as the bind intent, and onServiceConnected
         // will refresh the controls.
         if (!serviceBound) {
            bindRequested = true;
            bindService(play,
                    serviceConnection,
                    BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener, which tells them apart by the which argument.
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, buttonListener)
              .setNegativeButton(android.R.string.cancel, buttonListener)
              .setOnCancelListener(cancelListener)
              .create().show();
   }

   private boolean canWriteSettings() {
      // Runtime write-settings checks exist only from API 23; older versions always report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Step one of the ringtone flow: the request is stored, OK opens the system write-settings
    * screen for this package and onActivityResult continues; cancel or back forgets the request.
    */
   private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
      pendingPermissionType = permissionType;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                       case DialogInterface.BUTTON_NEGATIVE:
                          pendingPermissionType = -1;
                          pendingTrackIndex = -1;
                          break;
                       case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                          startActivityForResult(intent, Radio87554.REQUEST_WRITE_SETTINGS);
                          break;
                       default:
                          pendingPermissionType = -1;
                          pendingTrackIndex = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                 }
              }
      );
   }

   /**
    * Step two: the storage permission is needed to save the sound file. The request code is
    * permissionType, so onRequestPermissionsResult maps it back to a ringtone type. When
    * permission is already held, the sound is set at once and the pending request is cleared.
    */
   private void requestRingtonePermission(final int permissionType, int trackIndex) {
      pendingPermissionType = permissionType;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale should be shown, the user confirms first and only then
         // is the permission requested.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                             case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87554.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                             default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          pendingPermissionType = -1;
                          pendingTrackIndex = -1;
                       }
                    }
            );
         } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
         }
      } else {
         switch (permissionType) {
            case REQUEST_SAVE_RINGTONE_FILE:
               setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_SAVE_NOTIFICATION_FILE:
               setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_SAVE_ALARM_FILE:
               setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules telephony out.
    */
   private boolean isPhoneCapable() {
      TelephonyManager telephonyManager =
              (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Every broadcast is ignored unless the service is playing this activity's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) return;

         if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
            intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold an exact PlaybackState name, because Enum.valueOf throws
            // on null or unknown text.
            AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateName);
            // If the state changed to Playing, then set the play/pause button
            switch (playbackState) {
               case Playing:
                  // Blinking may have left the time view invisible, so it is stopped and the view
                  // shown again.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  // While paused the elapsed time blinks.
                  updatePlayPauseButtons(false);
                  if (blinker != null)
                     blinker.start();
                  break;
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               case Stopped:
                  // On stop the seek bar and time reset to zero, and the title line is cleared
                  // unless it already shows the "no track" text.
                  if (seekBar == null)
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);

                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
            }
            // The rows are redrawn after every state change so row indicators follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
            // A missing SEEK_POSITION counts as 0.
            if (seekBar != null) {
               int seekPosition =
                       intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            } else {
               int seekPosition =
                       intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle =
                    intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
            // An empty text becomes "no track". When the service is stopped and the current status
            // is not "no track", the new text is blanked instead, matching the Stopped handling.
            if (trackTitle == null || trackTitle.length() == 0) {
               trackTitle = getString(R.string.no_track);
            } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
               trackTitle = "";
            }
            setTrackTitle(trackTitle);
         } else if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
                 && "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches this branch; its message, if any, replaces the title line.
            String errorMessage =
                    intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   private void showToast(String message) {
      // Empty messages are ignored; otherwise the single reused toast gets the new text and is
      // shown again.
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // Carries the service's current track position over to a newly loaded playlist
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // Does nothing without a service or a new playlist.
      if (audioService == null || newPlaylist == null) return;
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
         Playlist.prepare();
         // When the service already holds this activity's playlist object the position is carried
         // automatically. Otherwise the new list must be the same playlist, or it is left alone.
         if (servicePlaylist != playlist) {
            if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

            int previousIndex = servicePlaylist.getCurrentIndex();
            // The service playlist's index is trusted only if its item there matches the service's
            // current item; otherwise the current item is searched in the new list, first as an
            // item, then by uri.
            if (previousIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(previousIndex), audioService.getCurrentItem())) {
               AudioItem selectedItem = audioService.getCurrentItem();
               if (selectedItem != null) {
                  previousIndex = newPlaylist.indexOf(selectedItem);
                  if (previousIndex == -1)
                     previousIndex = newPlaylist.indexOfUri(selectedItem.uri);
               } else {
                  previousIndex = -1;
               }
            }

            // An index not found or out of range leaves the new list's own index unchanged.
            if (newPlaylist.isValidIndex(previousIndex))
               newPlaylist.setCurrentIndex(previousIndex);
         }
         newPlaylist.playbackState = audioService.getState();
      }
      // The service gets the new list even when it had no playlist before.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
   }

   private void refreshPlaylistView() {
      if (recyclerView == null) return;


      // The adapter is created once and afterwards only given the new playlist, which keeps the
      // RecyclerView's existing adapter.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                 R.layout.audio_list_row_radio87554));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Scrolls back to the row stored by savePlaybackState, or to the top when none was
         // stored.
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      if (playlist == null || audioService == null) return;
      // An explicit autoplay track wins over the default autoplay. It plays only when the service
      // is stopped, or paused on another list, and both autoplay flags are then cleared so
      // onServiceConnected does not repeat it.
      if (autoPlayTrack >= 0) {
         boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() ||
                 (audioService.isPaused() && !playingThisList))
            playTrack(autoPlayTrack);

         autoPlayTrack = -1;
         autoPlayPending = false;
         return;
      }

      // The default autoplay plays track 0 under the same service-state rule and is also consumed
      // once checked.
      if (!autoPlayPending) return;

      boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
              (audioService.isPaused() && !playingThisList))
         playTrack(0);

      autoPlayPending = false;
   }

   private void applyToolbarTheme(int rippleColor) {
      // With -1 the primary color comes from the toolbar theme when that attribute resolves;
      // otherwise the current value is kept. A real ripple color from onToolbarSwatchReady is used
      // directly.
      if (rippleColor == -1) {
         int resolvedToolbarThemeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (resolvedToolbarThemeResource != 0) {
            rippleColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, resolvedToolbarThemeResource));
            primaryColor = rippleColor;
         }
      } else {
         primaryColor = rippleColor;
      }

      secondaryColor = primaryColor;

      int resolvedToolbarThemeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (resolvedToolbarThemeResource != 0) {
         secondaryColor = ThemeUtils.getAccentColor(
                 ThemeUtils.getThemedContext(this, resolvedToolbarThemeResource), primaryColor);
      }

      // The play, pause and stop icons, title text and elapsed time are all tinted with
      // primaryColor; views missing from the layout are skipped.
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setTextColor(primaryColor);

      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setTextColor(primaryColor);

      ImageView stopView = (ImageView) findViewById(R.id.stop);
      if (stopView != null)
         stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when no view is found, so the text can still be saved and
      // restored.
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setTimeText(String time) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean playingThisList = isPlayingThisPlaylist();

      // The pause button shows only while the service plays this list; in every other case the
      // play button shows.
      boolean show = isPlaying && playingThisList;

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (show) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (show) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void setRingtoneFor(int trackIndex, int which) {
      AudioItem toSet = null;

      // The checks run in order: mounted storage, a playlist, an item at the index, not a live
      // stream, and telephony for ringtones. The first failure shows a toast and stops.
      String state = Environment.getExternalStorageState();
      // Check whether the external storage is available and is not being used
      // as a USB device.
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this,
                 getString(R.string.unable_to_set_no_external_storage,
                         ringtoneTypeName(which)),
                 Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         if (playlist.isValidIndex(trackIndex)) {
            toSet = playlist.getItem(trackIndex);
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      if (toSet == null) {
         Toast.makeText(this,
                 R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (toSet.type.isLiveStream()) {
         Toast.makeText(this,
                 getString(R.string.unable_to_set_live_stream,
                         ringtoneTypeName(which)),
                 Toast.LENGTH_LONG).show();
         return;
      } else if (!isPhoneCapable() && which == RingtoneManager.TYPE_RINGTONE) {

         Toast.makeText(this,
                 R.string.unable_to_set_ringtone_on_wifi,
                 Toast.LENGTH_LONG).show();
         return;
      }

      // The item, its folder and the RingtoneManager type go to SetRingtoneService, which reports
      // back with RINGTONE_SET or ERROR broadcasts.
      Intent set = new Intent(this, SetRingtoneService.class);
      set.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", toSet);
      set.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      set.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", which);
      startService(set);
   }

   /**
    * Accepts only the three RingtoneManager types used here; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int which) {
      String typeName = "";
      switch (which) {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + which);
      }
      return typeName;
   }

   /**
    * Reconciles cache entries with the playlist and the service in the background and returns
    * whether anything changed. It reads the activity through its activity field, which must be set
    * before execute, and each loop stops early once cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio87554 activity;

      @Override
      protected final Object doInBackground(Object[] objects) {
         boolean modified = false;

         Playlist playlist = activity.playlist;
         if (playlist != null && activity.audioCacheService != null) {
            boolean connected = NetworkState.isAvailable();
            boolean wifiConnected = NetworkState.isWifi();
            AudioService audioService = activity.audioService;
            if (audioService != null) {
               boolean playingThisList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
               // When another list is playing, an empty item is compared instead, so no row of
               // this list counts as the service's item.
               AudioItem currentItem = playingThisList ?
                       audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String itemUri = item.uri;
                     boolean isServiceItem = item.isSameAs(currentItem);
                     if (activity.audioCacheService.hasItem(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                        // For example, a pinned item whose file is gone is unpinned, and an
                        // unpinned DOWNLOADED item with its file present is pinned; without the
                        // file it drops back to NONE.
                        if (cacheItem.pinned) {
                           // A pinned flag stays only while the device is connected and the
                           // cached file exists.
                           if (!(connected && activity.cacheFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setFlag(itemUri, false);
                              modified = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (connected && activity.cacheFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setFlag(itemUri, true);
                           } else {
                              activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }

                        // Queued items are only downloaded while on Wifi
                        CacheItem.CacheState status = cacheItem.state;
                        // On Wi-Fi, queued items that are downloadable and not live are handed to
                        // the download queue.
                        if (wifiConnected &&
                                status == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                              activity.audioCacheService.queueDownload(item.uri);
                        } else {
                           // A row still marked PLAYING or STREAMING that is not the service's
                           // current item is reset to STOPPED.
                           if (status == CacheItem.CacheState.PLAYING ||
                                   status == CacheItem.CacheState.STREAMING) {
                              if (!playingThisList || !isServiceItem) {
                                 activity.audioCacheService.setState(itemUri,
                                         CacheItem.CacheState.STOPPED);
                                 modified = true;
                              }
                           }
                        }
                     }
                     // The service's current item gets STREAMING, PLAYING or PAUSED from the live
                     // service state; in any other state it is left unchanged.
                     if (playingThisList && isServiceItem) {
                        CacheItem.CacheState stateToSet;
                        AudioCacheService audioCacheService = activity.audioCacheService;
                        if (audioService.isPlaying()) {

                           if (audioService.isStreaming())
                              stateToSet = CacheItem.CacheState.STREAMING;
                           else
                              stateToSet = CacheItem.CacheState.PLAYING;
                        } else if (audioService.isPaused()) {
                           stateToSet = CacheItem.CacheState.PAUSED;
                        } else {
                           continue;
                        }
                        audioCacheService.setState(itemUri, stateToSet);
                        modified = true;
                     }
                  }
               }

            } else {
               // Without a service only the pinning rules apply, with unchanged entries skipped.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String itemUri = item.uri;
                     if (activity.audioCacheService.hasItem(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                        if (cacheItem.pinned) {
                           if (connected && activity.cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setFlag(itemUri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (connected && activity.cacheFileExists(cacheItem.fileName)) {
                              activity.audioCacheService.setFlag(itemUri, true);
                           } else {
                              activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                           }
                        }
                        modified = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         return modified;
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The rows are redrawn only when the task was not cancelled and something changed.
         Boolean modified = (Boolean) result;
         if (!isCancelled() && modified && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder is expected to be a ServiceBinder; its reference can yield null, which the
         // later null checks cover.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         // The controls update and blinking resumes when the service is already paused on this
         // list.
         refreshPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinker != null)
                  blinker.start();
            }
         }

         if (playlist == null || audioService == null)
            return;
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // When the service already holds this playlist, its instance is adopted so both share
            // one object. A service with no tracks gets this activity's playlist, and a different
            // non-empty playlist is left playing.
            if (playlist.isSamePlaylist(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
         }

         // Autoplay on connection checks the service state, like refreshPlaylistView.
         boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
         // The same autoplay rules as refreshPlaylistView apply; whichever runs first consumes the
         // request.
         if (autoPlayTrack >= 0) {
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisList))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
            return;
         }

         if (!autoPlayPending) return;

         if (audioService.isStopped() ||
                 (audioService.isPaused() && !playingThisList))
            playTrack(0);
         autoPlayPending = false;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private TrackInfoLoader cacheCallback;
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
         // The general cache file is merged first, then this activity's own cache file is
         // selected; later cache calls act on that file.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.requestMerge("audio_cache.dat");
         audioCacheService.switchCache("Radio87554_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheCallback = null;
      }
   };

   private void savePlaylist() {
      // The playlist is handed over through the manager's static shared slot and then saved to the
      // JSON file; completion arrives as PLAYLIST_SAVED.
      Intent i = new Intent("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.action.SAVE", null, this,
              Radio87554_PlaylistManager.class);
      i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87554_playlist.json");
      Radio87554_PlaylistManager.setSharedPlaylist(playlist);
      startService(i);
   }

   /**
    * Receives RINGTONE_SET and ERROR from the ringtone service; neither changes any state here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when the service has no playlist or
            // holds the old one, so the service should follow the new list.
            boolean loading = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

            // A loaded list always gets repeat OFF, but keeps the shuffle mode currently in
            // effect.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
            Playlist loadedPlaylist = Radio87554_PlaylistManager.getSharedPlaylist();
            if (loadedPlaylist != null) {

               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The playlist is synced with the service position, shown, saved back through the
               // manager, handed to the service when it was following, and the controls are
               // refreshed.
               syncWithServicePlaylist(playlist);

               refreshPlaylistView();
               savePlaylist();
               if (loading) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();

               // Blinking resumes when the service is paused on the newly loaded list.
               if (audioService != null &&
                       isPlayingThisPlaylist() &&
                       audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null)
                     blinker.start();
               }
            }
         } else if ("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved copy, the playlist is rebuilt from resources instead.
            loadPlaylistFromResources();
         } else if ("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like a load, but without saving here, since the expand request already asked
            // the manager to save, and the refresh spinner is hidden afterwards.
            boolean loading = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
            Playlist expandedPlaylist = Radio87554_PlaylistManager.getSharedPlaylist();
            if (expandedPlaylist != null) {

               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncWithServicePlaylist(playlist);

               refreshPlaylistView();
               if (loading) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshAction();
         } else if ("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if ("net.mivorio.dev278432.app444400.Radio87554.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must hold an exact PlaylistStatus name. Only a failed expansion
            // changes anything, by hiding the refresh spinner.
            String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
               switch (playlistStatus) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  case ERROR_SAVING:
                     break;
               }
            }
         }
      }
   }
}
