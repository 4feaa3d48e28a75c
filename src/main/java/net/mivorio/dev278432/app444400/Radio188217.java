/*
 * Shows a radio playlist and drives its playback through a bound AudioService, with an
 * AudioCacheService bound alongside for downloads and cache state. The list is either built at
 * once from four resource arrays or requested from Radio188217_PlaylistManager. In the second case
 * a LOAD or EXPAND intent goes out, the manager answers with a local broadcast, and
 * PlaylistManagerReceiver takes the list from Radio188217_PlaylistManager.getCurrentPlaylist,
 * syncs it to the service and rebinds the adapter. Both service bindings and all three receivers
 * are set up in onStart and released in onStop, so broadcasts are handled only between those
 * calls. Ringtone, notification and alarm requests keep their target in pendingType and
 * pendingPosition across the write-settings and storage-permission round trips, while the
 * track-info dialog keeps its text in fields that are carried through the saved-instance bundle.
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

public class Radio188217 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
//----------------------------------------------------------------------------------------------------------------------------------------------------
// Constants
//----------------------------------------------------------------------------------------------------------------------------------------------------
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE request and the values parked in pendingType;
     * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQ_RINGTONE_PERMISSION = 1;
    private static final int REQ_NOTIFICATION_PERMISSION = 2;
    private static final int REQ_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming a parked sound request, and it is kept apart from 1 to 3 so the two flows cannot be
     * confused.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills or starts it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_STREAM_INFO = 3;

    /**
     * Context-menu group ids. onCreateTrackMenu adds items whose item id is the list row, and
     * onContextItemSelected picks the action from the group id and reads the row back from the
     * item id.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ADD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CACHE_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_CLEAR = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Bundle keys for the track-info dialog text and scroll, the refresh spinner flags, the
     * expandable flag and the title line; onSaveInstanceState writes them and onCreate restores
     * them.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_AVAILABLE = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Intent extra read in onCreate; when it is true, autoPlayFirst stays false, so opening the
     * screen this way does not start track 0.
     */
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Key in the activity's private preferences holding the first fully visible row;
     * savePlaybackState writes it and updatePlaylistView scrolls back to it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Repeat mode forced onto every list that PlaylistManagerReceiver accepts after a load or
     * expand, replacing whatever mode the delivered list carried.
     */
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    private static boolean enabled = true;

    /**
     * Name of the shared preferences file in which setShuffleMode and setRepeatMode store the
     * chosen mode names under PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String KEY_AUDIOACTIVITY_PREFS = "net.mivorio.dev278432.app444400.AudioActivity";

//----------------------------------------------------------------------------------------------------------------------------------------------------
// Private members
//----------------------------------------------------------------------------------------------------------------------------------------------------
    int appIndex = -1;

    private int toolbarColor;
    /**
     * Sound request waiting on the write-settings page or the storage permission: pendingType
     * holds one of the REQ_* codes and pendingPosition the list row. -1 in either field means
     * nothing is waiting.
     */
    private int pendingType = -1, pendingPosition = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and the Stopped handling
     * compares it with the no-track string to decide whether to blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Scroll offset of the track-info dialog's description; onSaveInstanceState reads it from the
     * live view and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into trackInfoView, and a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is parcelled into the
     * bundle, and onCreate then asks for a playlist load with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewHtml; a live stream whose URL equals it opens the info dialog
     * without a stream-info fetch. Declared volatile so a write from another thread is seen on the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the resource list must be expanded; it decides
     * whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh start not opened from a notification. The service connection or
     * updatePlaylistView may then play track 0 if the service is stopped or paused on another
     * list, and the flag is cleared after that check.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu. A startRefresh before that sets
     * refreshPending, and menu creation then starts the spinner.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set in onCreate for expandable
     * lists and restored from the bundle.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and onCreate
     * uses it to request a playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. It is replaced by the manager's list after a load or expand, and
     * by the service's own list object when both are the same playlist.
     */
    private Playlist currentPlaylist;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Reused by showMessage so a new message replaces the toast already on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

    /**
     * audioBinding marks a bindService call in flight so onStart does not bind twice; audioBound
     * turns true once onServiceConnected runs and false in onStop or on disconnect.
     */
    private boolean audioBound = false, audioBinding = false, cacheBound;
    /**
     * Which context-menu actions onCreateTrackMenu offers; onContextItemSelected checks the same
     * flags again when an item is picked.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    private boolean showShareIcon = true;
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper; showTrackInfo and onPrepareDialog post dialog
     * work through it so it runs after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so all instances share one checker; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 otherwise. Whichever of
     * onServiceConnected and updatePlaylistView first sees both a list and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView timeView, titleView;
    private View trackInfoView;
    private ImageButton playButton, pauseButton, stopButton;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flips the time view between visible and invisible on each tick. Starting from blinkVisible
     * false, the first tick hides the view and sets the flag, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position as time text, and on the seek bar when one exists, then reposts
     * itself one second later while the service is playing. It stops rescheduling once playback
     * ends; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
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
                    // The repost goes through the seek bar, whose callbacks onStop removes before
                    // clearing the field.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

//----------------------------------------------------------------------------------------------------------------------------------------------------
// Private methods
//----------------------------------------------------------------------------------------------------------------------------------------------------
    private void logEvent(String action)
    {
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", action, "Radio188217");
    }

    /**
     * True only when the service is bound, a list is loaded and the service holds the same
     * playlist; controls and broadcast handlers use it to ignore playback of another screen's
     * list.
     */
    private boolean isPlayingCurrent()
    {
        return !(audioService == null || currentPlaylist == null ||
                !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio188217.this);
        }

        return true;
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone, so ringtone entries stay available then.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. When the menu is not
     * built yet the request is parked in refreshPending, which is also saved across recreation.
     */
    private void startRefresh()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the action view so the plain refresh icon returns, and drops any parked spinner
     * request.
     */
    private void stopRefresh()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Updates title, time and play/pause buttons when the service is on this list. The title is
     * set only when titleView has not been looked up yet, so playTrack and onStop clear titleView
     * to force a fresh now-playing text.
     */
    private void refreshControls()
    {
        if (audioService != null) {
            if (isPlayingCurrent()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeStr = (currentPosition != -1) ?
                            TimeFormatter.format(currentPosition) : "0:00";
                    setTimeText(timeStr);
                    if (audioService.isPlaying() && timeView != null) {
                        // Removing before posting keeps a single progress callback queued even
                        // when refreshControls runs several times in a row.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Looks the time view up lazily and does nothing when the layout lacks it.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * The list goes through the static setCurrentPlaylist rather than the intent, so it must be
     * set before startService; the intent asks the manager to save it under
     * Radio188217_playlist.json.
     */
    private void savePlaylist()
    {
        Intent service = new Intent("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.action.SAVE", null,
                Radio188217.this, Radio188217_PlaylistManager.class);
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio188217_playlist.json");
        Radio188217_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(service);
    }

    /**
     * Stores the first fully visible row, and when a list exists its playback-state name and
     * current index, in the activity's private preferences. Nothing is written before onCreate has
     * created the layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
            // row is fully visible, for example in an empty list. 0 is stored instead, so the
            // later scrollToPosition gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh handler moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preferences for the mode settings, separate from the activity's private preferences
     * used for the scroll row.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(KEY_AUDIOACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and to save it
     * afterwards. The list passed through setCurrentPlaylist carries folder, source, modes and id
     * but no tracks. Its id is this class's name, the same id the list built in onCreate uses.
     * Then the refresh spinner starts, or is parked until the menu exists.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio188217_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio188217.this);
        builder.folder = "Radio188217/radio_playlist_444400_278432_188217";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio188217_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188217_track_files);
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188217_track_titles);
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188217_track_descriptions);
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188217_track_types);
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio188217_playlist.json");
        // Asking for a save after expanding stores the list under the same file name that
        // requestLoad reads, so a later start can load the list instead of expanding it again.
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // reaches stopRefresh.
        startRefresh();
    }

    /**
     * Builds share text: the title, any artist, album and year in parentheses, then the URI for a
     * shareable item, all wrapped by the listening_to string. Title A with artist B and album C
     * gives "A (B, C)"; title A with only album C gives "A (C)".
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists; a bare title stays
                // as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a shareable item gets a space between title and
                // URI.
                text = item.isShareable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Takes a finished fetch result, clears the task and parked track at once, then on the
     * handler's turn removes the progress dialog, fills the dialog fields and shows the info
     * dialog. With stream info present, the song title is added after two line breaks and a status
     * block is built.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_STREAM_INFO);

                    String shcastStatus = "";
                    // The stream info is compared by reference with emptyStreamInfo(); null or
                    // that object skips the status block, so the status text stays empty and
                    // onPrepareDialog hides that section.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String separator = System.getProperty("line.separator");

                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;

                        }
                        // A non-zero online value picks the online status string; the block then
                        // lists current and unique listeners, peak, max and bitrate on separate
                        // lines.
                        int id = (streamInfo.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        shcastStatus = getString(id) + separator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shcastStatus;

                    // Artist, album and year are reset so values from an earlier track do not
                    // show; onPrepareDialog hides their rows while they are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    // A freshly shown dialog starts with its description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new, so a
     * live stream without a URL gets the dialog without a fetch.
     */
    private boolean isNewHtml(String url)
    {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the path the cache service gives for the file name; false when the cache service is
     * not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before any comparison of the service's list with the given
                // one.
                Playlist.prepare();
                // If the service holds a different list object that is not the same playlist, the
                // method returns and the service keeps playing that other list.
                if (servicePlaylist != currentPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is used only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list by
                    // identity and then by URI, ending at -1 when neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame
                            (servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The playback state is copied even when the service's list object is already this
                // one, so the list's state matches the service.
                playlist.playbackState = audioService.getState();
            }

            // Also reached when the service has no list yet; the list is then handed over without
            // an index or state from the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores its name under
     * PLAYLIST_MODE, and toasts the message if one is given; the menu passes null, so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
    {
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;

        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request, then asks to open the system write-settings page for this package. OK
     * starts it for REQ_WRITE_SETTINGS and onActivityResult resumes the request; cancel or back
     * clears the parked values.
     */
    private void requestWriteSettings(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; one toast is created on first use and later messages
     * only change its text.
     */
    private void showMessage(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio188217.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, but playback counts only when the service is
     * on this list, so another list's playback shows the play button here.
     */
    private void updateControls(boolean playing)
    {
        playing = (playing && isPlayingCurrent());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * A color of -1 takes the icon color from the toolbar theme, keeping the previous value if the
     * theme attribute resolves to 0; any other value is used as given. The accent starts as the
     * icon color and becomes the theme accent when a toolbar theme exists.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1) {
            int id = ThemeUtils.resolveThemeAttr(Radio188217.this, R.attr.toolbar_theme);
            if (id != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio188217.this, id));
            }
        } else {
            iconColor = color;
        }

        accentColor = iconColor;
        int id = ThemeUtils.resolveThemeAttr(Radio188217.this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio188217.this, id), iconColor);
        }

        // The tint goes to play, pause and stop and the title and time texts, each only if the
        // layout contains it.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(iconColor);
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Starts SetRingtoneService with the track, the list's folder and the RingtoneManager type
     * after these checks in order: storage mounted, list loaded, valid row, not a live stream, and
     * a phone for ringtones. Each failed check shows its own long toast instead.
     */
    private void setSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem track = null;
                if (currentPlaylist.isValidIndex(position)) {
                    track = currentPlaylist.getItem(position);
                }
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        // Only the ringtone needs a phone; notification and alarm sounds
                        // are allowed on any device.
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(Radio188217.this, SetRingtoneService.class);
                            service.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", track);
                            service.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            service.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * requestCode also picks the sound: REQ_RINGTONE_PERMISSION, REQ_NOTIFICATION_PERMISSION and
     * REQ_ALARM_PERMISSION map to the three RingtoneManager types. Without the storage grant it
     * asks, with a rationale dialog when the platform suggests one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        pendingType = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(Radio188217.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio188217.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked pendingType is the request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio188217.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio188217.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With the grant already held the sound is set at once and the parked values are
            // cleared, since no callback will follow.
            switch (requestCode) {
                case REQ_RINGTONE_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_NOTIFICATION_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_ALARM_PERMISSION:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * anything else; setSound, its caller here, passes one of the three types.
     */
    private String getSoundName(int ringtoneType)
    {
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
     * statusText is recorded even when no title view exists, so the text is still saved and
     * restored with the bundle.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void playTrack(int trackIndex)
    {
        // Make this the current playlist
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        // The adapter lookup only checks that the index has a row; the service is sent the index,
        // not the item. Auto-play is turned off before the play action is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The service is sent the index, not this item; the lookup only confirms the adapter has a
        // row there.
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio188217.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes the next refreshControls read the now-playing text
                // again.
                titleView = null;
                // When the service is not bound the play intent is also bound, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Lower-cases the fixed text, giving "radio_event".
     */
    private static String getEventPrefix()
    {
        return ("Radio" + "_event").toLowerCase();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio188217_activity_title);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Binds both services and registers receivers for audio broadcasts, ringtone results and
     * playlist-manager replies; each step is guarded by its field, so a receiver that is already
     * set is not registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to our service.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, Radio188217.this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, Radio188217.this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Local broadcasts only reach receivers registered with this LocalBroadcastManager, which
        // onCreate obtains before onStart runs.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Updates the controls with whatever service reference remains from an earlier binding;
        // onServiceConnected refreshes them again once the new binding connects.
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding it, so the two writes do not overlap.
        if (playlistExpandable && !Radio188217_PlaylistManager.isSavingOrExpanding(Radio188217.this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioBinding is reset with audioBound so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // Progress callbacks are removed from both views before seekBar and titleView are dropped,
        // so no reposting runnable outlives the stop.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        titleView = null;
        seekBar = null;

        // The spinner is cleared because the menu item may not survive; onStart and onCreate
        // decide again whether it should run.
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and stops the blink timer; audioService is cleared last,
        // after the callbacks that read it are gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed from the menu when
        // showShareIcon is false.
        if (showShareIcon) {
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

        // The refresh entry stays only while refreshAvailable is set, and a spinner parked in
        // refreshPending starts now that the item exists.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Radio188217.this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share text prefers the service's now-playing text unless it equals the no-track
            // string, plus the URI when the item is shareable; without a track it uses the list's
            // current item, and the app name is the last fallback.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += track.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        text = getListeningText(currentPlaylist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Radio188217.this,
                            appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio188217.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle entries leave handled false, so the base class also sees these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat entries count as handled only when a list is loaded; otherwise they go to
                // the base class unchanged.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Refresh stores the scroll row and playback state first, then forces an expand from
            // the resource arrays and starts the spinner.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                logEvent("Refresh");
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, which covers navigation and the shuffle entries.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the service this list and sends the play action for the list's current
            // index, or 0 when no list is loaded.
            if (viewId == R.id.play) {
                // Without a bound service the play, pause and stop buttons do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    // Send the play action
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio188217.this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    logEvent("Play");

                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Send the pause action
                    startService(new Intent(audioService.getPauseAction(),
                    null, Radio188217.this, audioService.getClass()));

                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Send the stop action
                    startService(new Intent(audioService.getStopAction(),
                    null, Radio188217.this, audioService.getClass()));

                    return;
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the list's own current index moves and the rows are redrawn.
                if (isPlayingCurrent()) {
                    // Send the previous action
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Radio188217.this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Set the previous track as current
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio188217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    // Send the next action
                    startService(new Intent(audioService.getNextAction(),
                            null, Radio188217.this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Set the next track as current
                    currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio188217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // No list counts as OFF, so the first tap picks ONE_TRACK; the cycle is OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
                Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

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
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so no play action is sent for them.
        if (position < 0)
            return;

        playTrack(position);
        logEvent("Play");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // No entries are added for an invalid row. Each item's id is the row, which
        // onContextItemSelected reads back; the ringtone entry also needs a phone device.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the list position set in onCreateTrackMenu, and -1 goes to super. The
     * handled groups return true even when their guards fail, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        // The item id is the row stored by onCreateTrackMenu.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Without write-settings access the request is parked and the user is sent to
                    // the settings page; onActivityResult continues it, and the early return keeps
                    // the event consumed.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQ_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQ_RINGTONE_PERMISSION, position);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQ_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQ_NOTIFICATION_PERMISSION, position);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQ_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQ_ALARM_PERMISSION, position);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    // Share needs a loaded list and an item at the row; each failure shows its own
                    // toast and still consumes the event.
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            String text = getListeningText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(Radio188217.this, appIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio188217.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio188217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Queues the download on the bound cache service, or sends a DOWNLOAD intent without
            // autoplay when the service is not bound; live streams and non-downloadable items fall
            // through without action.
            case MENU_GROUP_CACHE_ADD:
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            Intent service = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                            service.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);

                            startService(service);
                        }

                        return true;
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or by a DELETE intent to the
            // cache service when it is not bound.
            case MENU_GROUP_CACHE_DELETE:
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent service = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                            startService(service);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Builds a PLAY intent for this row and list, wraps it and a playlist LOAD intent in
            // PendingIntents, and passes the play one to the cache download as its autoplay
            // intent.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with flags 0 a matching PendingIntent would be returned with its old
                        // extras.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String title = track.title;

                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                Radio188217.this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio188217_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio188217_PlaylistManager
                                .createLoadIntent(Radio188217.this, "Radio188217_playlist.json");
                        int loadCode = IdGenerator.next();
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio188217.this, loadCode,
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Radio188217.this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent service = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                                service.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                service.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(service);
                            }
                        } else {
                            Toast.makeText(Radio188217.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        logEvent("Play");

                        return true;
                    }
                }
                break;

            case MENU_GROUP_CACHE_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK:
                playTrack(position);

                logEvent("Play");

                return true;

            // Pause and stop act only when the service plays this list and the row is its current
            // track; autoplay is turned off before the action is sent.
            case MENU_GROUP_CACHE_PAUSE:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getPauseAction(), null,
                            Radio188217.this, audioService.getClass());
                    startService(service);
                    return true;
                }
                break;

            case MENU_GROUP_CACHE_STOP:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getStopAction(), null,
                            Radio188217.this, audioService.getClass());
                    startService(service);
                    return true;
                }
                break;

            // Needs both a bound service and a loaded list; any other case falls to the final
            // return true without changes.
            case MENU_GROUP_CACHE_CLEAR:
                if (audioService != null && currentPlaylist != null) {
                    boolean updateIt = false;

                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        // Clearing resets the item's download progress to 0. Playback is
                        // stopped only when this list is playing and the row is its current track.
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(currentPlaylist.getUri(position), 0);

                        updateIt = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(currentPlaylist.getUri(position), 0);
                            updateIt = true;
                        }
                    }

                    // The rows are redrawn after a progress reset so the cleared state shows at
                    // once.
                    if (updateIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Parks the track and opens the progress dialog; onPrepareDialog then starts the fetch
            // that matches the track type.
            case MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    final AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();

                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_STREAM_INFO);
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity hands over a non-configuration instance; onPause resets it.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean needTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188217_activity_title);

        // The controls stub is inflated with radio_controls; View.NO_ID keeps the inflated root's
        // own id, and the stub is hidden if inflation returns null.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Hookup button handlers
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip full relayout when adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1)
            appIndex = AppInfo.getAppNameResId(this);

        // Restores the info dialog state, refresh flags, expandable flag and title line; a parked
        // track means its fetch must run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(KEY_REFRESH_PENDING);
            refreshAvailable = savedInstanceState.getBoolean(KEY_REFRESH_AVAILABLE);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so a recreation does not
            // replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading or expanding this list, the resource arrays
        // decide: an expandable list is loaded from its saved file, otherwise it is built here at
        // once.
        if (!Radio188217_PlaylistManager.isLoadingOrExpanding(Radio188217.this)) {
            playlistExpandable = Playlist.isExpandable(Radio188217.this,
                    R.array.Radio188217_track_types, R.array.Radio188217_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // A max age of 0 when the info dialog is up or its fetch is pending, otherwise
                // 86,400,000 ms, which is one day.
                long interval = (showingTrackInfo || needTrackInfo) ? 0 : 86400000L;
                requestLoad(interval);
            } else {
                // A non-expandable list is built straight from the four resource arrays. It uses
                // the same folder, source and id as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio188217.this);
                // A non-expandable list is built straight from the four resource arrays, with the
                // same folder, source and id that expandPlaylist uses.
                builder.folder = "Radio188217/radio_playlist_444400_278432_188217";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .withResources(Radio188217.this, R.array.Radio188217_track_files, R.array.Radio188217_track_titles,
                                R.array.Radio188217_track_descriptions, R.array.Radio188217_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                updatePlaylistView();
            }
        } else {
            // While the manager is busy, the flags come from the resources on a fresh start and
            // from the bundle on recreation; a running expansion restarts the spinner.
            if (savedInstanceState == null) {
                refreshAvailable = Playlist.isExpandable(Radio188217.this,
                        R.array.Radio188217_track_types, R.array.Radio188217_track_files);
                playlistExpandable = refreshAvailable;
            }
            if (Radio188217_PlaylistManager.isExpanding(Radio188217.this)) {
                startRefresh();
            }
        }

        // Use the correct volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // Attaches the ad banner to the content layout; onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(Radio188217.this, contentAdLayout);

        // Get our starting rotation value
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The starting rotation is stored in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int which)
    {
        switch (which) {
            // The progress dialog has no buttons; cancelling it stops a running fetch and removes
            // the dialog so the next show builds it again.
            case DIALOG_GETTING_STREAM_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    }
                });

                return dialog;
            }

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio188217.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(which);
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);

        switch (which) {
            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, stream status and description, shows heading,
                // divider and text when its field is non-empty and hides all three otherwise; an
                // empty title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        tvTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the current layout pass,
                                // when the description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the fetch for the parked track: a stream-info task for a live stream with a
            // new URL, an asset-info task for assets, and a metadata task for other URIs. A live
            // stream whose URL equals lastBadHtml is shown at once with empty stream info.
            case DIALOG_GETTING_STREAM_INFO:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.ItemListener listener = new Radio188217StreamInfoListener(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Radio188217TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            String url = "";
                            try {
                                url = trackItem.uri;
                                // Assets are opened under the list's folder, or the default folder
                                // when no list is loaded; uri a.mp3 opens
                                // Radio188217/radio_playlist_444400_278432_188217/a.mp3.
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder
                                        : "Radio188217/radio_playlist_444400_278432_188217";
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no parked track the progress dialog is removed on a later handler turn,
                    // after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_STREAM_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // The banner is attached again to the same content layout used in onCreate.
        AdManager.attachBanner(Radio188217.this, contentAdLayout);
    }

    /**
     * Asks the manager to load Radio188217_playlist.json with interval as its max age. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
     */
    private void requestLoad(long interval)
    {
        Intent service = new Intent("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.action.LOAD", null,
                Radio188217.this, Radio188217_PlaylistManager.class);
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio188217_playlist.json");
        service.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(service);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings page, access now granted resumes the parked sound through the
        // storage-permission step; refusal clears the parked values.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Sets the parked sound when the first grant result is GRANTED, then clears the parked
        // values for every request code, including those passed to the base class.
        switch (requestCode) {
            case REQ_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll row and state even if the process ends after the pause.
        savePlaybackState();

        retaining = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's stored status decides: EXPANDED triggers a new
        // expand, SAVED a load with a one-day max age; other statuses do nothing here.
        if (playlistExpandable) {
            // Resume the ads
            AdManager.resume();

            PlaylistStatus stored = Radio188217_PlaylistManager.readStatus(Radio188217.this);
            if (stored == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (stored == PlaylistStatus.SAVED) {
                requestLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A parked track is saved so onCreate can restart its fetch after recreation.
        if (pendingTrackItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        bundle.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_REFRESH_PENDING, refreshPending);
        bundle.putBoolean(KEY_REFRESH_AVAILABLE, refreshAvailable);

        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies the repeat mode to the service and to this list, stores its name under REPEAT_MODE,
     * and toasts the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 leaves the controls' background unchanged; textColor goes to applyToolbarTheme, where
        // -1 again means the theme color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the content layout for the base activity.
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference is read with get(); a null
            // result leaves audioService null, and the later steps check for that.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            refreshControls();

            // A service already paused on this list keeps the time text steady by stopping the
            // blink.
            if (audioService != null &&
                    isPlayingCurrent() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's list object and the adapter shows it; an absent or empty service
                    // list gets this screen's list instead.
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoPlayTrack comes before autoPlayFirst and clears both; playback
                // starts only when the service is stopped or paused on another list.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stores the cache service and marks it bound before the merge and switch calls that
            // use it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // The merge of audio_cache.dat is requested before the switch to
            // Radio188217_cache.dat, in that order.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio188217_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this list, so another screen's
            // playback does not change these controls.
            if (!isPlayingCurrent())
                return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so the extra has to carry a
                // PlaybackState name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateStr);
                switch (audioState) {
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;

                    // Preparing shows the now-playing title and the pause button, starts the blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.start();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshControls();
                        updateControls(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets seek bar and time and starts the blink; a title other than
                    // the no-track string is blanked.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while stopped, other text becomes empty
                // unless the current title is already the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlaylist is computed before currentPlaylist is replaced, so it tests the
                // service's list against the old list; it is true also when the service has none.
                boolean needPlaylist = (audioService != null) ? (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)) : false;
                final Playlist.RepeatMode repeatMode = DEFAULT_REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio188217_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's list gets the default repeat mode and the current shuffle mode
                    // before it is synced to the service and shown.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();

                    // After a load the list is saved again through the manager.
                    savePlaylist();

                    // Sets the list on the service again when the service had no list or held the
                    // older copy of this playlist.
                    if (needPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    refreshControls();
                    if (audioService != null &&
                            isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlaylist = (audioService != null) ? (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)) : false;
                final Playlist.RepeatMode repeatMode = DEFAULT_REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio188217_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();

                    if (needPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefresh();
            } else if ("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio188217.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status name is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes anything here, by stopping the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusStr);

                    switch(error) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created on first use and later only given the new list, keeping the same
        // adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio188217));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Set the start position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the row stored by savePlaybackState, or to 0 when none was stored.
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay here fires only when the service is stopped, or is paused on a different
        // list. autoPlayTrack is consumed either way, and autoPlayFirst is cleared whenever the
        // service is bound and a list exists.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst)
                    return;

                boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Reconciles cache entries for each list item with files on disk and with playback, away from
     * the main thread. The boolean result tells whether any entry changed, and onPostExecute
     * redraws the list then. The activity's fields are read through radio.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio188217 radio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean rc = false;

            if (radio.currentPlaylist != null && radio.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isAvailable();
                if (radio.audioService != null) {
                    boolean isSamePlaylist = radio.currentPlaylist.isSamePlaylist
                            (radio.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty().
                    AudioItem currentItem = isSamePlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.currentPlaylist.size();
                    for (int i=0; i<trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSame = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                boolean complete = cacheItem.pinned;
                                if (complete) {
                                    // The file check runs only on Wi-Fi; otherwise exists is false
                                    // and a pinned item loses its flag.
                                    boolean exists = isWifi && radio.cachedFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        radio.audioCacheService.setFlag(url, false);
                                        rc = true;
                                    }
                                } else {
                                    // A downloaded but unpinned item is pinned when its file is
                                    // found, and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isWifi && radio.cachedFileExists(cacheItem.fileName);

                                        if (exists) {
                                            radio.audioCacheService.setFlag(url, true);
                                        } else {
                                            radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        rc = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again when online, but only downloadable
                                // items that are not live streams.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // Playing or streaming marks stay only on the service's
                                        // current item of this list; any other entry is set to
                                        // STOPPED.
                                        if (!isSamePlaylist || !isSame) {
                                            radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            rc = true;
                                        }
                                    }
                                }
                            }
                            // The current item of this list then takes STREAMING, PLAYING or
                            // PAUSED from the service, after the file checks above.
                            if (isSamePlaylist && isSame) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    rc = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    rc = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file and flag checks run, and
                    // playback marks are left alone.
                    int trackCount = radio.currentPlaylist.size();
                    for (int i=0; i<trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                boolean complete = cacheItem.pinned;
                                if (complete) {
                                    boolean exists = isWifi && radio.cachedFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        radio.audioCacheService.setFlag(url, false);
                                        rc = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isWifi && radio.cachedFileExists(cacheItem.fileName);

                                        if (exists) {
                                            radio.audioCacheService.setFlag(url, true);
                                        } else {
                                            radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        rc = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed so onPostExecute can cast it back to Boolean.
            return new Boolean(rc);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object rc)
        {
            // A cancelled task skips the redraw; onStop cancels it with interruption allowed.
            if (!isCancelled()) {
                if ((Boolean)rc) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
