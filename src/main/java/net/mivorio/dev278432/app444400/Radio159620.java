/*
 * Runs the list screen for one radio playlist: it builds the playlist from resources or gets it
 * from the playlist manager, shows it in a RecyclerView and drives playback through a bound
 * AudioService. The screen's playlist object and the service's are brought together in
 * onServiceConnected, syncServicePlaylist and PlaylistManagerReceiver, and most controls act only
 * while isPlaylistPlaying holds. onStart binds the audio and cache services and registers three
 * local receivers, and onStop saves, unbinds and unregisters, so receivers and bindings exist only
 * between the two. Track info is loaded behind busy dialog 3 and shown in dialog 2, with its
 * fields carried across recreation in the saved state. Row context menus encode the action as the
 * group id and the track as the item id.
 */
package net.mivorio.dev278432.app444400;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Control buttons are wired to onClick in onCreate; the adapter reaches onItemClick and
 * onCreateTrackMenu through the same instance, which it receives three times in
 * refreshPlaylistView.
 */
public class Radio159620 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * The screen's playlist, null until it is built or loaded. It can be replaced by the service's
     * own object in onServiceConnected or by the manager's in PlaylistManagerReceiver, so code
     * must read the field again rather than keep an older reference.
     */
    private Playlist playlist;

    /**
     * Both are set in onCreate. playTrack, onClick and the service receiver read recyclerView
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily in resetProgress and nulled in onStop. While it is null, the progress loop
     * and position broadcasts update only the time label.
     */
    private SeekBar seekBar;
    /**
     * Also acts as a flag: updateStatus sets the now-playing title only while this is null, which
     * is why playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText and kept afterwards. The blink timer and the progress loop act
     * through it, and onStop removes the loop's callbacks from it.
     */
    private TextView timeCurrentView;
    /**
     * Cached on first lookup in onCreate or updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Set only in onCreateOptionsMenu and only when needRefresh is true; while it is null, spinner
     * starts are deferred through showProgress.
     */
    private MenuItem refreshItem;

    /**
     * serviceStarting stays true from the bind request until onStop, and together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Null until onServiceConnected and again after onDestroy. The prev and next handlers
     * dereference it only after isPlaylistPlaying has checked it for null.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True between connection and either a disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * When this is null, download and delete requests fall back to intents sent to
     * AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheHandle;

    /**
     * Visibility applied on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * -1 means no set-as request is pending; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; -1 when no set-as request is pending.
     */
    private int pendingTrack = -1;
    /**
     * Fixed at these values in this class. They decide which entries onCreateTrackMenu adds and
     * which of groups 1 to 4 onContextItemSelected acts on; with them, only share is offered.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareVisible = true;
    /**
     * True when the track list must be expanded by the playlist manager. It selects loading in
     * onCreate, reloading in onRestart and saving in onStop, and is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set while dialog 2 is meant to be open and cleared by its button or by cancel.
     * onPrepareDialog fills the views only when it is set, and it is saved so the dialog comes
     * back after recreation.
     */
    boolean showingTrackInfo;
    private boolean showProgress; // Start the refresh progress once the refresh action exists
    /**
     * Keeps the refresh action in the options menu. Set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Set only on a fresh start that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first finds both the playlist and the service
     * consumes it.
     */
    private boolean startAutoPlay;
    /**
     * -1 means no track was requested by the start intent.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read at the end of onCreate; stays -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Holds the value from AppInfo.getAppNameResId after onCreate and is passed back to
     * AppInfo.getAppName for the share fallback text.
     */
    private int accentColor = -1;
    /**
     * Background color from the latest onToolbarSwatchReady call that passed a value other than
     * -1.
     */
    private int toolbarColor;
    /**
     * The starting values are kept until applyToolbarTheme resolves or receives a color.
     */
    private int themeColor = -536870913;
    private int themeAccent = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Content of the track info dialog. fillTrackInfo and the track info listener write these,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them so the dialog shows the same
     * text after recreation. They are package-private so the listener classes can write them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description; 0 shows it from the top.
     */
    int trackInfoScrollY;
    /**
     * The running info loader, if any. Cancelling the busy dialog and onDestroy cancel it; a
     * finished stream load clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is wanted. It is set before showDialog(3), read by onPrepareDialog, which
     * starts the load, and saved as GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml and saved across recreation under "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;

    private LocalBroadcastManager localBroadcastManager;
    private Radio159620.CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * The last text given to setTrackTitle; it is compared with no_track and saved as StatusText.
     */
    private String statusText;

    private Toast toast = null;

    private final Handler handler = new Handler();

    /**
     * Keys in the shared settings file from getSettingsPrefs, separate from getPreferences,
     * which holds the list position.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * On connect, this screen and the service are made to share one playlist. A matching non-empty
     * service playlist replaces the local one, so the current index and state come from the
     * service. A service with no playlist is given the local one. A non-matching service playlist
     * is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder keeps only a reference to the service. If get() yields null, audioService
            // stays null and every later step here is skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Marked bound before the playlist work below, so a playTrack call from here starts
            // the track without requesting a second bind.
            serviceBound = true;
            // Has no effect yet unless the service already holds a matching playlist.
            updateStatus();

            // If the audio player is paused, show it in a paused state
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Skipped while the playlist is still being built or loaded; PlaylistManagerReceiver
            // syncs it with the service when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Take over the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this screen sends in every PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet if refreshPlaylistView has not run; it is
                        // then built later from the replaced field.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the start intent takes precedence over plain auto-play.
                // The early return skips the startAutoPlay branch, so startAutoPlay is cleared
                // here as well.
                boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                    return;
                }
                if (startAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist)) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The index and state file names are set as soon as the cache service connects. On disconnect
     * the handle is dropped with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Runs on every connection, so each onStart that binds again repeats the merge request
            // and the switch.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio159620_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; this blinking marks a paused
     * track.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick before the label is found does nothing and leaves blinkVisible unflipped.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 means the service has none and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Both branches show the same text; this one also moves the bar.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // -1 is passed to the bar as is; ProgressBar.setProgress clamps it to the
                        // bar's minimum.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the view puts the tick on that view's queue, and onStop
                        // removes it from the same view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // Without this return the label branch would post a second tick, and the loop
                    // would run twice per second.
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Title "T", album "A", artist "B", year "Y" gives "T (A,
     * B, Y)"; title "T" with only artist "B" gives "T (B)". Streams get " " and their URL
     * appended. An item without a title uses its URL alone. The result is always passed through
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album and year only gives "T (A, Y)"; the first present field follows the
                // opening parenthesis and each later one adds ", " before itself.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // Year alone gives "T (Y)".
                        title += year;
                    }
                    title += ")";
                }
                msg = title;
                if (item.isShareable()) {  // Add the stream URL after the title
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. pendingRequestCode and
     * pendingTrack hold the request while a dialog or permission prompt is open. Every final path
     * (done, refused, cancelled) resets both to -1, and onRequestPermissionsResult reads
     * pendingTrack.
     */
    private void requestSetAs(int requestCode, int trackIndex) {
        // Stored before the permission check, so the rationale dialog, the permission result and
        // onActivityResult can all find the request.
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user has denied once, explain why the permission is needed; otherwise, just request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with pendingRequestCode, so the result comes back under the
                                // same 1 to 3 code handled in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio159620.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Treat cancelling the message box as pressing cancel
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(msg, buttonClicked, cancelListener);
            }
            else {
                // requestCode equals pendingRequestCode here; the pending values stay set until
                // onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // We have permission to save, so save the file
            switch (requestCode) {
                // A code other than 1 to 3 matches no case and only clears the pending values.
                case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen with request code 50. onActivityResult
     * resumes requestSetAs with the saved values only if writing is now allowed.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stored so onActivityResult can resume the same request when the settings screen returns
        // with code 50.
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(msg, buttonClicked, cancelListener);
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A failed load falls back to
     * expansion in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The action name belongs to this screen's manager, while the extras use the shared
        // PlaylistManager names.
        Intent i = new Intent("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.action.LOAD", null, this, Radio159620_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio159620_playlist.json");
        // Put as a long extra, so it must be read back with a long getter.
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with the back key calls cancelListener instead.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener buttonClicked,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonClicked)
                .setNegativeButton(android.R.string.cancel, buttonClicked)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be reached from a loader callback, so the dialog work is posted to handler, which runs
     * on the thread that created the activity. The pending task and item are cleared first, so
     * cancelling the busy dialog afterwards no longer cancels anything.
     */
    void onStreamInfoReady(
            final AudioItem item,
            final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // Busy dialog
                    fillTrackInfo(item, info);
                    // New info always opens at the top rather than at a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Track info
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The empty StreamInfo is recognised by identity and gives the title alone with no status
     * text. Loaded details follow the title after two line separators. Artist, album and year are
     * always emptied, so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String status;
        if (info != null && info != StreamInfo.emptyStreamInfo()) {
            // Platform line separator, "\n" on Android.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", two separators,
            // then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // An online value of 0 means offline and any other value online. The lines come in a
            // fixed order: online state, current and unique listeners, peak, maximum and bitrate.
            status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, not from the stream.
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on both the local and the service playlist, since they need not be the same
     * object. The enum name is stored under PLAYLIST_MODE, and commit() writes it before
     * returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Set the shuffle mode on the local playlist and the current playlist in the service
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Store the new shuffle mode
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the toolbar toggle passes the
        // message to show.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service receives the mode through setRepeatMode; the enum name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            // Unlike shuffle, the service gets the mode through its own setter rather than by a
            // write to its playlist's field.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store the new repeat mode
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * At most one of play and pause is visible. Pause shows only while playing and only when the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough: the service may be playing another screen's playlist, and
        // then play stays visible here.
        boolean playingThis = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            // Looked up lazily; if the controls are not inflated, both buttons are left untouched.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value is never new. Any other value is new unless it equals lastTrackInfoHtml, which is
     * restored across recreation.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastTrackInfoHtml));
    }

    /**
     * False while the cache service is unbound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        // getCacheFilePath maps the stored name to a full path before the existence check, so this
        // touches the disk; CacheSyncTask calls it from its background thread.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * One Toast is reused, so each message replaces the previous text. Null or empty text is
     * ignored.
     */
    private void showToast(String txt) {
        if (txt != null && txt.length() > 0) {
            if (toast == null) {
                // Created with empty text and LENGTH_SHORT; later calls only change its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. If the service
     * has no playlist, newPlaylist is handed over as is. If the service's playlist is the same as
     * the field playlist, no index is carried over and only the playback state is copied.
     * Otherwise the service's playlist must match newPlaylist, or the method returns and the
     * service keeps its own list untouched.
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
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched for in newPlaylist,
                    // first as an item and then by URI. Example: service at index 4 with the
                    // matching item gives newPlaylist index 4, provided it has at least five
                    // entries.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex guards against an index carried over from a longer service
                    // playlist, and against -1.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a playlist, so the new playlist reports the
                // service's playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means no color was supplied; the contrast color of the toolbar_theme attribute is used,
     * and without that attribute themeColor keeps its previous value. The accent is the theme
     * color, blended with the toolbar theme when one exists. The colors are then applied to the
     * playback controls and labels.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            themeColor = toolbarThemeColor;
        }

        // Blend the accent with the toolbar theme if there is one
        themeAccent = themeColor;
        // Resolved again for the accent, whether or not a color was passed in.
        int secondaryThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (secondaryThemeId != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, secondaryThemeId), themeColor);
        }

        // These locals shadow the button fields of the same names; the fields are not changed
        // here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the icon in themeColor while keeping its shape.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not live,
     * and for ringtones a phone type other than NONE. The first failure shows a long toast. Only
     * the three RingtoneManager types may be passed, because getRingtoneTypeLabel throws for any
     * other.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Checked first, so without external storage this toast is shown even for a live stream.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                // An out-of-range index yields null and the could-not-get-item toast rather than
                // an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneUnavailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Reached when isPhoneUnavailable returns false, that is for
                        // PHONE_TYPE_NONE. Only the ringtone type is refused then; notification
                        // and alarm still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work is done by SetRingtoneService; its RINGTONE_SET and ERROR
                        // broadcasts reach SetRingtoneReceiver, which ignores them.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All time label updates go through here, so the view is looked up once and then cached.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set locally before anything else, so the list shows the selection even
     * when the service is not ready. Nothing is sent to the service unless the displayed adapter
     * has an item at trackIndex and audioService is set.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Make sure we are getting a track from the current playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The service supplies the play action name, and the TRACK_INDEX extra selects the
            // item. The same intent is reused for bindService below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // updateStatus only reloads the title when trackTitleView is null, so clearing it
            // forces the new now-playing text to be shown.
            trackTitleView = null; // Force it to be updated
            // When not bound, the status refresh is left to onServiceConnected, which calls
            // updateStatus once the binding completes.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateStatus();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text is kept even if the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to the labels used in the set-as toasts.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builder fields match the resource path in onCreate, including the cache path and an id equal
     * to this class name. The playlist reaches the manager through its static setCurrentPlaylist
     * before the service is started. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        // Uses the application context, so the intent holds no reference to this activity.
        Intent i = new Intent("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio159620_PlaylistManager.class);
        // Create a playlist to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio159620/radio_playlist_444400_278432_159620";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio159620_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio159620_track_files);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio159620_track_titles);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio159620_track_descriptions);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio159620_track_types);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio159620_playlist.json");
        // Asks the manager to write the expanded list to Radio159620_playlist.json, the same file
        // loadPlaylistIfStale and savePlaylist name.
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps one adapter instance. The saved scroll position is read from getPreferences and
     * defaults to the top. Pending auto-play runs only once both the playlist and the service
     * exist. Until then the flags stay set, and onServiceConnected acts on them instead.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // Returns while recyclerView is unset, that is before onCreate has assigned it.
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio159620));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position of the list
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Example: a saved listIndex of 12 scrolls row 12 into view; with nothing saved the
            // list starts at row 0.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // As in onServiceConnected, an explicit autoPlayTrack takes precedence over startAutoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts playback in progress and never restarts this playlist
                // while it is paused. It starts only when the service is stopped, or paused on
                // some other playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a requested track is tried at most once
                // here.
                autoPlayTrack = -1;
            }
            else if (startAutoPlay) {
                boolean onSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist)) {
                    // Plain auto-play always starts at index 0.
                    playTrack(0);
                }
            }
            else {
                return;
            }
            // Reached after either auto-play branch, so startAutoPlay is consumed in both cases.
            startAutoPlay = false;
        }
    }

    /**
     * The file name is not tied to this class, so anything that opens the same name sees
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preference order: the screen's playlist, then the service, then SEQUENTIAL. PLAYLIST_MODE in
     * the settings is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The first fully visible row is stored, or 0 when no row is fully visible. Playback state and
     * the current index are saved along with it. Nothing is written before the layout manager
     * exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so onPause returns only after the values are
                    // stored.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the label visible so a stop mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        // If the label has not been found yet, the timer is not stopped either.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no TelephonyManager or the device reports any phone type; false only for
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneUnavailable() {
        // Example: a Wi-Fi-only tablet that reports PHONE_TYPE_NONE gets false, so the ringtone
        // entry is not offered and setAsRingtone refuses the ringtone type.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The options menu may not exist yet, since onCreate runs before onCreateOptionsMenu. In that
     * case showProgress defers the start, and onCreateOptionsMenu picks it up once refreshItem is
     * found. showProgress is saved across recreation under "StartProgressWhenActionReady".
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            // The progress layout replaces the refresh icon until stopRefreshSpinner sets the
            // action view back to null.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        else {
            // Start it once the refresh item exists
            showProgress = true;
        }
    }

    /**
     * Used for the Stopped state; moves both the bar and the label back to zero.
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

    /**
     * Clears showProgress even without a menu, so a deferred start is dropped as well.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // A null action view brings back the item's normal icon.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        showProgress = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is set only when
     * trackTitleView is null. The one-second progress loop is started only while playing.
     */
    private void updateStatus() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first leaves at most one pending tick, so repeated calls do not
                    // speed the loop up.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            // Runs with or without a track, so the buttons always follow the service state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Like expandPlaylist, the playlist is passed through the manager's static field before the
     * SAVE request.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.action.SAVE", null, this, Radio159620_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio159620_playlist.json");
        // Set right before the SAVE request, so the manager has the object this screen holds now.
        Radio159620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Logged after playTrack whether or not anything was sent to the service.
        playTrack(position);
        Analytics.logEvent("Radio", "Play", "Radio159620");
    }

    /**
     * The track position becomes the menu item id and the action becomes the group id, which is
     * how onContextItemSelected decodes the choice. The info entry is added only for a non-null
     * item, and nothing is added for an out-of-range position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // With a null item only the generic header is set; the set-as and share entries
                // are still added below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry uses the same isPhoneUnavailable() condition that setAsRingtone
            // checks, so it is not offered when setting a ringtone would be refused.
            if (ringtoneEnabled && isPhoneUnavailable()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio159620_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared themeChecker for the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes only from requestWriteSettings. Without the grant the pending request is
     * dropped; with it, the request continues only if both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestSetAs(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        // The superclass always sees the result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play always hands this screen's playlist to the service, taking it over even if
            // another playlist was active, and resumes at the playlist's current index. Without a
            // playlist, index 0 is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                    i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(i);
                    Analytics.logEvent("Radio", "Play", "Radio159620");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it holds, unlike prev and
                    // next below.
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service holds this playlist, stepping is its job. Otherwise only the
                // local selection moves and the list is redrawn, and nothing is played.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Redraws every row so the moved selection shows.
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The current mode is read through getShuffleMode, so the toggle works from
                    // the playlist, the service or the SEQUENTIAL default.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Switch to the next repeat mode
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist it starts
                // from OFF, so the first press selects ONE_TRACK.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action.
     * onCreateTrackMenu uses groups 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and
     * 4 (share). Groups 11 to 19 act on downloads and playback. Any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // -1 cannot be a track index, so such items go straight to the superclass.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Only the item is recorded here. The load itself starts in onPrepareDialog for the
            // busy dialog, so it also restarts after recreation.
            if (groupId == 6) {
                // Show track info; the loading starts when the busy dialog is prepared
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3); // Busy dialog "getting track info"
                    }
                }
                // Consumed even when there is no playlist or item, so the tap then does nothing.
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system settings must be allowed first. Without it the user is
                        // asked to allow it, and requestSetAs continues from onActivityResult.
                        if (canWriteSettings()) {
                            requestSetAs(1, trackIndex);
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                        }
                        return true;
                    }
                    // A disabled action is still consumed: break leads to return true, not to the
                    // superclass.
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, trackIndex);
                        }
                        else {
                            requestWriteSettings(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, trackIndex);
                        }
                        else {
                            requestWriteSettings(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String msg = buildNowPlayingText(selectedItem);
                                // An empty text falls back to the app name, as the share menu
                                // action does.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // A failure leaves intent null and falls through to the final return true,
                        // so the toast is the only response.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    // Download media at AudioItem to cache and then play when ready
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are fetched; any other
                        // item is consumed without effect.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Use a unique code to allow multiple downloads in progress at the same time
                            int requestCode = IdGenerator.next();

                            // A local copy of the field: the PendingIntent below captures this
                            // playlist's id at the time of the request.
                            Playlist playlist = this.playlist;
                            String title = downloadItem.title;
                            // The play intent carries the track index, player type 3, the playlist
                            // id, the manager's action prefix, an optional title and a
                            // PendingIntent that reloads Radio159620_playlist.json, so it holds
                            // what the play action needs on its own.
                            Intent dataIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                            dataIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                            dataIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                dataIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                            }
                            dataIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio159620_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                dataIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio159620_PlaylistManager.createLoadIntent(this, "Radio159620_playlist.json");
                            // Each request gets its own code, so repeated downloads do not get
                            // back an existing PendingIntent for the same load intent.
                            dataIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, dataIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
                                // sent.
                                if (cacheService != null) {
                                    cacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent i = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", downloadItem.uri);
                                    i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns without logging the play event when no PendingIntent
                                // could be made.
                                return true;
                            }
                            Analytics.logEvent("Radio", "Play", "Radio159620");
                        }
                    }
                    break;
                case 12:
                    // Download media at AudioItem to cache without playing
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(downloadItem.uri);
                            } else {
                                Intent i = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", downloadItem.uri);
                                i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download of the AudioItem
                    if (this.playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing is sent,
                        // unlike download and delete.
                        if (cacheService != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 act the same.
                case 14:
                case 15:
                    // Play the selected AudioItem
                    playTrack(trackIndex);
                    Analytics.logEvent("Radio", "Play", "Radio159620");
                    break;
                case 16:
                    // Pause the selected AudioItem
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the
                        // track is playable; otherwise the item is consumed without effect.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Radio159620.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop the selected AudioItem
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Radio159620.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset the cache progress of the AudioItem
                    if (audioService != null && playlist != null) {
                        boolean prioritized = false;
                        // Only when the service is on this track of this playlist is its player
                        // released. In both branches the cache resets the URL's progress only while
                        // it is bound, and the list is redrawn only after a reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            prioritized = true;
                        }
                        else if (cacheService != null) {
                            cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                            prioritized = true;
                        }

                        if (prioritized) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the AudioItem from the cache
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if (downloadItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(downloadItem.uri);
                            } else {
                                Intent i = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", downloadItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every known group returns true below,
                    // even when nothing was done.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio159620_activity_title);

        // Inflate the music controls, hiding the container if that fails
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The layout must be chosen before inflate, which replaces the stub in the view tree.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id instead of taking a
            // new one.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The fields are null on a new instance, so these lookups always run here.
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

        // Set up before any playlist path runs, since refreshPlaylistView and playTrack read the
        // adapter and layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Restored before the playlist is chosen, because showingTrackInfo and pendingItem decide
        // the maximum age passed to loadPlaylistIfStale.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before the service reports anything.
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        boolean showingNotification = false;
        if (startIntent != null) {
            // Only a fresh start reads AutoPlayTrack, so a rotation does not play the requested
            // track again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A start from the notification disables plain auto-play below.
            showingNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto play only on a fresh start that did not come from a notification
        startAutoPlay = savedInstanceState == null && !showingNotification;

        // The playlist comes from one of three paths. If the manager is idle and the playlist
        // needs expanding, the saved JSON is loaded, subject to a maximum age. If the manager is
        // idle and no expansion is needed, the playlist is built from resources now. If the
        // manager is busy, this screen waits for its broadcast.
        if (!Radio159620_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; an expandable list has its content
            // filled in by the playlist manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio159620_track_types, R.array.Radio159620_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 3600 * 1000 = 86,400,000 ms, one day, small enough for int arithmetic
                // before widening to long.
                long oneDayMillisecs = 24 * 3600 * 1000;
                // While track info is showing or pending after recreation, the maximum age is 0;
                // otherwise it is one day.
                loadPlaylistIfStale(!showingTrackInfo && pendingItem == null ? oneDayMillisecs : 0);
            }
            else {
                // Playlist doesn't need expansion, so just build it and refresh the recycler view
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio159620/radio_playlist_444400_278432_159620";
                builder = builder.withResources(this, R.array.Radio159620_track_files, R.array.Radio159620_track_titles, R.array.Radio159620_track_descriptions, R.array.Radio159620_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is busy; its result arrives by broadcast
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the values restored
                // above are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio159620_track_types, R.array.Radio159620_track_files);
            }
            // The spinner shows only for an expansion in progress, not for a load.
            if (Radio159620_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Runs after the controls are inflated, so the views it tints can be found.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info, dialog 3 the busy indicator. onCreateDialog builds each once
     * until removeDialog; onPrepareDialog runs on every show. trackInfoView is inflated once and
     * reused by onPrepareDialog, and showingTrackInfo is cleared on the button or on cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info dialog
                // Inflated without a parent; setView attaches it to the dialog.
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
            case 3: // busy dialog ("getting track info...")
            {
                ProgressDialog waitingDialog = new ProgressDialog(this);
                waitingDialog.setMessage(getString(R.string.getting_track_info));
                waitingDialog.setIndeterminate(true);
                // Acts only while a loader is pending; after onStreamInfoReady has cleared
                // pendingTask, cancelling does nothing.
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitingDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * refreshItem is kept only when a refresh is needed, and a start deferred by
     * startRefreshSpinner happens here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            // No refresh action, so refreshItem stays null and any later spinner start is only
            // deferred.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is attached again, into the container used in onCreate, once the delayed ad
        // loads.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info loader. Unbinding happens in onStop, not here.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Cleared even without a running task, so no later preparation of the busy dialog restarts
        // a load on this instance.
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen never has a current track to jump to, so the action only shows a
                // message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first; refreshPlaylistView restores it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio159620");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the item is not handled and goes to the superclass.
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
            // Prefers the service's now-playing text when it is active, but never shares the
            // no_track placeholder. Stream URLs are appended. Without an active service, the local
            // current item is used; an empty result falls back to the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Example: now-playing "Song" on a shareable stream gives listening_to applied
                    // to "Song", then a space and the URL. If the text is the no_track
                    // placeholder, msg stays empty and only the URL is added.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {  // Add the stream URL after the title
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and a local item is selected.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so they are also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                // Counted as handled even when no service is bound.
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the position survives leaving the screen or recreation.
        savePosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    /**
     * Each section (artist, album, year, stream status, description) has a heading, a divider and
     * text. Each is shown only when its text is non-empty. An empty title is replaced by
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                // Views are filled only while showingTrackInfo is set and the view was inflated by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null title gets the placeholder too.
                        titleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Show each section only if it has content
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // This section holds the stream status text built by fillTrackInfo.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The offset is applied only in this branch; without a description the
                            // scroll view keeps its current position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ScrollView.scrollTo clamps to the content height, so an
                                        // offset below the first screen is reached only after
                                        // layout.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Runs each time the busy dialog is shown and starts the matching loader for
            // pendingItem. A stream loader reports through onStreamInfoReady, the others through
            // Radio159620TrackInfoListener; each closes this dialog and opens the track info.
            // pendingItem survives recreation via "GettingTrackInfo", so a rotation while loading
            // restarts the load here.
            case 3: // Getting track info
            {
                // Read into a final local, so the listeners and posted runnables keep this item
                // even if pendingItem changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live URL equal to lastTrackInfoHtml is not fetched again; the dialog
                        // shows the title and description with no stream status.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio159620StreamInfoListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        onStreamInfoReady(item, StreamInfo.emptyStreamInfo());
                        return;
                    }
                    pendingItem = item;
                    // The tags reach the dialog through Radio159620TrackInfoListener.
                    TrackInfoCallback listener = new Radio159620TrackInfoListener(this, item);
                    // Assets are read from the APK through a file descriptor; other items go to
                    // MetadataTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it has one:
                            // folder "radio" and url "a.mp3" open "radio/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio159620/radio_playlist_444400_278432_159620";
                            if (folder != null && !("".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            // openFd throws for a missing asset or one stored compressed, which
                            // lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Cleared before the fallback is posted, so cancelling the busy dialog
                            // meanwhile does nothing.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio159620TrackInfoFallback(this, item));
                            }
                        }
                        return;
                    }
                    MetadataTask loader = new MetadataTask(listener);
                    pendingTask = loader;
                    loader.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to load. The busy dialog is removed, with
                // a toast, after the current showDialog call returns rather than from inside it.
                if (handler != null) {
                    handler.post(new Radio159620TrackInfoError(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match requestSetAs. The pending request is cleared after every result, whether
     * granted, denied or not one of these codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrack is read before the reset at the end, so it still holds the
                    // index from requestSetAs.
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Runs only for expanded playlists. An EXPANDED status triggers a fresh expansion; SAVED
     * reloads the file if it is older than a day; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist so it is fresh
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio159620_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, one day, as in onCreate.
                loadPlaylistIfStale(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, so a restore without it yields null. The scroll offset
     * is read from the live view only while the dialog shows; restore defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written even when null; putString accepts null and the restore yields null again.
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        // A deferred spinner start survives recreation and is picked up in onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceStarting blocks a second bindService while a bind is in flight. It is not cleared on
     * connect, only in onStop, so each start binds at most once. Receivers are registered only
     * when their field is null and are unregistered and nulled in onStop, so each start registers
     * them once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound or binding already
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action and player type are used only for binding here; bindService does
            // not pass the intent to onStartCommand.
            Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            // A broadcast matches only when all of its categories are in the filter, so senders
            // may add none or CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever audioService reference is set; after a fresh bind, onServiceConnected
        // refreshes the controls again.
        updateStatus();
    }

    /**
     * The playlist is saved only when it came from expansion and the manager is not already saving
     * or expanding it. Unbinding resets both binding flags so the next onStart binds again.
     * trackTitleView and seekBar are cleared so they are looked up again later, and the refresh
     * spinner is stopped with its deferred start dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio159620_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            // Either view may hold a pending tick, depending on which branch posted it, so both
            // are cleared.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * bgColor -1 leaves the controls background unchanged. accentColor -1 makes applyToolbarTheme
     * resolve the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * Empty, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This layout supplies the music_controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of SetRingtoneService need no handling here
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's static current
     * playlist, reset repeat to OFF and reapply the shuffle mode. They then sync it into the
     * service and redraw the list. Only LOADED saves the playlist again and refreshes the status
     * and blinking. A failed load falls back to expanding from resources. Only ERROR_EXPANDING
     * needs handling, to stop the refresh spinner that expandPlaylist started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                // Computed before the field playlist is replaced, so it records whether the
                // service had no playlist or was on the old local one. Moving it below the
                // assignment would compare the service with the new playlist instead.
                boolean attachedToAudioService = audioService != null &&
                    (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the mode carries over from the old playlist or the
                // service.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio159620_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the redraw, so rows are bound with the service's index and
                    // state already in the new playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The EXPANDED path skips this call, since expandPlaylist already asks for
                    // saving through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (attachedToAudioService) {
                        // When the service had no playlist or the old local one, it is pointed at
                        // the new one even if syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateStatus();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so expand the playlist instead
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                boolean attachedToAudioService = audioService != null &&
                    (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio159620_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (attachedToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when getCurrentPlaylist returned null.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev278432.app444400.Radio159620.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Every service broadcast is ignored unless the service holds this screen's playlist.
     * Broadcasts about other players therefore never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState; valueOf throws for null or any other
                // text.
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            // The title is refreshed while preparing, before sound starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows from the start of preparing.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // resetProgress looks the seek bar up again if needed, so the bar is reset
                        // even after onStop cleared the field.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track title unless it shows a message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updateStatus starts the one-second progress loop now that the service
                        // plays.
                        updateStatus();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Redrawn on every state change so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as 0 and shown as 0:00.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (txt != null && txt.length() != 0) {
                    // While stopped, clear the text unless a message is showing
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        txt = "";
                    }
                } else {
                    // An empty or missing now-playing text is shown as the no_track message.
                    txt = getString(R.string.no_track);
                }
                setTrackTitle(txt);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item state in line with the files on disk and with what the
     * audio service is playing. It returns whether anything changed, so the list is redrawn only
     * then. The activity field must be assigned before execute; doInBackground dereferences it and
     * its playlist without checks. isCancelled() is checked before each item, so cancelling in
     * onStop stops the loop between items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Held strongly for the whole run, so the activity stays reachable until the task ends.
         */
        Radio159620 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once per run, so a change during the run applies to the
                // next one.
                boolean wifi = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean onSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist, current is the empty item, so no entry counts as current.
                    // Any PLAYING or STREAMING entry is then marked STOPPED.
                    AudioItem current = onSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Items the cache service does not know are only handled below, as the
                            // current item.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while on Wi-Fi with its file
                                // present. A downloaded, unpinned entry is pinned under the same
                                // condition and otherwise reset to NONE.
                                if (cached.pinned) {
                                    // Unpin the item if its file is not available
                                    if (!(wifi && activity.cachedFileExists(cached.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed, and never for live or non-cacheable items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!onSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the state of the current item
                            if (onSamePlaylist && isCurrent) {
                                // The current item's state overrides what the checks above left:
                                // STREAMING or PLAYING while playing, PAUSED while paused,
                                // otherwise untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pin and downloaded checks run. Queued and
                    // playing states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                if (cached.pinned) {
                                    if (wifi && activity.cachedFileExists(cached.fileName)) {
                                        // A pinned entry with its file present on Wi-Fi needs no
                                        // change, so changed is left as it is.
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                }
                                else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every entry that reaches this line had its pin flag or state
                                // changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        /**
         * Empty: a cancelled run does not redraw the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified here.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
