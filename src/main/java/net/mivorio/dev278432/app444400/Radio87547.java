/*
 * Drives a radio screen: it builds or loads a playlist, shows it in a RecyclerView, and hands
 * playback to a bound AudioService, while a bound AudioCacheService handles downloads. onStart
 * binds both services and registers three local broadcast receivers; onStop saves an expandable
 * playlist, then unbinds the services and unregisters the receivers. Playlists come either
 * straight from resource arrays or from Radio87547_PlaylistManager, which is sent LOAD, EXPAND and
 * SAVE intents and whose broadcasts the receiver turns into a new playlist and a refreshed list.
 * Context-menu choices set ringtones after permission checks, share track text, fetch track
 * metadata into a dialog, and drive cache downloads.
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
 * The activity is the click listener for the player buttons and also the item-click and
 * context-menu listener for the list: refreshList passes this three times to the PlaylistAdapter
 * constructor, so all three kinds of callback work on the same fields.
 */
public class Radio87547 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the key "material".
     */
    static private MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed showDialog/removeDialog API. onCreateDialog builds a dialog for each id
     * and onPrepareDialog fills it or starts work for it, so both switches must use these same
     * values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Services
    private AudioService audioService;
    /**
     * Set by audioConnection once the service arrives and cleared in onStop after unbinding;
     * playTrack also reads it to decide whether it still has to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set before any bindService call so onStart does not bind a second time while a connection is
     * still pending; onStop clears it together with serviceBound so the next onStart binds again.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache binding like serviceBound but without a pending flag, so onStart binds
     * again whenever the earlier connection has not arrived, and onStop unbinds only a connection
     * that did arrive.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheObserver;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // State objects
    private CacheSyncTask cacheTask;

    // Activity lifecycle
    private boolean retainingInstance;    // true while a non-configuration instance is retained
    /**
     * Whether the playlist comes from Radio87547_PlaylistManager rather than straight from
     * resource arrays. It is saved across recreation, and onStop checks it before saving the
     * playlist and onRestart before reloading or re-expanding it.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests from the launching intent, consumed once. autoPlayTrack holds an index, or
     * -1 for none, and wins over autoPlayOnStart, which plays index 0. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service clears them, so a
     * reconnect or a later list refresh does not start playback again.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Assigned from the layout in onCreate. refreshList, savePlaybackState, the receivers and
     * several click paths read them, and a number of those paths call recyclerView.getAdapter()
     * without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while needRefresh leaves it in the menu; the refresh animation
     * is attached to it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshItem is found, and the value survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    // Menu stuff
    private boolean needRefresh;

    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // Player controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime; both the blinker and the progress updater work on this
     * view.
     */
    private TextView currentTimeView;
    /**
     * Nulled by playTrack and by onStop. updatePlaybackUi writes the now-playing text only while
     * this is null, and setTrackTitle fills it again, so each new track or new start gets one
     * title update from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blinker run, so the time view alternates between visible and invisible; the
     * receiver's Stopped, Playing and Preparing cases stop the blinker and force the view visible
     * again.
     */
    private boolean blinkOn = false;
    /**
     * Built on the thread that constructs the activity, normally the main thread; the track-info
     * callbacks post through it so dialog and view calls happen there.
     */
    private final Handler mainHandler = new Handler();

    // Colors
    private int toolbarColor;
    /**
     * applyThemeColors, called at the end of onCreate and from onToolbarSwatchReady, replaces
     * themeColor whenever it resolves one and always replaces contrastColor.
     */
    private int themeColor = -536870913;
    private int contrastColor = -536870913;

    /**
     * Passed to AppInfo.getAppName for the share fallback text; onCreate fills it from
     * AppInfo.getAppNameResId while it still holds -1.
     */
    int accentColor = -1;

    // Dialog items
    boolean showingTrackInfo;
    /**
     * One Toast is reused, so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Track-info dialog contents, together with showingTrackInfo, which stays true while that
     * dialog should be on screen. showTrackInfo and the metadata callback fill them,
     * onPrepareDialog shows each non-empty one, and onSaveInstanceState writes them all so a
     * recreated activity can show the dialog again without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState only while the
     * dialog is showing and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog and kept while the managed track-info dialog stays cached.
     */
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved and
     * restored, and the receivers compare it with the no_track string before clearing the title.
     */
    private String statusText;

    // Ringtone stuff
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a sound request across permission dialogs: the code
     * (1 ringtone, 2 notification, 3 alarm) and the playlist index. -1 in either means nothing is
     * pending; each dialog refusal and each permission result resets both.
     */
    private int pendingRequestType = -1;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and their handling in
     * onContextItemSelected, so a choice is acted on only while its flag is still set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // Share stuff
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled decides in onCreateOptionsMenu whether the toolbar share action is pinned
     * or removed; shareEnabled above gates the per-track share entry.
     */
    private boolean shareMenuEnabled = true;

    // Saved track info states
    AudioItem pendingTrack;
    /**
     * pendingTrack is the track whose info is being fetched: set by the track-info menu choice,
     * cleared by showTrackInfo or a cancel, and saved as a Parcelable across recreation.
     * activeTask is the running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask activeTask;
    /**
     * Footprint reported by the last failed stream-info fetch; a stream URI equal to it is not
     * fetched again. Being volatile, a write made by the task callback on any thread is seen when
     * the UI thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Receives the AudioService binding. On connect it syncs the controls, restarts the pause
     * blink, reconciles the activity's playlist with the service's, and then consumes any pending
     * autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is null-checked
            // below before the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist makes the time display resume blinking.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: the activity adopts that very
                // instance only when it is the same playlist, so both sides share one current
                // index and state, and the adapter is pointed at it. A service with no playlist or
                // an empty one is given the activity's. A different non-empty playlist in the
                // service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of this playlist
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
                // && binds tighter than ||, so autoplay is allowed when the service is stopped, or
                // when it is paused on some other playlist; a service paused on this playlist
                // stays paused.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track index wins; both requests are cleared here whether or not
                // playback starts, and the return skips the index-0 request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy, so code
        // that tests audioService for null can still reach the old service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding used by the context-menu download actions and by
     * CacheSyncTask; while it is unbound those actions fall back to starting the cache service
     * with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Passes the shared audio_cache.dat name to requestMerge first and only then this
            // screen's Radio87547_cache.dat to switchCache.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87547_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view may not exist yet; the toggle is skipped until setCurrentTime or
            // updatePlaybackUi has looked it up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the position once and reposts itself every 1000 ms only while the service reports
     * playing, so the chain ends by itself when playback stops. It posts through the seek bar when
     * one was found, otherwise through the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio87547.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the clock text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio87547.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87547_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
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

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track. A titled track becomes the title plus a parenthesised list
     * of artist, album and year that skips empty parts: artist A, no album, year 1999 gives "Song
     * (A, 1999)". A shareable track then gets a space and its URI appended. Without a title the
     * URI alone is used, and with neither the inner text is empty. The result is always wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a shareable track always gives the
                // title, one space, then the URI.
                text = track.isShareable() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Last step before setting a sound: records the request so later callbacks can finish it, then
     * either asks for external-storage write access or, when already granted, calls setRingtone
     * right away and clears the pending pair. requestCode 1, 2 and 3 map to ringtone, notification
     * and alarm, and double as the permission request codes onRequestPermissionsResult switches
     * on.
     */
    private void checkPermissionThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog explains first; OK requests the
            // permission with the stored code, while Cancel, any other button or dismissing the
            // dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87547.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                // The pending pair stays set so the permission result can use the stored index.
                return;
            }
            // No rationale needed: ask directly, and the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            // Unknown codes set nothing but still clear the pending pair below.
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks Radio87547_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds as the age-limit extra, e.g. 24 * 3600 * 1000 = 86,400,000 for one day. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver
     * answers the latter by expanding the playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.LOAD", null, this,
                Radio87547_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87547_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the separate
     * cancel listener covers back-press or touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts a full rebuild of the playlist in the manager. Before the intent is sent, the manager
     * gets a playlist carrying only folder, modes and id through the static setLoadedPlaylist; the
     * intent adds the four resource arrays to expand from and the file to save into. Success
     * arrives as PLAYLIST_EXPANDED and failure as ERROR with ERROR_EXPANDING; both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        // Expand playlist in the playlist manager service
        Intent i = new Intent("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87547_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.folder = "Radio87547/radio_playlist_444400_278432_87547";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives a playlist built from resources.
        playlistExpander.id = getClass().getName();
        Radio87547_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87547_track_files);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87547_track_titles);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87547_track_descriptions);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87547_track_types);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87547_playlist.json");
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Called by the metadata callbacks when a fetch ends. It drops the task and the pending track
     * at once, so a later cancel or state save no longer refers to them, then does the dialog work
     * in a posted runnable.
     */
    void showTrackInfo(final AudioItem playlistItem, final StreamInfo info) {
        activeTask = null;
        pendingTrack = null;

        // Do from UI thread
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    // null and the shared empty StreamInfo, compared by reference, both mean no
                    // stream data: only the item title is shown and the stream section stays
                    // empty, which onPrepareDialog then hides.
                    if (info != null && info != StreamInfo.emptyStreamInfo()) {
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song; the stream section lists online status,
                        // current and unique listeners, peak, max and bitrate, one per line.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? playlistItem.title + nl + nl + info.getSongTitle() : playlistItem.title;
                        StringBuilder builder = new StringBuilder();
                        int resId = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        builder.append(getString(resId)).append(nl);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)).append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = playlistItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no tags, so artist, album and year are cleared and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = playlistItem.description;

                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses the cached dialog, and its onPrepareDialog copies these
                    // fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(playlistItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, which may be the
     * same instance, saves the mode name under PLAYLIST_MODE with a synchronous commit, and toasts
     * the message when one is given; the options menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode and the
     * name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Play and pause are shown in turn: pause only when the service is playing and holds this
     * playlist, play otherwise. Buttons that were missing when onCreate ran are looked up again
     * here.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when a stream URI differs from the footprint of the last failed fetch; a null URI
     * counts as not new, so its info is shown empty without a fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service maps the name to a path and
     * the file system decides whether it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service without losing the track it is on. When the
     * service holds another instance of the same playlist, its current index is carried over; if
     * that index no longer points at the item the service is playing, the new list is searched for
     * that item, then for its URI. The service's playback state is copied too. A service holding a
     * different playlist keeps it; one with no playlist just receives the new one.
     */
    private void setCurrentPlaylistForAudio(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item now sits at 5 in the
                    // new list, so index becomes 5; when neither the item nor its URI is found,
                    // index is -1, isValidIndex rejects it and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Spins the refresh action when the menu exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request as well, so a later menu creation does not start a spin that is
     * no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for the ringtone type only, that the device has
     * telephony; the first failed check shows a long toast and stops. Otherwise SetRingtoneService
     * receives the track, its folder and the type. type must be one of the three RingtoneManager
     * types, or the name lookup in the toasts throws.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", track);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index. The playlist's current index is set first, so the service, handed
     * that same playlist, starts where the user clicked. Nothing is sent unless the adapter has an
     * item at index and the service is known. If not yet bound, the play intent doubles as the
     * bind intent and the UI update waits for onServiceConnected; otherwise the UI is updated now.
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
            // Nulling the view lets updatePlaybackUi write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row savePlaybackState stored under listIndex, or 0 if never saved. With both a
     * playlist and a service present it consumes a pending autoplay the way onServiceConnected
     * does: AutoPlayTrack 4 with a stopped service plays index 4.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio87547));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
                // No request pending: autoPlayOnStart is left as it is and the reset below is
                // skipped.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * This named file holds the shuffle and repeat modes; getPreferences, used for the list
     * position, is a separate per-activity file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, plus the
     * playlist's state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
     * True only with a service, a playlist, and the service's playlist judged the same; most
     * control updates and every broadcast AudioServiceReceiver handles are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Syncs the controls with a service playing this playlist: the title only while trackTitleView
     * is null, the clock from the position (-1 shows 0:00), and a progress tick posted one second
     * out after any queued tick is removed, so repeated calls never start a second chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the static setLoadedPlaylist before the SAVE intent is
     * sent; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.action.SAVE", null, this,
                Radio87547_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87547_playlist.json");
        Radio87547_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; a click plays the
     * track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87547");
    }

    /**
     * The group id carries the action and the item id the playlist position, which
     * onContextItemSelected decodes: 6 track info (only for a non-null track), 1 ringtone (also
     * needing telephony), 2 notification, 3 alarm, 4 share, each only while its flag is set.
     * Groups 1 to 3 equal the request codes checkPermissionThenSet uses.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * 50 is the request code requestWriteSettingsPermission uses when opening the system
     * write-settings screen. On return, a granted permission resumes the stored request at the
     * storage-permission step and a refusal drops it; every result still goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        checkPermissionThenSet(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 the write-settings permission comes with installation, so only newer versions
     * ask the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step for a sound choice while system settings are not writable: stores the request,
     * then OK opens the system write-settings screen for this package with request code 50 so
     * onActivityResult can continue, while Cancel, another button or dismissal drops the request.
     * The full path runs context menu, this dialog, checkPermissionThenSet, then setRingtone.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int playlistIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = playlistIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Play hands the activity's playlist to the service and starts its current index, or 0 without
     * a playlist; pause and stop only send the service's actions. Previous and next move the
     * service when it holds this playlist; otherwise they only move the local playlist's cursor
     * and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                start.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                start.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(start);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87547");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent start = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(start);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent start = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(start);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent start = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(start);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent start = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(start);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: sequential turns it on, any other mode turns it off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // counts as OFF and becomes ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the playlist position, and -1 goes to super.
     * Group 6 starts the track-info fetch, groups 1 to 3 set a sound after permission checks, 4
     * shares, and 11 to 19 drive cache downloads and playback. Group 11 after starting a download,
     * and groups 14 and 15, fall through to the Play analytics event after their switch; the
     * others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // A set ringtone flag routes through the write-settings check first, whose
                        // OK path continues in onActivityResult; with the flag clear the choice
                        // leaves the switch and is still reported as handled.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionThenSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionThenSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionThenSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share text comes from describeTrack; a missing track or playlist only
                        // toasts, and the share activity starts only when an intent was built.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String description = describeTrack(track);
                                    String msg = description.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                            : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                // Download the track, then play it
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    // Only downloadable tracks that are not live streams can be
                                    // downloaded; other choices are consumed silently.
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator.next(). This keeps the play intent and the
                                        // playlist-load intent from matching an existing
                                        // PendingIntent with the same code.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio87547_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                                        }
                                        // The manager's load intent for this playlist file travels
                                        // inside the play intent as a PendingIntent of its own,
                                        // under a second generated request code.
                                        Intent loadIntent = Radio87547_PlaylistManager.createLoadIntent(this,
                                                "Radio87547_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY true and
                                            // the play PendingIntent starts it.
                                            if (cacheService != null) {
                                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent download = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                                            download.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                            download.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(download);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            case 12:
                                // Download the track without playing it
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Same choice without autoplay: queueDownload when bound,
                                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                                        if (cacheService != null) {
                                            cacheService.queueDownload(track.uri);
                                            return true;
                                        }
                                        Intent download = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                                        download.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                        startService(download);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:
                                // Cancelling needs a bound cache service; without one the choice
                                // is ignored.
                                if (playlist != null && cacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                // Both groups simply play the chosen track.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the chosen row is the current track
                                // of the playlist the service holds; any other row is ignored.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 18:
                                // Resets the track's cache progress to 0, stopping playback first
                                // when it is the current track. Without a bound cache service only
                                // that stop happens, and other rows change nothing.
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    // If the item is the one currently loaded in the player, the
                                    // player is released before its cache progress is reset.
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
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
                                return true;
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        // Deletes the cached copy directly when bound, otherwise
                                        // through a DELETE intent to the cache service.
                                        if (cacheService != null) {
                                            cacheService.deleteCache(track.uri);
                                            return true;
                                        }
                                        Intent delete = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        delete.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                                        startService(delete);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87547");
                        return true;
                }
            } else if (playlist != null) {
                // Track info: remember the track, then show the progress dialog, whose
                // onPrepareDialog starts the fetch.
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in a fixed order: controls and list views first, then saved state, then
     * autoplay requests from the intent, then the playlist source. The list view has to exist
     * before refreshList runs in the resource branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio87547_activity_title);

        // Inflate radio bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With an inflated id of View.NO_ID the inflated controls keep their own ids. If
        // inflation returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up buttons
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet resolved.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Get previous state if saved
        boolean needPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation forces maxAge 0 for the playlist load below, as a
            // showing track-info dialog does.
            if (pendingTrack != null) {
                needPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get autoplay information if provided
        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            // The intent's autoplay applies only to a fresh launch; a recreated activity or a
            // launch from the notification does not play track 0 on its own.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager reports it is still loading, this instance only waits for its
        // broadcast; on a fresh launch it also recomputes whether the playlist is expandable.
        if (!Radio87547_PlaylistManager.isLoading(this)) {
            // Determine whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87547_track_types, R.array.Radio87547_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, refreshing it when track info is involved
                needRefresh = true;
                // 0 when track info is involved, otherwise 24 * 3600 * 1000 = 86,400,000 ms, one
                // day.
                long maxAge = (showingTrackInfo || needPlaylist) ? 0 : 24 * 3600 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Build playlist directly from resources
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.folder = "Radio87547/radio_playlist_444400_278432_87547";
                // withResources returns a builder carrying the folder set above; build() then gets
                // the same class-name id expandPlaylist uses.
                Playlist.PlaylistBuilder resourceBuilder = playlistExpander.withResources(this, R.array.Radio87547_track_files, R.array.Radio87547_track_titles,
                R.array.Radio87547_track_descriptions, R.array.Radio87547_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is still null in a new activity because binding starts in onStart,
                // so this call only fills the list and autoplay is left to onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87547_track_types, R.array.Radio87547_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio87547_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure volume keys work
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused. The progress dialog is removed with
     * removeDialog after each fetch, so every request rebuilds it and runs onPrepareDialog, which
     * starts a new fetch; the track-info dialog stays cached and is refilled on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel handler acts only while a task runs: it cancels the fetch and removes
                // the dialog, so the next request rebuilds it and starts clean.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop fetching track info
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * refreshItem is captured here because the refresh animation needs the menu item, and an
     * animation request made before this point is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share action in the toolbar if enabled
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

        // Show refresh action if necessary
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
     * Unbinding already happened in onStop; here the fetch is cancelled, the blinker stopped and
     * the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrack = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before rebuilding the playlist. The two shuffle choices
     * leave handled false, so super also receives them and its return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87547");
                handled = true;
                break;
            case R.id.repeat_mode_all:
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
            // Share text: with a loaded track, the service's now-playing text (skipped when it is
            // the no_track placeholder) plus the URI of a shareable item; otherwise the playlist's
            // current item through describeTrack; if still empty, the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null) {
                        if (playlistItem.isShareable()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += playlistItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent start = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(start);
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position each time the activity leaves the foreground.
        savePlaybackState();

        // retainingInstance is true only from onRetainCustomNonConfigurationInstance until the
        // next onPause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the cached info dialog. Artist, album, year, stream and description each have a
        // heading, a line and a text view, shown only when their string is non-empty and hidden
        // otherwise; a missing title shows track_has_no_title.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View ha = trackInfoView.findViewById(R.id.artist_heading);
                    View la = trackInfoView.findViewById(R.id.artist_line);
                    TextView ta = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (ha != null) {
                            ha.setVisibility(View.VISIBLE);
                        }
                        if (la != null) {
                            la.setVisibility(View.VISIBLE);
                        }
                        if (ta != null) {
                            ta.setText(trackInfoArtist);
                            ta.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ha != null) {
                            ha.setVisibility(View.GONE);
                        }
                        if (la != null) {
                            la.setVisibility(View.GONE);
                        }
                        if (ta != null) {
                            ta.setVisibility(View.GONE);
                        }
                    }

                    View hab = trackInfoView.findViewById(R.id.album_heading);
                    View lab = trackInfoView.findViewById(R.id.album_line);
                    TextView tab = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hab != null) {
                            hab.setVisibility(View.VISIBLE);
                        }
                        if (lab != null) {
                            lab.setVisibility(View.VISIBLE);
                        }
                        if (tab != null) {
                            tab.setText(trackInfoAlbum);
                            tab.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hab != null) {
                            hab.setVisibility(View.GONE);
                        }
                        if (lab != null) {
                            lab.setVisibility(View.GONE);
                        }
                        if (tab != null) {
                            tab.setVisibility(View.GONE);
                        }
                    }

                    View hy = trackInfoView.findViewById(R.id.year_heading);
                    View ly = trackInfoView.findViewById(R.id.year_line);
                    TextView ty = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hy != null) {
                            hy.setVisibility(View.VISIBLE);
                        }
                        if (ly != null) {
                            ly.setVisibility(View.VISIBLE);
                        }
                        if (ty != null) {
                            ty.setText(trackInfoYear);
                            ty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hy != null) {
                            hy.setVisibility(View.GONE);
                        }
                        if (ly != null) {
                            ly.setVisibility(View.GONE);
                        }
                        if (ty != null) {
                            ty.setVisibility(View.GONE);
                        }
                    }

                    View hs = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View ls = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView ts = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hs != null) {
                            hs.setVisibility(View.VISIBLE);
                        }
                        if (ls != null) {
                            ls.setVisibility(View.VISIBLE);
                        }
                        if (ts != null) {
                            ts.setText(trackInfoShoutcast);
                            ts.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hs != null) {
                            hs.setVisibility(View.GONE);
                        }
                        if (ls != null) {
                            ls.setVisibility(View.GONE);
                        }
                        if (ts != null) {
                            ts.setVisibility(View.GONE);
                        }
                    }

                    View hd = trackInfoView.findViewById(R.id.description_heading);
                    View ld = trackInfoView.findViewById(R.id.description_line);
                    TextView td = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hd != null) {
                            hd.setVisibility(View.VISIBLE);
                        }
                        if (ld != null) {
                            ld.setVisibility(View.VISIBLE);
                        }
                        if (td != null) {
                            td.setText(trackInfoDescription);
                            td.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        // Restore scroll position of entire scroll view
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hd != null) {
                            hd.setVisibility(View.GONE);
                        }
                        if (ld != null) {
                            ld.setVisibility(View.GONE);
                        }
                        if (td != null) {
                            td.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the metadata fetch for pendingTrack. Live streams use StreamInfoTask, bundled
            // assets use AssetInfoTask on an opened file descriptor, and other files use
            // MetadataTask. The stream callback records a failed footprint in lastBadHtml; each
            // callback then shows the result.

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch by the kind of track; without a pending track the progress
                // dialog is removed and an internal-error toast shown.
                if (pendingTrack != null) {
                    final AudioItem playlistItem = pendingTrack;
                    if (playlistItem.type.isLiveStream()) {
                        // Obtain stream information
                        if (isNewBadHtml(playlistItem.uri)) {
                            pendingTrack = playlistItem;
                            StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener() {
                                // A failed fetch reports its footprint here; onStreamInfo(null)
                                // follows.
                                public void onError(String footprint, int code) {
                                    lastBadHtml = footprint;
                                }

                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(playlistItem, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            activeTask = task;
                            task.execute(new String[]{playlistItem.uri});
                        } else {
                            // A stream whose last fetch failed is not retried; the dialog opens
                            // with empty stream info instead.
                            showTrackInfo(playlistItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        pendingTrack = playlistItem;
                        // The file's tags come back as TrackInfo, which the loaded callback shows
                        // as artist, album and year.
                        TrackInfoCallback callback = new Radio87547TrackInfoLoadedCallback(this, playlistItem);
                        if (playlistItem.isAsset()) {
                            // Obtain local asset file meta data
                            AssetInfoTask task = new AssetInfoTask(callback);
                            activeTask = task;
                            try {
                                String assetPath = playlistItem.uri;
                                // Asset URIs are relative to the playlist folder: "a.mp3" becomes
                                // "Radio87547/radio_playlist_444400_278432_87547/a.mp3", and an
                                // empty folder leaves the URI as it is.
                                String base = playlist != null ? playlist.folder : "Radio87547/radio_playlist_444400_278432_87547";
                                if (base != null && !"".equals(base)) {
                                    assetPath = base + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio87547.this,
                                                    getString(R.string.error_getting_track_info, playlistItem.title),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Obtain remote file meta data
                            MetadataTask task = new MetadataTask(callback);

                            activeTask = task;
                            task.execute(new String[]{playlistItem.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio87547.this,
                                        R.string.error_internal, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from checkPermissionThenSet; on a grant the stored index is set as
     * that sound type, and empty result arrays count as refused. The pending pair is cleared for
     * every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists, re-syncs with the manager's last recorded status: EXPANDED runs
     * the expansion again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio87547_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist (24 hour expiration)
                loadPlaylist(24 * 3600 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate, including "LastBad7Html". The scroll position is
     * read from the live dialog only while it is showing; otherwise it is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the track whose info is being fetched
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services again and re-registers the three local receivers that onStop tore down;
     * a receiver is created only while its field is null, so a second onStart without an onStop
     * registers nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get podcast preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver for messages from AudioService
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create receiver for messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create receiver for messages from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // In case service is already running
        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist unless the manager is
     * already saving one. The progress chain is removed from both views that may host it, and the
     * title and seek bar views are dropped so the next start looks them up and refreshes the
     * title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save expanded playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Radio87547_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background color; the text color goes to applyThemeColors
        // either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 resolves the primary color of the toolbar theme; if the theme attribute is absent,
     * themeColor keeps its previous value. contrastColor becomes the theme's accent with
     * themeColor as fallback, or themeColor itself when there is no theme. The play, pause and
     * stop icons and the title and time texts are tinted with themeColor.
     */
    private void applyThemeColors(int contrastColor) {
        if (contrastColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                contrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = contrastColor;
            }
        } else {
            themeColor = contrastColor;
        }

        this.contrastColor = themeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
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

    /**
     * Applies the manager's results: LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
     * falls back to expansion, and of the errors only ERROR_EXPANDING needs action, stopping the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new one goes to the service when
                // the service has none or holds the playlist shown until now.
                boolean playTrack = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new playlist keeps the old shuffle mode while its
                // repeat mode resets to OFF.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist pl = Radio87547_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistForAudio(playlist);
                    refreshList();
                    // A loaded playlist is written back at once; the expanded branch below does
                    // not call savePlaylist.
                    savePlaylist();
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist pl = Radio87547_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistForAudio(playlist);
                    refreshList();
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no playlist came back, because the expansion has ended.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio87547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = inIntent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring every one unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = inIntent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                inIntent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and clock, shows play, ends the blink with the
                    // time visible, and clears the title unless it already shows the no_track
                    // text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Paused keeps the position and starts the blink.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Playing and Preparing stop the blink and force the time visible, since a
                    // blink may have left it hidden; Preparing also resets progress and shows the
                    // now-playing text.
                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // Every state change redraws the list so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from SEEK_POSITION, 0 when absent; without a seek bar
                    // only the clock moves.
                    int time = inIntent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    int time = inIntent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = inIntent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text while stopped clears
                // the title unless it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // The error message replaces the title.
                String error = inIntent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background: checks
     * downloaded and pinned items against their files, moves stale PLAYING or STREAMING records to
     * STOPPED, and mirrors the player state onto the current item. It reads the activity's fields
     * from the worker thread. onPostExecute redraws the list only when something changed and the
     * task was not cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio87547 activity;

        CacheSyncTask(Radio87547 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs a playlist and a bound cache service; the network state is read once per run,
            // so every item in the loop sees the same values.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Sync actual state to cache state
                boolean onCellular = NetworkState.isCellular();
                boolean noDownloadOnCellular = !NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() serves as the playing
                    // item for the isSameAs checks.
                    AudioItem playingItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String assetPath = item.uri;

                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(assetPath)) {
                                // A pinned item keeps its flag only when onCellular is true and
                                // its cached file exists, and setFlag clears it otherwise. An
                                // unpinned DOWNLOADED item is flagged under the same condition and
                                // reset to NONE otherwise. Items in other states are not changed
                                // by this part.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(assetPath);
                                // If downloaded, make sure the file exists
                                if (cacheItem.pinned) {
                                    if (!(onCellular && activity.cachedFileExists(cacheItem.fileName))) {
                                        // File has been removed
                                        activity.cacheService.setFlag(assetPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onCellular && activity.cachedFileExists(cacheItem.fileName)) {
                                        // File exists
                                        activity.cacheService.setFlag(assetPath, true);
                                    } else {
                                        // File was removed
                                        activity.cacheService.setState(assetPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued downloads are handed to queueDownload while cellular
                                // downloading is disabled. Items whose cache record still says
                                // PLAYING or STREAMING are marked STOPPED unless they are the item
                                // this playlist is currently playing.

                                CacheItem.CacheState ccs = cacheItem.state;
                                if (noDownloadOnCellular && ccs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((ccs == CacheItem.CacheState.PLAYING || ccs == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isPlayingItem)) {
                                    // if item isn't playing, stop it
                                    activity.cacheService.setState(assetPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player state on the playing item
                            if (isPlaylistActive && isPlayingItem) {
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // and paused to PAUSED; a stopped player leaves the record as it
                                // is.
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.cacheService.setState(assetPath, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded checks run; unpinned
                    // items in any other state are skipped.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String assetPath = item.uri;
                            if (activity.cacheService.hasItem(assetPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(assetPath);
                                if (cacheItem.pinned) {
                                    if (onCellular && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(assetPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onCellular && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(assetPath, true);
                                    } else {
                                        activity.cacheService.setState(assetPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }

            // Boxed so onPostExecute can read it back from the Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            // doInBackground always returns a Boolean, so the cast and unboxing here do not fail.
            Boolean changed = (Boolean) res;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
