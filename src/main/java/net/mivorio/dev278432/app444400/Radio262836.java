/*
 * Drives a playlist screen for a set of radio streams and audio tracks: it builds or loads the
 * playlist, shows it in a RecyclerView, and controls playback through a bound AudioService.
 * Loading and expanding run through Radio262836_PlaylistManager, whose results arrive as local
 * broadcasts while the playlist itself is passed back through the manager's static slot; the
 * service's own broadcasts drive the play controls, time display and row states. Context menu
 * actions reach the cache service, ringtone setting, sharing and track info. Track info is a
 * two-step dialog flow: dialog 3 shows progress while a lookup runs and the result swaps it for
 * dialog 2, whose fields are saved and restored across recreation. Services are bound in onStart
 * and unbound in onStop, so most code checks whether the service references are null.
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

public class Radio262836 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the material theme.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Last swatch colour passed to onToolbarSwatchReady; it is applied as the background of the
     * music controls.
     */
    private int controlsColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved under StatusText, restored in onCreate, and compared with the no_track string by the
     * Stopped and text-changed broadcasts to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Reference obtained from the binder in onServiceConnected and dropped in onDestroy. Because
     * binding is asynchronous and the reference may be null, every use checks it first.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only while their field is null and are
     * unregistered and nulled in onStop, so each has at most one registration at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connection and cleared by onStop or a disconnect; onStart binds the cache service
     * again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects. Until then the download, queue and delete actions
     * send intents to AudioCacheService instead; cancel and progress reset need the bound
     * instance.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate before onStart can run, since all three receivers register and unregister
     * through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog builds it. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in dialog 2. It is read from the live scroll view
     * on save, restored in onCreate with a default of 0, and reapplied in a posted scroll when the
     * dialog is prepared; every new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 displays. Each result path sets all of them
     * before showDialog(2), and onPrepareDialog hides any section whose string is null or empty.
     * All are saved and restored by key, so the dialog keeps its text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose track info is being fetched
    AudioItem trackInfoItem;
    /**
     * Lookup task started by onPrepareDialog for dialog 3. It is cancelled when dialog 3 is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo; null means no lookup
     * is tracked.
     */
    TrackInfoTask loadTask;
    /**
     * Saved under LastBad7Html and read by hasNewHtml to skip a repeat stream lookup. Declared
     * volatile, so a value written on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than being built here from
     * resources. It decides whether onStop saves the list and onRestart refreshes it, and is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist exist. It is set only
     * for a fresh launch not started from the notification and cleared once consumed, whether or
     * not playback actually started.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Both are created in onCreate; refreshPlaylistView uses the layout manager to restore the
     * list position and savePlaybackState uses it to record it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu. It stays null before the menu exists and when
     * the playlist cannot be refreshed, which turns the progress helpers into flag changes only.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was null. It is saved across recreation
     * and replayed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. The result paths set it before showDialog(2),
     * dismissing dialog 2 clears it, and it is saved so onCreate knows the info refers to the
     * saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. When the service holds the same list, onServiceConnected
     * replaces this with the service's instance, so both then refer to one object.
     */
    private Playlist playlist;
    private TrackInfoLoader serviceDialog;
    /**
     * Looked up lazily by the Stopped broadcast and dropped in onStop. While it is null, the
     * progress updater and position broadcasts update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Views are cached on first lookup and looked up again while null. onStop drops
     * trackTitleView, so the next syncPlaybackUi fetches the now-playing text again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until the theme colour is resolved in onCreate.
     */
    int themeColor = -1;
    /**
     * -1 means no ringtone request is pending; the value is the type code 1 to 3.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest. Both are set together and reset to -1
     * together on every path that completes or abandons a ringtone request.
     */
    private int pendingPermissionArg = -1;
    /**
     * Read from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the one
     * showing.
     */
    private Toast toast = null;
    /**
     * Colour applied by applyToolbarColor to the play, pause and stop icons and to the title and
     * time texts. It keeps its previous value when the toolbar theme attribute resolves to 0.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Recomputed from the toolbar colour and theme on each applyToolbarColor call.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until a disconnect or the unbind in onStop. Only a completed
     * connection is unbound in onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop after unbinding, so onStart does not bind
     * again while a bind is pending.
     */
    private boolean serviceStartRequested = false;
    /**
     * These flags choose which context menu entries onCreateTrackMenu adds and gate the matching
     * actions in onContextItemSelected. Only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the options menu and shows it as an action.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick gives the time view; it flips on every tick, so the view
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread's looper; the track
     * info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1 when none is pending; cleared once it has been
     * used.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding is asynchronous, so anything that needs the service waits until here: UI sync, the
     * paused blink, the playlist hand-over and deferred autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The reference taken from the binder may yield null, which is why every step below
            // checks audioService again.
            Radio262836.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio262836.this.audioServiceBound = true;
            // syncPlaybackUi runs before the playlist hand-over below, so at this point it only
            // has an effect if the service already holds this screen's list.
            Radio262836.this.syncPlaybackUi();

            if (Radio262836.this.audioService != null && Radio262836.this.isPlayingPlaylist()) {
                if (Radio262836.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Playback paused; restart blinking
                    if (Radio262836.this.blinker != null) {
                        Radio262836.this.blinker.start();
                    }
                }
            }

            // Without both a local playlist and the service, the hand-over and autoplay wait;
            // refreshPlaylistView performs them once the playlist arrives.
            if (Radio262836.this.playlist != null && Radio262836.this.audioService != null) {
                Playlist player = Radio262836.this.audioService.getPlaylist();

                // A service that already has a non-empty playlist keeps it. Only when it is the
                // same list does the activity adopt the service's instance, so the rows show the
                // service's live current index and state. A different non-empty playlist is left
                // untouched until the user picks a track.
                if (player != null && player.size() != 0) {
                    // Playlist is loaded
                    if (Radio262836.this.playlist.isSamePlaylist(player)) {
                        // Use the player's playlist instead of the one that was just loaded.
                        Radio262836.this.playlist = player;
                        Radio262836.this.audioService.playerType = 3;
                        Radio262836.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio262836.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(player);
                        }
                    }
                } else {
                    // Set player's playlist to our local playlist.
                    Radio262836.this.audioService.setPlaylist(Radio262836.this.playlist);
                    Radio262836.this.audioService.playerType = 3;
                    Radio262836.this.audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes precedence over the plain
                // autoplay flag. Both are cleared so a later rebind does not start playback again.
                boolean canAutoPlay = Radio262836.this.audioService.isStopped() ||
                        (Radio262836.this.audioService.isPaused() && (!Radio262836.this.playlist.isSamePlaylist(Radio262836.this.audioService.getPlaylist())));
                // canAutoPlay is false while anything is playing or while this same list is paused
                // in the service, so returning to the screen never restarts or interrupts
                // playback.
                if (Radio262836.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio262836.this.playTrack(Radio262836.this.autoPlayTrack);
                    }

                    Radio262836.this.autoPlayTrack = -1;
                    Radio262836.this.autoPlayPending = false;
                } else if (Radio262836.this.autoPlayPending) {
                    // Now that the service is bound, start playing track #0.
                    if (canAutoPlay) {
                        Radio262836.this.playTrack(0);
                    }
                    Radio262836.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, and
            // the next onStart binds again only after onStop has reset serviceStartRequested.
            Radio262836.this.audioServiceBound = false;
        }
    };
    /**
     * Name the cache files once the cache service is bound; actions that need the cache fall back
     * to intents until then.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio262836.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio262836.this.cacheBound = true;
            // Each connection first asks for a merge of the shared cache file and then switches
            // the service to this screen's own cache file, in that order.
            Radio262836.this.audioCacheService.requestMerge("audio_cache.dat");
            Radio262836.this.audioCacheService.switchCache("Radio262836_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio262836.this.cacheBound = false;
            Radio262836.this.serviceDialog = null;
        }
    };
    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick before the time view has been looked up does nothing and leaves blinkVisible
            // unchanged.
            if (Radio262836.this.currentTimeView != null) {
                if (Radio262836.this.blinkVisible) {
                    Radio262836.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio262836.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio262836.this.blinkVisible = !Radio262836.this.blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms while the service is playing and stops by itself on pause
     * or stop. It posts on the seek bar when there is one, otherwise on the time view. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio262836.this.audioService != null) {
                if (Radio262836.this.seekBar != null) {
                    int position = Radio262836.this.audioService.getPosition();
                    // A position of -1 still goes to the seek bar unchanged; only the text
                    // switches to 0:00.
                    if (position != -1) {
                        Radio262836.this.seekBar.setProgress(position);
                        Radio262836.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio262836.this.seekBar.setProgress(position);
                        Radio262836.this.setCurrentTimeText("0:00");
                    }

                    // The next run is posted on the same view that ran this one, so onStop removes
                    // it from both views to end the loop.
                    if (Radio262836.this.audioService.isPlaying()) {
                        Radio262836.this.seekBar.postDelayed(Radio262836.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio262836.this.audioService.getPosition();
                    if (position != -1) {
                        Radio262836.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio262836.this.setCurrentTimeText("0:00");
                    }
                    if (Radio262836.this.audioService.isPlaying()) {
                        Radio262836.this.currentTimeView.postDelayed(Radio262836.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds, for example, "Song (Artist, Album, 2001)". Missing parts are left out together with
     * their comma, so "Song (2001)" is possible. With no extras the result is just "Song". Without
     * a title the URI is used. The result always goes through the listening_to format, even when
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty, so an item with neither title nor URI still yields the listening_to text
        // with an empty argument.
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);

                // Example: title Song, no artist, album Live, year 1999 takes the hasAlbum branch
                // and gives Song (Live, 1999); with only an artist named A it gives Song (A).
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Shareable items also carry their URI, so the shared text links to the stream.
                if (audioItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }

            } else {
                // Untitled items fall back to the URI alone, with no extras and no appended link.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm sound. The type and track are stored
     * before any permission request, because the answer arrives in a separate callback that needs
     * both.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // These fields outlive this call: onRequestPermissionsResult reads pendingPermissionArg,
        // and onActivityResult retries with both values.
        this.pendingPermissionRequest = type;
        this.pendingPermissionArg = trackIndex;

        // The request code passed to requestPermissions is the type itself, so
        // onRequestPermissionsResult cases 1, 2 and 3 map straight back to ringtone, notification
        // and alarm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this one listener to both buttons, so
                                // the switch tells them apart by which. OK requests the permission
                                // with the stored type as the request code; Cancel abandons the
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio262836.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio262836.this.pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio262836.this.pendingPermissionRequest = -1;
                                        Radio262836.this.pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio262836.this.pendingPermissionRequest = -1;
                                Radio262836.this.pendingPermissionArg = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            int ringtoneType;

            // Example: type 2 sets TYPE_NOTIFICATION. A type outside 1 to 3 matches no case, does
            // nothing, and still clears the pending values below.
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setMediaAs(trackIndex, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setMediaAs(trackIndex, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setMediaAs(trackIndex, ringtoneType);
                    break;
            }

            // Only the immediate path clears the pending values here; the asynchronous path clears
            // them in onRequestPermissionsResult or in the dialog listeners.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionArg = -1;
        }
    }

    /**
     * The manager loads the saved playlist file, or reports PLAYLIST_NOT_LOADED if it is older
     * than maxAgeMs.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.LOAD",
                null, Radio262836.this,
                Radio262836_PlaylistManager.class);

        // The file name must match the one savePlaylist and expandPlaylist write, or the load
        // would never find the saved list.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio262836_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        // The answer arrives through PlaylistManagerReceiver as PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or an ERROR broadcast.
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share confirmListener, which tells them apart by the which argument. Back
        // or an outside touch cancels the dialog and goes to cancelListener instead.
        new AlertDialog.Builder(Radio262836.this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the pending task and item first, so a state save after this point does not restart
     * the lookup. The dialog work is posted to the handler, which runs it on the thread the
     * handler was created on, the one that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // These run on the caller's thread before the post, so the lookup is marked finished at
        // once.
        Radio262836.this.loadTask = null;
        Radio262836.this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed before dialog 2 is shown, so the two are never
                    // on screen together.
                    Radio262836.this.removeDialog(3);

                    String shoutcast;

                    // The shared empty StreamInfo is recognised by identity and treated like null.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String separator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // With stream metadata the title becomes two lines separated by a
                            // blank line, for example "Station", blank line, "Current Song".
                            Radio262836.this.trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            Radio262836.this.trackInfoTitle = audioItem.title;
                        }

                        // The shoutcast text is five lines joined by the line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = (streamInfo.online != 0 ? Radio262836.this.getString(R.string.metadata_status_online) : Radio262836.this.getString(R.string.metadata_status_offline)) + separator + Radio262836.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator + Radio262836.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator + Radio262836.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator + Radio262836.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        Radio262836.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    Radio262836.this.trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    Radio262836.this.trackInfoArtist = "";
                    Radio262836.this.trackInfoAlbum = "";
                    Radio262836.this.trackInfoYear = "";

                    // The description always comes from the item, whatever the stream returned.
                    Radio262836.this.trackInfoDescription = audioItem.description;
                    Radio262836.this.trackInfoScrollY = 0;
                    Radio262836.this.showingTrackInfo = true;
                    Radio262836.this.showDialog(2);

                    Radio262836.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode is applied to both the local playlist and the service's copy, which may be
     * different objects. It is saved with commit, which writes synchronously, in the preferences
     * shared by all audio screens.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Null references are skipped, so this also works before the playlist loads or the service
        // binds; the preference is still written.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // PLAYLIST_MODE is stored under the mode's enum name.
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null and changes the mode silently; the shuffle indicator passes
        // a message and shows it as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode; the service gets the mode through its setter rather than by
     * a field write.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter first, then the local playlist field is
        // set and REPEAT_MODE saved by enum name.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only if audio is playing and the
     * service holds this playlist, so audio from another screen still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: audio is playing but the service holds another screen's list, so play is false
        // and this screen shows the play button.
        boolean play = isPlaying && isPlayingPlaylist();

        // Views are looked up only while their field is null and cached afterwards; a layout
        // without them makes this a no-op.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null value or one equal to lastBadHtml, which survives configuration changes
     * through the saved state.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Request code 50 must match the case in onActivityResult, which retries
     * setRingtoneWithPermission with the stored values.
     */
    private void requestWriteSettingsWithPermission(final int type, final int trackIndex) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionArg = trackIndex;

        // The stored type and track survive the trip to the system settings screen and are used
        // again in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the write-settings
                        // page for this app; the result comes back to onActivityResult under code
                        // 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        Radio262836.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio262836.this.pendingPermissionRequest = -1;
                        Radio262836.this.pendingPermissionArg = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio262836.this.pendingPermissionRequest = -1;
                Radio262836.this.pendingPermissionArg = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the message instead of queueing
     * several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; each call sets the text and shows it
            // again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // The time view is looked up on first use and then cached; with no such view the text is
        // dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * baseColor -1 derives the colour from the toolbar theme. If the theme attribute resolves to
     * 0, the previous colour, initially 0xDFFFFFFF, is kept. The accent always starts as a copy of
     * the main colour.
     */
    private void applyToolbarColor(int baseColor) {
        // Example: onCreate passes -1, so the colour comes from the toolbar theme's primary
        // colour; a swatch passes a real colour, which is used as is.
        if (baseColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.toolbarColor = baseColor;
        }

        this.toolbarAccentColor = this.toolbarColor;

        // The theme is resolved again here, so an explicit colour still gets its accent from the
        // toolbar theme; with no theme the accent stays equal to the main colour.
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarColor);
        }

        // The main colour tints the play, pause and stop icons with SRC_IN, which keeps only the
        // icon shapes, and colours the title and time texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the selected track as a ringtone, notification sound, or alarm sound.
    private void setMediaAs(int trackIndex, int ringtoneType) {
        // Every failure ends in a long toast and no service call: no mounted external storage, no
        // playlist, an index that gives no item, a live stream, or a ringtone on a device without
        // telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (this.playlist != null) {
                // An invalid index leaves audioItem null, which reports could-not-get-item rather
                // than no-playlist.
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The ringtone work is done by SetRingtoneService with the item, the
                        // playlist folder and the type; its outcome arrives later through
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Start playing at specified track.
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // Set current track to trackIndex
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is resolved through the adapter. A row index the adapter cannot resolve, or a
        // missing service, makes this a no-op apart from the index change above.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so it is only found once
        // refreshPlaylistView has installed an adapter.
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {
            // The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
            // is read against this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes syncPlaybackUi fetch the new now-playing text.
            this.trackTitleView = null;

            // When unbound, the same PLAY intent is used for binding; UI sync then happens in
            // onServiceConnected.
            if (!this.audioServiceBound) {
                // serviceStartRequested keeps onStart from binding a second time while this bind
                // is pending.
                this.serviceStartRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String statusText) {
        // statusText is updated even when the view is missing, so it can still be saved and
        // compared.
        this.statusText = statusText;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private String getRingtoneTypeName(int type) {
        int typeResId;

        // Any type other than these three throws IllegalArgumentException, so callers pass only
        // the RingtoneManager types that setMediaAs uses.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    /**
     * Always gives "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    // Go out to files and build a Playlist
    private void expandPlaylist() {
        // The intent goes to the manager service with the application context; the playlist itself
        // travels through the manager's static slot.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio262836_PlaylistManager.class);

        // The builder is given folder, source, modes and id only. The four resource arrays, the
        // file name and the save-after-expanding flag travel in the intent, and the result comes
        // back as PLAYLIST_EXPANDED or an ERROR broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio262836/radio_playlist_444400_278432_262836";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle keeps the current mode and repeat restarts OFF, matching what
        // PlaylistManagerReceiver applies to the result.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        // Set before startService, so the slot already holds this playlist when the request is
        // sent.
        Radio262836_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262836_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262836_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262836_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262836_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio262836_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Installs the adapter once and afterwards only swaps its playlist. It restores the scroll
     * position saved by savePlaybackState, then performs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // A new adapter is created only once; later calls swap the playlist on the existing one,
        // so the list keeps its adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio262836));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is private to this activity, unlike getPlayerPreferences, so the list
        // position is kept per screen. A missing listIndex scrolls to the top row, 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Deferred autoplay never interrupts playback. It starts only if the service is stopped,
        // or is paused on a different playlist. The flags are cleared whether or not it starts.
        if (this.playlist != null && this.audioService != null) {
            // The same rule as in onServiceConnected, applied here for the case where the service
            // connected before the playlist arrived.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // A track was selected when the service was not bound.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && (!samePlaylist))) {
                    // Start playback from track.
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && (!samePlaylist))) {
                    // Start playing with the first track.
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A file name shared with the other audio screens, so shuffle and repeat follow the user
     * between them.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode is taken from the local playlist if there is one, else from the service, else
        // SEQUENTIAL. Example: no playlist loaded and a service in SHUFFLE gives SHUFFLE.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    // Record the index of the first track in the current view.
    private void savePlaybackState() {
        // Without a layout manager nothing is saved, including the playback values.
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is completely visible, is stored as 0 so the list
            // reopens at the top.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences playerPreferences = getPreferences(MODE_PRIVATE);
            if (playerPreferences != null) {
                SharedPreferences.Editor editor = playerPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // The playback state is stored by its enum name next to the current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether or not audio is currently playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Check for ability to set ringtone, notification sound, etc.
    private boolean canWriteSettings() {
        // Before API 23 writing system settings is not a runtime permission, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as a
     * device without calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, the request is remembered; onCreateOptionsMenu replays
     * it once the item is found.
     */
    private void showRefreshProgress() {
        // Showing the spinner clears the remembered request, so onCreateOptionsMenu does not start
        // it a second time.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a remembered request, so a menu built later does not start the spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this activity's playlist. The title is refreshed only
     * while trackTitleView is null, so callers null that field to force a new title.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            // Service is bound; get current playing state.
            boolean playing = audioService.hasTrack();
            int time;

            // hasTrack, not isPlaying, picks the branch, so a paused track still shows its title
            // and last position.
            if (playing) {
                // There is an item playing; update the title and time.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the player has none yet and is shown as 0:00.
                time = audioService.getPosition();

                // If we don't have a position yet, assume that we are starting.
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Start the progress updates going
                if (audioService.isPlaying()) {
                    // The updater is removed before it is posted, so repeated syncs keep a single
                    // one-second loop.
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Runs on both branches, so the play/pause buttons always match the service, even when
            // there is no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the service starts, because
     * the save reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.action.SAVE",
                null, this,
                Radio262836_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio262836_playlist.json");

        // Put the playlist in a globally accessible place (no good way to pass it).
        Radio262836_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hand the given playlist to the service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The carry-over only happens when the service already has a list; otherwise the new
            // list is handed over as it is, with no index or state copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Both callers assign this.playlist = newPlaylist before calling, so this compares
                // the service's copy against the new list itself.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // A current index of -1 means the service list has no current item, which also
                    // triggers the search below.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The saved index is trusted only if it still points at the item the player is
                    // actually on. If the list was reordered, for example the player is on "b" and
                    // the index is 1 but the new order is [b, a], the item is looked up again and
                    // ends at index 0.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Track has moved or is no longer in the playlist.
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            currentTrack = newPlaylist.indexOf(track);
                            if (currentTrack == -1) {
                                // Falls back to matching by URI when the item's other fields
                                // changed between loads.
                                currentTrack = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An item found in neither way leaves -1, so the new playlist keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Player keeps its state
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached only when the service had no list, already held this object, or held the
            // same list; a different list returned earlier and the service keeps its own.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            // Start playing from this track on.
            this.playTrack(trackIndex);

            // Every play from a row logs the same Analytics event.
            String eventPrefix = getEventPrefix();
            String activityTitle = this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio262836");
        }
    }

    /**
     * Adds one entry per enabled action. Group id is the action and item id is the track, as
     * onContextItemSelected expects. Track info is offered only when the item exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // The header shows the item's title, and track info is only offered for a real
                // item, since dialog 3 needs one.
                menu.setHeaderTitle(audioItem.title);
                // Add track info item to menu
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                // A valid index that still gives no item gets a generic header; the other actions
                // are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that can take calls, matching the check in
            // setMediaAs.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return "" + getString(R.string.Radio262836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "" + "Radio";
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the system write-settings screen, the stored request is retried only if write
     * access is now granted and both stored values are set; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; the retry goes back through
                    // setRingtoneWithPermission, which may still ask for the storage permission
                    // before setting the sound.
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resumes at the playlist's current index, or at 0 with no playlist. Prev and next go
     * through the service only when it holds this playlist; otherwise they just move the
     * highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before every play, so the button always
                    // plays this screen's list, even after another screen used the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;

                    // Example: a playlist whose current index is 4 sends TRACK_INDEX 4; no
                    // playlist sends 0.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio262836");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever list it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist already checks audioService, so the service action is used
                // only when it holds this list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // For case where not currently playing...

                    if (playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // For case where not currently playing...

                    if (playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the indicator turns it off.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Set next mode; selection loops OFF -> ONE_TRACK -> ALL_TRACKS -> OFF -> ...
                Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * The context menu encodes the action in the group id and the track index in the item id;
     * onCreateTrackMenu and this switch must agree on those numbers. An item id of -1, or any
     * unknown group, falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set by onCreateTrackMenu; -1 is treated as no track.
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            Intent intent = null;
            int groupId = menuItem.getGroupId();

            switch (groupId) {

                // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it
                // to pick and start the lookup; a null item there posts the failure runnable
                // instead.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Groups 1 to 3 pass their own number on as the type, which
                    // setRingtoneWithPermission maps to ringtone, notification and alarm; without
                    // write-settings access the request first goes through the system settings
                    // screen.
                    if (ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsWithPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsWithPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsWithPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Without a playlist or item a toast explains, intent stays null and
                        // nothing is started.
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                // The text is built from the chosen item, not from what the
                                // service is playing.
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, this.themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only downloadable items that are not live streams are downloaded; after the
                // download, the PendingIntent asks the audio service to play this track.
                case 11:
                    // Download the item, then play it when the download is ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. With flags 0, an
                            // existing PendingIntent with the same code and an equal intent is
                            // returned as is, with its old extras, so a shared code could start
                            // the wrong track after the download.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // The play intent names the track by index and the playlist by id,
                            // manager prefix and optional title, so it can still find the track
                            // when fired later.
                            Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio262836_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                            }
                            // The load intent travels inside the play intent, so the service can
                            // reload this playlist from its saved file if the activity is gone
                            // when the download completes.
                            Intent loadIntent = Radio262836_PlaylistManager.createLoadIntent(this,
                                    "Radio262836_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the same URI, the autoplay
                                // flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio262836");
                            } else {
                                // A null PendingIntent reports that the audio service could not be
                                // started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Queueing follows the same item rules as group 11 but without autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queue it for download
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);

                            } else {
                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Cancel download if still in progress
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback at the chosen row and log the play event.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio262836");
                    break;

                case 16:
                    // Pause acts only when this list is the service's and the chosen row is its
                    // current index; otherwise the selection does nothing, though true is still
                    // returned.
                    if (audioService != null && playlist != null) {
                        // Playing the item just selected from this playlist
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same rule as pause.
                    if (audioService != null && playlist != null) {
                        // Playing the item just selected from this playlist
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        // cacheReset records whether a progress entry was written, which decides
                        // the redraw below.
                        boolean cacheReset = false;

                        // Resetting the progress of the track that is currently playing stops
                        // playback first, so the player does not keep writing progress back to the
                        // entry.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            // Playing the item just selected; stop it first.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Playback is stopped directly on the bound service rather than by an
                            // intent, so it ends before the progress is reset.
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            cacheReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            cacheReset = true;
                        }

                        // The list is redrawn only if a progress entry was actually reset. When
                        // the track isn't current and the cache service is unbound, nothing
                        // changes.
                        if (cacheReset) {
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
                            // Clear downloaded item from cache
                            if (audioCacheService != null) {
                                // Deleting uses the bound service, or a DELETE intent with the
                                // item's URI when it is not bound.
                                audioCacheService.deleteCache(audioItem.uri);

                            } else {
                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }

    /**
     * Order in setup: the controls are inflated first, so the button lookups find them. Saved
     * state is restored before the playlist is loaded, because it decides how stale a saved
     * playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken first, because onStart registers all receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio262836_activity_title);

        // The radio controls are inflated into the music_controls stub before the button lookups
        // below; a null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Find views that we want to update when the service responds.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        // The adapter itself is attached later by refreshPlaylistView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor receives AppInfo.getAppNameResId, and the share actions pass it back to
        // AppInfo.getAppName.
        if (this.themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Retrieve information about the current state, if applicable.
        boolean justLoadingPlaylist = false;

        // On a fresh launch there is no bundle and the track info fields stay null.
        if (savedInstanceState != null) {
            // Is an info dialog showing?
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // If track info was showing or still loading, any saved playlist must be used, because
            // the info refers to an item in it.
            justLoadingPlaylist = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Was track info being obtained?
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                justLoadingPlaylist = true;
            }

            // The info fields are restored whether or not dialog 2 was showing, so a restored
            // dialog has its text.
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service connects and sends its own text.
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            // The progress request is restored before the options menu is built, so
            // onCreateOptionsMenu can replay it.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Get parameters passed from other activities.
        Intent intent = this.getIntent();
        // On recreation AutoPlayTrack is forced to -1, so rotating the screen does not start a
        // chosen track again.
        if (intent != null) {
            // Did the intent tell us to immediately start playing?
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch. Recreation and launches from the notification
        // leave playback as it is.
        this.autoPlayPending = savedInstanceState == null && (!fromNotification);

        // When the playlist manager is already busy, its result comes back by broadcast, and a new
        // load would duplicate that work.
        if (!Radio262836_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable reads the track types and files arrays. When true the list is loaded or
            // expanded by the manager service; otherwise it is built here synchronously.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262836_track_types,
                    R.array.Radio262836_track_files);

            if (this.playlistExpandable) {
                // It will be possible to refresh so set the flag.
                this.needRefreshAction = true;
                // 86400000 ms is 24 * 60 * 60 * 1000, one day. A max age of 0 is passed instead
                // while track info is shown or loading.
                long maxAgeMs = !this.showingTrackInfo && !justLoadingPlaylist ?
                        86400000L : // Use 24-hour playlist as threshold
                        0L;

                // Load playlist asynchronously.
                this.loadPlaylist(maxAgeMs);

            } else {
                // The local build uses the same folder, resource arrays, modes and id as the
                // manager path, without a service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder =
                        "Radio262836/radio_playlist_444400_278432_262836";
                // Build playlist locally.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio262836_track_files,
                        R.array.Radio262836_track_titles,
                        R.array.Radio262836_track_descriptions,
                        R.array.Radio262836_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                // Built synchronously, so the view can be filled at once; autoplay then runs in
                // refreshPlaylistView or waits for onServiceConnected.
                this.playlist = resourceBuilder.build();

                // Put the newly created playlist into the view.
                this.refreshPlaylistView();
            }
        } else {
            // A playlist is being loaded and/or expanded. It will be sent to us
            // via broadcast receiver.
            if (savedInstanceState == null) {
                // On recreation the saved flags are kept; on a fresh launch they are computed
                // here.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262836_track_types,
                        R.array.Radio262836_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expansion shows the spinner; a load in progress runs without it.
            if (Radio262836_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad banner goes into contentAdLayout; onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read once here and not refreshed later.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it loads. Dismissing dialog 2
     * clears showingTrackInfo, so it is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Each creation inflates a new view and replaces trackInfoView, and
                // onPrepareDialog fills whichever view is current.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later state save does
                                // not bring the dialog back.
                                Radio262836.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio262836.this.showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog mDialog = new ProgressDialog(this);
                mDialog.setMessage(getString(R.string.getting_track_info));
                mDialog.setIndeterminate(true);

                // Cancelling the progress dialog also cancels the lookup and forgets the item, so
                // onSaveInstanceState does not restart it.
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task tracked, cancelling only dismisses the dialog and leaves
                        // trackInfoItem as it is.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return mDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with its own icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item exists only for expandable playlists, and refreshItem stays null
        // otherwise, so the progress helpers become no-ops.
        if (needRefreshAction) {
            // The item is found only while needRefreshAction is true; a spinner requested earlier
            // is started now.
            refreshItem = menu.findItem(R.id.refresh);

            // If we needed to refresh at start, delay until we have the menu item.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }

        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled, so its callback does not run against a finished activity.
     */
    @Override
    protected void onDestroy() {
        // The lookup is cancelled and both fields are cleared, so nothing is left to save or
        // restart.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        // The paused-state blinking is stopped along with the activity.
        blinker.stop();

        // With audioService null, pending callbacks see the service as gone through their null
        // checks.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // after the expansion arrives.
                savePlaybackState();
                // Go out and build playlist
                expandPlaylist();

                String eventPrefix = getEventPrefix();
                String activityTitle = this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262836");
                break;

            // These return false so that the superclass also sees the item after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.stop:
                // Performs same function as onClick stop but without needing a view
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Shares the service's now-playing text, or, when nothing is playing, the playlist's
            // current item, or, as a last resort, the app name. Shareable items have their URI
            // appended after a space.
            case R.id.share:
                // Get text to share.
                String shareText = "";

                // The service's text is used only when it has a track; otherwise the playlist's
                // current item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    // There is a current track; use its title.
                    String title = audioService.getNowPlayingText();

                    // The no_track text counts as no title, so it is never shared as a song name;
                    // the URI may still be shared alone.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    // A current index of -1 means nothing is selected and leaves shareText empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Example: nothing playing and no selection give listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                break;

            default:
                itemHandled = false;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback values are saved every time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Id 2 fills the track-info dialog, hiding each section whose text is null or empty. Id 3
     * starts the asynchronous lookup that ends in showTrackInfo, which swaps the progress dialog
     * for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // If showingTrackInfo is false the dialog keeps whatever its view already shows.
            if (this.showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;

                    // A null or empty title shows track_has_no_title, so the title area is never
                    // blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                // Display Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, line and text of each section are shown or hidden together, so an empty
                // field leaves no bare heading. Example: a stream result has empty artist, album
                // and year, so those three sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    String artist = trackInfoArtist;
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Display Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    String album = trackInfoAlbum;
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(album);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Display Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    String year = trackInfoYear;
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(year);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Display Shoutcast Info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(shoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Display Description
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is applied only when a description exists, since the
                // scroll is set up inside this branch.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    String description = trackInfoDescription;
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(description);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; scrolling straight away could be clamped to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 depends on trackInfoItem having been set before showDialog(3); a null item
            // posts the failure runnable instead.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // Live streams get stream info from the stream URI; other items get their tags
                // from an asset or from the file's metadata.
                if (audioItem.type.isLiveStream()) {
                    // Stream info is fetched only for a URI that differs from lastBadHtml;
                    // otherwise the dialog shows at once without listener data.
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        // A missing or malformed status page marks the URI, so it is not fetched
                        // again.
                        StreamInfoTask.ItemListener streamInfoLoadable = new Radio262836TrackInfoItemListener(this, audioItem);

                        // Start asynchronous load of stream info.
                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoLoadable);

                        // loadTask is set before execute, so cancelling dialog 3 can reach the
                        // task from the start.
                        loadTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});

                    } else {
                        // For a URI that matches lastBadHtml, the shared empty StreamInfo goes
                        // straight to showTrackInfo, so the dialog shows only title and
                        // description.
                        showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                    }

                } else {
                    trackInfoItem = audioItem;
                    // The tags come back as TrackInfo, which the callback shows with the item's title
                    // and description.
                    TrackInfoCallback trackInfoLoadable = new Radio262836TrackInfoLoadedCallback(this, audioItem);

                    // Assets are read through AssetInfoTask from a file descriptor; any other item
                    // goes to MetadataTask by URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoLoadable);
                        loadTask = assetTask;

                        try {
                            String fileName = audioItem.uri;
                            // Without a playlist the folder used to build the list is assumed.
                            String audioPath = playlist != null ? playlist.folder : "Radio262836/radio_playlist_444400_278432_262836";

                            // Asset files are opened relative to the playlist's audio folder when
                            // one is set.
                            if (audioPath != null && !"".equals(audioPath)) {
                                // Example: folder F and URI a.mp3 open F/a.mp3; an empty folder
                                // opens a.mp3 as given.
                                fileName = audioPath + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                        } catch (IOException e) {
                            // If the asset cannot be opened the task never runs; the pending state
                            // is cleared and a fallback runnable is posted in place of a result.
                            e.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio262836TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }

                    } else {
                        // Get actual metadata.
                        MetadataTask metadataTask = new MetadataTask(trackInfoLoadable);
                        loadTask = metadataTask;

                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }

            } else {
                // No track
                if (handler != null) {
                    // The failure runnable is posted rather than run at once, so it acts after
                    // this prepare call has returned.
                    handler.post(new Radio262836UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Callback for this activity to process the results of the requests for SD card permissions.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from setRingtoneWithPermission. A denied or empty
        // result sets nothing, and the pending values are cleared below for every code.
        switch (requestCode) {
            case 1: {
                int ringtoneType;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    // We can do this now that we have permission.
                    this.setMediaAs(this.pendingPermissionArg, ringtoneType);
                }
            }
            break;

            case 2: {
                int ringtoneType;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    // We can do this now that we have permission.
                    this.setMediaAs(this.pendingPermissionArg, ringtoneType);
                }
            }
            break;

            case 3: {
                int ringtoneType;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    // We can do this now that we have permission.
                    this.setMediaAs(this.pendingPermissionArg, ringtoneType);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Mark that pending actions are complete
        this.pendingPermissionRequest = -1;
        this.pendingPermissionArg = -1;
    }

    /**
     * Coming back to the screen rebuilds an expanded playlist, or reloads a saved one under the
     * one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if the playlist can be updated.
        if (playlistExpandable) {
            // Only expandable playlists are refreshed; a locally built list stays as it is.
            AdManager.resume();
            // readStatus tells which manager step last finished: EXPANDED rebuilds the list, SAVED
            // reloads the saved file, and any other status leaves the list alone.
            PlaylistStatus status = Radio262836_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Reload the (possibly updated) saved version.
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated rather than finished; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate, including "LastBad7Html". The scroll offset
     * is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem audioItem = trackInfoItem;

        // If getting track info now, get this item to do so again.
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        // If the user has requested track info, keep it posted.
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Menu and playlist flags are saved so the options menu matches after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The title text is saved so onCreate can show it before the service reconnects.
        outState.putString("StatusText", this.statusText);
    }

    /**
     * serviceStartRequested stops a second bind while the first is pending. The receivers are
     * registered only if not already present, so a repeated onStart adds no duplicates. They use
     * LocalBroadcastManager and so see only broadcasts from this process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get type of player specified in preferences.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start service if not already started, then bind.
        if (!this.audioServiceBound && !this.serviceStartRequested) {
            Intent intent;

            // The flag is set before bindService, so a second onStart before the connection
            // completes does not bind again.
            this.serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel in the bind intent.
            intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has completed or the last one was
        // undone in onStop.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive updates while we're in the foreground.
        if (this.audioServiceReceiver == null) {
            // Audio broadcasts cover state, now-playing text, position, track change and errors;
            // AudioServiceReceiver ignores all of them unless the service holds this list.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register to receive updates while we're in the foreground.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register to receive updates while we're in the foreground.
        if (this.playlistManagerReceiver == null) {
            // The playlist filter names this screen's own manager actions, so results meant for
            // other screens are not received.
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Get the UI into the proper state.
        syncPlaybackUi();
    }

    /**
     * Saves the playlist only if it is expandable and the manager is not already saving or
     * expanding. The binding flags are reset, so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Playlist stuff
        boolean needToSave = this.playlistExpandable &&
                (!Radio262836_PlaylistManager.isSavingOrExpanding(this));

        // The save is skipped while the manager is already saving or expanding, so it is not given
        // a second save while busy.
        if (needToSave) {
            savePlaylist();
        }

        // A running cache pass is cancelled; its onPostExecute then leaves the list alone.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Audio service stuff is below this point.
        if (this.audioServiceBound) {
            // Only a completed connection is unbound; both flags are reset so the next onStart
            // binds again.
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        // Receivers are unregistered and nulled, so onStart registers fresh ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Removing the updater from both views ends the one-second loop whichever view it was
        // posted on.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Cached views are dropped, so the next start looks them up again and syncPlaybackUi
        // refreshes the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Hides the spinner and forgets a pending request; a refresh still running shows no
        // progress until it is requested again.
        this.hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none is available, and the background is left alone. The accent goes to
     * applyToolbarColor, where -1 again means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // Example: a swatch of -1 with an accent of -1 leaves the controls background as it was
        // and takes the icon colour from the theme.
        if (swatchColor != -1) {
            this.controlsColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }

        this.applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for ringtone results; both actions end without any UI change.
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

    /**
     * Receives results from the playlist manager service. Playlists arrive through a static slot
     * on the manager rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // useSamePlaylist is decided against the old playlist, before it is replaced below.
            boolean useSamePlaylist = false;

            if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was found in cache and loaded. Use it.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useSamePlaylist = true;
                }

                // Save other settings so they can be restored after playlist is created.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Repeat always restarts OFF after a load, and shuffle is taken from
                // getPlaylistMode rather than from the loaded file.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // Get the new playlist.
                Playlist loadedPlaylist = Radio262836_PlaylistManager.getCurrentPlaylist();

                // A missing playlist in the slot leaves the current list, view and service
                // unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist carries the player's current track and state into the
                    // loaded list before the view shows it.
                    syncServicePlaylist(playlist);

                    // Put the loaded playlist into the view.
                    refreshPlaylistView();
                    // The loaded list is written back straight away, so the saved file reflects
                    // the modes applied above.
                    savePlaylist();

                    // When the service had no list or the same one, it is set again here, so it
                    // holds the loaded instance.
                    if (useSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync view with player.
                    syncPlaybackUi();
                    // Paused playback of this list restarts the blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Playback paused; restart blinking
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist triggers a full rebuild; its result comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See whether the player uses the playlist that we got.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // Decided against the old playlist, as for a load.
                    useSamePlaylist = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // Get the new playlist.
                Playlist expandedPlaylist = Radio262836_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    // Put the newly created playlist into the view.
                    refreshPlaylistView();

                    // Unlike a load, an expansion is not saved here; the save was requested in the
                    // expand intent itself.
                    if (useSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops even when the manager returned no playlist.
                hideRefreshProgress();

            } else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("net.mivorio.dev278432.app444400.Radio262836.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    // ERROR_LOADING and ERROR_SAVING are accepted without any UI change.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Playback broadcasts for other playlists are ignored, so several audio screens can coexist
     * without overwriting each other's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state;
            String action = intent.getAction();

            // The check runs before the action is read, so even error text from another list's
            // playback is dropped.
            if (!isPlayingPlaylist()) {
                // We are not interested in updates from other playlists.
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; valueOf throws on
                // anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blinking and resets the position
                    // before the service reports Playing.
                    case Preparing:
                        // The current title may be the previous one.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set play button to pause
                        updatePlayPauseButtons(true);

                        // Set and then unhide the display position
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing relies on syncPlaybackUi to restart the one-second progress loop and
                    // refresh the position.
                    case Playing:
                        syncPlaybackUi();

                        // Set play button to pause
                        updatePlayPauseButtons(true);

                        // Make sure display position is visible.
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Pausing leaves the time text as it is and starts the blinker, whose runnable
                    // toggles the time view.
                    case Paused:
                        // Set play button to play
                        updatePlayPauseButtons(false);

                        // Blink status
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up lazily here; a layout without one still resets the
                    // time text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Set play button to play
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is blanked, unless it already shows the no-track
                        // text, which is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Every state change redraws the rows, because each row shows its own play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                // A missing position extra reads as 0, which shows the start of the track.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    // Update the seek bar
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Example: with the service Stopped and statusText an earlier title, new text
                // becomes empty; if statusText is the no_track text, the new text is shown.
                if (text != null && text.length() != 0) {
                    // A stopped player keeps a blank title even if the text changes, unless the
                    // no-track message is currently showing.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    // Null or empty text shows the no-track message, which the Stopped branch
                    // above and the share action test against.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // No need to do anything when the current track changes.
                // Instead, watch NOW_PLAYING_TEXT_CHANGED to handle this.

            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a null message leaves it as it is.
                String errorText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        }

    }

    /**
     * Reconciles the cache's records with the files on disk and, when this playlist is the
     * service's, with the player's state. It returns whether any record changed, so the list is
     * redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Radio262836 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            // Set whenever a record is changed, so onPostExecute redraws only after a change.
            boolean needsRefresh = false;

            // Synchronize cache entries with the playlist.
            if (playlist != null && activity.audioCacheService != null) {
                // When cached files cannot be used, fileIsPresent stays false, so every cached
                // entry is marked uncached and every DOWNLOADED entry goes back to NONE.
                boolean playingCachedFiles = NetworkState.isStorageAvailable();
                // Decides whether QUEUED downloads resume in this pass.
                boolean letWifiDownloadData = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Whether the service holds this list is read once per pass, not per item.
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For an inactive playlist an empty item stands in, so no row matches the
                    // current track.
                    AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();

                    // Cancellation is checked on every item, so onStop can abort a long list
                    // part-way.
                    for (int index = 0; index < numItems && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Compared with the service's current item, or with AudioItem.empty()
                            // when this list is not active.
                            boolean itemIsCurrentlyPlaying = audioItem.isSameAs(currentItem);

                            // Is this item contained in the cache?
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                boolean fileIsPresent = false;
                                if (playingCachedFiles) {
                                    fileIsPresent = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                }

                                // A record marked cached whose file is gone becomes uncached. A
                                // DOWNLOADED record is promoted to cached if its file exists, or
                                // reset to NONE if not.
                                if (cacheItem.pinned) {
                                    // Cached file is gone; mark as uncached.
                                    if (!fileIsPresent) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileIsPresent) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                // Example: a QUEUED item resumes only if downloading is allowed
                                // and the item is downloadable and not live; a PLAYING or
                                // STREAMING record for any other item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads resume only when downloading is allowed.
                                if (letWifiDownloadData && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !itemIsCurrentlyPlaying)) {
                                    // No longer the current playlist and track, so stop it.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // For the item currently handled by the player, show the player's state.
                            if (isPlaylistActive && itemIsCurrentlyPlaying) {
                                // The player's live state overrides the record for the current
                                // item: playing becomes STREAMING or PLAYING, paused becomes
                                // PAUSED, and a stopped player leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    needsRefresh = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service no item can be current, so only the file checks run and
                    // no play states change.
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Is this item contained in the cache?
                            if (activity.audioCacheService.hasItem(uri)) {
                                boolean fileIsPresent = false;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (playingCachedFiles) {
                                    fileIsPresent = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                }

                                if (cacheItem.pinned) {
                                    if (!fileIsPresent) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileIsPresent) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Boolean goes to onPostExecute, which AsyncTask runs on the UI thread.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object needsUpdate) {
            // A cancelled run leaves the list untouched even if records changed before the cancel.
            if (!isCancelled() && (Boolean) needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
