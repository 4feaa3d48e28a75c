/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The list is either built at once from resource
 * arrays in onCreate, or loaded and expanded by Radio140762_PlaylistManager, which hands it back
 * through a static shared playlist and a local broadcast. Both services and three local receivers
 * are attached in onStart and released in onStop. The connection callback, refreshTrackList and
 * the receivers share the playlist field, audioService and the one-shot auto-play flags. Whichever
 * of them first sees both a list and a service consumes the auto-play request.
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
 * Hosts the screen and listens for control-button clicks and for PlaylistAdapter row clicks and
 * context-menu requests, so those events arrive in methods of this class. Most view fields are
 * looked up lazily and may be null. The code checks them before use, and onStop drops some of them
 * so they are looked up again.
 */
public class Radio140762 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance of this class; isParentReachable calls it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId. It is later passed to
     * AppInfo.getAppName to build the fallback share text when there is no track text.
     */
    int toolbarThemeId = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays, or restored
     * from saved state. When true, the list comes from the playlist manager, onStop saves it
     * again, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate runs without saved state and the launch intent does not carry
     * fromNotification. It asks for track 0 to start once both a list and the service are present,
     * and the first check that sees both clears it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A running cache reconcile task. onStop cancels it and drops the reference so its result is
     * not applied to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh item of the options menu, kept only while needRefresh is true. Its action view
     * is swapped for a spinner while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the options menu existed, so onCreateOptionsMenu
     * shows it once the menu is built. It is saved across recreation.
     */
    private boolean progressOnReady;
    /**
     * Keeps the refresh option in the menu. When false, onCreateOptionsMenu removes the item and
     * clears refreshMenuItem.
     */
    private boolean needRefresh;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel. While true,
     * onPrepareDialog fills the dialog, onSaveInstanceState records its scroll offset, and
     * onCreate passes a maximum age of 0 to the list load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After the service connects it may become the very object the
     * service holds, so index, shuffle and repeat changes made on one are then seen by the other.
     */
    private Playlist playlist;
    private TrackInfoLoader playbackSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no pending set-as-sound action. pendingTrackIndex uses the same value for none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart. The intents and fields sent to the service
     * below use player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showStatusToast, so quick successive mode changes replace the shown
     * text instead of queuing separate toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Keeps its starting value until applyToolbarColors runs, which happens at the end of onCreate
     * and again from onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set when a bind starts, so
     * onStart does not bind a second time while one is pending. onStop clears both when the
     * service is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm entries are added to the track menu and acted on only
     * when their flag is true. With these starting values only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Title text for the info dialog. onTrackInfoLoaded writes it, and it is saved across
     * recreation with the other trackInfo strings.
     */
    String trackInfoTitle;
    /**
     * Blink phase: true means the next tick shows the time and false means it hides it. It flips
     * on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run there.
     * Lookup callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation, read once in each onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, read only when there is no saved
     * state, or -1 for none. It takes precedence over autoPlayPending and returns to -1 once
     * consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the activity's list with the service's
     * list, then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference. Later steps check
            // audioService for null before using it.
            Radio140762.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio140762.this.serviceBound = true;
            // Updates title, time and buttons at once, so the controls show the service's state as
            // soon as the link is up.
            Radio140762.this.refreshNowPlaying();
            // When the service is paused on this list, the time text starts blinking, the same cue
            // the Paused broadcast gives.
            if (Radio140762.this.audioService != null && Radio140762.this.isPlaylistPlaying() && Radio140762.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio140762.this.startBlinking();
            }
            // There are three cases. If the service holds the same non-empty list, its object
            // replaces ours and the adapter is pointed at it. If the service holds nothing, ours
            // is handed over. If it holds a different list, that list is left playing untouched.
            if (Radio140762.this.playlist != null && Radio140762.this.audioService != null) {
                Playlist serviceListSnapshot = Radio140762.this.audioService.getPlaylist();
                if (serviceListSnapshot != null && serviceListSnapshot.size() != 0) {
                    if (Radio140762.this.playlist.isSamePlaylist(serviceListSnapshot)) {
                        Radio140762.this.playlist = serviceListSnapshot;
                        Radio140762.this.audioService.playerType = 3;
                        Radio140762.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio140762.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceListSnapshot);
                        }
                    }
                } else {
                    Radio140762.this.audioService.setPlaylist(Radio140762.this.playlist);
                    Radio140762.this.audioService.playerType = 3;
                    Radio140762.this.audioService.setAutoPlay(false);
                }
                // For example, a service paused on this same list gives canAutoPlay false, so a
                // paused session is not restarted. A service that is stopped, or paused on another
                // list, gives true.
                boolean isSamePlaylist = Radio140762.this.playlist.isSamePlaylist(Radio140762.this.audioService.getPlaylist());
                boolean canAutoPlay = Radio140762.this.audioService.isStopped() || (Radio140762.this.audioService.isPaused() && !isSamePlaylist);
                // A requested track wins over the generic request. Both flags are cleared and the
                // method returns, so track 0 is not played afterwards.
                if (Radio140762.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio140762.this.playTrack(Radio140762.this.autoPlayTrack);
                    }
                    Radio140762.this.autoPlayTrack = -1;
                    Radio140762.this.autoPlayPending = false;
                    return;
                }
                if (Radio140762.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio140762.this.playTrack(0);
                    }
                    Radio140762.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy drops
            // it.
            Radio140762.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On each connect it asks for a merge of the shared cache
     * file and then switches the service to this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio140762.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio140762.this.cacheBound = true;
            Radio140762.this.cacheService.requestMerge("audio_cache.dat");
            Radio140762.this.cacheService.switchCache("Radio140762_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio140762.this.cacheBound = false;
            // Cleared together with the cache link.
            Radio140762.this.playbackSession = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Toggles the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its space, so
     * the controls row does not shift while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily, so ticks before the first lookup do nothing.
            if (Radio140762.this.timeCurrentView != null) {
                TextView textView;
                int visibility = View.VISIBLE;
                if (Radio140762.this.blinkVisible) {
                    textView = Radio140762.this.timeCurrentView;
                } else {
                    textView = Radio140762.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio140762.this.blinkVisible = !Radio140762.this.blinkVisible;
            }
        }
    });
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Writes the service position into the seek bar, when one exists, and into the time text. It
     * posts itself again after 1000 ms only while the service reports playing, so the one-second
     * refresh ends by itself on pause or stop. It posts to whichever view exists, and onStop
     * removes the callback from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosition;
            if (Radio140762.this.audioService != null) {
                if (Radio140762.this.seekBar != null) {
                    currentPosition = Radio140762.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, and the text then
                    // shows 0:00.
                    if (currentPosition != -1) {
                        Radio140762.this.seekBar.setProgress(currentPosition);
                        Radio140762.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio140762.this.seekBar.setProgress(currentPosition);
                        Radio140762.this.setTimeText("0:00");
                    }
                    if (Radio140762.this.audioService.isPlaying()) {
                        Radio140762.this.seekBar.postDelayed(Radio140762.this.progressUpdater, 1000);
                    }
                } else {
                    currentPosition = Radio140762.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio140762.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio140762.this.setTimeText("0:00");
                    }
                    if (Radio140762.this.audioService.isPlaying()) {
                        Radio140762.this.timeCurrentView.postDelayed(Radio140762.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup dialog 3 is running. It is saved as a parcelable in
     * onSaveInstanceState and read back in onCreate, where it also marks track info as pending.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task. Cancelling dialog 3 or onDestroy cancels it, and onTrackInfoLoaded
     * clears it.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last lookup that failed. hasNewHtml compares against it, so a repeated
     * request for the same uri skips the fetch. It is saved across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds share text from the title, followed by whichever of artist, album and year are
     * present, then the uri when the item is shareable. For example, title "Song", artist "A", no
     * album, year "1999" and shareable uri "u" give "Song (A, 1999) u". With no title the uri
     * alone is used, whatever the shareable flag. With neither, or a null item, the text is empty.
     * The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        String format = audioItem != null ? audioItem.title : "";
        if (format == null || format.length() <= 0) {
            String url = audioItem != null ? audioItem.uri : "";
            if (url == null || url.length() <= 0) {
                text = "";
            } else {
                text = audioItem.uri;
            }
        } else {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Only the separators needed are inserted: "A, B" for artist and album, "B, Y" when
            // only album and year exist, or a single value in the parentheses.
            if (hasArtist || hasAlbum || hasYear) {
                format = format + " (";
                if (hasArtist) {
                    format = format + artist;
                    if (hasAlbum) {
                        format = format + ", " + album;
                    }
                    if (hasYear) {
                        format = format + ", " + year;
                    }
                } else if (hasAlbum) {
                    format = format + album;
                    if (hasYear) {
                        format = format + ", " + year;
                    }
                } else if (hasYear) {
                    format = format + year;
                }
                format = format + ")";
            }
            if (audioItem.isShareable()) {
                if (format.length() > 0) {
                    format = format + " ";
                }
                text = format + audioItem.uri;
            } else {
                text = format;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the code or outcome, so a later result cannot reuse
        // it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request code and the track index, then either runs setAsSound at once if storage
     * write access is already granted or asks for it. pendingTrackIndex holds
     * the playlist index (the itemId from the context menu). The sound type comes from the request
     * code: 1 gives 1, 2 gives 2 and 3 gives 4, the values getSoundTypeName accepts.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // Without storage write access, the rationale dialog or the system request is shown. The
        // pair stays stored until onRequestPermissionsResult or a dialog button clears it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending pair, because its result
                        // arrives later in onRequestPermissionsResult and is read from the fields
                        // there.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio140762.this.pendingRequestCode = -1;
                                Radio140762.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio140762.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio140762.this.pendingRequestCode);
                                return;
                            default:
                                Radio140762.this.pendingRequestCode = -1;
                                Radio140762.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio140762.this.pendingRequestCode = -1;
                        Radio140762.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result comes back to onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Access is already held, so the type is mapped here and the pair is cleared at once.
            switch (requestCode) {
                case 1:
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds the manager is told to accept for the saved
     * list.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // PlaylistManagerReceiver adopts the list on the first and starts an expansion on the
        // second.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.LOAD", null, this, Radio140762_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140762_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument. The
        // cancel listener covers the back key and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Clears the task and pending track on the calling thread, then posts the UI changes to the
     * handler. For stream info, the title is followed by a blank line and the description. The
     * shoutcast block is five lines: status, current/unique listeners, peak, max and bitrate.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Cleared here, on the calling thread, so a cancel of the progress dialog after the result
        // arrives finds no task to cancel.
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio140762.this.removeDialog(3);
                    // Only null or the shared empty instance, compared by identity, takes the
                    // title-only path.
                    if (streamInfo == null || streamInfo == StreamInfo.emptyStreamInfo()) {
                        Radio140762.this.trackInfoTitle = audioItem.title;
                        Radio140762.this.trackInfoShoutcast = "";
                    } else {
                        // Lines are joined with the platform line separator. For example, item
                        // title "Station" and song title "Track" give "Station", a blank line,
                        // then "Track".
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio140762.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Radio140762.this.trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero online value counts as online.
                        String status = Radio140762.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = (status + lineSeparator) + Radio140762.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
                        String peak = (current + lineSeparator) + Radio140762.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners));
                        String max = (peak + lineSeparator) + Radio140762.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners));
                        Radio140762.this.trackInfoShoutcast = (max + lineSeparator) + Radio140762.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    // Stream lookups and failed lookups carry no tags, so these are emptied and
                    // onPrepareDialog hides their sections.
                    Radio140762.this.trackInfoArtist = "";
                    Radio140762.this.trackInfoAlbum = "";
                    Radio140762.this.trackInfoYear = "";
                    Radio140762.this.trackInfoDescription = audioItem.description;
                    // A fresh result opens the dialog scrolled to the top.
                    Radio140762.this.trackInfoScrollY = 0;
                    Radio140762.this.showingTrackInfo = true;
                    Radio140762.this.showDialog(2);
                    Radio140762.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which may be the same object. It
     * then saves the mode name under PLAYLIST_MODE in the shared preferences with commit, which
     * writes synchronously. The toast appears only for a non-empty message, and the options menu
     * passes null.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Follows the same pattern as setPlaybackOrder for repeat. The service is told through its
     * setter, the list field is set, and the name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; otherwise
     * the play button shows. For example, a service playing another list leaves the play button
     * visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null uri other than the last failed one, so with no recorded failure every
     * non-null uri counts as new. A null uri gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used by CacheSyncTask. It is false when the cache service is not bound or the name is null
     * or empty. Otherwise it reports whether the file at the path the cache service gives for that
     * name exists on disk.
     */
    static boolean cachedFileExists(Radio140762 radio, String fileName) {
        return radio.cacheService != null && fileName != null && fileName.length() > 0 && new File(radio.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Looks the view up on first use and caches it. If the layout has no such view, nothing
     * happens.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Null or empty messages show nothing. The one toast is created on first use and then only has
     * its text replaced.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the pair, then asks the user to allow changes to system settings. OK opens the system
     * screen for this package with request code 50, which onActivityResult uses to resume the
     * flow. Cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio140762.this.pendingRequestCode = -1;
                        Radio140762.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        Radio140762.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio140762.this.pendingRequestCode = -1;
                        Radio140762.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio140762.this.pendingRequestCode = -1;
                Radio140762.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Called when the manager delivers a list. It hands newPlaylist to the service with player
     * type 3, but first carries the service's playing index and state across when the service
     * already holds a list. If the service's list is a different playlist, the method returns
     * without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the very object held here, the playing index is
                // carried across. The service's own index is used when it still points at the
                // service's current item. Otherwise the item is looked up in the new list, first
                // by equality and then by uri. An index that stays -1 or falls outside the new
                // list leaves the new list's index unchanged.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, a service index of 3 that still holds the service's current
                    // item is kept as 3. If row 3 now holds something else, the item is searched
                    // for in the new list, and a miss leaves -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes over the service's playback state, so UI code reading it sees
                // playing or paused correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 asks for the theme's toolbar primary color; if the theme lacks the attribute,
     * primaryColor keeps its previous value. Any other value is used as is. The accent color is
     * derived from the theme and falls back to primary. The buttons, title and time below are
     * tinted with primaryColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resolveAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveAttr));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.accentColor = this.primaryColor;
        int resolveAttr2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * position is a playlist index and type a sound type (1, 2 or 4). External storage has to be
     * mounted, live streams are refused, and a ringtone is refused on a device with no phone
     * radio. The work itself is done by SetRingtoneService, which reports back through the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int type) {
        AudioItem audioItem;
        // Each failed check ends with a long toast. The service starts only when storage is
        // mounted, a list exists and the index holds an item.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than 1, 2 or 4, so type must
                        // already be mapped from the request code.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    // An out-of-range index leaves audioItem null and ends here.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list index is set before the adapter lookup, so the service gets a list already pointing
     * at track index. trackTitleView is dropped so that refreshNowPlaying, which only sets the title
     * when that view is not cached, writes the new title.
     */
    private void playTrack(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        // Nothing more happens without a bound service or an item at that index, although the
        // list's index has already moved.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play intent starts the service on the chosen track. When the service is not yet
            // bound, the same intent is used to bind, and serviceBinding stops onStart from
            // binding again meanwhile.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshNowPlaying();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Remembers the text even when the view is missing, so it can be saved and restored with the
     * instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm type values and throws
     * IllegalArgumentException for any other, so callers must map request codes first.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the list from the track resource arrays. The builder's list is
     * stored as the shared playlist before the intent is sent, so the manager finds folder, id and
     * modes when it starts. The expanded list is saved under the same file name and returned
     * through a PLAYLIST_EXPANDED broadcast. The refresh spinner starts now and stops when that
     * reply arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio140762_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio140762/radio_playlist_444400_278432_140762";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the list built directly in onCreate.
        playlistBuilder.id = getClass().getName();
        Radio140762_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio140762_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio140762_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio140762_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio140762_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140762_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list. It then scrolls to
     * the row that savePlaybackPosition stored under listIndex in this activity's own preferences,
     * or to row 0 when none is stored.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity is passed as context, as the row click listener and as the
                // context-menu listener.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio140762));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                // Auto-play only starts a track when the service is stopped, or paused on a different
                // list. Both autoPlayTrack and autoPlayPending are consumed either way, so a later
                // refresh does not start playback.
                if (this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    // Neither a specific track nor a generic start is pending.
                    return;
                } else {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Mode settings go to this named shared file, which is separate from the per-activity
     * preferences that hold the scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources are tried in order: this list's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. When a list exists it
     * also saves the list's playback state name and current index. It runs in onPause and before a
     * refresh, so the list reopens at the same row.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds this same playlist, whether it is playing, paused or
     * stopped. Most UI updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Also forces the time visible, so a blink is not left in its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no user-granted setting, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view while the list expands.
     */
    private void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressOnReady = false;
            return;
        }
        // The menu is not created yet; start the progress once it is
        this.progressOnReady = true;
    }

    /**
     * Looks the seek bar up if needed, zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A null action view brings the refresh icon back, and the pending spinner request is dropped.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressOnReady = false;
    }

    /**
     * Acts only when the service holds this list. The title is written only when trackTitleView is
     * not cached, which playTrack and onStop arrange by clearing it. A position of -1 shows 0:00.
     * While playing, the updater is removed before it is posted, so only one one-second chain runs
     * on the time view.
     */
    private void refreshNowPlaying() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through the static slot and asks it to write the
     * playlist file. No action is taken when the PLAYLIST_SAVED reply arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.action.SAVE", null, this, Radio140762_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140762_playlist.json");
        Radio140762_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio140762");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem itemAt = this.playlist.getItem(position);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio140762_activity_title);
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
        // Uses the checker shared by every instance.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // If the permission was granted, the stored pair re-enters setAsSoundWithPermission,
            // which then checks storage write access. If it was refused, the pair is dropped.
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int currentIndex;
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this list to the service and starts its current index, or
                    // index 0 when there is no list, so the button takes the service over from any
                    // other list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140762");
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // While the service holds this list, the service moves to the previous track.
                // Otherwise only this list's index moves, and the rows redraw to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the cycle starts
                // from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Sound actions first need permission to change system settings and then
                        // storage write access, in that order.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setAsSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(itemId);
                                if (shareItem != null) {
                                    String describeTrack = describeTrack(shareItem);
                                    // Falls back to listening_to with the app name when the built
                                    // text is empty.
                                    if (describeTrack.length() == 0) {
                                        describeTrack = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.toolbarThemeId)});
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Download then play: a play intent for this row, list id and manager prefix
                    // is wrapped in a PendingIntent that the cache service receives with the
                    // download request. It travels with a second PendingIntent that loads this
                    // screen's saved playlist file. Each PendingIntent gets a fresh request code
                    // from IdGenerator, so one does not replace another with matching contents.
                    // Without a bound cache service, the same request is sent as an intent.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem playItem = this.playlist.getItem(itemId);
                            if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = playItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio140762_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio140762_PlaylistManager.createLoadIntent(this, "Radio140762_playlist.json");
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(playItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", playItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio140762");
                                    return true;
                                }
                                // A null PendingIntent leaves nothing to fire, so an error toast
                                // is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Queues a download only for downloadable items that are not live streams. It
                    // calls the cache service directly when bound and sends an intent otherwise.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem queueItem = this.playlist.getItem(itemId);
                            if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.queueDownload(queueItem.uri);
                                    return true;
                                }
                                Intent intent3 = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", queueItem.uri);
                                intent3.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(intent3);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download requires the cache service to be bound.
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem cancelItem = this.playlist.getItem(itemId);
                            if (cancelItem != null) {
                                this.cacheService.cancelDownload(cancelItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    // Both groups play the row the same way a row click does.
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio140762");
                        return true;
                    case 16:
                        // Pause applies only when the service holds this list and the row is its
                        // current index.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        // Uses the same check as pause, then sends a stop request.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // For the service's current track, playback stops before the cache
                            // resets the item's progress to 0. Any other row is reset only when the cache is
                            // connected. The list is redrawn after either.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.cacheService != null) {
                                    this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            // Deletes the cached copy of the row's uri, directly when the cache
                            // service is bound or by intent otherwise.
                            AudioItem removeItem = this.playlist.getItem(itemId);
                            if (removeItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCache(removeItem.uri);
                                    return true;
                                }
                                Intent intent4 = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", removeItem.uri);
                                startService(intent4);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                // The item is stored and dialog 3 is shown. onPrepareDialog then starts the lookup
                // whose result fills dialog 2.
                AudioItem itemAt = this.playlist.getItem(itemId);
                if (itemAt != null) {
                    itemAt.type.isLiveStream();
                    this.pendingTrack = itemAt;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean trackInfoPending;
        boolean fromNotification;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio140762_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id set in its own XML.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.toolbarThemeId == -1) {
            this.toolbarThemeId = AppInfo.getAppNameResId(this);
        }
        if (bundle != null) {
            // Track info counts as pending when the dialog was showing or a lookup was in
            // progress. Either one makes the load below pass a maximum age of 0 instead of one
            // day.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title shown before recreation.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // For example, a fresh launch with AutoPlayTrack 2 sets 2, while a recreation with
            // saved state sets -1, so playback is not restarted after rotation.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // When the screen is opened from the notification, autoPlayPending stays false, so the
        // running session is left alone.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When a load or expansion is already running, no new request is made, and the broadcast
        // that ends it fills the list.
        if (!Radio140762_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio140762_track_types, R.array.Radio140762_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist is reused for one day unless track info is being shown
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays. The
                // service is not bound yet at this point, so any auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio140762/radio_playlist_444400_278432_140762";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio140762_track_files, R.array.Radio140762_track_titles, R.array.Radio140762_track_descriptions, R.array.Radio140762_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // After recreation these flags come from the saved state instead.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio140762_track_types, R.array.Radio140762_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion in progress shows the spinner now, or marks it to appear once the menu
            // exists.
            if (Radio140762_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // A color of -1 takes the colors from the theme until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio140762.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio140762.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // After a result has arrived, infoTask is null, so a late cancel does
                        // nothing.
                        if (Radio140762.this.infoTask != null) {
                            Radio140762.this.infoTask.cancel(true);
                            Radio140762.this.infoTask = null;
                            Radio140762.this.pendingTrack = null;
                            Radio140762.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved before the list is rebuilt, so refreshTrackList can
                // scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140762");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.toolbarThemeId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries change the mode without a toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs each time the screen leaves the foreground, so the row and player state are stored
        // if the process is killed.
        savePlaybackPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, divider, text) is hidden with GONE when its value is empty, so
        // empty sections take no space. Artist, album and year are always emptied by
        // onTrackInfoLoaded, so for stream info only title, stream info and description can show.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is true and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new text is laid out and the
                        // saved offset fits the new content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio140762.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup each time it is prepared, using pendingTrack. Live streams
            // go to StreamInfoTask unless their uri was the last failure, in which case the
            // title-only dialog opens at once.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        StreamInfoTask.ItemListener streamInfoListener = new StreamInfoTask.ItemListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                Radio140762.this.onTrackInfoLoaded(audioItem, streamInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only a missing page or bad HTML marks the uri as bad.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    Radio140762.this.lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    onTrackInfoLoaded(audioItem, StreamInfo.emptyStreamInfo());
                    return;
                }
                this.pendingTrack = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    // Valid metadata clears the remembered failure and is shown with its tags. A
                    // failed lookup of a uri that already failed opens the info dialog with the
                    // title only. A new failure is remembered and shows dialog 4, so a second
                    // attempt on the same uri gets the plain dialog instead of the same error. A
                    // cancelled task calls nothing.
                    @Override
                    public final void onTrackInfo(TrackInfo metadataInfo) {
                        if (metadataInfo != null) {
                            Radio140762.this.lastBadHtml = null;
                            new Radio140762TrackInfoListener(Radio140762.this, audioItem).onTrackInfo(metadataInfo);
                        } else if (!Radio140762.this.hasNewHtml(audioItem.uri)) {
                            Radio140762.this.onTrackInfoLoaded(audioItem, StreamInfo.emptyStreamInfo());
                        } else {
                            Radio140762.this.lastBadHtml = audioItem.uri;
                            if (Radio140762.this.handler != null) {
                                Radio140762.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio140762.this.infoTask = null;
                                        Radio140762.this.pendingTrack = null;
                                        Radio140762.this.removeDialog(3);
                                        Radio140762.this.showDialog(4);
                                    }
                                });
                            }
                        }
                    }
                };
                // An asset item is read from the app's assets, under playlist.folder when that
                // is set: folder "a" and uri "b.mp3" give "a/b.mp3". Other items are fetched from
                // their URL by MetadataTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Radio140762/radio_playlist_444400_278432_140762";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset drops the task and, on the main thread, closes the
                        // progress dialog and shows dialog 4.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio140762.this.removeDialog(3);
                                    Radio140762.this.showDialog(4);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(metadataListener);
                this.infoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next main-thread turn.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio140762.this.removeDialog(3);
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
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio140762_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // process reach them.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        refreshNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio140762_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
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
            if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the shared list with repeat OFF and the
     * current shuffle order, sync it into the service and redraw the rows. LOADED also saves the
     * list back and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service is attached when it holds no list
                // or holds the list this screen showed until now.
                boolean attachToService = Radio140762.this.audioService != null && (Radio140762.this.audioService.getPlaylist() == null || Radio140762.this.audioService.getPlaylist().isSamePlaylist(Radio140762.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the field is replaced, so the previous list's shuffle
                // mode carries over.
                Playlist.ShuffleMode playbackOrder = Radio140762.this.getPlaybackOrder();
                Playlist sharedPlaylist = Radio140762_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio140762.this.playlist = sharedPlaylist;
                    Radio140762.this.playlist.repeatMode = repeatMode;
                    Radio140762.this.playlist.shuffleMode = playbackOrder;
                    Radio140762.this.syncServicePlaylist(Radio140762.this.playlist);
                    Radio140762.this.refreshTrackList();
                    Radio140762.this.savePlaylist();
                    if (attachToService) {
                        Radio140762.this.audioService.setPlaylist(Radio140762.this.playlist);
                        Radio140762.this.audioService.playerType = 3;
                    }
                    Radio140762.this.refreshNowPlaying();
                    // A service paused on the new list makes the time text blink.
                    if (Radio140762.this.audioService != null && Radio140762.this.isPlaylistPlaying() && Radio140762.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio140762.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio140762.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = Radio140762.this.audioService != null && (Radio140762.this.audioService.getPlaylist() == null || Radio140762.this.audioService.getPlaylist().isSamePlaylist(Radio140762.this.playlist));
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder2 = Radio140762.this.getPlaybackOrder();
                Playlist sharedPlaylist2 = Radio140762_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist2 != null) {
                    Radio140762.this.playlist = sharedPlaylist2;
                    Radio140762.this.playlist.repeatMode = repeatMode2;
                    Radio140762.this.playlist.shuffleMode = playbackOrder2;
                    Radio140762.this.syncServicePlaylist(Radio140762.this.playlist);
                    Radio140762.this.refreshTrackList();
                    if (attachToService) {
                        Radio140762.this.audioService.setPlaylist(Radio140762.this.playlist);
                        Radio140762.this.audioService.playerType = 3;
                    }
                }
                // Runs even when no shared list was found, so the spinner stops after any
                // expansion reply.
                Radio140762.this.stopRefreshSpinner();
                return;
            }
            if (!"net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev278432.app444400.Radio140762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio140762.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Mirrors service broadcasts into the controls, but ignores every one of them while the
     * service holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio140762.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets the time. Stopped
                // resets progress and clears the title unless it already shows no_track. Playing
                // refreshes the controls and restarts the updater. Paused shows play and blinks.
                // After any state, the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Radio140762.this.audioService != null) {
                            Radio140762.this.setTrackTitle(Radio140762.this.audioService.getNowPlayingText());
                        }
                        Radio140762.this.updatePlayButtons(true);
                        Radio140762.this.stopBlinking();
                        if (Radio140762.this.seekBar != null) {
                            Radio140762.this.seekBar.setProgress(0);
                        }
                        Radio140762.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio140762.this.resetProgress();
                        Radio140762.this.updatePlayButtons(false);
                        Radio140762.this.stopBlinking();
                        if (Radio140762.this.statusText != null && !Radio140762.this.statusText.equals(Radio140762.this.getString(R.string.no_track))) {
                            Radio140762.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio140762.this.refreshNowPlaying();
                        Radio140762.this.updatePlayButtons(true);
                        Radio140762.this.stopBlinking();
                        break;
                    case Paused:
                        Radio140762.this.updatePlayButtons(false);
                        Radio140762.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio140762.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio140762.this.seekBar != null) {
                    // The seek position goes into the bar when there is one, and into the time
                    // text in either case.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    Radio140762.this.seekBar.setProgress(seekPosition);
                    Radio140762.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                Radio140762.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, non-empty
                // text is blanked unless the title already shows no_track. For example, a stopped
                // service with title "Song" and new text "Song 2" leaves an empty title.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio140762.this.audioService != null && Radio140762.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio140762.this.statusText != null && !Radio140762.this.statusText.equals(Radio140762.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio140762.this.getString(R.string.no_track);
                }
                Radio140762.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio140762.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the list on a background thread. A pinned entry keeps its pin
     * only on Wi-Fi with its file on disk. An unpinned downloaded entry is pinned under that
     * condition and reset to NONE otherwise. When the service is known, queued entries are queued
     * again while online, playing entries other than the current track become STOPPED, and the
     * current track takes PLAYING, STREAMING or PAUSED. The result reports whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio140762 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, isSamePlaylist is false. The
                    // current-track branch below is then skipped for each row, and each row whose
                    // entry is playing or streaming is set to STOPPED.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String url = itemAt.uri;
                            boolean matches = itemAt.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // For example, a pinned entry on mobile data loses its pin,
                                    // while on Wi-Fi with the file present it keeps it.
                                    if (!(isWifi && Radio140762.cachedFileExists(this.activity, cacheItem.fileName))) {
                                        this.activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && Radio140762.cachedFileExists(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(itemAt.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !matches)) {
                                    this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isSamePlaylist && matches) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the row
                                    // as it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the pin and downloaded rules apply.
                    int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size2 && !isCancelled(); i++) {
                        AudioItem itemAt2 = this.activity.playlist.getItem(i);
                        if (itemAt2 != null) {
                            String url2 = itemAt2.uri;
                            if (this.activity.cacheService.hasItem(url2)) {
                                CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(url2);
                                if (cacheItem2.pinned) {
                                    if (isWifi && Radio140762.cachedFileExists(this.activity, cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlag(url2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && Radio140762.cachedFileExists(this.activity, cacheItem2.fileName)) {
                                        this.activity.cacheService.setFlag(url2, true);
                                    } else {
                                        this.activity.cacheService.setState(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService2 = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
