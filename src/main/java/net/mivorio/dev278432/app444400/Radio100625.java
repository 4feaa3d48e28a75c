/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of these. When the player service connects, its callback reconciles the activity's playlist
 * with the service's and may start an auto-play or first track. Loading, saving and expanding the
 * playlist go to Radio100625_PlaylistManager as startService intents, and the results come back as
 * PLAYLIST_* broadcasts that replace the playlist field. Track info is fetched by background tasks
 * behind a progress dialog, and the fields it fills are saved across recreation.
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

/**
 * The activity is its own click listener for the player buttons, and it is the adapter's
 * item-click and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackMenu with a row position.
 */
public class Radio100625 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Preference names
    private static final String LIST_INDEX = "listIndex";
    /**
     * PLAYER_STATE and CURRENT_TRACK are written next to LIST_INDEX by savePlaylistState into the
     * activity's own getPreferences file; of the three, only LIST_INDEX is read back here, by
     * refreshPlaylistView to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * These two keys go to the named file from getPrefs(), not to getPreferences(), and store the
     * enum name() of the chosen mode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The same file name goes with the LOAD, EXPAND and SAVE intents and with the load intent
     * built for queue-and-play, so all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio100625_playlist.json";

    // Context menu groups; the first three also serve as permission request codes
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM = 3;
    /**
     * From here on the groups are only matched in onContextItemSelected, which switches on the
     * item's group id while the item id carries the track position.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_QUEUE_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_SELECTED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_UNCACHE = 18;
    private static final int MENU_DELETE = 19;

    /**
     * These ids feed showDialog, onCreateDialog and onPrepareDialog. They share numeric values
     * with menu groups, but those are separate id spaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending tone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // One day
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Nearly every use is
     * null-checked, because broadcasts and clicks can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection callback and onStop's unbind. onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels and clears this task, so a background cache sync never outlives the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per managed dialog in onCreateDialog. onPrepareDialog fills it on each show,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog. They are set by showTrackInfo or by
     * the metadata callback, read by onPrepareDialog, and saved and restored under matching Bundle
     * keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as
     * "GettingTrackInfo", and when it is restored onCreate treats track info as requested, which
     * sets the playlist load age to 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. showTrackInfo and the metadata callback clear it when a result
     * arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is written from a task callback and read on the UI thread. hasNewHtml
     * compares against it so that a stream URL whose info could not be read is not fetched again.
     */
    volatile String lastHtml;
    /**
     * Computed from the track type and file arrays in onCreate and saved across recreation. It
     * decides whether refresh, save-on-stop and the onRestart reload apply at all.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh create that did not come from a notification. It is consumed, whether or
     * not a track starts, by the service connection or by refreshPlaylistView, whichever first
     * runs with both a playlist and a service.
     */
    private boolean pendingInitialPlay;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;        // Start "refresh" progress spinner when action becomes visible
    private boolean needRefreshAction;        // Add "Refresh" action?
    /**
     * True while the track info dialog is meant to be shown. The dialog's OK and cancel handlers
     * reset it, and it is saved so onCreate can restore it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheTaskHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate replaces it with AppInfo.getAppNameResId, and it is then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * -1 means no tone request is pending. pendingTrackIndex holds the track position.
     */
    private int pendingRequestCode = -1;
    /**
     * Both fields go back to -1 after every permission outcome, so onActivityResult resumes a tone
     * request only when both were still set by the request that opened the settings screen.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message updates this one Toast's text
     * instead of building another.
     */
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop. It stops onStart from binding a second time
     * while a bind is pending and the connection callback has not yet set serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each allow flag gates both the context menu entry in onCreateTrackMenu and the matching
     * handler in onContextItemSelected.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinkTimer tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so the Runnables posted to it (dialog removal,
     * showTrackInfo) run on the UI thread even when a background task callback posts them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Recorded from the default display in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    // Automatically play track at this position as soon as we have a playlist.
    private int autoPlayTrackIndex = -1;

    // The activity's connection to the background media player service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Reads the service from the binder's serviceReference. The checks below still allow
            // audioService to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons right away; it does nothing unless the service
            // already holds an equivalent playlist.
            updateUiFromService();

            // The service may already be paused on this playlist when the activity rebinds, so the
            // time blink is restarted here as the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service holds no tracks it takes this playlist. When it holds an equivalent
            // one, the activity adopts the service's instance so both share one current index and
            // playback state, and the adapter is pointed at it. When it holds a different
            // playlist, nothing is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // canPlay never interrupts playback of this playlist. For example, if the service
                // is playing another list, canPlay is false; if it is paused on another list,
                // canPlay is true and the requested track starts.
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist);
                // An explicit auto-play index takes priority over the initial play of track 0.
                // Both flags are cleared even when canPlay is false, so a later reconnect does not
                // retry.
                if (autoPlayTrackIndex >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingInitialPlay = false;
                }
                else if (pendingInitialPlay) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    pendingInitialPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // The activity's connection to the background audio caching service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The merge is requested with the shared cache file name before switchCache selects
            // this screen's own file, so both calls reach the service in that order on every
            // connect.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio100625_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared together with the flag when the cache connection drops.
            cacheTaskHolder = null;
        }
    };

    /**
     * Started while playback of this playlist is paused. The Preparing, Stopped and Playing
     * handlers stop it and force the time view visible, so the time never stays hidden once
     * playback moves on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Show or hide current time
            if (currentTimeView != null) {
                // The flag starts false, so the first tick hides the time: false gives INVISIBLE
                // and then the flag becomes true, and the next tick gives VISIBLE.
                currentTimeView.setVisibility(timeBlinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends by
     * itself on pause or stop. updateUiFromService starts it again, and onStop removes it from
     * both views it can be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update progress bar and time.
            // Start another update if still playing.
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means no position is known; the time then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returns here so the time text is not written twice in the seek-bar branch.
                    return;
                }

                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "Title (Album, Artist, Year)", leaving out missing parts and appending the URL for
     * streams. Example: title "Song", artist "Band", year "1999", no album gives "Song (Band,
     * 1999)". Without a title, the URL alone is used.
     */
    private String describeTrack(AudioItem info) {
        String trackInfo = "";
        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String infoString = title + " (";

                    if (haveAlbum) {
                        infoString = infoString + album;

                        if (haveArtist) {
                            infoString = infoString + ", " + artist;
                        }

                        if (haveYear) {
                            infoString = infoString + ", " + year;
                        }

                    }
                    else if (haveArtist) {
                        infoString = infoString + artist;

                        if (haveYear) {
                            infoString = infoString + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        infoString = infoString + year;
                    }

                    infoString = infoString + ")";

                    title = infoString;
                }

                trackInfo = title;

                // For shareable items the URI follows after a space; for example title "Song" with
                // uri "u" gives "Song u" before the listening_to wrapper.
                if (info.isShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += info.uri;
                }
            }
            else {
                // Without a title only the URI is used, and it is not added a second time even
                // when the item is shareable.
                String url = info.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = info.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when trackInfo is still
        // empty.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * requestCode is MENU_RINGTONE, MENU_NOTIFICATION_SOUND or MENU_ALARM, and it doubles as the
     * permission request code. position is a track position, kept in pendingTrackIndex.
     */
    private void requestSaveTone(final int requestCode, int position) {
        // Stored before branching because the rationale dialog and onRequestPermissionsResult
        // finish the request later and read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Check permissions (android 6+)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses one listener for both buttons. Only the positive
                // button goes on to the system request, using pendingRequestCode; the negative
                // button and a cancel both clear the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100625.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else {
                // The result of the request is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted the tone is set at once, and the pending
            // state is cleared here because no callback will follow.
            switch (requestCode) {
                case MENU_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * receiver expands the playlist on the second. onCreate passes one day (24 × 60 × 60 × 1000
     * ms) normally and 0 when track info is shown or pending; onRestart passes one day.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.action.LOAD", null,
                this, Radio100625_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id; a back-press
     * or outside touch goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called from task callbacks that may run off the UI thread. The pending fields are cleared at
     * once, so a progress-dialog cancel arriving after this point finds pendingTask null and does
     * nothing; the dialog work is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        pendingTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String scStatus;
                    // emptyStreamInfo() is compared by identity as the marker for "no data", the
                    // same test the stream callback uses when it records a failed URL.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {

                        String lineBreak = System.getProperty("line.separator");

                        // A non-empty stream song title is added below the item title after a
                        // blank line; otherwise only the item title is shown.
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        String statusValue = getString((streamInfo.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted from its resource string.
                        scStatus = statusValue + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineBreak +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineBreak +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineBreak +
                                getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));

                    } else {
                        trackInfoTitle = audioItem.title;
                        scStatus = "";
                    }

                    trackInfoShoutcast = scStatus;

                    // Streams show no artist, album or year; onPrepareDialog hides any section
                    // whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum  = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The new mode goes to the activity's playlist and to the service's playlist, which may be the
     * same object, and its name() is committed to getPrefs(). The options menu passes a null
     * message to change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();     // save changes
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field write.
     * The playlist receiver resets repeatMode to OFF on every load or expand, whatever is stored
     * here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();     // save changes
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is reported and
     * the service holds this playlist, so playback of another list leaves the play button showing
     * here. Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True if the URL differs from the last one whose stream info could not be read
    private boolean hasNewHtml(String html) {
        // A null URL counts as not new. For example, if lastHtml is "u", hasNewHtml("u") is false,
        // and onPrepareDialog then shows empty stream info without fetching.
        return (html != null) && (!html.equals(lastHtml));
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise it checks whether a
        // file exists at the path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * The system settings screen is opened for this package with REQUEST_WRITE_SETTINGS, and
     * onActivityResult resumes through requestSaveTone with the stored code and position.
     * canWriteSettings is false only on API 23 and later, so this screen is only requested where
     * that settings action exists.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        // Explain to the user why we need to access settings.WRITE_SETTINGS
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Runs only when the service already holds a playlist; with none, the new list is
                // handed over as it is.
                Playlist.prepare();

                // When the service holds the activity's own current object, index mapping is
                // skipped and only the playback state is copied.
                if (currentPlaylist != playlist) {
                    // A service holding a different playlist keeps it; the method returns without
                    // handing anything over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old list's current index is reused when it still points at the service's
                    // current item. Otherwise the new list is searched, first by indexOf and then
                    // by URI, and -1 remains when neither finds the item.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list inherits the service's live playback state, so the adapter and
                // savePlaylistState see the real state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means resolve the color from the toolbar theme attribute. If that attribute does not
     * resolve, textColor keeps its previous value. The result tints the play, pause and stop icons
     * and colors the title and time text.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }

        secondaryColor = textColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in this order, each failure ending with a long toast: external storage
        // mounted, playlist present, valid position, not a live stream, and a cellular device for
        // ringtones. Only then does SetRingtoneService get the item, the playlist folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs telephony; notification and alarm sounds skip this check.
                    if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; onStop does not clear this cache.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist before the item is read from the adapter, which must
        // hold the same list for the index to match. With no service bound, only the index
        // changes.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The service is started with the index and also bound with the same intent when no
            // connection exists, so onServiceConnected refreshes the UI once the bind completes.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // updateUiFromService writes the now-playing text only while this cache is null, so
            // clearing it forces the title to refresh for the new track.
            this.trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateUiFromService();
            }
        }
    }

    private void setTrackTitle(final String text) {
        // Kept in statusText for saving across recreation and for the no-track comparisons in the
        // service receiver.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private static String analyticsEventName() {
        // Lowercases "Radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // A playlist descriptor (folder, automatic source, current shuffle mode, repeat OFF, class
        // name as id) is stored in the manager before the EXPAND intent is sent. The intent names
        // the four resource arrays and asks the manager to save the result; PLAYLIST_EXPANDED or
        // ERROR later stops the spinner started at the end.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio100625_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio100625/radio_playlist_444400_278432_100625";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio100625_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100625_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100625_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100625_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100625_track_types);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. The
     * saved LIST_INDEX, defaulting to 0, is then restored as the scroll position.
     */
    private void refreshPlaylistView() {

        if (this.playlistView == null)
            return;

        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100625));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as the service connection: the track starts only if the service is
        // stopped, or paused on another playlist. Both pending values are consumed here once a
        // playlist and a service exist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // With nothing pending the method returns, and pendingInitialPlay is already
                // false.
                if (!pendingInitialPlay)
                    return;

                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            pendingInitialPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the getPreferences file that holds the list
        // position; it stores the shuffle and repeat mode names.
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The activity playlist's mode comes first, then the service's, and SEQUENTIAL only when
     * neither exists. The saved PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0. Nothing is saved while layoutManager is null.
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == -1)
                listPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listPos);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();     // save changes
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds an equivalent playlist per isSamePlaylist, in any
        // playback state, including paused and stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isCellularDevice() {
        // Only PHONE_TYPE_NONE counts as non-cellular; a missing TelephonyManager is treated as
        // cellular.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshMenu() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            progressWhenReady = false;
        }
        else {
            // Start the spinner once the menu item exists
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clears the progress action view and any deferred start, so a menu created later shows
        // the plain refresh action.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    private void updateUiFromService() {

        // Does nothing unless the service holds this playlist. Removing pending callbacks before
        // posting keeps a single progress chain when this runs several times.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(this.progressUpdater);
                    currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is passed to the manager through a static setter before the SAVE intent is
        // sent, and PLAYLIST_FILENAME selects the target file.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.action.SAVE", null,
                this, Radio100625_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio100625_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio100625");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the track position, which
        // onContextItemSelected decodes. A null item still gets the optional entries, but not
        // Track info.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, matching the check in setRingtone.
            if (allowRingtone && isCellularDevice())
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (allowNotificationSound)
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (allowAlarm)
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100625_activity_title);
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
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the system settings screen, a granted permission resumes requestSaveTone, which
        // may still ask for storage permission; a refusal drops the pending request. super always
        // receives the result as well.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveTone(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with the player type extra set.
            if (viewId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio100625");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // With the service on this playlist, the skip goes to the service. Otherwise only
                // the local cursor moves and the list redraws, so the next play starts from the
                // new index.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the mode counts as
                // OFF, so a tap selects ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu group id selects the action, item id is the track position
        int menuIndex = item.getItemId();
        // An item id of -1 carries no position and goes straight to super. Groups that break out
        // of the switch end with true even when nothing was done.
        if (menuIndex != -1) {

            Intent intent = null;

            switch (item.getGroupId()) {
                // This only records the item and opens the progress dialog; onPrepareDialog starts
                // the actual fetch.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingAudioItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // WRITE_SETTINGS is checked first, and storage permission is then requested by
                // requestSaveTone. The notification and alarm cases below follow the same two-step
                // path.
                case MENU_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSaveTone(MENU_RINGTONE, menuIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_RINGTONE, menuIndex);
                        }
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestSaveTone(MENU_NOTIFICATION_SOUND, menuIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, menuIndex);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSaveTone(MENU_ALARM, menuIndex);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_ALARM, menuIndex);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {

                                // The share text comes from describeTrack. If it were empty,
                                // listening_to would be filled with the app name instead.
                                String playText = describeTrack(audioItem);
                                String message;

                                if (playText.length() == 0) {
                                    message = this.getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                } else {
                                    message = playText;
                                }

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
                        }
                    }
                    break;

                // The download runs first and playback follows. The PLAY intent, wrapped in a
                // PendingIntent, is handed to the cache service to fire when the file is ready,
                // and a second PendingIntent lets the player reload this playlist file.
                case MENU_QUEUE_AND_PLAY:
                    // Download the track, then start playing it
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntent.getService matches existing intents by intent and
                            // request code, ignoring extras. With flags 0, reusing a code would
                            // hand back an earlier intent with its old extras, so each of the two
                            // intents gets its own id.
                            int requestId = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String playTitle = audioItem.title;

                            Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                    this, AudioService.class);

                            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", menuIndex);

                            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                            }

                            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio100625_PlaylistManager.getPrefix());

                            if (playTitle != null && !playTitle.isEmpty()) {
                                startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", playTitle);
                            }

                            Intent playlistIntent = Radio100625_PlaylistManager.buildIntent(this, PLAYLIST_FILENAME);

                            startIntent.putExtra(
                                    "net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                            PendingIntent startPending = PendingIntent.getService(
                                    this,
                                    requestId,
                                    startIntent,
                                    0);

                            if (startPending != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // service is started with a DOWNLOAD intent that carries the
                                    // same autoplay PendingIntent.
                                    audioCacheService.startDownload(audioItem.uri, false, true, startPending);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                            audioItem.uri);

                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);

                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", startPending);

                                    this.startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio100625");
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        // Downloads are queued without autoplay; live streams and items that are
                        // not downloadable are skipped and the menu still reports handled.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);

                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case MENU_PLAY:
                case MENU_PLAY_SELECTED:
                    playTrack(menuIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio100625");
                    return true;

                case MENU_PAUSE:
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case MENU_UNCACHE:
                    if (audioService != null && this.playlist != null) {

                        boolean redraw = false;

                        // When the service holds this playlist, playback is stopped before the
                        // cache entry's progress is reset to 0. Otherwise only the progress is
                        // reset.
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuIndex)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(this.playlist.getUri(menuIndex), 0);
                            }

                            redraw = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(menuIndex), 0);

                            redraw = true;
                        }

                        // The list redraws only when a cache entry was reset, so the row's cached
                        // state updates.
                        if (redraw) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_DELETE:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // Deletion goes straight to a bound cache service, or otherwise by a
                            // DELETE intent to the started service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);

                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100625_activity_title);

        // Install the right inflated view for the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is given the radio controls layout before the buttons are looked up, so buttons
        // in the inflated layout can be found. With NO_ID the inflated root keeps its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play/pause buttons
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled only while still unset.
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        boolean haveSaveState = false;
        boolean trackInfoRequested = false;

        // Restored values must match the keys written in onSaveInstanceState. A restored pending
        // item also counts as a track info request.
        if (savedInstanceState != null) {

            haveSaveState = true;

            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingAudioItem != null)
                trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play is read from the "AutoPlayTrack" extra only on a fresh create; a recreated
            // activity never replays it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Play first by default, if new activity and not from notification
        pendingInitialPlay = savedInstanceState == null && !fromNotification;

        // Unless the manager is loading or expanding one, an expandable playlist is loaded from
        // file, and a fixed one is built from static resources right away.
        if (!Radio100625_PlaylistManager.isLoaded(this)) {

            // An expandable playlist is requested from the file with a maximum age, and the result
            // arrives by broadcast. A fixed one is built from the resource arrays at once and
            // shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100625_track_types, R.array.Radio100625_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // For example, with the info dialog restored the age is 0; otherwise it is one
                // day.
                long maxAge = (!showingTrackInfo && !trackInfoRequested) ? MAX_PLAYLIST_AGE_MILLIS : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // Create from static resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio100625/radio_playlist_444400_278432_100625";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio100625_track_files,
                        R.array.Radio100625_track_titles,
                        R.array.Radio100625_track_descriptions,
                        R.array.Radio100625_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // When the manager already has a playlist loaded, only the flags are recomputed, and
            // only on a fresh create. The spinner starts if an expansion is running.
            if (!haveSaveState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100625_track_types, R.array.Radio100625_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100625_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Make sure that when the user hits the volume buttons,
        // the music volume is adjusted no matter what activity is on top.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this attach later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and refilled by onPrepareDialog on each show. OK
        // and cancel on the info dialog clear showingTrackInfo so it is not restored after
        // recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and removes the dialog, so the next
                // showDialog builds and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is started once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running info fetch and the time blink. Unbinding has already happened in
        // onStop, so only the service reference is dropped here.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        blinkTimer.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle cases leave handled false, so super also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio100625");
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.share: {
                handled = true;

                String playText = "";
                String message;

                // The service's now-playing text is preferred, skipping the no_track placeholder,
                // and a shareable current item adds its URI. Without a service track, the
                // playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {

                    String audioTitle = audioService.getNowPlayingText();

                    // Skip placeholder for uninitialized state
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {

                        playText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (playText.length() > 0) {
                            playText += " ";
                        }

                        playText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playText = describeTrack(playlist.getCurrentItem());
                }

                if (playText.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                else {
                    message = playText;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, playback state and current index each time the activity
        // leaves the foreground.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections (artist, album, year, stream status, description) shows
            // its heading, divider and text only when the value is non-empty, and is hidden
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would have no content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch: stream info for live
            // streams, asset metadata for bundled files, or remote metadata for other items. Each
            // path reports back through showTrackInfo or the callback.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A URL equal to the last failed one is not fetched again, and the dialog
                    // opens with empty stream info.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                            @Override
                            public void onError(String url, int code) {
                                // onStreamInfo(null) follows, which records the URL.
                            }

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A null or empty result records the URL as failed before showing
                                // whatever is known.
                                if (streamInfo == null || streamInfo == StreamInfo.emptyStreamInfo()) {
                                    lastHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        });
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                    return;
                }

                pendingAudioItem = audioItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    // Runs when metadata arrives: it removes the progress dialog, prefers the
                    // metadata title over the item title, and leaves album, artist and year as ""
                    // when there is no metadata.
                    @Override
                    public void onTrackInfo(TrackInfo metaData) {
                        pendingTask = null;
                        pendingAudioItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        if (metaData != null && metaData.title != null && metaData.title.length() > 0)
                            trackInfoTitle = metaData.title;
                        else
                            trackInfoTitle = audioItem.title;

                        trackInfoAlbum = (metaData != null) ? metaData.album : "";
                        trackInfoArtist = (metaData != null) ? metaData.artist : "";
                        trackInfoYear = (metaData != null) ? metaData.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio100625/radio_playlist_444400_278432_100625";
                        // For example, folder "F" and uri "a.mp3" give "F/a.mp3"; an empty or null
                        // folder leaves the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                MetadataTask remoteTask = new MetadataTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, there is nothing to fetch. The removal is posted so it runs
            // after the current show has finished.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes here are the context-menu group ids passed by requestSaveTone.
        // pendingTrackIndex holds the track position.
        switch (requestCode) {
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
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
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. An expanded but unsaved result is expanded again,
        // and a saved one is reloaded with the one-day age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio100625_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration instance is being retained; onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match the reads in onCreate. The scroll offset is written only while the info
        // dialog is showing, so otherwise onCreate falls back to 0.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",  trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START action unless a bind is pending or done. The
        // cache service is bound whenever it is not yet bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // it, so one registration exists per started period.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Restore track title, play/pause state, position
        updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is busy loading, saving or
        // expanding.
        if (playlistExpandable && !Radio100625_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Flags are reset here because onServiceDisconnected is not called for an ordinary unbind;
        // without this, onStart would skip rebinding.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached title view makes the next updateUiFromService rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int themeColor) {
        // A bar color of -1 leaves the controls background unchanged. The theme color goes on to
        // applyTheme, where -1 means resolve from the theme.
        if (barColor != -1) {
            toolbarColor = barColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the replacement: true when the service has no playlist or one
                // equivalent to the old list, so the new list is handed over only in those cases.
                boolean isThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the new list keeps the old list's shuffle
                // mode while repeat resets to OFF.
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio100625_PlaylistManager.takePlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is written back to the file at once.
                    savePlaylist();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUiFromService();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that cannot be loaded, for example one older than the maximum age, is
                // rebuilt by expanding it.
                Radio100625.this.expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio100625_PlaylistManager.takePlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.Radio100625.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // STATUS extra must hold one. Only an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide Refresh Progress spinner
                            stopRefreshSpinner();
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every service broadcast is ignored while the service holds another playlist, so its
            // state never changes this screen's controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");

                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                // rejects anything else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears a real title but leaves the no_track placeholder
                        // showing.
                        if (statusText != null &&
                                !statusText.equals(Radio100625.this.getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        updateUiFromService();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    default:
                }

                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int seekPos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text arriving while the
                // service is stopped and a real title is shown becomes "", so a stopped player
                // shows no stale title.
                if (newStatus == null || newStatus.length() == 0)
                    newStatus = Radio100625.this.getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(Radio100625.this.getString(R.string.no_track)))) {
                    newStatus = "";
                }

                setTrackTitle(newStatus);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services from a background thread.
         */
        Radio100625 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry's flag or state changes; onPostExecute then redraws the
            // list.
            boolean listIsDirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean isWifi = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A pinned entry stays pinned only when on Wi-Fi and its file exists;
                            // otherwise it is unpinned. For example, on mobile data a pinned file
                            // is unpinned even though it exists.
                            if (cacheItem.pinned) {
                                // Make sure the file still exists
                                if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    listIsDirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                listIsDirty = true;
                            }

                            // This is the state from the cache item read earlier, before any
                            // setState call above, so those changes do not affect the checks
                            // below.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are sent to the download queue again only when
                            // downloads are allowed, and never for live streams or items that
                            // cannot be downloaded.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                listIsDirty = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(url,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                listIsDirty = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                listIsDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded checks run; other
                    // states are left alone.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            listIsDirty = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(listIsDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listIsDirty = (Boolean) result;

            // Redraws only for a finished, uncancelled run that changed something, and only while
            // the list view exists.
            if (!isCancelled() && listIsDirty && activity.playlistView != null) {

                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
