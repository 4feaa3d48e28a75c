/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService and file
 * caching through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded and expanded by the Radio87706_PlaylistManager service, which reports back
 * through local broadcasts that PlaylistManagerReceiver turns into a new list and a service
 * update. AudioServiceReceiver keeps the play, pause, title and time controls in step with the
 * player. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the service fields are only usable between those two calls and every use checks
 * them for null. Row context menus lead to a track info dialog, ringtone, notification and alarm
 * setting behind a permission flow, sharing, and cache actions.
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
 * The activity acts as its own click listener for the transport buttons and as the adapter's
 * item-click and context-menu listener, so all row and button events arrive at onClick,
 * onItemClick and onCreateTrackMenu below.
 */
public class Radio87706 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean showRadioControls = true;

    /**
     * Shared by every instance of this activity because it is static; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Background color last received in onToolbarSwatchReady and painted onto the music controls
     * layout.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and put back on the title
     * in onCreate, and the receivers compare it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy; it is null until the first
     * bind completes, so every method that touches the player checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * a second registration from happening on repeated starts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the moment cacheConnection connects until onStop unbinds or the service
     * disconnects; onStart binds only while it is false, and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Reference taken from the binder in cacheConnection; the context menu and CacheSyncTask fall
     * back to sending intents or skip work while it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate; all three receivers are registered through it, so they only see broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog's scroll view. It is reset to 0 whenever new info is
     * shown, saved in onSaveInstanceState, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields below hold the text shown by dialog 2. A null or empty value hides that
     * field's heading, line and text in onPrepareDialog, and all of them survive recreation
     * through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up. onPrepareDialog reads it
     * to start the fetch, and it is saved as "GettingTrackInfo" so a recreated activity knows a
     * fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The fetch task currently running for dialog 3; cancelling that dialog or destroying the
     * activity cancels it, and the task callbacks clear it when they finish.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose status page was missing or malformed, set from the
     * StreamInfoTask error callback and read by isNewHtml; volatile so a write made on one thread
     * is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource playlist has to be expanded by the playlist manager. It is saved in the
     * bundle and decides whether onStop saves the list and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from a notification; it is consumed once
     * both the playlist and the player are available, whichever of onServiceConnected and
     * refreshPlaylistView sees that first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;

    // === View components
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition to read the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action while the menu shows it; null before the menu is created or when
     * the refresh action was removed, in which case startRefreshProgress only records a pending
     * request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh spinner that was asked for before the menu existed; onCreateOptionsMenu
     * starts it, and it is also saved in the bundle so the spinner comes back after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog 2 is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and it is saved so a recreated activity restores the dialog contents.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackInfoLoader adController;

    /**
     * These views are looked up lazily with findViewById and cached; onStop nulls seekBar and
     * trackTitleView so the next use looks them up again, and playTrack nulls trackTitleView so
     * syncPlayerState rewrites the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the resource id of the app name has not been looked up yet; onCreate fills it, and
     * the share actions use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * pendingType and pendingIndex remember which sound to set (1 ringtone, 2 notification, 3
     * alarm, the same numbers used as menu group ids and permission request codes) and for which
     * row, across permission dialogs and the system settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the current text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyControlColor whenever it resolves a color; accentColor is then derived
     * from it.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is true while playerConnection is connected; bindRequested is set as soon as a
     * bind is issued, so onStart does not bind a second time while the first bind is still in
     * flight. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the row context menu: onCreateTrackMenu only adds an entry when its
     * switch is true, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the paused-time blink; the blink runnable writes it after each toggle.
     */
    private boolean blinkVisible = false;

    /**
     * Task callbacks post their dialog changes through this handler, so removeDialog and
     * showDialog run on the handler's thread rather than in the callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra on a fresh creation, or -1. When
     * both the playlist and the player exist it is played once and reset to -1, and it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to the player: on connect it takes the service, updates the controls,
     * settles which playlist object both sides share, and then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Retrieve player so we can use it directly
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before syncPlayerState so later calls to playTrack see the service as bound and
            // do not bind again.
            serviceBound = true;

            // Synchronize the UI:
            syncPlayerState();

            // If playing this playlist, restart blinker if paused:
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A player left paused on this playlist gets its time display blinking again after
                // the activity reconnects.
                startBlinking();
            }

            // Reconciles the lists: if the service already holds an equivalent playlist the
            // activity adopts the service's object, so the current index and state are shared; if
            // the service holds none, the activity's list is handed over.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Replacing the local list with the service's object means later index changes
                    // made by the player show up directly in the adapter, which is given the same
                    // object.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // If we don't have a list in the service, send the one we loaded:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after any setPlaylist above, so it is true when the activity's list has
                // just been handed to the service.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java evaluates this as isStopped() || (isPaused() && !samePlaylist). Example: a
                // stopped player starts the track; a player paused on this same playlist is left
                // paused; a player paused on another playlist is switched to this one; a playing
                // player is never interrupted.
                if (autoPlayTrack >= 0) {
                    // Start a specific track:
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared and the method returns, so a requested track wins
                    // over starting the playlist at row 0 and nothing auto-plays a second time.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Start the playlist:
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        // Same start rule as above, applied to the first row when no specific
                        // track was requested.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and, on every connection, merges the shared "audio_cache.dat" and
     * then switches to this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Retrieve cache service so we can use it directly
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87706_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            adController = null;
        }
    };

    // Toggles the visibility of the time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The blink runs on a timer and may fire before the time view has been looked up, so
            // it does nothing until the view exists.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the time, the second shows it, and so on; stopBlinking forces it visible
                // again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the player's position and re-posts itself one second
     * later only while the player is playing, so the loop ends by itself on pause or stop. It
     * posts through the seek bar when that exists, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none, and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatPosition(position));
                    } else {
                        // The -1 value is passed to the seek bar as is; a ProgressBar clamps
                        // progress to its range.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio87706.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar, when only the time text is on screen.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatPosition(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio87706.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by the non-empty parts of artist,
     * album and year in parentheses, then the uri when the item is shareable, all wrapped in the
     * listening_to string. With no title the uri alone is used; a null item gives an empty
     * description that is still wrapped.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        String title;
        String artist = "";
        String album = "";
        String year = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Morning", empty artist, album "Live", year "1999" gives "Morning
                // (Live, 1999)"; with all three empty the result is just "Morning".
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                // A shareable item gets its uri appended after a space, so the receiving app sees
                // the link after the description.
                if (item.isShareable()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }

            } else {
                // If no album data, show stream URL
                String streamPath = item.uri;
                if (streamPath != null && streamPath.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description is inserted into the listening_to format string even when it is empty;
        // callers test the whole result's length, so they only substitute the app name when it
        // comes out empty.
        String msg = getString(R.string.listening_to, description);
        return msg;
    }


    /**
     * Second step of setting a sound, after write-settings access: it remembers the request, asks
     * for external storage write permission when needed, and otherwise starts the ringtone service
     * at once. The type is used as the permission request code so onRequestPermissionsResult can
     * map 1, 2 and 3 back to the ringtone, notification and alarm types.
     */
    private void checkPermissionAndSetSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the dialog explains first and only
            // its OK button issues the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read here instead of the type parameter; both
                                // were set at the top of this method.
                                ActivityCompat.requestPermissions(Radio87706.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later permission
                                // result or settings return will not act on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button is treated the same as declining.
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system permission request is made directly.
                ActivityCompat.requestPermissions(Radio87706.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the menu type maps to the RingtoneManager type, and any
            // other type starts nothing but still clears the pending request.
            switch (type) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved "Radio87706_playlist.json". maxAge is passed on
     * as milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.LOAD", null, this, Radio87706_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87706_playlist.json");
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the StreamInfoTask callback. The task and pending item are cleared at once,
     * while the dialog switch itself is posted to the handler: the progress dialog 3 is removed,
     * the fields are filled and dialog 2 is shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be the
     * same object, then stores it under "PLAYLIST_MODE" in the shared preferences. commit writes
     * synchronously. The menu passes null to stay silent, while the indicator button passes a
     * message to show.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Repeat mode goes to the player through setRepeatMode and to the local list's field, then is
     * stored under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Fills the track info fields from the item and the stream's metadata
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String info;
        // The shared empty StreamInfo is compared by reference and treated like null, giving a
        // dialog with only the item's own title and description.
        if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
            String crlf = System.getProperty("line.separator");
            // When the stream reports a song title it goes under the item's title after a blank
            // line, for example "Station" + two line separators + "Current song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + streamInfo.getSongTitle() : item.title;
            // The stream section lists, one per line, online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            info = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(crlf)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(crlf)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Stream info carries no tags, so artist, album and year are blanked and onPrepareDialog
        // hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Exactly one of play and pause is visible. The playing flag is forced false when the player
     * is on another playlist, so this screen offers play even while something else is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri other than the last one whose status page failed; a null uri gives
     * false.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The cache service maps the file name to a path on disk; without the service, or with a null
     * or empty name, the file counts as absent.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step of setting a sound when the app may not write system settings: it remembers the
     * request and, on OK, opens the system write-settings screen for this package with request
     * code 50, which onActivityResult picks up to continue with the storage permission step.
     */
    private void showWriteSettingsDialog(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Messages that are null or empty are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is sent until both the player and the new list exist; when the service holds no
        // list at all, the new list is handed over without any index carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service still holds the activity's current list object, the new list
                // needs no index carried across; only the playback state is copied.
                if (serviceList != playlist) {
                    // The service is playing some other playlist, so it is left untouched.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still names the item the player
                    // reports as current. Otherwise the player's item is searched in the new list,
                    // first by item equality and then by uri; example: a reloaded list with the
                    // playing station moved from row 2 to row 5 gets index 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so the adapter can mark the playing
                // row correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means no control color was supplied: the primary color of the toolbar theme becomes the
     * tint, and when that theme cannot be resolved the previous tintColor stays. The accent is
     * derived from the tint through the same theme. The tint is applied with SRC_IN to the play,
     * pause and stop icons and as text color to the title and time.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        accentColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order before starting SetRingtoneService: external storage mounted, playlist
     * present, valid row, not a live stream, and for ringtones a telephony-capable device. Each
     * failed check shows its own toast and returns.
     */
    private void startSetRingtoneService(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist's asset folder and the
                    // RingtoneManager type; its outcome arrives as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use, and each call tries again while it is still
     * missing.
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
     * Makes the row current, then requires both an adapter item at that index and a bound player
     * before doing anything more. The player gets this list and a play intent carrying
     * TRACK_INDEX. trackTitleView is nulled so syncPlayerState rewrites the title, because it only
     * sets the title when that view is not yet cached.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then syncs the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Lower-cases the type name, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource playlist. The descriptor playlist is handed
     * over through the manager's static setCurrentPlaylist before the service starts, together
     * with the ids of the file, title, description and type arrays, and the manager saves the
     * result itself. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87706_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87706/radio_playlist_444400_278432_87706";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF while shuffle keeps the current mode, matching what
        // PlaylistManagerReceiver applies to the expanded list.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio87706_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87706_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87706_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87706_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87706_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87706_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the row
     * saved by saveListPosition, then carries out a pending auto-play using the same start rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity-private store, separate from the named file used by
        // getPrefs for shuffle and repeat modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method returns early and leaves the flag as it
                // was.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's list if there is one, else from the player, else
     * SEQUENTIAL.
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
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
     * along with the playlist's playback state and current index. It only runs when the layout
     * manager exists, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * False whenever the player or the local list is missing; the broadcast receiver and the
     * control updates all rely on it to ignore a player that is busy with another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time view is forced visible so stopping never leaves it hidden mid-blink; nothing
     * happens while the view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device that reports
     * PHONE_TYPE_NONE is treated as unable to set a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the indeterminate progress view in place of the refresh action, or, when the menu does
     * not exist yet, records the request for onCreateOptionsMenu to carry out.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // The menu isn't ready yet; start once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Looks up the seek bar on demand, since onStop drops it, and puts both the bar and the time
     * text back to zero.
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
     * Removes the progress view from the refresh action and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates title, time and buttons only when the player is on this playlist. The title is
     * written only when the title view is not yet cached, and any pending progressUpdater is
     * removed before a new one is posted, so at most one one-second loop runs at a time.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the activity's list to the manager through setCurrentPlaylist before starting the SAVE
     * request; completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.action.SAVE", null, this,
                Radio87706_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87706_playlist.json");
        Radio87706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative indexes from the adapter are ignored; a tapped row is played and one "Play"
     * analytics event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87706");
    }

    /**
     * Each menu entry uses its group id to name the action and its item id to carry the row index,
     * which onContextItemSelected decodes. Group 6 opens track info, 1 to 3 set ringtone,
     * notification or alarm sound, and 4 shares.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony-capable device as well as its feature switch.
            if (ringtoneEnabled && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87706_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If access is now granted and a
     * request is still pending, the flow continues with the storage permission step; otherwise the
     * pending request is cleared. The super call always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkPermissionAndSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the player and starts it at the current row, or row 0 without a
     * list. Previous and next go through the player when it is on this playlist; otherwise they
     * only move the local selection and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87706");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a
                    // confirming toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with
                    // no playlist it is treated as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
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
    }

    /**
     * Decodes context menu entries by group id with the row index as item id. An item id of -1
     * goes to the superclass. Groups 1 to 3 first check write-settings access, group 4 shares, and
     * groups 11 to 19 run playback and cache actions. A plain break in the inner switch logs a
     * "Play" event, a break out of the groups switch skips it, and both end in returning true;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                groups:
                switch (groupId) {
                    case 1:
                        // With the switch off the entry is still consumed: the break leads to the
                        // final return true without doing anything.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetSound(1, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetSound(2, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetSound(3, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageRes;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = describeItem(audioItem);
                                    // Falls back to the listening_to text with the app name when
                                    // the description comes out empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    messageRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageRes = R.string.error_no_playlist;
                                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    // Only downloadable items that are not live streams can be
                                    // downloaded and played; other items fall through to return
                                    // true without action.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator, so the play intent and the load intent stay
                                        // distinct from each other and from earlier ones.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87706_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                                        }
                                        // The play intent carries a pending load request for the
                                        // saved playlist file, so the player can reload this
                                        // playlist when the download finishes.
                                        Intent loadIntent = Radio87706_PlaylistManager.createLoadIntent(this, "Radio87706_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (cacheService != null) {
                                                // With the cache service bound, the download is
                                                // started directly and the pending play intent is
                                                // fired when it is done.
                                                cacheService.startDownload(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            // Without a bound cache service the same request is
                                            // sent as a DOWNLOAD intent with the auto-play extras.
                                            Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Group 12 only queues the download, directly through the
                                        // bound service or by a DOWNLOAD intent with AUTOPLAY
                                        // false.
                                        if (cacheService != null) {
                                            cacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Group 13 needs the bound cache service; otherwise it falls
                                // through doing nothing.
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the row and are the ones that log the
                                // analytics event along with group 11.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // playlist the player holds; otherwise the entry is consumed
                                // without effect.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Group 18 stops the player when the row is the current track and
                                // resets the row's stored cache progress to 0; for any other row
                                // only the progress is reset, which needs the cache service. The
                                // list is redrawn when something changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        // Group 19 deletes the cached file directly when the cache
                                        // service is bound, otherwise through a DELETE intent.
                                        if (cacheService != null) {
                                            cacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87706");
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Group 6 shows the progress dialog 3; onPrepareDialog then starts the fetch for
                // pendingItem.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Startup order: inflate the radio controls into the stub, wire the buttons, set up the
        // list, restore saved state, read the launch intent, then get a playlist from the manager
        // or from resources, and finally attach the banner and color the controls.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87706_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout; inflating with NO_ID keeps the
            // inflated view's own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The list uses a fixed size, which lets RecyclerView skip relayout of itself when adapter
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The bundle keys here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress, which counts as restoring track
            // info for the load below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is only honored on a fresh creation; a recreated activity passes -1.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play happens only on a fresh creation that was not started from a notification.
        autoPlayPending = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new load is started and the result
        // arrives through its broadcast.
        if (!Radio87706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87706_track_types, R.array.Radio87706_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed is 86400000 ms, one day, unless track info is showing or
                // being restored, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio87706/radio_playlist_444400_278432_87706";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio87706_track_files,
                        R.array.Radio87706_track_titles,
                        R.array.Radio87706_track_descriptions,
                        R.array.Radio87706_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh creation both flags are set from the same expandability check.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87706_track_types, R.array.Radio87706_track_files);
            }
            // Only an expansion, not a plain load, restores the refresh spinner.
            if (Radio87706_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes the control tint come from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate "getting track info"
     * progress; OK and cancel on dialog 2 both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the running task and clears the
                        // pending item; removeDialog makes the next request build a fresh dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is promoted to the toolbar or removed depending on showShareAction. The
     * refresh action is kept only when needRefreshAction is true, and a spinner requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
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
        // The running fetch is cancelled and the blink timer stopped before the player reference
        // is dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a "no current track" toast. Refresh saves the list position
     * before expanding so the list can return there. Repeat items act only with a playlist. The
     * shuffle items set the mode but still report unhandled, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87706");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text comes from the player's now-playing text when a track is loaded,
                // skipped when it equals the no_track string, plus the current item's uri when
                // shareable; otherwise from the playlist's current item; an empty result falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause, not only when the
        // activity is finishing.
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 2 shows each field's heading, line and text only when the field is non-empty. Dialog
     * 3 starts the fetch for pendingItem: live streams use StreamInfoTask unless their uri last
     * failed, asset items read tags through AssetInfoTask, and anything else reads them from the
     * uri through MetadataTask. Every preparation of dialog 3 starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here only skips the
                        // shared return below.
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
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose status page last failed skips the network and shows the
                // dialog with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                            @Override
                            public void onError(String url, int code) {
                                // A missing or malformed status page marks the uri, so it is not
                                // fetched again.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        // The task is stored so cancelling dialog 3 or destroying the activity can
                        // cancel it.
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.emptyStreamInfo());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A failed read gives no info, and then no tags are shown.
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty or missing tag title falls back to the item's own
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Files carry no stream statistics, so that section is blanked
                                    // and hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Without a playlist the default asset folder is used. Example: folder
                        // "Radio87706/radio_playlist_444400_278432_87706" and uri "a.mp3" give
                        // that folder plus "/a.mp3"; an empty folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : "Radio87706/radio_playlist_444400_278432_87706";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it does not exist.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Show what the item itself knows
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets have their tags read from the uri.
                MetadataTask urlTask = new MetadataTask(listener);
                currentTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed to requestPermissions, and the row comes from
     * pendingIndex. A denied or empty result starts nothing, and the pending request is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingIndex;
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(index, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingIndex;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(index, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingIndex;
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(index, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * An expandable list is refreshed on restart according to the manager's stored status:
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio87706_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records that the activity is being kept across a configuration change; onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys here must match those read in onCreate. The scroll offset is read live from the
        // dialog only while it is showing; otherwise the previous value is not written.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player unless bound or already binding, with a START intent carrying the
        // player type, binds the cache service unless bound, registers the three local receivers
        // once each, and then updates the controls from the player.
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the player bind, there is no in-flight flag here, so two starts before the cache
        // connection arrives bind twice.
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
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio87706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds the player again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removing progressUpdater from both views stops the one-second loop wherever it was
        // posted.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // A background color of -1 leaves the controls' background as it is, while the control
        // color is always applied, with -1 meaning take it from the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyControlColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Turns playlist manager broadcasts into UI and service updates. LOADED and EXPANDED adopt the
     * manager's list; NOT_LOADED starts an expansion; an ERROR whose status is ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean sendToService = false;
            if (loaded) {
                // The service check runs before the local list is replaced, so it compares the
                // service's list with the old list; the service is updated only if it had no list
                // or was on this playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sendToService = true;
                }
                // Repeat restarts as OFF while the shuffle mode is read before replacement, so it
                // carries over from the previous list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio87706_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again, while an expanded one is not, since the expand
                    // request already asks the manager to save afterwards.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // After the swap the controls are synced, and a player paused on this playlist
                    // gets the blinking time back.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sendToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio87706_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an expansion even when the manager returned no list.
                stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app444400.Radio87706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Ignores every player broadcast while the player is on another playlist. State changes update
     * the title, buttons, blink and progress, then redraw the list so rows show the new state;
     * position, now-playing text and error broadcasts update the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops the blink and resets the time, since a new
                    // track starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs syncPlayerState, which restarts the one-second progress loop.
                    case Playing: {
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the frozen time.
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
                return;
            }
            // The seek bar follows the reported position only when it has been looked up; the time
            // text is always updated.
            if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatPosition(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                setTimeText(formatPosition(position));
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the player
                // is stopped and the title was cleared is blanked, so a stopped player does not
                // bring back an old title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED broadcasts make no change
                // here.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list are read from the background thread and again
         * in onPostExecute.
         */
        Radio87706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageMounted = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, AudioItem.empty() is the item
                    // compared against, and samePlaylist being false keeps the current-track
                    // branch from running.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A player that is neither playing nor paused leaves the
                                        // current row's cache state unchanged and moves to the
                                        // next row.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and file checks run; no row's playing state is
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A pinned item whose file is still on available storage
                                        // needs no change.
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because the task's raw AsyncTask types pass results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
