/*
 * Runs a radio playlist screen. It builds or loads a list of audio items, shows them in a
 * RecyclerView, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloads. onCreate sets up the controls and gets the playlist, either built straight from
 * resource arrays or loaded and expanded by the Radio87561_PlaylistManager service, whose replies
 * arrive as local broadcasts. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. The playlist and the service connection can arrive in
 * either order, so both paths reconcile the two playlists and run any pending auto-play. Track
 * info lookups, permission requests and the refresh spinner keep their progress in fields that
 * survive rotation through the saved instance state.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Row taps come to onItemClick, and long-press menus are built in
 * onCreateTrackMenu and handled in onContextItemSelected.
 */
public class Radio87561 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created once in the static initializer and shared by all instances. isParentReachable asks
     * it about this activity with the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean initialEnabled;
    /**
     * The value recorded by the stream task's error callback when a status page is missing or not
     * recognised. It is volatile because that callback writes it and isNewBadHtml reads it before
     * each new lookup. It survives rotation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched behind the progress dialog (id 3); a non-null
     * value means a lookup is pending. onSaveInstanceState stores it as "GettingTrackInfo", and
     * when onCreate restores it, loadPlaylist is called with a max age of 0 instead of one day.
     */
    AudioItem currentTrackItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is reset to 0 for each new track,
     * captured on save, and applied again in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The text for the info dialog's sections. onPrepareDialog hides a section when its string is
     * null or empty, so setting artist, album and year to "" for streams hides those rows. All six
     * strings are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until it is dismissed with OK or cancelled.
     * onPrepareDialog fills the view only while it is set, and onCreate uses it to pass a max age
     * of 0 instead of one day when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and it is later passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor;
    /**
     * The toolbar refresh action. It is kept only while needRefresh is true; otherwise it is null
     * and the spinner request is only recorded in refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then starts it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * The result of Playlist.isExpandable over the track type and file arrays. When true, loading
     * goes through the playlist manager service, the playlist is saved in onStop and reloaded in
     * onRestart. When false, onCreate builds the playlist directly from resources.
     */
    private boolean playlistExpandable;
    private boolean retainedConfig;
    /**
     * Requests the first track once both the playlist and the service are present. It is set only
     * on a fresh create that was not launched from a notification, and is cleared after one try in
     * onServiceConnected or refreshTrackList.
     */
    private boolean autoPlayPending;
    /**
     * The three local receivers are non-null exactly while registered. onStart creates and
     * registers each one when it is null, and onStop unregisters each one and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Request code of a sound change that is waiting on a permission: 1 ringtone, 2 notification,
     * 3 alarm, matching the context menu groups; -1 means none. It is also the code passed to
     * requestPermissions, so onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRequestCode;
    /**
     * Playlist index that the pending sound change applies to; -1 means none. It is set together
     * with pendingRequestCode and cleared with it.
     */
    private int pendingTrackIndex;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast;
    /**
     * Colour of the control icons and texts, replaced by applyThemeColor. toolbarTintColor holds
     * the toolbar theme's accent, which falls back to this colour.
     */
    private int themeColor;
    private int toolbarTintColor;
    private int toolbarColor;
    /**
     * onStart binds the audio service only while both flags are false. serviceBinding stays true
     * after a bind call, so a second onStart before the connection arrives does not bind again.
     * onStop clears both flags, but only when the service was bound.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Taken from the binder's serviceReference when the connection arrives. It is null until then
     * and after onDestroy. onServiceDisconnected clears only serviceBound and leaves this
     * reference in place, so most callers test this field for null rather than the flag.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * Cache service from the second connection; cacheBound tracks whether it is currently bound.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private TrackInfoLoader cacheLoader;
    /**
     * These flags decide which sound and share entries onCreateTrackMenu offers and which ones
     * onContextItemSelected acts on. Only share starts out enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareVisible;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. It is read only on a fresh
     * create, so a rotation does not replay it; -1 means none. When set, it takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack;
    /**
     * Drives the blinking of the time while paused. It starts when the service reports Paused, and
     * stops on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * The visibility the next blink step applies: true shows the time and false hides it.
     */
    private boolean timeBlinkOn;
    /**
     * Created with the activity, which the framework constructs on the main thread, so runnables
     * posted here run there. Task callbacks use it to change dialogs from that thread.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and time once, then posts itself again after 1000 ms while the service
     * is playing.
     */
    private Runnable positionUpdater;
    private int rotation;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no-track string before the title is cleared on stop.
     */
    private String statusText;
    /**
     * The cache sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask loadTask;
    /**
     * The running track info task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once a result is shown.
     */
    TrackInfoTask pendingTask;
    
    /**
     * Sets defaults, using -1 for the pending request, track index, auto-play index and rotation
     * to mean none. The two service connections, the blinker and the position updater are built
     * here so onCreate and onStart can use them at once.
     */
    public Radio87561() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.toolbarTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            // On connection, reconciles the two playlists. If the service has a non-empty playlist
            // that is the same playlist, it replaces the activity's own, so the screen shows the
            // service's current index and state. If the service's playlist is empty or missing,
            // the service receives the activity's playlist. A different non-empty playlist is left
            // alone. Any pending auto-play runs afterwards.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio87561.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Radio87561.this.serviceBound = true;
                Radio87561.this.updateNowPlaying();
                // Restarts the blink if the service was left paused on this playlist.
                if (Radio87561.this.audioService != null && Radio87561.this.isPlaylistActive() && Radio87561.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio87561.this.startBlinking();
                }
                if (Radio87561.this.playlist != null && Radio87561.this.audioService != null) {
                    final Playlist servicePlaylist = Radio87561.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio87561.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio87561.this.playlist = servicePlaylist;
                            Radio87561.this.audioService.playerType = 3;
                            Radio87561.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio87561.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio87561.this.audioService.setPlaylist(Radio87561.this.playlist);
                        Radio87561.this.audioService.playerType = 3;
                        Radio87561.this.audioService.setAutoPlay(false);
                    }
                    // An explicit start track wins. It plays only if the service is stopped, or
                    // paused on another playlist, so returning while this playlist is paused does
                    // not restart it. For example, a stopped service plays autoPlayTrack, but a
                    // service paused on this same playlist plays nothing. Both auto-play flags are
                    // cleared either way and the method returns.
                    if (Radio87561.this.autoPlayTrack >= 0) {
                        final boolean samePlaylist = Radio87561.this.playlist.isSamePlaylist(Radio87561.this.audioService.getPlaylist());
                        if (Radio87561.this.audioService.isStopped() || Radio87561.this.audioService.isPaused() && !samePlaylist) {
                            Radio87561.this.playTrack(Radio87561.this.autoPlayTrack);
                        }
                        Radio87561.this.autoPlayTrack = -1;
                        Radio87561.this.autoPlayPending = false;
                        return;
                    }
                    // The same rule applies to a fresh launch with no explicit track, starting at
                    // index 0.
                    if (Radio87561.this.autoPlayPending) {
                        final boolean samePlaylist = Radio87561.this.playlist.isSamePlaylist(Radio87561.this.audioService.getPlaylist());
                        if (Radio87561.this.audioService.isStopped() || Radio87561.this.audioService.isPaused() && !samePlaylist) {
                            Radio87561.this.playTrack(0);
                        }
                        Radio87561.this.autoPlayPending = false;
                    }
                }
            }
            
            // Only the bound flag changes; audioService keeps its last value.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio87561.this.serviceBound = false;
            }
        };
        // Bound in onStart and unbound in onStop. On each connection, the cache service is asked
        // to merge the shared "audio_cache.dat" file before it is switched to this screen's own
        // cache file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio87561.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Radio87561.this.cacheBound = true;
                Radio87561.this.cacheService.requestMerge("audio_cache.dat");
                Radio87561.this.cacheService.switchCache("Radio87561_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Disconnection clears the bound flag and drops cacheLoader; cacheService itself
                // is kept.
                Radio87561.this.cacheBound = false;
                Radio87561.this.cacheLoader = null;
            }
        };
        // Alternates the time between VISIBLE and INVISIBLE while paused. INVISIBLE keeps
        // the view's space, so the controls do not shift.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio87561.this.currentTimeView != null) {
                    Radio87561.this.currentTimeView.setVisibility(Radio87561.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Radio87561.this.timeBlinkOn = !Radio87561.this.timeBlinkOn;
                }
            }
        });
        // A position of -1 means none and shows 0:00. The runnable posts itself on whichever view
        // exists, preferring the seek bar, and reposts only while playing, so a pause or stop ends
        // the loop. onStop removes it from both views.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio87561.this.audioService == null) {
                    return;
                }
                if (Radio87561.this.seekBar != null) {
                    final int position = Radio87561.this.audioService.getPosition();
                    if (position != -1) {
                        Radio87561.this.seekBar.setProgress(position);
                        Radio87561.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio87561.this.seekBar.setProgress(position);
                        Radio87561.this.setCurrentTimeText("0:00");
                    }
                    if (Radio87561.this.audioService.isPlaying()) {
                        Radio87561.this.seekBar.postDelayed(Radio87561.this.positionUpdater, 1000L);
                    }
                }
                else {
                    final int position = Radio87561.this.audioService.getPosition();
                    if (position != -1) {
                        Radio87561.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio87561.this.setCurrentTimeText("0:00");
                    }
                    if (Radio87561.this.audioService.isPlaying()) {
                        Radio87561.this.currentTimeView.postDelayed(Radio87561.this.positionUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for an item: the title, then artist, album and year in brackets,
     * separated by commas with empty ones skipped, then the uri when the item is shareable.
     * Without a title, the uri alone is used. For example, title "Song", artist "A", year "1999"
     * and no album give "Song (A, 1999)", while a year alone gives "Song (1999)". The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (!hasAlbum) {
                        sb.append(year);
                    }
                    else {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    text = sb.toString();
                }
                // A shareable item gets its uri after a space, so title "Song" with uri U becomes
                // "Song U".
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
                trackText = text;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }
    
    /**
     * The request is stored first because, when a permission prompt is shown, the answer comes
     * back later in onRequestPermissionsResult, which reads pendingTrackIndex. The pending code
     * also serves as the permission request code.
     */
    private void setRingtoneWithPermission(final int pendingRequestCode, final int position) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = position;
        // When already granted, the sound is set straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation after an earlier refusal. The rationale dialog
            // asks first, and OK then raises the real prompt with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any other button drops the pending request.
                        switch (which) {
                            default: {
                                Radio87561.this.pendingRequestCode = -1;
                                Radio87561.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio87561.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio87561.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio87561.this.pendingRequestCode = -1;
                                Radio87561.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio87561.this.pendingRequestCode = -1;
                        Radio87561.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else {
            // The codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
            // and 3 to TYPE_ALARM. Any other code sets nothing but still clears the pending pair.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max age extra; callers pass one day or 0. The answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a
     * rebuild from resources.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.action.LOAD", null, this, Radio87561_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87561_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument.
     * Cancelling the dialog, for example with back, reaches onCancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Receives the stream info task's result. pendingTask and currentTrackItem are cleared at
     * once, so cancelling the progress dialog no longer cancels anything. The dialog swap is
     * posted to the handler so it runs on the main thread, and removeDialog(3) discards the
     * progress dialog so the next lookup creates a fresh one.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.currentTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio87561.this.removeDialog(3);
                    Radio87561.this.fillTrackInfo(trackItem, streamInfo);
                    Radio87561.this.trackInfoScrollY = 0;
                    Radio87561.this.showingTrackInfo = true;
                    Radio87561.this.showDialog(2);
                    Radio87561.this.isNewBadHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * a different object, then stores the mode's name under "PLAYLIST_MODE". commit writes
     * synchronously. A null or empty message skips the toast, which is how the options menu sets
     * the mode silently.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Works like setShuffleMode, except that the service gets the mode through setRepeatMode and
     * the mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Fills the info dialog fields for a live stream. With real stream info, the stream's song
     * title is appended after a blank line, so "Jazz" and "Tune" give "Jazz", a blank line, then
     * "Tune". The status section then lists online state, listeners, peak, maximum and bitrate,
     * one per line. Without stream info, only the title is set. Artist, album and year are emptied
     * in both cases, which hides those rows.
     */
    private void fillTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        String trackInfoShoutcast;
        // Compared by reference with emptyStreamInfo(), which is the value passed when the lookup
        // is skipped for a known bad uri.
        if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
            final String lineBreak = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackItem.title + lineBreak + lineBreak + streamInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = trackItem.title;
            }
            final StringBuilder sb = new StringBuilder();
            String statusValue;
            // Any non-zero value of online counts as online.
            if (streamInfo.online != 0) {
                statusValue = this.getString(R.string.metadata_status_online);
            }
            else {
                statusValue = this.getString(R.string.metadata_status_offline);
            }
            sb.append(statusValue);
            sb.append(lineBreak);
            sb.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
            sb.append(lineBreak);
            sb.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
            sb.append(lineBreak);
            sb.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
            sb.append(lineBreak);
            sb.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
            trackInfoShoutcast = sb.toString();
        }
        else {
            this.trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }
    
    /**
     * Pause is shown only while playing from this activity's playlist; otherwise play is shown.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when the uri is non-null and differs from the last one recorded as bad. A null uri
     * gives false, which sends onPrepareDialog straight to the empty stream info.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Requires a bound cache service and a non-empty name. It asks the service for the file's path
     * and checks that the file exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }
    
    /**
     * Reuses one Toast field, so later messages update that Toast instead of creating new ones.
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Used when the app may not write system settings. OK opens the system page for this package
     * with request code 50. onActivityResult then checks canWriteSettings and, if allowed, resumes
     * through setRingtoneWithPermission, which may still ask for storage access. Cancel or
     * dismissal clears the pending pair.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int position) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio87561.this.pendingRequestCode = -1;
                        Radio87561.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        Radio87561.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio87561.this.pendingRequestCode = -1;
                        Radio87561.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio87561.this.pendingRequestCode = -1;
                Radio87561.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds
     * another object for the same playlist, the current index moves across. The service playlist's
     * index is used when its item matches the service's current item; otherwise the current item
     * is searched in the new list, first by item and then by uri. For example, if the service
     * plays the item now at index 6 of the new list, index 6 becomes current. If the service holds
     * a different playlist, the method returns without changes.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, including when it is
                // the same object as this.playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Looks the view up on first use and caches it. Unlike the title view and the seek bar, onStop
     * does not clear this cache.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * A color of -1 means use the primary colour of the toolbar theme; if that theme attribute
     * does not resolve, themeColor keeps its previous value. toolbarTintColor then becomes the
     * theme's accent, with themeColor as the fallback. The play, pause and stop icons are tinted
     * with SRC_IN, which keeps each icon's shape and alpha but replaces its colour. The title and
     * time texts take the same colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColor = color;
            }
        }
        else {
            this.themeColor = color;
        }
        this.toolbarTintColor = this.themeColor;
        final int themeResId2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId2), this.themeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * position is a playlist index and ringtoneType a sound type (1 ringtone, 2 notification, 4
     * alarm, per getSoundName()). External storage must be in the "mounted" state. Live streams
     * are refused, and a ringtone also needs telephony. The work itself is passed to
     * SetRingtoneService.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service does the file work and reports back through the RINGTONE_SET or
                    // ERROR local broadcasts that SetRingtoneReceiver listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Records the text in statusText before showing it, so the text survives rotation and the
     * Stopped handling can compare it with the no-track string. The view is looked up lazily
     * because onStop clears the cached reference.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Marks the index as current, then takes the item from the adapter, so an index outside the
     * adapter plays nothing. The playlist is handed to the service, and a play intent carrying the
     * index is sent through startService, which keeps the service running beyond the binding.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying call setTrackTitle again,
            // because it writes the title only when that field is null.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected then calls updateNowPlaying.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Only TYPE_RINGTONE (1), TYPE_NOTIFICATION
     * (2) and TYPE_ALARM (4) are accepted and any other value throws. Callers must therefore pass
     * these constants and not the menu group numbers, where alarm is 3.
     */
    private String getSoundName(final int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    /**
     * Returns "radio_event", made from the same word that getActivityTypeForAnalytics returns, in
     * lower case.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the manager service's EXPAND action.
     * The manager's current playlist is first set to one built without resources but carrying the
     * folder, modes and id, and the intent passes the resource ids. SAVE_AFTER_EXPANDING asks the
     * manager to also write the result to the JSON file. The spinner started here stops on
     * PLAYLIST_EXPANDED or an expand error.
     */
    private void loadFromResources() {
        final Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87561_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio87561/radio_playlist_444400_278432_87561";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio87561_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87561_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87561_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87561_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87561_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87561_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshState();
    }
    
    /**
     * Shows this.playlist. The first call creates the adapter with this activity as its click and
     * menu listener, and later calls swap the playlist in. The list scrolls back to the
     * "listIndex" saved by savePlaybackState. Auto-play is tried here as well as in
     * onServiceConnected because both the playlist and the service are needed and either can
     * arrive last.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87561));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * A named preferences file that holds the shuffle and repeat modes. List position and playback
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the current shuffle mode: from the activity's playlist first, then from the service,
     * and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode sequential = null;
        if (sequential == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            sequential = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sequential;
    }
    
    /**
     * Saves the first fully visible row as "listIndex", using 0 when no row is fully visible (-1),
     * together with the playlist's state name and current index. It is called from onPause and
     * before a refresh, and refreshTrackList reads "listIndex" back.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }
    
    /**
     * True only when the service is bound and holds this screen's playlist. Service-driven UI
     * updates check it, so playback started from another screen does not change this one.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Requires both the blinker and the time view. It ends with the time VISIBLE because the blink
     * may have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Before API 23 there is no runtime check for writing system settings, so the permission
     * counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means no telephony,
     * such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * If the menu item exists, shows the indeterminate progress action view and clears
     * refreshSpinning. Otherwise it sets refreshSpinning, so onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void updateRefreshState() {
        boolean refreshSpinning = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        this.refreshSpinning = refreshSpinning;
    }
    
    /**
     * Resets the seek bar and time to zero, looking the seek bar up again if the cached one was
     * cleared.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Removing the action view brings back the normal refresh icon.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshSpinning = false;
    }
    
    /**
     * Refreshes the controls from the service, but only when it holds this playlist. With a track
     * loaded, it sets the title (only if the title view is not cached), the time, and, while
     * playing, posts the position updater one second later. The earlier post is removed first, so
     * repeated calls keep a single loop. Without a track the time shows 0:00, and the play or
     * pause button follows isPlaying.
     */
    private void updateNowPlaying() {
        if (this.audioService == null || !this.isPlaylistActive()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.removeCallbacks(this.positionUpdater);
                this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
            }
        }
        else {
            this.setCurrentTimeText("0:00");
        }
        this.updatePlayButtons(this.audioService.isPlaying());
    }
    
    /**
     * Saves the playlist to the JSON file through the manager service. The intent carries only the
     * filename, so the playlist itself is passed through setCurrentPlaylist before the service
     * starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.action.SAVE", null, this, Radio87561_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87561_playlist.json");
        Radio87561_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Handles a row tap. A negative position, such as RecyclerView's NO_POSITION, is ignored;
     * otherwise the track plays and an analytics play event is logged.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87561");
    }
    
    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row position, which onContextItemSelected reads back: group 6 is track info, 1 to 3 are the
     * sound types and 4 is share. The ringtone entry also requires telephony. An invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio87561_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Radio87561.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 comes from requestWriteSettings. If settings are now writable and a sound
     * change is still pending, the change resumes; if they are not writable, the pending pair is
     * cleared. The superclass still receives every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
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
    
    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * it at the playlist's current index, or at 0 without a playlist. Pause and stop only forward
     * the service's own actions.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                else {
                    index = 0;
                }
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87561");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // only move the selection in the local playlist and redraw the rows, without playing
            // anything.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // getPlaylistMode.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
            // counts as OFF, so the tap sets ONE_TRACK.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Handles a row's context menu. An item id of -1 is not a row entry and goes to the
     * superclass. Otherwise the item id is the row position and the group id picks the action.
     * Group 6 opens the progress dialog, and its onPrepareDialog starts the info lookup.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            menuGroups: switch (groupId) {
                // The sound types check the system write-settings permission first and storage
                // access after it. The item counts as handled either way, because the work
                // continues in dialogs and callbacks.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                }
                // Share sends the item's text through ACTION_SEND as plain text. If the text came
                // out empty, a listening_to string with the app name is used instead.
                case 4: {
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = this.buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Groups 11 to 19 act on one row's cache entry and playback. Cases with nothing to
                // do leave through break menuGroups and still report the item as handled at the
                // end. Cases that break only the inner switch log a play event first.
                default: {
                    Intent cacheIntent;
                    Intent serviceIntent;
                    switch (groupId) {
                        // Download, then play. The PendingIntent later plays this row through
                        // AudioService and carries the playlist id, the manager's action prefix
                        // and a PendingIntent that reloads the JSON playlist. Android treats
                        // PendingIntents with matching intents and the same request code as one,
                        // so each one here takes its code from IdGenerator.next().
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    final int requestCode = IdGenerator.next();
                                    final Playlist currentPlaylist = this.playlist;
                                    final String title = item.title;
                                    final Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87561_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                                    }
                                    final Intent loadIntent = Radio87561_PlaylistManager.createLoadIntent(this, "Radio87561_playlist.json");
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    // With the cache service bound, the download starts directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY set to true starts
                                    // the service and carries the same PendingIntent.
                                    if (service != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(item.uri, false, true, service);
                                            break;
                                        }
                                        final Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Queues the file for download without autoplay; live streams and items
                        // that are not downloadable are skipped.
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.queueDownload(item.uri);
                                        return true;
                                    }
                                    cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                    this.startService(cacheIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Cancelling requires the bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        case 13: {
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.cacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        // Groups 14 and 15 both play the row.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            break;
                        }
                        // Pause and stop act only when the row is the service's current track
                        // within this playlist.
                        case 16: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                                return true;
                            }
                            break menuGroups;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                                return true;
                            }
                            break menuGroups;
                        }
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                // Releasing the track is needed only when the row is the one
                                // loaded in the service. In both cases the cache entry's progress
                                // is reset to 0.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if (this.cacheService != null) {
                                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.cacheService != null) {
                                    this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                // The list is redrawn only when the player or a cache entry was
                                // reset. Without an adapter, the item still counts as handled
                                // through the final return.
                                if (changed) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuGroups;
                        }
                        // Deletes the cached file, either directly or, when the cache service is
                        // not bound, through a DELETE intent.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCache(item.uri);
                                        return true;
                                    }
                                    cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                    this.startService(cacheIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        }
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87561");
                    return true;
                }
            }
        }
        else if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                this.currentTrackItem = item;
                this.showDialog(3);
            }
        }
        return true;
    }
    
    /**
     * Sets up the controls and the list, restores saved dialog and spinner state, reads the
     * auto-play request and obtains the playlist. The banner, volume stream, rotation and theme
     * colour come last.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio87561_activity_title);
        // The controls layout goes into the ViewStub, and the stub is hidden if inflation yields
        // nothing.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the ids from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // A restored bundle brings back the info dialog's text and flags. A saved currentTrackItem
        // marks a lookup that was still running, which also counts as fetching track info below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.currentTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.currentTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is read only on a fresh create, and launches from a notification
            // never auto-play.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        this.autoPlayPending = bundle == null && !fromNotification;
        // If the manager is idle, an expandable playlist is loaded from JSON and any other
        // playlist is built here directly from the resource arrays. If the manager is busy, no
        // load is started and no playlist is set here. Only a fresh create recomputes the flags,
        // and an expansion in progress shows the spinner.
        if (!Radio87561_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87561_track_types, R.array.Radio87561_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 * 60 * 60 * 1000, which is one day. 0 is passed while a track
                // info dialog is shown or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio87561/radio_playlist_444400_278432_87561";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio87561_track_files, R.array.Radio87561_track_titles, R.array.Radio87561_track_descriptions, R.array.Radio87561_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87561_track_types, R.array.Radio87561_track_files);
            }
            if (Radio87561_PlaylistManager.isExpanding(this)) {
                this.updateRefreshState();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into the content ad layout, and onDelayedAdLoad attaches it there again.
        AdManager.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take the toolbar theme's colour until onToolbarSwatchReady
        // supplies one.
        this.applyThemeColor(-1);
    }
    
    /**
     * Dialog 2 shows track info in the view that onPrepareDialog fills, and dialog 3 is the
     * indeterminate progress shown while a lookup runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio87561.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio87561.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next lookup creates a new one.
                        if (Radio87561.this.pendingTask != null) {
                            Radio87561.this.pendingTask.cancel(true);
                            Radio87561.this.pendingTask = null;
                            Radio87561.this.currentTrackItem = null;
                            Radio87561.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Inflates the options menu. The share action either stays in the toolbar with its icon or is
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share always sits in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needRefresh is set, and a spinner requested before the
        // menu existed starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshState();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    /**
     * When ads load late, the banner is attached again to the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any info lookup and stops the blink before the activity goes, then drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.currentTrackItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the options menu. Items that leave handled false, including the two shuffle items,
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position and playback state, then rebuilds the playlist from
            // resources. The spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.loadFromResources();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87561");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The share text is the service's now-playing text unless it is the no-track
            // placeholder, plus the current item's uri when that item is shareable. If the service
            // has no track, the playlist's current item is formatted by buildNowPlayingText. If
            // the text is still empty, a listening_to string with the app name is shared.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                else {
                    shareText = text;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saves the list position on each pause and clears retainedConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedConfig = false;
    }
    
    /**
     * Runs before each dialog is shown. For dialog 2 it copies the trackInfo fields into the
     * inflated view, and for dialog 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream status, description) is hidden with
        // GONE when its text is null or empty, so no empty headings show.
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set, and an empty title falls back
            // to the no-title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    title.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio87561.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem trackItem = this.currentTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(trackItem.uri)) {
                        this.currentTrackItem = trackItem;
                        final StreamInfoTask.ItemListener streamListener = new StreamInfoTask.ItemListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo streamInfo) {
                                Radio87561.this.showTrackInfoDialog(trackItem, streamInfo);
                            }

                            // A missing status page or one that is not SHOUTcast's marks the URI
                            // bad, so the next lookup shows empty stream info at once.
                            @Override
                            public final void onError(final String html, final int errorId) {
                                if (errorId == StreamInfoTask.ERROR_NO_PAGE || errorId == StreamInfoTask.ERROR_BAD_HTML) {
                                    Radio87561.this.lastBadHtml = html;
                                }
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    // For a known bad uri the network is skipped and the item is shown with empty
                    // stream info.
                    this.showTrackInfoDialog(trackItem, StreamInfo.emptyStreamInfo());
                    return;
                }
                this.currentTrackItem = trackItem;
                // Shared by the asset and uri tasks. It clears the pending state, removes the
                // progress dialog and shows dialog 2. A null result keeps only the item's title,
                // and the description always comes from the item.
                final TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo metadata) {
                        Radio87561.this.pendingTask = null;
                        Radio87561.this.currentTrackItem = null;
                        Radio87561.this.removeDialog(3);
                        if (metadata != null) {
                            Radio87561.this.trackInfoTitle = metadata.title;
                            Radio87561.this.trackInfoAlbum = metadata.album;
                            Radio87561.this.trackInfoArtist = metadata.artist;
                            Radio87561.this.trackInfoYear = metadata.year;
                        }
                        else {
                            Radio87561.this.trackInfoTitle = trackItem.title;
                            Radio87561.this.trackInfoAlbum = "";
                            Radio87561.this.trackInfoArtist = "";
                            Radio87561.this.trackInfoYear = "";
                        }
                        Radio87561.this.trackInfoShoutcast = "";
                        Radio87561.this.trackInfoDescription = trackItem.description;
                        Radio87561.this.trackInfoScrollY = 0;
                        Radio87561.this.showingTrackInfo = true;
                        Radio87561.this.showDialog(2);
                    }
                };
                if (trackItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.pendingTask = assetTask;
                    try {
                        final String uri = trackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio87561/radio_playlist_444400_278432_87561";
                        // The asset path is the playlist folder joined to the uri, so folder F and
                        // uri x.mp3 give F/x.mp3, and a null or empty folder uses the uri alone.
                        // Without a playlist, the fixed folder name is used.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.currentTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio87561.this.removeDialog(3);
                                    Radio87561.this.trackInfoTitle = trackItem.title;
                                    Radio87561.this.trackInfoArtist = "";
                                    Radio87561.this.trackInfoAlbum = "";
                                    Radio87561.this.trackInfoYear = "";
                                    Radio87561.this.trackInfoShoutcast = "";
                                    Radio87561.this.trackInfoDescription = trackItem.description;
                                    Radio87561.this.trackInfoScrollY = 0;
                                    Radio87561.this.showingTrackInfo = true;
                                    Radio87561.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets have their metadata read from the uri.
                final MetadataTask metadataTask = new MetadataTask(metadataListener);
                this.pendingTask = metadataTask;
                metadataTask.execute(new String[] { trackItem.uri });
                return;
            }
            // With no item to look up, the info dialog shows the no-current-track title with null
            // sections, which hides all of them.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio87561.this.removeDialog(3);
                        Radio87561.this.trackInfoTitle = Radio87561.this.getString(R.string.no_current_track);
                        Radio87561.this.trackInfoAlbum = null;
                        Radio87561.this.trackInfoArtist = null;
                        Radio87561.this.trackInfoYear = null;
                        Radio87561.this.trackInfoShoutcast = null;
                        Radio87561.this.trackInfoDescription = null;
                        Radio87561.this.trackInfoScrollY = 0;
                        Radio87561.this.showingTrackInfo = true;
                        Radio87561.this.showDialog(2);
                        Radio87561.this.currentTrackItem = null;
                        Radio87561.this.pendingTask = null;
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes a storage permission request. Codes 1 to 3 set the sound only when the first result
     * is granted, and other codes go to the superclass. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int pendingRequestCode, final String[] permissions, final int[] grantResults) {
        switch (pendingRequestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(pendingRequestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * On return from stop with an expandable playlist, the manager's status picks the reload:
     * EXPANDED rebuilds from resources and SAVED loads the JSON with a one-day age. Other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio87561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.loadFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // clears it.
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the lookup and dialog state. currentTrackItem is saved only while a lookup runs, and
     * the scroll position only while the dialog is shown; the text, spinner and playlist flags are
     * saved on every call.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.currentTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.currentTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * On each start, reads the player preference, binds the audio and cache services unless
     * already bound, and registers the three local receivers. updateNowPlaying then refreshes the
     * controls if the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again after each onStop, which unbinds it.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // LocalBroadcastManager delivers only within this process. This filter covers the
            // audio service's state, now-playing text, position, track and error broadcasts.
            final IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, audioIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }
        this.updateNowPlaying();
    }
    
    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the sync task, unbinds both services, unregisters the receivers and stops the
     * position loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio87561_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The updater may be posted on either view, so it is removed from both.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.positionUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.positionUpdater);
        }
        // The cached title and seek bar views are dropped so later calls look them up again, and
        // the spinner stops.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A toolbarColor of -1 leaves the controls' background as it is. textColor is passed to
        // applyThemeColor, where -1 means use the theme's colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // The audio_main layout holds the controls stub and the list that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        // Runs once when the class loads, before any instance uses parentChecker.
        Radio87561.parentChecker = new MivorioActivity.ParentChecker();
        Radio87561.initialEnabled = true;
    }
    
    /**
     * Updates the controls from the audio service's broadcasts and ignores all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio87561.this.isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: takes the title from the service, shows pause, stops the blink
                    // and resets progress to zero.
                    case Preparing: {
                        if (Radio87561.this.audioService != null) {
                            Radio87561.this.setTrackTitle(Radio87561.this.audioService.getNowPlayingText());
                        }
                        Radio87561.this.updatePlayButtons(true);
                        Radio87561.this.stopBlinking();
                        if (Radio87561.this.seekBar != null) {
                            Radio87561.this.seekBar.setProgress(0);
                        }
                        Radio87561.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: clears the title unless it shows the no-track placeholder, so that
                    // message stays visible.
                    case Stopped: {
                        Radio87561.this.resetProgress();
                        Radio87561.this.updatePlayButtons(false);
                        Radio87561.this.stopBlinking();
                        if (Radio87561.this.statusText != null && !Radio87561.this.statusText.equals(Radio87561.this.getString(R.string.no_track))) {
                            Radio87561.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: updateNowPlaying restarts the position updater.
                    case Playing: {
                        Radio87561.this.updateNowPlaying();
                        Radio87561.this.updatePlayButtons(true);
                        Radio87561.this.stopBlinking();
                        break;
                    }
                    // Paused: shows play and makes the time blink.
                    case Paused: {
                        Radio87561.this.updatePlayButtons(false);
                        Radio87561.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Radio87561.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar, when present, and the time take the reported position, which is 0 when
            // the extra is missing.
            if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio87561.this.seekBar != null) {
                    final int seekPos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    Radio87561.this.seekBar.setProgress(seekPos);
                    Radio87561.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    return;
                }
                final int seekPos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                Radio87561.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                return;
            }
            // An empty or missing text becomes the no-track string. While the service is stopped,
            // a non-empty text clears the title instead, unless the title already shows no-track.
            if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (Radio87561.this.audioService != null && Radio87561.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio87561.this.statusText != null && !Radio87561.this.statusText.equals(Radio87561.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                else {
                    trackTitle = Radio87561.this.getString(R.string.no_track);
                }
                Radio87561.this.setTrackTitle(trackTitle);
                return;
            }
            // An error message replaces the title, and TRACK_CHANGED changes nothing here.
            if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio87561.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Brings the cache service's entries for this playlist in line with the files on disk and with
     * playback, on a background thread. The activity field must be set before execute. The
     * returned Boolean says whether anything changed, and onPostExecute redraws the list in that
     * case unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio87561 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean storageReady = NetworkState.isStorageAvailable();
                final boolean connected = NetworkState.isAvailable();
                // With the audio service bound, queued entries are queued again while the network
                // is up, and playing or streaming entries that are not the current track become
                // STOPPED. The current track takes STREAMING, PLAYING or PAUSED from the service.
                if (this.activity.audioService != null) {
                    final boolean active = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is active, the service's item is not used, and the
                    // current-track updates below are skipped because they require active.
                    final AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned. An unpinned DOWNLOADED entry is pinned
                                // if its file exists and reset to NONE if it does not.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.cacheService.setState(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    // The current track is neither playing nor paused, so its
                                    // entry is left as it is and does not count as a change.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Applies the playlist manager's results. For LOADED and EXPANDED, the decision to push to the
     * service and the shuffle mode are both worked out before this.playlist is replaced, so both
     * refer to the previous playlist. The new playlist gets repeat OFF and is synced with the
     * service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncToService = false;
            if (loaded) {
                // The playlist is pushed only when the service has no playlist or holds the same
                // one.
                if (Radio87561.this.audioService != null && (Radio87561.this.audioService.getPlaylist() == null || Radio87561.this.audioService.getPlaylist().isSamePlaylist(Radio87561.this.playlist))) {
                    syncToService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio87561.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio87561_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio87561.this.playlist = currentPlaylist;
                    Radio87561.this.playlist.repeatMode = repeatMode;
                    Radio87561.this.playlist.shuffleMode = shuffleMode;
                    Radio87561.this.syncWithServicePlaylist(Radio87561.this.playlist);
                    Radio87561.this.refreshTrackList();
                    // Only the loaded path saves the playlist back, and it also restarts the blink
                    // if the service is paused on this playlist.
                    Radio87561.this.savePlaylist();
                    if (syncToService) {
                        Radio87561.this.audioService.setPlaylist(Radio87561.this.playlist);
                        Radio87561.this.audioService.playerType = 3;
                    }
                    Radio87561.this.updateNowPlaying();
                    if (Radio87561.this.audioService != null && Radio87561.this.isPlaylistActive() && Radio87561.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio87561.this.startBlinking();
                    }
                }
                return;
            }
            // When nothing saved could be loaded, the playlist is rebuilt from the resource
            // arrays.
            if ("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio87561.this.loadFromResources();
                return;
            }
            // The expanded path skips the save, because the expand intent already asked the
            // manager to save, and stops the spinner even when no playlist came back.
            if ("net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio87561.this.audioService != null && (Radio87561.this.audioService.getPlaylist() == null || Radio87561.this.audioService.getPlaylist().isSamePlaylist(Radio87561.this.playlist))) {
                    syncToService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio87561.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio87561_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio87561.this.playlist = currentPlaylist;
                    Radio87561.this.playlist.repeatMode = repeatMode;
                    Radio87561.this.playlist.shuffleMode = shuffleMode;
                    Radio87561.this.syncWithServicePlaylist(Radio87561.this.playlist);
                    Radio87561.this.refreshTrackList();
                    if (syncToService) {
                        Radio87561.this.audioService.setPlaylist(Radio87561.this.playlist);
                        Radio87561.this.audioService.playerType = 3;
                    }
                }
                Radio87561.this.stopRefreshAnimation();
                return;
            }
            // For an ERROR broadcast, only an expand error needs work here, which is stopping the
            // spinner. Saving and loading errors, unknown statuses and PLAYLIST_SAVED change
            // nothing.
            if (!"net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev278432.app444400.Radio87561.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio87561.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
