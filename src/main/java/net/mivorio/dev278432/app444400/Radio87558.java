/*
 * Playback state reaches this screen in two ways: from the AudioService connection and from local
 * broadcasts that AudioServiceReceiver turns into title, time and button updates. Playlists come
 * from Radio87558_PlaylistManager through its static hand-off slot. When PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED arrives they replace the screen's playlist and are reconciled with the
 * service's copy. Track info runs in two steps: preparing dialog 3 starts a background lookup, and
 * the lookup's listener fills the trackInfo* fields and opens dialog 2. Services and receivers are
 * acquired in onStart and released in onStop, and the track info fields survive recreation through
 * the instance state.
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

import net.mivorio.dev278432.app444400.Playlist.AdvanceMode;
import net.mivorio.dev278432.app444400.Playlist.PlaylistBuilder;
import net.mivorio.dev278432.app444400.Playlist.RepeatMode;
import net.mivorio.dev278432.app444400.Playlist.ShuffleMode;

/**
 * Radio screen. It lists a playlist built from resource arrays or loaded through
 * Radio87558_PlaylistManager, drives AudioService for playback, and offers track info, sharing,
 * sound-setting and cache actions per row.
 */
public class Radio87558 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds an
     * AlertDialog for DIALOG_TRACK_INFO and a ProgressDialog for DIALOG_GETTING_TRACK_INFO.
     * onPrepareDialog refills the first, or starts a lookup for the second, every time one of them
     * is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code given to startActivityForResult for the system write-settings screen.
     * onActivityResult matches it to resume the sound request waiting in pendingRequestCode and
     * pendingPosition.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent activity can be
     * reached, using the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87558_activity_title);
    }

    /**
     * Lower-cases the type name and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set in onServiceConnected from the binder's reference and nulled only in onDestroy.
     * onServiceDisconnected clears serviceBound but not this field, so it can still hold the last
     * instance after the connection drops. That is why callers test this reference rather than the
     * flag.
     */
    protected AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindRequested is set whenever bindService is called for the player and is reset in
     * onStop together with the binding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Bound cache service. When it is null, the download and delete actions fall back to starting
     * AudioCacheService with an explicit intent. Cancelling a download and resetting progress need
     * the bound instance and do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheMonitor;
    /**
     * Background reconciliation of cache states. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the row context menu. onCreateTrackMenu adds each sound or share entry
     * only when its flag is set, and onContextItemSelected checks the same flag again before
     * acting. With the initial values only the share entry and the share menu item appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's looper. Runnables posted here run on the main thread after the current
     * call returns, which onPrepareDialog and startShoutCastTrackInfoParser use to change dialogs
     * outside dialog preparation.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * Recorded in onCreate from the default display. It stays -1 when no display was found.
     */
    private int displayRotation = -1;

    /**
     * -1 until onCreate resolves it.
     */
    protected int themeRes = -1;

    /**
     * Re-read from PodcastPreferences on every onStart, so a change made elsewhere applies the
     * next time the screen becomes visible.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance, and PlaylistManagerReceiver for a newly loaded one, so a reference to an earlier
     * instance can go out of date.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily by setTrackTitle, setTimeText and updatePlayButtons when their field
     * is null. onStop nulls trackTitleView and seekBar, so they are looked up again on the next
     * update.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 in either pending field means no ringtone/notification/alarm request is waiting for a
     * permission.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate. The Stopped handlers compare it with the no_track placeholder to decide whether
     * stopping blanks the title.
     */
    private String statusText;
    /**
     * Background color of the controls, set by onToolbarSwatchReady when it receives a swatch
     * color.
     */
    private int swatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist that Radio87558_PlaylistManager must
     * expand. It decides whether onCreate asks the manager or builds the playlist directly,
     * whether onStop saves through the manager, and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch not opened from the notification. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a service consumes it, so
     * track 0 is started at most once per launch and only if the service is idle for this
     * playlist.
     */
    private boolean autoPlayOnStart;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager. onStart registers when the field is null and onStop unregisters and nulls
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed.
     * needsRefresh decides whether onCreateOptionsMenu keeps that item at all. refreshMenuItem is
     * the item, or null when it was removed or not yet created.
     */
    private boolean refreshSpinning;
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;

    /**
     * Track info dialog state. It is saved and restored in the instance state so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Values shown in the track info dialog. Empty or null sections are hidden by onPrepareDialog.
     * trackInfoScrollY is the description's scroll offset, restored when the dialog is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), and onPrepareDialog reads it to choose the lookup. It
     * is cleared when the lookup finishes, fails, is cancelled from the progress dialog, or the
     * activity is destroyed. While set, onSaveInstanceState stores it so onCreate can tell a
     * lookup was in flight.
     */
    AudioItem pendingItem;
    /**
     * The lookup started by onPrepareDialog. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again on the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Declared volatile so a write from any thread, such as a stream-info listener's onError, is
     * seen by the main thread in isNewUrl and onSaveInstanceState. It is restored in onCreate, so
     * it outlives recreation.
     */
    volatile String lastBadHtml;

    /**
     * The initial values are replaced by applyToolbarColors when a color is passed in or a toolbar
     * theme resolves. toolbarColor tints the play, pause and stop buttons and colors the title and
     * time text. toolbarAccent copies it unless the theme supplies an accent.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccent = -536870913;

    /**
     * On connect, the service's playlist is adopted when it matches this one, or the service is
     * given this playlist when it has none. Then any pending autoplay request is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get() may yield null, so every later use checks audioService rather than
            // serviceBound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is known, before the
            // playlists are reconciled.
            updatePlaybackUi();
            // If the service is already paused on this playlist when the screen binds, the time
            // starts blinking again, as a fresh Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means index and playback state changed by
                    // the service show up directly in this list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3; // radio player type
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance too. Otherwise the rows
                        // would keep drawing the discarded copy, and index changes made by the
                        // service would not show.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service's playlist is replaced only when it is null or empty. A
                    // different non-empty playlist in the service is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // radio player type
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins. The return keeps
                // autoPlayOnStart from also starting track 0, and both requests are consumed so a
                // reconnect won't replay them.
                boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist. For example, a service paused at track 4 of this same playlist keeps
                // its place instead of jumping to the requested track, while the request is still
                // consumed.
                boolean canPlay = audioService.isStopped() ||
                        audioService.isPaused() && !found;
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference, and
            // serviceBindRequested keeps its value until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio87558_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeText has found the time view, so a tick before the
            // controls exist is harmless.
            if (currentTimeView != null) {
                // The current state is applied before it flips. With blinkVisible initially false,
                // the first tick hides the time and the second shows it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling tick that copies the service position into the seek bar, when there is
     * one, and into the time text. updatePlaybackUi posts it, and onStop removes it from the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is set to it anyway and the
                    // time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater re-posts itself once a second only while playing, so pausing or
                    // stopping ends the chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio87558.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the next tick is posted on
                // the time view instead of the bar.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio87558.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The framework calls this before each showing of a managed dialog, not just the first, so the
     * track info dialog always reflects the current fields and each showing of the progress dialog
     * starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // DIALOG_TRACK_INFO is filled from the trackInfo* fields each time it is shown.
        // DIALOG_GETTING_TRACK_INFO starts the fetch that later fills those fields.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Does nothing unless the dialog was opened through the track info flow and
                // onCreateDialog has already inflated its view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title text rather than a
                        // blank header line.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Setup artist heading, line and data
                    View view;
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together when its
                    // value is null or empty, so no bare headings appear.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Setup album heading, line and data
                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Setup year heading, line and data
                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Setup Shoutcast heading, line and data
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Within this class trackInfoShoutcast gets non-empty text only from
                    // startShoutCastTrackInfoParser and from the saved instance state, so for
                    // non-stream items this section normally stays hidden.
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Setup description heading, line and data
                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll view wraps the description section, so the saved offset
                            // is restored only when there is a description to show.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted because the content is not laid out yet
                                // during prepare. It restores the offset kept by
                                // onSaveInstanceState, or 0 for a fresh lookup.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Read once into a local, so the listener or fallback created below captures this
                // item even if pendingItem changes before the lookup ends.
                final AudioItem item = pendingItem;
                // Nothing to fetch. The removal and its toast are posted so they run after this
                // prepare call has returned rather than during it.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio87558TrackInfoError(this));
                    }
                    break;
                }
                // Live streams are looked up by URL with StreamInfoTask. Other items go to
                // AssetInfoTask when they are bundled assets and to MetadataTask otherwise. Each
                // task reports to a listener that was given this item.
                if (item.type.isLiveStream()) {
                    // Stream info is fetched only for a URL different from lastBadHtml.
                    // Otherwise the dialog shows the item's title and description alone.
                    if (isNewUrl(item.uri)) {
                        // Stays set while the task runs, so onSaveInstanceState records that a
                        // lookup is in flight.
                        pendingItem = item;
                        StreamInfoTask.ItemListener callback =
                                new Radio87558StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // this task.
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Passing the shared empty StreamInfo makes the parser show the item's
                        // title and description with no Shoutcast section and without a network
                        // lookup.
                        startShoutCastTrackInfoParser(item, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    pendingItem = item;
                    // Shared by both non-stream paths. It fills the dialog fields when the asset
                    // or metadata task reports.
                    TrackInfoCallback callback =
                            new Radio87558TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            // Without a playlist the default folder is used, so an asset can still
                            // be opened before the playlist has loaded.
                            String audioFolder = playlist != null ? playlist.folder
                                    : "Radio87558/radio_playlist_444400_278432_87558";
                            // Assets sit under the playlist's audio folder when one is set, e.g.
                            // folder "radio" and url "a.mp3" open "radio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. That leads to the fallback below rather than to the
                            // error toast.
                            AssetFileDescriptor fileDesc =
                                    getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fileDesc});
                        } catch (IOException e) {
                            // On failure the info dialog still opens, with only the item's title
                            // and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio87558TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Any other item is handed to MetadataTask by its uri string.
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Closes the progress dialog and opens the info dialog on the main thread. A null info or the
     * shared empty StreamInfo yields the item title only.
     */
    void startShoutCastTrackInfoParser(final AudioItem item, final StreamInfo info) {
        // Cleared at once, before the posted Runnable runs. A cancel of the progress dialog in
        // that gap finds no task, does nothing, and leaves the dialog for the Runnable to remove.
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The comparison uses ==, so an info object counts as empty only when it is
                    // the very object emptyStreamInfo() returns, not merely one with empty values.
                    if (info == null || info == StreamInfo.emptyStreamInfo()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // The platform line separator both sets the song title apart from the
                        // station title and separates the status lines built below.
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A station "S" playing song "T" gives "S", a blank line, then "T".
                            trackInfoTitle = item.title + lineSep +
                                    lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status counts as online.
                        builder.append(info.online != 0 ? getString(R.string.metadata_status_online)
                                     : getString(R.string.metadata_status_offline));
                        builder.append(lineSep);
                        // metadata_current_listeners takes two arguments, current then unique
                        // listeners, and each later resource takes one value. For example, an
                        // online station with 12 current and 9 unique listeners, peak 40, maximum
                        // 100 and bitrate 128 gives five lines in that order, each worded by its
                        // string resource.
                        builder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(lineSep);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = builder.toString();
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year. These are cleared so values from an
                    // earlier lookup don't show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields just written.
                    // They must all be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL never counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * CacheSyncTask calls this from its background thread, so it reads audioCacheService there as
     * well.
     */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Prefers the activity's playlist, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private ShuffleMode getShuffleModeValue() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A named preferences file, separate from the activity-private preferences that hold the list
     * position in savePlaybackState.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Both playlist objects are updated because the service may hold a different instance. The
     * mode is stored by enum name under PLAYLIST_MODE; commit() writes synchronously.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode from the menu saves it without a toast.
        // The shuffle button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode, stored by enum name under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
        // by writing the service's playlist field directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * maxAge is in milliseconds and is passed through to the playlist manager with the file name.
     */
    private void loadPlaylist(long maxAge) {

        // The request goes to Radio87558_PlaylistManager as a started service.
        // PlaylistManagerReceiver handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
        // the second of which triggers reloadPlaylist.
        Intent i = new Intent(
                "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.LOAD",
                null, this, Radio87558_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio87558_playlist.json");
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the track info and refresh state, decides whether
     * this launch may autoplay, and either asks the playlist manager for the playlist or builds it
     * directly. The services are bound later in onStart, so audioService is still unknown here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87558_activity_title);

        // The stub is replaced by the radio_controls layout. If inflation returns nothing, the
        // stub is hidden so no empty area remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }

        }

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

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1. share texts use it later to look up the app name.
        if (themeRes == -1) {
            themeRes = AppInfo.getAppNameResId(this);
        }

        // Set when a lookup was in flight at save time. Together with showingTrackInfo it picks
        // the playlist max age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, or the value
            // silently falls back to its default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                // Puts back the title text seen before recreation, before any service state
                // arrives.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra applies only on a fresh launch. A recreated activity sets
            // -1, so a rotation never replays the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch. Recreation from saved state (e.g. rotation) and opening
        // from the notification must not restart playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is busy, loading is left to it. Only a fresh start recomputes the
        // expandable flag, and the spinner is restored if an expansion is running.
        if (!Radio87558_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio87558_track_types,
                            R.array.Radio87558_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge;
                if (showingTrackInfo || gettingTrackInfo) {
                    // 0 is passed instead of the one-day age while a track info dialog is shown or
                    // being fetched.
                    maxAge = 0;
                } else {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays without a
                // manager round trip.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                // The same folder, source, modes and id are set in reloadPlaylist, so the direct
                // and the expanded paths build equivalent playlists.
                playlistBuilder.folder = "Radio87558/radio_playlist_444400_278432_87558";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Radio87558_track_files, R.array.Radio87558_track_titles,
                        R.array.Radio87558_track_descriptions, R.array.Radio87558_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeValue();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                // The class name serves as the playlist id, and the download-and-play intent also
                // sends it as PLAYLIST_ID.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // No service is bound yet on a first start, so this only fills the list and
                // scrolls. Autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio87558_track_types,
                                R.array.Radio87558_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio87558_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make sure we're changing the volume of media playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only saved when a lookup is in flight. A non-null value on restore marks
        // gettingTrackInfo in onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Every key written here is read back in onCreate. Renaming one side loses that value on
        // recreation without any error.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view at save time because it is not
                // tracked while the dialog is open.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The fields are saved even when no dialog is showing, so the values from the last lookup
        // survive recreation.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The framework calls this once per id and caches the result until removeDialog. Removing
     * DIALOG_GETTING_TRACK_INFO after each lookup therefore gives a fresh progress dialog and a
     * fresh cancel listener next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
                // It is replaced whenever the dialog is created again.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog by button or by cancel clears showingTrackInfo.
                            // onPrepareDialog then stops filling it, and onSaveInstanceState stops
                            // saving its scroll offset.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the lookup reports no progress. Cancelling it with back is
                // handled below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only acts while a fetch is in flight. The task is cancelled and the
                        // pending item dropped so a late result cannot reopen the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the item is pinned to the action bar with its own icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needsRefresh is set. A spinner requested before the
        // menu existed is started now.
        if (needsRefresh) {
            // Kept so startRefreshSpinner and stopRefreshSpinner can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The shuffle items leave handled false and fall through to super. The repeat items
            // report handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This screen always answers with the no_current_track message and does not scroll
                // the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URL, then the
                // playlist's current item, then the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        // For example, now-playing text "Station A" with a shareable current item
                        // gives the listening_to text for "Station A", then a space and the item's
                        // URI.
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }
                if (shareText.length() == 0) {
                    // Used when neither the service nor the playlist gave any text, so the share
                    // intent is never sent empty.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            // The stop intent goes to the service class that is actually bound, using the action
            // name the service reports.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are written first, so they are kept while
                // the manager rebuilds the playlist.
                savePlaybackState();
                reloadPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                // Refresh, download-and-play, row play and the play button all log under the
                // "Radio" category with this screen's name as the label.
                Analytics.logEvent("Radio", "Refresh", "Radio87558");
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist position and the group id the action, as set in
        // onCreateTrackMenu. An id of -1 is passed to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        boolean modifiedCache = false;
        Intent i;
        switch (groupId) {
            // Track info
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose the lookup. If it is null there, the error toast is posted
                        // instead.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone
            case 1:
                if (ringtoneEnabled) {
                    // Without system-settings write access the user is sent through the settings
                    // screen first. The sound type and position wait in the pending fields until
                    // they return.
                    if (canWriteSettings()) {
                        // The sound-type code travels unchanged through both paths. It is the
                        // permission request code on one, and it is kept in pendingRequestCode
                        // across the settings screen on the other.
                        requestRingtonePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            // Share
            case 4:
                if (shareTrackEnabled) {
                    // i stays null on both error branches, so nothing is started after their
                    // toast.
                    i = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to, AppInfo.getAppName(this, themeRes));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each download-and-play request gets its own request code. A
                        // PendingIntent built with flags 0 whose intent matches an earlier one
                        // (extras don't count) and has the same request code comes back as that
                        // earlier instance with its old extras. A shared code could then autoplay
                        // a stale track index or playlist.
                        int requestCode = IdGenerator.next();
                        final Playlist mediaPlaylist = playlist;
                        String title = audioItem.title;
                        i = new Intent(
                                "net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                this, AudioService.class);
                        // TRACK_INDEX is the chosen row and PLAYER_TYPE is 3, as in every other
                        // request this class sends to AudioService.
                        i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (mediaPlaylist != null) {
                            i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                    mediaPlaylist.id);
                        }
                        i.putExtra(
                                "net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87558_PlaylistManager.getActionPrefix());
                        // The title extra is added only when non-empty.
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }

                        // A PendingIntent for the manager's load intent travels in
                        // PLAYLIST_LOAD_INTENT. It gets its own fresh request code for the same
                        // reason as the autoplay intent.
                        Intent reloadIntent = Radio87558_PlaylistManager.createLoadIntent(
                                this, "Radio87558_playlist.json");
                        PendingIntent reloadPlaylistIntent =
                                PendingIntent.getService(this,
                                        IdGenerator.next(), reloadIntent, 0);
                        i.putExtra(
                                "net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                reloadPlaylistIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, i, 0);
                        // With no PendingIntent, a toast is shown and no download starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes to it as an intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            i = new Intent(
                                    "net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                            i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(i);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87558");
                    }
                }
                break;

            // Download
            case 12:
                // Uses the same eligibility test as download-and-play: items that are not
                // downloadable, and live streams, are ignored silently.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            i = new Intent(
                                    "net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);
                            i.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service. Unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play
            case 14:
            // Groups 14 and 15 both play the row, and playTrack moves the playlist's current index
            // to it first.
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87558");
                break;

            // Pause
            case 16:
                // Pause and stop act only when the row is the current track of this playlist in
                // the service.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3; // radio player type
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3; // radio player type
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Stop and reset cache progress
            case 18:
                if (audioService != null && playlist != null) {
                    // For the current track the player is stopped before progress resets. For any
                    // other row only the stored progress resets. Either way the list is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3; // radio player type
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // Progress is reset by the row's URI, read from the playlist rather
                            // than from the item.
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        modifiedCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        modifiedCache = true;
                    }
                    if (modifiedCache) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete cached file
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            i = new Intent(
                                    "net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;

            // Unknown groups go to super. Every handled group returns true, even when its action
            // did nothing.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bindService between the request and
        // onServiceConnected. Both flags are reset in onStop after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i;
            // The START action with player type 3 is used here only to bind. BIND_AUTO_CREATE
            // creates the service if it is not running.
            i = new Intent(
                    "net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null and are nulled again in onStop,
        // so registration and unregistration stay paired across start/stop cycles.
        if (audioServiceReceiver == null) {
            // These are local broadcasts, so only senders in this process reach the receiver. It
            // handles state, position, now-playing text, track and error notices.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction(
                    "net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports success or failure under these two actions.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Covers every outcome the playlist manager reports: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is known. onServiceConnected repeats this update once the
        // binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records the list position and, when there is a playlist, its playback state and current
     * index in the activity-private preferences. It is called from onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Save list index and playback state
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            int index;
            // NO_POSITION (no row fully visible) is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                index = 0;
            } else {
                index = firstVisiblePosition;
            }

            // Activity-private preferences. listIndex is read back in refreshList.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The state is stored by its enum name, such as "Paused", next to the
                        // current index, which may be -1 when nothing is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Cleared on every pause. It becomes true again only when the activity hands over a
        // non-configuration instance.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: EXPANDED reloads, SAVED loads with a
        // one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Radio87558_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts as this one. The
     * broadcast receiver, prev and next, the play buttons and updatePlaybackUi all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. resultCode is not consulted; access is
        // re-checked directly and the stored request is replayed or dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    // Replays the stored request. requestRingtonePermission may still ask for
                    // storage permission before any sound is set.
                    requestRingtonePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 WRITE_SETTINGS is granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // hides or refuses the ringtone option.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and then asks the user to open the app's write-settings screen. Only the
     * positive button keeps the pending values, which onActivityResult replays or drops after the
     * user returns.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener () {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                });
    }

    /**
     * Sets the sound at once when storage permission is held. Otherwise it asks for the
     * permission, first explaining why when the system says a rationale should be shown, and
     * leaves the request pending for onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the sound-type code here,
                                        // so the result comes back with the same code from 1 to 3.
                                        ActivityCompat.requestPermissions(
                                                Radio87558.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener () {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }

                        });
            } else {
                // The sound-type code (1-3) doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound was asked for.
                ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (requestCode) {

                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so the pending fields go back to -1 and a later settings
            // return cannot replay it.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1 to 3 are the sound types sent by requestRingtonePermission. An empty result array,
     * which the system delivers when the request is interrupted, or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Uses pendingPosition stored by requestRingtonePermission. The pending fields
                    // are cleared below for every result, including codes handed to super.
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * refreshSpinning ends up true only when a spinner is wanted but the menu item does not exist
     * yet. That flag is also what onSaveInstanceState stores.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. A
     * PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, later stops the spinner
     * started here.
     */
    private void reloadPlaylist() {

        Intent i = new Intent(
                "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87558_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.folder = "Radio87558/radio_playlist_444400_278432_87558";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeValue();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // The playlist is handed over through the manager's static pending slot before the service
        // starts. The resource-array extras tell it what to expand.
        Radio87558_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87558_track_files);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87558_track_titles);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87558_track_descriptions);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87558_track_types);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio87558_playlist.json");

        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Started after the request, so the spinner shows for as long as the manager works.
        startRefreshSpinner();
    }

    /**
     * Releases everything onStart acquired: the player and cache bindings, the three receivers and
     * the progress updater, and cancels any cache sync task.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves on stop unless a save is already running.
        if (playlistExpandable &&
                !Radio87558_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player binding and its requested flag are released together, so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            // Stops the once-a-second chain, which would otherwise keep posting while the screen
            // is not visible.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Clearing trackTitleView also tells the next updatePlaybackUi to re-read the now-playing
        // text. That method only sets the title when this reference is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata fetch keeps its callback from posting dialogs to a finished
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    private void savePlaylist() {
        Intent i = new Intent(
                "net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.action.SAVE",
                null, this,
                Radio87558_PlaylistManager.class);
        i.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio87558_playlist.json");
        // The playlist to save is passed through the static pending slot, not the intent.
        Radio87558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, and serves any
     * pending autoplay request if the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later loads only swap its playlist.
        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio87558);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0 when no index has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls to the index written by savePlaybackState. For example, a saved 7 brings
                // row 7 into view.
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Mirrors the autoplay logic in onServiceConnected. Whichever of the two first runs
            // with both a playlist and a service consumes the request.
            if (autoPlayTrack >= 0) {
                boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !found). A stopped service always
                // autoplays, a paused one only when it was paused on another playlist, and a
                // playing service is never interrupted.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !found) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !found) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one, keeping its current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index reconciliation happens only when the service holds something other than
                // this activity's last playlist. If it still matches, the new playlist keeps its
                // own index but still takes the playback state.
                if (servicePlaylist != playlist) {
                    // If the service is playing an unrelated playlist, it is left alone entirely.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item actually
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by URL.
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem =
                                audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            // For example, if the service still reports index 3 but item 3 is no
                            // longer what it plays, and the playing item sits at index 5 of the
                            // new list, index 5 becomes current.
                            serviceTrackIndex =
                                    newPlaylist.indexOf(nowPlayingItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex =
                                        newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The reloaded playlist takes the service's playing, paused or stopped state, so
                // the rows drawn next match the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which hands it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3; // radio player type
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's index is set even when playback cannot start. The service is called
            // only when the adapter has an item at that index and the service is known.
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, which shows the same playlist. Without an adapter
        // or an item at that index nothing is sent.
        PlaylistAdapter audioAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioAdapter != null) {
            audioItem = audioAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // The service always receives this activity's playlist before the play intent, so
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3; // radio player type
            audioService.setAutoPlay(false);
            Intent i = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(i);

            // Nulled for the same reason as in onStop: the following updatePlaybackUi, or the one
            // run from onServiceConnected, then writes the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the connection was lost, the play intent is also used to bind again.
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing when the service is absent or playing another playlist. The progress
        // updater is scheduled only while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first leaves a single pending tick, so repeated calls never start
                    // parallel update chains.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands this playlist to the service even if it was playing
                    // another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // radio player type
                    Intent i = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The service plays the playlist's current index, or 0 when there is no
                    // playlist.
                    i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87558");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Prev/next go to the service only when it plays this playlist. Otherwise just the
                // local selection moves, without playback.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast. The menu
                // items set a mode without a message.
                if (getShuffleModeValue() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist it starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Play and pause are mutually exclusive. Pause shows only while the service is playing
        // this playlist.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        // Buttons are looked up again if they were not found when onCreate ran.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. Dismissing
     * with back goes to the cancel listener, so every way out is handled.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused so a new message replaces the one showing instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for type 1 only. Each failure shows a toast and stops.
     */
    private void setRingtone(int position, int ringtoneType) {
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist mediaPlaylist = playlist;
        if (mediaPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (mediaPlaylist.isValidIndex(position)) {
            audioItem = mediaPlaylist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder for locating the file, and the
        // RingtoneManager type. SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
        // broadcasts.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
        i.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", mediaPlaylist.folder);
        i.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * Names the sound in error toasts. For example, TYPE_ALARM gives the alarm_sound text.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int textId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            default:
                // Only the ringtone type codes 1, 2 and 4 are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Title "T" with artist "A" and album "B" gives "T (A, B)". With only year "Y" it gives "T
     * (Y)". A shareable URL is appended after a space.
     */
    private String describeItem(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                String extra = "";
                // Present parts are joined with ", " in artist, album, year order and empty ones
                // are skipped. For example, album "B" with year "Y" gives " (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    extra = " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                }
                String urlSuffix = "";
                if (audioItem.isShareable()) {
                    urlSuffix = " " + audioItem.uri;
                }
                msg = title + extra + urlSuffix;
            } else {
                // Without a title the URL is used alone. With neither, the empty text is still
                // wrapped in the listening_to string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored across recreation.
     */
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
     * The time view is looked up on first use and reused afterwards. The blink timer and progress
     * updater rely on this field being set.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void applyToolbarColors(int toolbarColor) {
        // -1 means derive the color from the toolbar theme. If that attribute is 0, the previous
        // color stays.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        // The accent defaults to the toolbar color when there is no toolbar theme.
        this.toolbarAccent = this.toolbarColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccent = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which recolors the icon while
        // keeping its shape.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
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
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonsColor) {
        // -1 means no swatch color, so the controls' background is left as is.
        if (titleColor != -1) {
            swatchColor = titleColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // buttonsColor may be -1, in which case the toolbar theme decides the color.
        applyToolbarColors(buttonsColor);
    }

    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another player screen never drives this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateString = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.extra.STATE");
                int playerType = intent.getIntExtra(
                        "net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so the STATE extra must be an
                // exact PlaybackState name.
                AudioService.PlaybackState audioState =
                        AudioService.PlaybackState.valueOf(audioStateString);

                switch (audioState) {

                    // Preparing already shows the pause button and stops the blink, so the time
                    // stays visible and reads 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;


                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink. Preparing, Playing and Stopped stop it and force
                    // the time visible, so it never stays hidden.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopping blanks the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            String title = "";
                            setTrackTitle(title);
                        }
                        break;
                }

                // Rows are redrawn after every state change so per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0, so the time then reads as the
                    // start of the track.
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. While stopped, a non-empty text is
                // blanked, matching the Stopped branch of STATE_CHANGED.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text, and statusText keeps it for
                // recreation.
                String msg = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Handles the playlist manager's results. The new playlist is read from the manager's static
     * slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forceLoad must be computed before playlist is replaced. It compares the
                // service's playlist with the previous one; moved below the assignment it would
                // compare against the new one.
                boolean forceLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF for every loaded playlist. Shuffle keeps the mode read
                // here, before the swap, from the previous playlist.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleModeValue();
                Playlist newPlaylist =
                        Radio87558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the service's current index and state with the new playlist
                    // before the list is redrawn.
                    updateServicePlaylist(playlist);

                    refreshList();
                    // A freshly loaded playlist is written back through the manager. The expanded
                    // branch below does not save here.
                    savePlaylist();

                    // When the service had no playlist, or had the previous one, it is switched to
                    // the new instance even if updateServicePlaylist returned early.
                    if (forceLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; // radio player type
                    }

                    // Refreshes title, time and buttons against the new instance now that the
                    // service may hold it.
                    updatePlaybackUi();

                    // As in onServiceConnected, a service paused on this playlist makes the time
                    // blink again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist by expansion.
                reloadPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without saving and without the UI refresh or
                // blink. The spinner stops whether or not a playlist arrived.
                boolean forceLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleModeValue();
                Playlist newPlaylist =
                        Radio87558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    if (forceLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; // radio player type
                    }
                }

                stopRefreshSpinner();
            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio87558.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a non-null STATUS extra is examined. Without one the error is ignored.
                String playlistStatusString =
                        intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // Same valueOf rule: the STATUS extra must be an exact PlaylistStatus name.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(
                                    playlistStatusString);
                    switch (playlistStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion stops the refresh spinner
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Reconciles the cache service's item states with files on disk and the current playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(). doInBackground reads the activity's fields from a
         * background thread.
         */
        Radio87558 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download availability are read once per run and applied to every
                // item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and the playingThis checks keep any row from being treated as
                    // current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The cached flag is dropped when storage is unavailable or the
                                // file has gone.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item gets the flag when its file is
                                    // present and drops back to NONE otherwise. Either way the
                                    // list counts as changed.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while downloading is allowed, and
                                // never for live streams or non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the item this playlist is currently playing.
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state mirrors the service. A stopped service
                            // leaves the stored state unchanged.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and stored playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boxed result is read by onPostExecute, which runs on the main thread where the
            // adapter may be touched.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio87558");
        }
    }


    /**
     * Each entry's group id selects the action (6 info, 1 to 3 sounds, 4 share) and its item id is
     * the row, so all entries carry the same position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // Every entry uses order 0, so they appear in the order they are added.
        final int ORDER_BY_POSITION = 0;
        AudioItem audioItem;
        // An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);

            // Header title
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item to look up.
                menu.add(6, position,
                        ORDER_BY_POSITION,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu items
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position,
                        ORDER_BY_POSITION,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position,
                        ORDER_BY_POSITION,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position,
                        ORDER_BY_POSITION,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackEnabled) {
                menu.add(4, position,
                        ORDER_BY_POSITION,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
