/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is either
 * built directly from resource arrays or obtained from a playlist manager service that loads,
 * expands and saves a JSON file and reports back through local broadcasts handled by the inner
 * receivers. onStart binds both services and registers three local receivers, and onStop undoes
 * all of that. The service connection, the receivers and refreshList share the playlist,
 * audioService and the autoplay flags, and whichever of them runs once both the playlist and the
 * service exist makes the single autoplay attempt. Context menu actions cover playback, caching,
 * sharing and track info, and the ringtone actions pass through a write-settings step and a
 * storage-permission step first.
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
 * Activity that shows the radio playlist and controls its playback.
 */

public class Radio87568 extends MivorioActivity implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener
{
   /**
    * Broadcast receiver to handle messages from {@link AudioService}.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Every broadcast is dropped unless the bound service is playing the playlist shown here, so
       * playback started from another screen never moves this screen's buttons, title or time. The
       * action string picks the branch, and each branch reads only its own extra.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingPlaylist())
         {
            return;
         }

         if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
            intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // constant and NullPointerException when the STATE extra is missing, so the sender
            // must always include a valid constant name.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state)
            {
               case Stopped:
                  // The seek bar reference is nulled in onStop, so this branch looks it up again
                  // before resetting it to zero. It is the only branch that does so.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  // Stopped, Preparing and Playing all start the blink timer, whose ticks
                  // alternate the time view between visible and invisible. Making the view visible
                  // here means the blinking starts from a shown state.
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.start();
                     currentTimeView.setVisibility(VISIBLE);
                  }
                  // The title is cleared only when it currently shows something other than the
                  // no-track text. A no-track message therefore stays on screen after a stop,
                  // while a real track title is blanked.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               case Preparing:
                  if (audioService != null)
                  {
                     // While the service prepares, the title already shows the service's
                     // now-playing text, and the pause button replaces the play button because the
                     // state counts as playing.
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.start();
                     currentTimeView.setVisibility(VISIBLE);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  hasSeekBar();
                  hasTimeDisplay();
                  // updatePlaybackUi refreshes the position text and also schedules
                  // progressRunnable, which then keeps the time display moving once a second for
                  // as long as the service reports playing.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.start();
                     currentTimeView.setVisibility(VISIBLE);
                  }
                  break;

               case Paused:
                  // Paused shows the play button and stops the blink timer, which leaves the time
                  // view in whatever visibility the last tick gave it.
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null)
                  {
                     blinkTimer.stop();
                  }
                  break;

               default:
                  break;
            }

            // After every state change the whole list is rebound, so each row is redrawn against
            // the new playback state.
            RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
            if (theAdapter != null)
            {
               theAdapter.notifyDataSetChanged();
            }
         }
         else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position extra goes to the seek bar when one is cached and always to the time
            // text. Because onStop nulls the seek bar and only the Stopped branch finds it again,
            // most updates take the text-only branch.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               hasTimeDisplay();
               int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            hasTrackTitle();
            String displayText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
            // A missing or empty text becomes the no-track string. A non-empty text is replaced by
            // an empty one when the service is Stopped and the title is not already the no-track
            // text, which matches the clearing done in the Stopped branch. For example, a stopped
            // service sending "Song" while the title reads "Song" leaves the title blank.
            if (displayText == null || displayText.length() == 0)
            {
               displayText = getString(R.string.no_track);
            }
            else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
            {
               displayText = "";
            }
            setTrackTitle(displayText);
         }
         else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title. A broadcast without a message leaves the
            // current title unchanged.
            String errorMsg = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
            if (errorMsg != null)
            {
               setTrackTitle(errorMsg);
            }
         }
      }
   }

   /**
    * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
    * ERROR actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isCacheEnabled();
      }
   }

   private static boolean defaultFlag = true;

   /**
    * One checker is shared by every instance of this activity. isParentReachable is its only
    * caller here.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   private int toolbarColor;
   /**
    * True when the resource arrays describe a playlist that the manager must expand. It decides
    * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
    * reloads. It is kept across recreation through the saved state.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate for a fresh launch that did not come from a notification, and cleared once an
    * autoplay attempt has run in refreshList or onServiceConnected.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * The refresh menu item exists only after onCreateOptionsMenu has run. If a refresh starts
    * earlier, progressWhenReady records this so the menu shows the spinner once it is built.
    */
   private MenuItem refreshMenuItem;
   private boolean progressWhenReady;
   /**
    * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
    * saved across recreation.
    */
   private boolean needRefresh;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The track info dialog is drawn from these fields rather than from the item. This lets
    * onSaveInstanceState store them and lets onPrepareDialog redraw the same content after
    * recreation.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   /**
    * The item whose info is being fetched. It stays non-null from the menu choice until
    * loadTrackInfo or a failure clears it, and it is saved as a Parcelable so the lookup can
    * restart after recreation.
    */
   AudioItem pendingTrackInfoItem;

   /**
    * Current playlist.
    */
   private Playlist playlist;

   /**
    * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the share actions
    * pass it to AppInfo.getAppName.
    */
   int accentColor = -1;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The ringtone request code and playlist index carried across the permission dialog, the
    * runtime permission request and the write-settings screen. -1 in both means nothing is
    * pending, and every path that ends the flow resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestIndex = -1;
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * A single Toast is reused so that a new message replaces the text of the previous one instead
    * of creating another toast.
    */
   private Toast toast = null;
   /**
    * These views are looked up lazily on first use. trackTitleView and seekBar are nulled in
    * onStop, and trackTitleView also in playTrack, which forces a fresh lookup and, for the title,
    * a fresh read of the now-playing text.
    */
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Both colors start at the same fixed value until applyThemeColors replaces them.
    */
   private int currentColor = -536870913;
   private int currentTintColor = -536870913;

   private TrackInfoLoader infoLoader;

   /**
    * A themeColor of -1 means the primary color of the toolbar theme is used. If that theme
    * attribute does not resolve, currentColor keeps its previous value. The tint color starts as
    * currentColor and becomes the themed context's accent color, with currentColor as the
    * fallback, when the attribute resolves. onCreate calls this with -1, and onToolbarSwatchReady
    * calls it with the swatch's text color.
    */
   private void applyThemeColors(int themeColor)
   {
      if (themeColor == -1)
      {
         int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeAttr != 0)
         {
            themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            currentColor = themeColor;
         }
      }
      else
      {
         currentColor = themeColor;
      }
      currentTintColor = currentColor;
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0)
      {
         currentTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), currentColor);
      }

      ImageView btnView = (ImageView)findViewById(R.id.play);
      if (btnView != null)
      {
         // SRC_IN paints the color over the icon's opaque pixels only, so the button keeps its
         // shape and takes on the theme color. The pause and stop icons below are colored the same
         // way.
         btnView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
      btnView = (ImageView)findViewById(R.id.pause);
      if (btnView != null)
      {
         btnView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView txtView = (TextView)findViewById(R.id.track_title);
      if (txtView != null)
      {
         txtView.setTextColor(currentColor);
      }
      txtView = (TextView)findViewById(R.id.time_current);
      if (txtView != null)
      {
         txtView.setTextColor(currentColor);
      }
      btnView = (ImageView)findViewById(R.id.stop);
      if (btnView != null)
      {
         btnView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Builds the share text for an item. For a title "Song" with artist "A", no album and year
    * "1999" the text is "Song (A, 1999)", followed by a space and the uri when the item is
    * shareable. Without a title the uri alone is used, whether or not the item is shareable. The
    * result is always wrapped in the listening_to format string.
    */
   private String buildTrackText(AudioItem item)
   {
      String text = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String yearPosted = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = yearPosted != null && yearPosted.length() > 0;
            // Only the fields that are present go inside the parentheses, joined by ", ". With an
            // album but no artist the text is "Song (Album, 1999)", and when none of the three is
            // present the parentheses are left out entirely.
            if (hasArtist || hasAlbum || hasYear)
            {
               title += " (";
               if (hasArtist)
               {
                  title += artist;
                  if (hasAlbum)
                  {
                     title += ", " + album;
                  }
                  if (hasYear)
                  {
                     title += ", " + yearPosted;
                  }
               }
               else if (hasAlbum)
               {
                  title += album;
                  if (hasYear)
                  {
                     title += ", " + yearPosted;
                  }
               }
               else if (hasYear)
               {
                  title += yearPosted;
               }
               title += ")";
            }
            text = title;
            if (item.isShareable())
            {
               if (text.length() > 0)
               {
                  text += " ";
               }
               text += item.uri;
            }
         }
         else
         {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   /**
    * Before Android 6.0 the write-settings permission is granted at install time, so the answer is
    * true. From 6.0 on, Settings.System.canWrite reports whether the user has allowed it.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Removes the spinner action view from the refresh item and drops any deferred request for one,
    * so a menu built later shows the plain refresh icon.
    */
   private void cancelRefresh()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      progressWhenReady = false;
   }

   /**
    * Always returns "radio_event", built by lowercasing "Radio".
    */
   private static String getAnalyticsEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds an empty playlist with the same folder and id used in onCreate and hands it to the
    * manager statically before starting the EXPAND action. The manager saves the result after
    * expanding.
    */
   private void expandPlaylist()
   {
      Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87568_PlaylistManager.class);

      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      // The same folder key is used by onCreate and by the asset path fallback in onPrepareDialog.
      // Together with the class-name id it lets isSamePlaylist match playlists produced by either
      // path.
      String key = "Radio87568/" + "radio_playlist_444400_278432_87568";
      playlistBuilder.folder = key;
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      // The shuffle order is taken from the current playlist or the service, so a refresh does not
      // reset the user's choice.
      playlistBuilder.shuffleMode = getPlaylistOrder();
      playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
      playlistBuilder.id = getClass().getName();
      Playlist playlist = playlistBuilder.build();
      // The static handoff must happen before startService, because the manager picks up the
      // current playlist when it handles EXPAND.
      Radio87568_PlaylistManager.setCurrentPlaylist(playlist);

      // Only resource ids are sent, and the manager reads the arrays itself. SAVE_AFTER_EXPANDING
      // makes it write the JSON file, which is why the EXPANDED handler does not save again.
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87568_track_files);
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87568_track_titles);
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87568_track_descriptions);
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87568_track_types);
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87568_playlist.json");
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      // Shows the spinner now if the menu exists, or records that it should appear when the menu
      // is built.
      updateRefreshAction();
   }

   /**
    * The preferences file that receives PLAYLIST_MODE from setShuffleMode and REPEAT_MODE from
    * setRepeatMode.
    */
   private SharedPreferences getAudioPreferences()
   {
      SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
      return prefs;
   }

   /**
    * Prefers the shown playlist's mode, then the service's mode, and falls back to SEQUENTIAL when
    * there is neither.
    */
   private Playlist.ShuffleMode getPlaylistOrder()
   {
      Playlist.ShuffleMode mode = null;
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Only the three RingtoneManager types have names here, and any other value throws. The callers
    * in this class pass only those three.
    */
   private String getRingtoneTypeName(int type)
   {
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            return getString(R.string.ringtone);
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            return getString(R.string.notification_sound);
         }
         case RingtoneManager.TYPE_ALARM:
         {
            return getString(R.string.alarm_sound);
         }
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
   }

   /**
    * True when the argument is non-null and differs from the page a stream info lookup last
    * reported as unusable. While lastBadHtml is null, every non-null argument gives true.
    */
   private boolean hasNewHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on a device
    * without a radio, hides the ringtone menu entry and makes setAsRingtone refuse ringtones.
    */
   private boolean hasTelephony()
   {
      TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * This is the gate used throughout the class. It is true only while the service is bound and
    * its playlist is the same playlist as the one shown here.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private static boolean hasSeekBar()
   {
      return false;
   }

   private static boolean hasTimeDisplay()
   {
      return true;
   }

   private static boolean hasTrackTitle()
   {
      return true;
   }

   private static boolean isCacheEnabled()
   {
      return false;
   }

   /**
    * Asks the manager to read the JSON file, accepting it only if it is no older than maxAgeMS.
    * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMS)
   {
      Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.LOAD", null, this, Radio87568_PlaylistManager.class);
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87568_playlist.json");
      serviceIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
      startService(serviceIntent);
   }

   void loadTrackInfo(final AudioItem item, final StreamInfo info)
   {
      // Run on main thread so the UI updates.
      metadataTask = null;
      // Both are cleared before posting, so cancelling the progress dialog from now on finds no
      // task to cancel.
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is removed before the info dialog is shown, so the two are
               // never on screen together.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               String sep = System.getProperty("line.separator");
               // Both null and the shared empty instance, compared by reference, mean the stream
               // gave no data. The title is then just the item's title, and the stream section
               // stays empty and hidden.
               if (info == null || info == StreamInfo.emptyStreamInfo())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  if (info.getSongTitle().length() > 0)
                  {
                     // A stream song title is appended after a blank line. For example, "Jazz FM"
                     // plus the line separator twice plus "Blue Train" shows the station name, an
                     // empty line, and then the current song.
                     trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  // An online value of 0 selects the offline text. The four lines after it are
                  // filled from the listener counts and the bitrate, each ending with the platform
                  // line separator.
                  trackInfoShoutcast = getString((info.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + sep +
                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                     getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                     getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                     getString(R.string.metadata_bitrate, info.bitrate);
               }

               // No tags are read on this path, so artist, album and year are cleared to hide
               // their sections. The scroll offset is reset so a previous dialog's position is not
               // reused.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO_ID);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   protected void onPause()
   {
      // Saves the list position and playback state every time the activity leaves the foreground,
      // so refreshList can restore the scroll position even if the process is killed.
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * The request code selects the ringtone type, and the index comes from pendingRequestIndex
    * stored by requestActionPermission. An empty result array, which the platform delivers when
    * the request is interrupted, or a denial does nothing. The pending pair is cleared in every
    * case, including codes handled by super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_PERMISSION_COPY_TRACK:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case REQUEST_NOTIFICATION_SOUND_PERMISSION_COPY_TRACK:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case REQUEST_ALARM_PERMISSION_COPY_TRACK:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestCode = -1;
      pendingRequestIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      // For expandable playlists, the manager's persisted status decides what to do: EXPANDED
      // expands again from the resources, SAVED reloads the file with a 24-hour age limit, and any
      // other status does nothing.
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.resume();
         PlaylistStatus status = Radio87568_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(NEED_REFRESH_MILLISECS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Everything the track info dialog and the refresh spinner need is saved. The scroll offset is
    * read from the live dialog only while it is showing, and otherwise it is not saved and
    * restores as 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }

      // These keys must match the reads in onCreate, including the exact spelling "LastBad7Html".
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
   protected void onStart()
   {
      // The player type is reread on every start, so a preference change takes effect when the
      // screen returns.
      super.onStart();
      playbackMode = PodcastPreferences.getPlayerType(this);
      // serviceBindRequested stops a second bind while the first is still pending.
      // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives in
      // audioConnection.onServiceConnected.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         Intent audioServiceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
         // Player type 3 is the same value this class writes to audioService.playerType everywhere
         // else.
         audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
         bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound is set only in the connection callback, and the callback then points the cache
      // service at this activity's cache file.
      if (!cacheBound)
      {
         Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created only when its field is null. onStop unregisters and nulls all
      // three, so every start registers exactly one fresh set.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null)
      {
         // These actions carry this activity's name in their prefix and match the intents sent by
         // loadPlaylist, expandPlaylist and savePlaylist.
         IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // This does nothing until the service is bound, because updatePlaybackUi checks
      // isPlayingPlaylist. onServiceConnected calls it again once the binding completes.
      updatePlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // An expandable playlist is saved on every stop unless the manager is already saving, which
      // avoids two overlapping writes of the same file.
      if (playlistExpandable && !Radio87568_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }
      // The cache sync task reads both services in the background, so it is cancelled before they
      // are unbound.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound)
      {
         // Both flags are reset together so the next onStart binds again.
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // progressRunnable may be posted on either view, depending on whether a seek bar was cached,
      // so it is removed from both to stop the once-a-second updates.
      if (currentTimeView != null)
      {
         currentTimeView.removeCallbacks(progressRunnable);
      }
      if (seekBar != null)
      {
         seekBar.removeCallbacks(progressRunnable);
      }
      // Nulling these forces the next update to look the views up again and, for the title, to
      // reread the service's now-playing text.
      trackTitleView = null;
      seekBar = null;
      cancelRefresh();
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // This records the first completely visible row. NO_POSITION, returned when no row is
         // fully visible such as for an empty list, is stored as 0. refreshList scrolls back to
         // the stored listIndex.
         int lastCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (lastCompletelyVisibleItem == RecyclerView.NO_POSITION)
         {
            lastCompletelyVisibleItem = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", lastCompletelyVisibleItem);
               if (playlist != null)
               {
                  // The playback state name and the current index are stored only when a playlist
                  // exists. commit writes synchronously before onPause returns.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void savePlaylist()
   {
      Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.action.SAVE", null, this, Radio87568_PlaylistManager.class);
      saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87568_playlist.json");
      // The field is handed over exactly as it is, including when it is null, and it must be set
      // before the SAVE intent is started because the manager saves the current playlist.
      Radio87568_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * The index is set on the shown playlist even when no service is bound. The item is taken from
    * the adapter, and without an adapter or item nothing else happens. Playback is started by
    * sending the service's play action with TRACK_INDEX, after the service has been given this
    * playlist and autoplay has been turned off.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                 audioService.getClass());
            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(startIntent);
            // updatePlaybackUi sets the title only when this view is null, so nulling it makes the
            // next refresh show the new track's now-playing text.
            trackTitleView = null;
            // When not bound, binding again lets onServiceConnected refresh the UI. When already
            // bound, the refresh happens here.
            if (!serviceBound)
            {
               serviceBindRequested = true;
               bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Creates the adapter the first time and otherwise swaps its playlist. It then restores the
    * saved scroll row and makes one autoplay attempt. autoPlayTrack from the launch intent takes
    * precedence over autoPlayPending, and a service that is playing is never interrupted.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                                                       playlist, R.layout.audio_list_row_radio87568);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }

      // Without a bound service neither flag is cleared, so onServiceConnected can make the
      // attempt later.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            // Playback starts only when the service is stopped, or paused on a different playlist.
            // For example, with autoPlayTrack 2 and the service paused on this same playlist,
            // nothing plays, but autoPlayTrack still becomes -1 and autoPlayPending false.
            boolean hasNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
            if (audioService.isStopped())
            {
               playTrack(autoPlayTrack);
            }
            else if (audioService.isPaused() && hasNewPlaylist)
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            boolean hasNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
            if (audioService.isStopped())
            {
               playTrack(0);
            }
            else if (audioService.isPaused() && hasNewPlaylist)
            {
               playTrack(0);
            }
         }
         else
         {
            // Nothing is pending, so the flags are left untouched.
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * Sets play/shuffle mode.
    *
    * @param shuffleMode Desired ShuffleMode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
   {
      // The mode is written to both the shown playlist and the service's playlist, which may be
      // the same object. It is also stored under PLAYLIST_MODE. The menu passes a null toast so no
      // message is shown.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist plist = null;
      if (audioService != null)
      {
         plist = audioService.getPlaylist();
      }
      if (plist != null)
      {
         plist.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0)
      {
         showToast(toast);
      }
   }

   /**
    * Sets repeat mode.
    *
    * @param repeatMode Desired RepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
   {
      // Repeat mode reaches the service through its setter, while the shown playlist's field is
      // set directly. The name is stored under REPEAT_MODE_KEY.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE_KEY, repeatMode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0)
      {
         showToast(toast);
      }
   }

   /**
    * Updates the playPause and pause buttons.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // Combining with isPlayingPlaylist means that playback of another playlist shows the play
      // button here. Exactly one of the two buttons is visible once both have been found.
      playing = playing && isPlayingPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(GONE);
         }
         else
         {
            playButton.setVisibility(VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(GONE);
         }
      }
   }

   /**
    * Updates the title and time display. Returns if the service is not playing this playlist.
    */
   private void updatePlaybackUi()
   {
      if (audioService != null && isPlayingPlaylist())
      {
         if (audioService.hasTrack())
         {
            // The title is refreshed only when the cached view is null, which happens after onStop
            // or playTrack, so a custom title set by a broadcast is not overwritten on every call.
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            // A position of -1 means the service has none, and it is shown as "0:00".
            setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null)
            {
               // Removing before posting keeps repeated calls from stacking several one-second
               // loops on the view.
               currentTimeView.removeCallbacks(progressRunnable);
               currentTimeView.postDelayed(progressRunnable, 1000L);
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }

         // Sync play/pause buttons with player state.
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void updateRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         // The indeterminate progress layout replaces the refresh icon until cancelRefresh removes
         // it.
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         progressWhenReady = false;
      }
      else
      {
         progressWhenReady = true;
      }
   }

   /**
    * The action doubles as the permission request code, so onRequestPermissionsResult can map the
    * answer back to a ringtone type. When WRITE_EXTERNAL_STORAGE is already granted, the ringtone
    * is set at once and the pending pair is cleared. Otherwise the rationale dialog or the system
    * prompt decides what happens next.
    */
   private void requestActionPermission(int action, int index)
   {
      pendingRequestCode = action;
      pendingRequestIndex = index;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
      {
         // The rationale is shown only when the platform says the user declined before. A positive
         // answer requests the permission with the code read from the field at click time, and any
         // other button clears the pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                      switch (which)
                      {
                         case DialogInterface.BUTTON_POSITIVE:
                         {
                            ActivityCompat.requestPermissions(Radio87568.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingRequestCode);
                            break;
                         }
                         default:
                         {
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                         }
                      }
                   }
                },
                new DialogInterface.OnCancelListener()
                {
                   @Override
                   public void onCancel(DialogInterface dialog)
                   {
                      pendingRequestCode = -1;
                      pendingRequestIndex = -1;
                   }
                });
         }
         else
         {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
         }
      }
      else
      {
         switch (action)
         {
            case REQUEST_PERMISSION_COPY_TRACK:
            {
               setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case REQUEST_NOTIFICATION_SOUND_PERMISSION_COPY_TRACK:
            {
               setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case REQUEST_ALARM_PERMISSION_COPY_TRACK:
            {
               setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
            }

            default:
            {
               break;
            }
         }
         pendingRequestCode = -1;
         pendingRequestIndex = -1;
      }
   }

   /**
    * Shows an explanation, and on OK opens the system screen for this app's write-settings access.
    * onActivityResult then continues with requestActionPermission when access was given. Any other
    * button or a cancel clears the pending pair.
    */
   private void requestWriteSettingsPermission(int action, int index)
   {
      pendingRequestCode = action;
      pendingRequestIndex = index;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri limits the settings screen to this one app.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                     }
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRequestIndex = -1;
               }
            });
   }

   /**
    * The checks run in this order: external storage must be mounted, a playlist must exist, the
    * index must be valid with an item, the item must not be a live stream, and a ringtone needs
    * telephony. Each failure shows its own toast. Only when all pass does SetRingtoneService
    * receive the item, the playlist folder and the type, and its result comes back through
    * SetRingtoneReceiver.
    */
   private void setAsRingtone(int index, int rtType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         AudioItem item;
         if (playlist != null)
         {
            item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rtType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && rtType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", rtType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this,
                     R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this,
                  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rtType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The view is found lazily because onStop never nulls it, so one lookup serves the whole life
    * of the activity.
    */
   private void setCurrentTimeText(String currentTime)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(currentTime);
      }
   }

   /**
    * The last title passed to setTrackTitle, kept even when no view was found. It is saved across
    * recreation and compared against the no-track text by the broadcast receiver.
    */
   private String statusText;

   private void setTrackTitle(String title)
   {
      // The text is recorded first so it can be restored after recreation even when the title view
      // is missing from the layout.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. The cancel
    * listener runs when the dialog is dismissed with back or by a touch outside.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener)
   {
      AlertDialog.Builder alertDialogBuilder =
          new AlertDialog.Builder(this);
      alertDialogBuilder
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener)
          .create()
          .show();
   }

   private void showToast(String msg)
   {
      // Empty or null messages are ignored, so callers can pass an optional toast text without
      // checking it.
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Hands the new playlist to the service and keeps the service's current track selected in it.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         // A service with no playlist simply receives the new one.
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // The callers have already stored newPlaylist in the playlist field, so this branch
            // runs only when the service holds a different object, and it then has to find the
            // service's track in the new list.
            if (servicePlaylist != playlist)
            {
               // When the service plays an unrelated playlist, the method returns without handing
               // over, so the other playback is kept.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // The service's own index is trusted only if the item at it is the item the service
               // is playing. Otherwise the item is searched in the new list, first by value and
               // then by uri. For example, a track moved from position 3 to 5 is found at 5.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentSong = audioService.getCurrentItem();
                  if (currentSong != null)
                  {
                     index = newPlaylist.indexOf(currentSong);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentSong.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1 leaves the new playlist's own current index untouched.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The state is copied so the list shows the service's real state for the current
            // track.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }


   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes, such as -1 for a row that has no adapter position, are ignored.
      if (index < 0)
      {
         return;
      }
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio87568");
   }

   /**
    * Each entry uses the playlist index as its item id and the action as its group id, which is
    * how onContextItemSelected decodes them. The ringtone entry also needs telephony, and the
    * other entries depend on their own allow flags.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && hasTelephony())
         {
            menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed)
         {
            menu.add(NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }



   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio87568_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * The check is delegated to the shared checker with the key "material".
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // On return from the write-settings screen, a granted access with a pending request
      // continues to the storage-permission step. A refusal clears the pending pair. super still
      // receives every result.
      switch (requestCode)
      {
         case REQUEST_WRITE_SETTINGS:
         {
            if (canWriteSettings())
            {
               if (pendingRequestCode != -1 && pendingRequestIndex != -1)
               {
                  requestActionPermission(pendingRequestCode, pendingRequestIndex);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingRequestIndex = -1;
            }
            break;
         }

         default:
         {
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v)
   {
         if (v != null)
         {
            int id = v.getId();
            // Play hands this playlist to the service and sends its current index, or 0 when there
            // is no playlist. Pause and stop act on whatever the service is playing.
            if (id == R.id.play)
            {
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;

                  Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                  audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                  audioServiceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                  startService(audioServiceIntent);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio87568");
               }
            }
            else if (id == R.id.pause)
            {
               if (audioService != null)
               {
                  Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(audioServiceIntent);
               }
            }
            else if (id == R.id.stop)
            {
               if (audioService != null)
               {
                  Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(audioServiceIntent);
               }
            }
            else if (id == R.id.prev)
            {
               // While the service plays this playlist, previous and next are sent to it.
               // Otherwise only the selection in the shown playlist moves and the list is redrawn
               // without starting playback. Without a playlist a toast is shown.
               if (isPlayingPlaylist())
               {
                  Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(audioServiceIntent);
               }
               else if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                  if (theAdapter != null)
                  {
                     theAdapter.notifyDataSetChanged();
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
                  Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(audioServiceIntent);
               }
               else if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                  if (theAdapter != null)
                  {
                     theAdapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            else if (id == R.id.indicator_shuffle)
            {
               // The toggle reads getPlaylistOrder, so with neither a playlist nor a service the
               // order reads as SEQUENTIAL and the first press turns shuffle on.
               if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
               {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
            }
            else if (id == R.id.indicator_repeat)
            {
               // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
               // current mode reads as OFF, so the first press selects ONE_TRACK.
               Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch (repeatMode)
               {
                  case OFF:
                  {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  }
                  case ONE_TRACK:
                  {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  }
                  case ALL_TRACKS:
                  {
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }

   /**
    * The item id carries the playlist index and the group id carries the action, both set in
    * onCreateTrackMenu. Known groups that break out of the switch still return true at the end,
    * consuming the selection.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      // An item id of -1 carries no playlist index, so the item is passed to the superclass.
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId())
      {
         case TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  pendingTrackInfoItem = audioItem;
                  // showDialog leads to onPrepareDialog, which starts the lookup for
                  // pendingTrackInfoItem. The dialog is removed again when the lookup finishes or
                  // fails.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            return true;
         }

         case PLAY_ITEM:
         case PLAY_ITEM_CONTEXT_MENU:
         {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio87568");
            return true;
         }

         case PAUSE_ITEM:
         {
            if (audioService != null)
            {
               if (playlist != null)
               {
                  // Pause is sent only when this row is the current track of the playlist the
                  // service is playing. Any other row falls out of the switch, which still
                  // consumes the selection.
                  boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (playing)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);

                     Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(startIntent);
                     return true;
                  }
               }
            }
            break;
         }

         case STOP_ITEM:
         {
            if (audioService != null)
            {
               if (playlist != null)
               {
                  // Stop follows the same rule as pause and acts only on the row the service is
                  // currently playing from this playlist.
                  boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (playing)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);

                     Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(startIntent);
                     return true;
                  }
               }
            }
            break;
         }

         // For the current track, playback stops and the cache progress resets to 0. For any other
         // row only the progress resets, and only when the cache service is bound. The list is
         // redrawn when something was reset and an adapter exists.
         case PLAY_NEXT:
         {
            boolean restartCacheService = false;
            if (audioService != null)
            {
               boolean playing = false;
               if (playlist != null)
               {
                  playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  if (playing)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);

                     audioService.stopPlayback();
                     if (audioCacheService != null)
                     {
                        // Progress 0 resets the item's cache entry.
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                     }
                     restartCacheService = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.updateProgress(playlist.getUri(index), 0);
                     restartCacheService = true;
                  }
                  if (restartCacheService)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
            }
            break;
         }

         // Only downloadable items that are not live streams qualify. A play intent is wrapped in
         // a PendingIntent and handed to the cache service, which can start it once the download
         // is ready. A PendingIntent for reloading this playlist's file travels inside it.
         case IMMEDIATE_PLAY:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // PendingIntents that differ only in request code are distinct, so taking two
                  // fresh ids from IdGenerator keeps the play and load intents from matching each
                  // other or an earlier pair.
                  int id = IdGenerator.next();
                  Playlist itemPlaylist = playlist;
                  String title = audioItem.title;

                  Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                  startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                  startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                  if (itemPlaylist != null)
                  {
                     startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", itemPlaylist.id);
                  }

                  String managerTag = Radio87568_PlaylistManager.getPackagePrefix();
                  startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", managerTag);
                  if (title != null && !title.isEmpty())
                  {
                     startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                  }

                  // Lets the service reload the playlist if it is not loaded when playback starts.
                  Intent loadIntent = Radio87568_PlaylistManager.createLoadIntent(this, "Radio87568_playlist.json");
                  int nextId = IdGenerator.next();
                  PendingIntent pendingIntent =
                                    PendingIntent.getService(this, nextId, loadIntent, 0);
                  startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                       pendingIntent);

                  PendingIntent toPlayPendingIntent =
                                    PendingIntent.getService(this, id, startIntent, 0);
                  if (toPlayPendingIntent != null)
                  {
                     // With the cache service bound the download starts directly. Otherwise a
                     // DOWNLOAD intent with AUTOPLAY and the play PendingIntent asks the service
                     // to start playback itself.
                     if (audioCacheService != null)
                     {
                        audioCacheService.startDownload(audioItem.uri, false, true, toPlayPendingIntent);
                     }
                     else
                     {
                        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                        toPlayPendingIntent);
                        startService(intent);
                     }
                  }
                  else
                  {
                     // A null PendingIntent means playback cannot be scheduled, so only a toast is
                     // shown.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                     return true;
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio87568");
                  return true;
               }
            }
            break;
         }

         case CLEAR_CACHED_TRACK:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  // A bound cache service deletes the cached file directly. When it is not bound,
                  // a DELETE intent starts it to do the same.
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCache(audioItem.uri);
                     return true;
                  }
                  Intent deleteIntent =
                     new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            break;
         }

         case DOWNLOAD_TRACK:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // A bound service queues the download. Otherwise a DOWNLOAD intent with AUTOPLAY
                  // false downloads without playing.
                  if (audioCacheService != null)
                  {
                     audioCacheService.queueDownload(audioItem.uri);
                     return true;
                  }
                  Intent downloadIntent =
                     new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            break;
         }

         case CANCEL_TRACK:
         {
            // Cancelling needs a bound cache service, and without one the selection falls out of
            // the switch and is still consumed.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;
         }

         case RINGTONE:
         {
            if (ringtoneAllowed)
            {
               // Write-settings access is checked first, then the storage permission. Each of the
               // three ringtone types goes through the same chain with its own request code.
               if (canWriteSettings())
               {
                  requestActionPermission(REQUEST_PERMISSION_COPY_TRACK, index);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_COPY_TRACK, index);
               }
               return true;
            }
            break;
         }

         case NOTIFICATION_SOUND:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
               {
                  requestActionPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION_COPY_TRACK, index);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION_COPY_TRACK, index);
               }
               return true;
            }
            break;
         }

         case ALARM_SOUND:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
               {
                  requestActionPermission(REQUEST_ALARM_PERMISSION_COPY_TRACK, index);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION_COPY_TRACK, index);
               }
               return true;
            }
            break;
         }

         case SHARE:
         {
            Intent shareIntent = null;
            if (shareAllowed)
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     // buildTrackText always returns the listening_to wrapper, and the app name is
                     // used only if that comes back empty. The text is sent with ACTION_SEND as
                     // text/plain to whichever app the user picks.
                     String text = buildTrackText(audioItem);
                     if (text.length() == 0)
                     {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
               if (shareIntent != null)
               {
                  startActivity(shareIntent);
                  return true;
               }
            }
            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The broadcast manager is fetched first because onStart registers the receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio87568_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // An inflated id of -1 leaves the inflated controls with the id given in their own
         // layout.
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize lets the RecyclerView skip relayout of its own size when the adapter's
      // contents change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1)
      {
         accentColor = AppInfo.getAppNameResId(this);
      }

      // The local copy also becomes true when a lookup was pending. Either flag makes the playlist
      // load below accept a file of any age, so the dialog's content is available at once.
      boolean showingTrackInfo = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
         {
            showingTrackInfo = true;
         }
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;
      Intent startIntent = getIntent();
      if (startIntent != null)
      {
         // AutoPlayTrack is read only on a fresh launch, so a rotation does not play the same
         // track again.
         autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = startIntent.getBooleanExtra("fromNotification", false);
      }
      // Autoplay is wanted only on a fresh launch that did not come from a notification.
      autoPlayPending = savedInstanceState == null && !fromNotification ? true : false;

      // When the manager is already loading, for example because the activity was recreated during
      // a load, no second load starts and the pending broadcast will deliver the playlist. A fresh
      // launch then recomputes the expandable flag, while a recreated one keeps the restored
      // value.
      if (!Radio87568_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
             R.array.Radio87568_track_types, R.array.Radio87568_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // The age limit is 0 while the track info dialog is involved and 86,400,000 ms, which
            // is 24 hours, otherwise.
            long maxLoadAgeMS = (this.showingTrackInfo || showingTrackInfo) ? 0 : NEED_REFRESH_MILLISECS;
            loadPlaylist(maxLoadAgeMS);
         }
         else
         {
            // A non-expandable playlist is built straight from the resource arrays and shown at
            // once. Its folder and id match the ones expandPlaylist uses.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            String key = "Radio87568/" + "radio_playlist_444400_278432_87568";
            playlistBuilder.folder = key;
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio87568_track_files,
               R.array.Radio87568_track_titles, R.array.Radio87568_track_descriptions, R.array.Radio87568_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistOrder();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.id = getClass().getName();
            // The playlist is built synchronously here and refreshList runs at once. Autoplay
            // waits for onServiceConnected if the service is not yet bound.
            playlist = resourceBuilder.build();
            refreshList();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio87568_track_types, R.array.Radio87568_track_files);
            needRefresh = playlistExpandable;
         }

         if (Radio87568_PlaylistManager.isExpanding(this))
         {
            // A running expansion shows the spinner, or defers it until the menu is built.
            updateRefreshAction();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }
      // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies a swatch.
      applyThemeColors(-1);
   }

   /**
    * Managed dialogs are created once per id and prepared again each time they are shown. Pressing
    * OK or cancelling the info dialog clears showingTrackInfo so it is not restored later.
    * Cancelling the progress dialog cancels the running lookup and removes the dialog, but only
    * when a task exists.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case DIALOG_TRACK_INFO_ID:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }

         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return dialog;
         }

         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      // Share is shown as an always-visible action. The icon assignment in the inner check runs
      // only in that case.
      if (shareMenuVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when a refresh is possible. A refresh that started before
      // the menu existed now gets its spinner.
      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady)
         {
            updateRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // The lookup task is cancelled so its callback does not post into a destroyed activity. The
      // blink timer is stopped and the service reference is dropped last.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingTrackInfoItem = null;
      blinkTimer.stop();
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The running info lookup, or null. It is cancelled by the progress dialog's cancel listener
    * and by onDestroy.
    */
   TrackInfoTask metadataTask;

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case DIALOG_TRACK_INFO_ID:
         {
            // Each section, made of a heading, a divider line and its text, is shown only when its
            // text is non-empty. A title with no text shows the no-title string instead.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (txtView != null)
               {
                  String title =
                     (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                         trackInfoTitle : getString(R.string.track_has_no_title);
                  txtView.setText(title);
               }

               View view = trackInfoView.findViewById(R.id.artist_heading);
               View viewLine = trackInfoView.findViewById(R.id.artist_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (view != null)
                  {
                     view.setVisibility(VISIBLE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(VISIBLE);
                  }
                  if (txtView != null)
                  {
                     txtView.setText(trackInfoArtist);
                     txtView.setVisibility(VISIBLE);
                  }
               }
               else
               {
                  if (view != null)
                  {
                     view.setVisibility(GONE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(GONE);
                  }
                  if (txtView != null)
                  {
                     txtView.setVisibility(GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.album_heading);
               viewLine = trackInfoView.findViewById(R.id.album_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (view != null)
                  {
                     view.setVisibility(VISIBLE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(VISIBLE);
                  }
                  if (txtView != null)
                  {
                     txtView.setText(trackInfoAlbum);
                     txtView.setVisibility(VISIBLE);
                  }
               }
               else
               {
                  if (view != null)
                  {
                     view.setVisibility(GONE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(GONE);
                  }
                  if (txtView != null)
                  {
                     txtView.setVisibility(GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.year_heading);
               viewLine = trackInfoView.findViewById(R.id.year_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (view != null)
                  {
                     view.setVisibility(VISIBLE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(VISIBLE);
                  }
                  if (txtView != null)
                  {
                     txtView.setText(trackInfoYear);
                     txtView.setVisibility(VISIBLE);
                  }
               }
               else
               {
                  if (view != null)
                  {
                     view.setVisibility(GONE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(GONE);
                  }
                  if (txtView != null)
                  {
                     txtView.setVisibility(GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (view != null)
                  {
                     view.setVisibility(VISIBLE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(VISIBLE);
                  }
                  if (txtView != null)
                  {
                     txtView.setText(trackInfoShoutcast);
                     txtView.setVisibility(VISIBLE);
                  }
               }
               else
               {
                  if (view != null)
                  {
                     view.setVisibility(GONE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(GONE);
                  }
                  if (txtView != null)
                  {
                     txtView.setVisibility(GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.description_heading);
               viewLine = trackInfoView.findViewById(R.id.description_line);
               txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (view != null)
                  {
                     view.setVisibility(VISIBLE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(VISIBLE);
                  }
                  if (txtView != null)
                  {
                     txtView.setText(trackInfoDescription);
                     txtView.setVisibility(VISIBLE);
                     final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the pending layout pass. An
                        // unmeasured scroll view would otherwise clamp the restored offset.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (view != null)
                  {
                     view.setVisibility(GONE);
                  }
                  if (viewLine != null)
                  {
                     viewLine.setVisibility(GONE);
                  }
                  if (txtView != null)
                  {
                     txtView.setVisibility(GONE);
                  }
               }
            }
            break;
         }

         case DIALOG_GETTING_TRACK_INFO:
         {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
               // A live stream starts a stream info lookup only when its uri differs from the page
               // last recorded as unusable. Otherwise the dialog is filled at once with no stream
               // data.
               if (audioItem.type.isLiveStream())
               {
                  if (hasNewHtml(audioItem.uri))
                  {
                     pendingTrackInfoItem = audioItem;
                     StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener()
                     {
                        @Override
                        public void onStreamInfo(StreamInfo info)
                        {
                           loadTrackInfo(audioItem, info);
                        }

                        // Only statuses -3 and -1 keep the page in lastBadHtml.
                        @Override
                        public void onError(String html, int status)
                        {
                           if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_NO_PAGE)
                           {
                              // Only these two statuses record the page. On any error the progress
                              // dialog stays until the user cancels it, because loadTrackInfo is
                              // not called.
                              lastBadHtml = html;
                           }
                        }
                     };
                     StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                     metadataTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{audioItem.uri});
                  }
                  else
                  {
                     loadTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                  }
               }
               else
               {
                  pendingTrackInfoItem = audioItem;
                  // The tags the lookup reads fill artist, album and year; the title and
                  // description are the item's own.
                  TrackInfoCallback callback = new Radio87568TrackInfoLoadCallback(this, audioItem);

                  // Assets are read through a file descriptor opened from the app's assets. Every
                  // other uri goes to MetadataTask. Both report back to the callback, which fills
                  // the dialog.
                  if (audioItem.isAsset())
                  {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                     metadataTask = assetInfoTask;
                     try
                     {
                        String uri = audioItem.uri;
                        String trackFolder = playlist != null ? playlist.folder : "Radio87568/" + "radio_playlist_444400_278432_87568";
                        // Assets live under the playlist's folder when one is set. Example:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty folder
                        // opens "a.mp3".
                        String pathName = (trackFolder != null && !"".equals(trackFolder)) ? trackFolder + "/" + uri : uri;
                        // openFd throws for an asset stored compressed in the package. That lands
                        // in the catch below, which clears the lookup state and removes the
                        // progress dialog.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     MetadataTask metadataLoader = new MetadataTask(callback);
                     metadataTask = metadataLoader;
                     metadataLoader.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else
            {
               // With no pending item there is nothing to look up. The removal is posted so it
               // runs after the dialog has been shown rather than while it is being prepared.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean handled = false;
      int id = menuItem.getItemId();
      switch (id)
      {
         case R.id.goto_current_track:
         {
            // This item always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh:
         {
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can restore it.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio87568");
            handled = true;
            break;
         }

         case R.id.repeat_mode_off:
         {
            // The repeat items act only when a playlist exists, and otherwise the item goes to the
            // superclass.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.share:
         {
            String text = "";
            // The share text prefers the service's now-playing text, unless that is the no-track
            // string, followed by the uri when the item is shareable. It then falls back to the
            // shown playlist's current item and finally to the app name.
            if (audioService != null && audioService.hasTrack())
            {
               String trackName = audioService.getNowPlayingText();
               if (trackName != null && trackName.length() > 0 &&
                   !trackName.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, trackName);
               }
               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.isShareable())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }
                  text += item.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem currentItem = playlist.getCurrentItem();
               text = buildTrackText(currentItem);
            }
            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(startIntent);
            }
            handled = true;
            break;
         }
      }
      // Items not handled here go to the superclass, and its answer is returned.
      if (handled == false)
      {
         if (super.onOptionsItemSelected(menuItem))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // A swatch of -1 means none was found, so the control bar keeps its background. The text
      // color is still applied, and a value of -1 falls back to the toolbar theme.
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout theLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (theLayout != null)
         {
            theLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // Supplies the layout that the base class installs.
      setContentView(R.layout.audio_main);
   }

   /**
    * Brings the cache state of every playlist item in line with the cached files and the player state.
    */
   final class CacheSyncTask extends AsyncTask
   {
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;
         // Runs in the background and needs both the playlist and the cache service, otherwise it
         // reports no change. The loop stops early once cancelled. The result tells onPostExecute
         // whether the list must be redrawn.
         if (playlist != null && audioCacheService != null)
         {
            boolean online = NetworkState.isAvailable();
            boolean wifiOnline = NetworkState.isWifi();
            if (audioService != null)
            {
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               // An empty item gives isSameAs a non-null target when another playlist is playing,
               // so no row counts as the current track.
               AudioItem currentTrack = AudioItem.empty();
               if (playlistPlaying)
               {
                  currentTrack = audioService.getCurrentItem();
               }

               int length = playlist.size();
               for (int i = 0 ; i < length && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isCurrentTrack = item.isSameAs(currentTrack);
                     if (audioCacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned)
                        {
                           // hasFile is checked only while online, so an offline pass unpins every
                           // pinned item. A pinned item with its file present is left alone.
                           boolean hasFile = false;
                           if (online)
                           {
                              if (audioCacheService != null && cacheItem.fileName != null &&
                                  cacheItem.fileName.length() > 0)
                              {
                                 File file = new File(audioCacheService.getCacheFilePath(cacheItem.fileName));
                                 if (file.exists())
                                 {
                                    hasFile = true;
                                 }
                              }
                           }
                           if (!hasFile)
                           {
                              audioCacheService.setFlag(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean hasFile = false;
                           if (online)
                           {
                              if (audioCacheService != null && cacheItem.fileName != null &&
                                  cacheItem.fileName.length() > 0)
                              {
                                 File file = new File(audioCacheService.getCacheFilePath(cacheItem.fileName));
                                 if (file.exists())
                                 {
                                    hasFile = true;
                                 }
                              }
                           }

                           if (hasFile)
                           {
                              audioCacheService.setFlag(uri, true);
                           }
                           else
                           {
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // On Wi-Fi, queued downloadable items are queued again. A row marked
                        // PLAYING or STREAMING that is not the current track of this playlist
                        // becomes STOPPED.
                        if (wifiOnline && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              audioCacheService.queueDownload(item.uri);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        {
                           if (!playlistPlaying || !isCurrentTrack)
                           {
                              audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The current track's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. Any other service state skips the write.
                     if (playlistPlaying && isCurrentTrack)
                     {
                        CacheItem.CacheState cacheState;
                        if (audioService.isPlaying())
                        {
                           boolean streaming = audioService.isStreaming();
                           cacheState = (streaming) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else if (audioService.isPaused())
                        {
                           cacheState = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           continue;
                        }
                        audioCacheService.setState(uri, cacheState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the pinned and downloaded checks run. Pinned items skip
               // the downloaded check through continue, just as the else-if does in the branch
               // above.
               int length = playlist.size();
               for (int i = 0 ; i < length && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (audioCacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned)
                        {
                           boolean hasFile = false;
                           if (online)
                           {
                              if (audioCacheService != null && cacheItem.fileName != null &&
                                  cacheItem.fileName.length() > 0)
                              {
                                 File file = new File(audioCacheService.getCacheFilePath(cacheItem.fileName));
                                 if (file.exists())
                                 {
                                    hasFile = true;
                                 }
                              }
                           }
                           if (!hasFile)
                           {
                              audioCacheService.setFlag(uri, false);
                              changed = true;
                           }
                           continue;
                        }

                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean hasFile = false;
                           if (online)
                           {
                              if (audioCacheService != null && cacheItem.fileName != null &&
                                  cacheItem.fileName.length() > 0)
                              {
                                 File file = new File(audioCacheService.getCacheFilePath(cacheItem.fileName));
                                 if (file.exists())
                                 {
                                    hasFile = true;
                                 }
                              }
                           }

                           if (hasFile)
                           {
                              audioCacheService.setFlag(uri, true);
                           }
                           else
                           {
                              audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         boolean changed = ((Boolean)result).booleanValue();
         // A cancelled task never touches the list, and an unchanged result skips the redraw.
         if (!isCancelled())
         {
            if (changed && recyclerView != null)
            {
               RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
               if (theAdapter != null)
               {
                  theAdapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   private static final int VISIBLE      = View.VISIBLE;
   private static final int GONE         = View.GONE;

   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   // Context menu group ids.
   private static final int RINGTONE = 1;
   private static final int NOTIFICATION_SOUND = 2;
   private static final int ALARM_SOUND = 3;
   private static final int SHARE = 4;
   private static final int TRACK_INFO = 6;
   private static final int IMMEDIATE_PLAY = 11;
   private static final int DOWNLOAD_TRACK = 12;
   private static final int CANCEL_TRACK = 13;
   private static final int PLAY_ITEM = 14;
   private static final int PLAY_ITEM_CONTEXT_MENU = 15;
   private static final int PAUSE_ITEM = 16;
   private static final int STOP_ITEM = 17;
   private static final int PLAY_NEXT = 18;
   private static final int CLEAR_CACHED_TRACK = 19;

   /**
    * These values are both runtime-permission request codes and the values kept in
    * pendingRequestCode. REQUEST_WRITE_SETTINGS is only used with startActivityForResult and
    * onActivityResult.
    */
   private static final int REQUEST_PERMISSION_COPY_TRACK = 1;
   private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION_COPY_TRACK = 2;
   private static final int REQUEST_ALARM_PERMISSION_COPY_TRACK = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Ids for the managed dialogs, handled by onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO_ID           = 2;
   private static final int DIALOG_GETTING_TRACK_INFO      = 3;

   /**
    * Written by the stream lookup's error callback and read by hasNewHtml. volatile makes a write
    * from another thread visible to the main thread.
    */
   volatile String lastBadHtml;

   private int rotation = -1;

   /**
    * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null while
    * unbound between onStop and the next connection.
    */
   private AudioService audioService;

   private boolean alarmAllowed = false;
   private boolean notificationAllowed = false;
   private boolean ringtoneAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;

   /**
    * A track index requested by the launch intent, or -1 for none. It is cleared after the first
    * autoplay attempt.
    */
   private int autoPlayTrack = -1;
   private AudioCacheService audioCacheService;

   private boolean cacheBound;

   private CacheSyncTask cacheSyncTask;

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className,
         IBinder service) {
         // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
         ServiceBinder binder = (ServiceBinder)service;
         // The service reference comes from the binder. The merge request with the shared cache
         // file runs before switching to this activity's own cache file, in that order.
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;
         audioCacheService.requestMerge("audio_cache.dat");
         audioCacheService.switchCache("Radio87568_cache.dat");
         isCacheEnabled();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flags and the loader are reset. The audioCacheService field keeps its last
         // reference.
         cacheBound = false;
         infoLoader = null;
         isCacheEnabled();
      }
   };

   /**
    * Flag indicating audioService is bound
    */
   private boolean serviceBound = false;

   /**
    * True from the bind call until onStop, which stops onStart and playTrack from binding twice
    * while a connection is pending.
    */
   private boolean serviceBindRequested = false;

   private boolean blinkVisible = false;

   /**
    * Each tick shows the time view when blinkVisible is true and hides it otherwise, then flips
    * the flag. Starting from false, the ticks go invisible, visible, invisible, and so on.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility((blinkVisible) ? VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * A Handler created without a Looper uses the current thread's Looper. Created with the
    * activity, it posts to the main thread, which is how loadTrackInfo and the dialog removals
    * reach the UI.
    */
   private final Handler handler = new Handler();

   /**
    * Updates the seek bar and time display once a second while playing.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  // A position of -1 also reaches the seek bar, which clamps progress into its
                  // range, while the text shows "0:00".
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               // The runnable reschedules itself only while the service is playing, so a pause or
               // stop ends the loop until updatePlaybackUi posts it again.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               hasTimeDisplay();
               int pos = audioService.getPosition();
               if (pos != -1)
               {
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  currentTimeView.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   /**
    * Maximum age of the saved playlist when it is loaded.
    */
   private static final long NEED_REFRESH_MILLISECS = 86400000L;

   /**
    * Connection to service binding.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className,
         IBinder service) {
         // We've bound to AudioService, cast the IBinder and get the AudioService instance
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;
         hasTimeDisplay();
         updatePlaybackUi();
         // A paused service stops the blink timer, because no broadcast announces that state when
         // the screen binds to an already paused service.
         if (audioService != null && isPlayingPlaylist())
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (blinkTimer != null)
               {
                  blinkTimer.stop();
               }
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service that holds the same playlist with items wins, and its object replaces ours
            // so both share one index and state. An empty or missing service playlist receives
            // ours. An unrelated playlist is left alone.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               boolean isTheSame = playlist.isSamePlaylist(servicePlaylist);
               if (isTheSame)
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  isCacheEnabled();
                  PlaylistAdapter theAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (theAdapter != null)
                  {
                     theAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            isCacheEnabled();
            boolean hasNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
            // Autoplay uses the same rule as refreshList: the service must be stopped, or paused
            // on another playlist. Both flags are cleared after this one attempt even when nothing
            // plays.
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && hasNewPlaylist);
            if (autoPlayTrack >= 0)
            {
               if (mayPlay)
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               if (mayPlay)
               {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the bound flag is reset, and the audioService reference is kept.
         serviceBound = false;
      }
   };


   /**
    * Receiver for the broadcasts of the playlist manager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         PlaylistStatus playlistStatus = null;
         String action = intent.getAction();
         if ("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            boolean isSamePlaylist = false;
            // This is decided before the playlist is replaced. It is true when the service has no
            // playlist or is on the one shown here, and then the new playlist is handed to the
            // service afterwards.
            if (audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               isSamePlaylist = true;
            }
            // A loaded playlist always has its repeat mode set to OFF and its shuffle order taken
            // from the current playlist or service. The order is read before the replacement, so
            // the user's choice carries over.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist newplaylist = Radio87568_PlaylistManager.getCurrentPlaylist();
            if (newplaylist != null)
            {
               playlist = newplaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service's current track is carried over before the list redraws. The loaded
               // playlist is then written back through the manager.
               syncServicePlaylist(playlist);
               refreshList();
               savePlaylist();
               if (isSamePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               hasSeekBar();
               hasTimeDisplay();
               updatePlaybackUi();
               // A paused service stops the blink timer, as in onServiceConnected.
               if (audioService != null && isPlayingPlaylist() &&
                   audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinkTimer != null)
                  {
                     blinkTimer.stop();
                  }
               }
               isCacheEnabled();
            }
         }
         else if ("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file, either missing or older than the age limit, so the playlist is
            // rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Handled like a load except that nothing is saved, because the manager saves after
            // expanding. The spinner is cleared even when no playlist arrives.
            boolean isSamePlaylist = false;
            if (audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               isSamePlaylist = true;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist newplaylist = Radio87568_PlaylistManager.getCurrentPlaylist();
            if (newplaylist != null)
            {
               playlist = newplaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (isSamePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheEnabled();
            }
            cancelRefresh();
         }
         else if ("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("net.mivorio.dev278432.app444400.Radio87568.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws for a name that is not a PlaylistStatus constant. Of the error
               // statuses, only a failed expansion clears the refresh spinner.
               playlistStatus = PlaylistStatus.valueOf(statusName);
               switch (playlistStatus)
               {
                  case ERROR_LOADING:
                  case ERROR_EXPANDING:
                  case ERROR_SAVING:
                  {
                     if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
                     {
                        cancelRefresh();
                     }
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }
}
