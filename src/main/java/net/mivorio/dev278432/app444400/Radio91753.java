/*
 * Runs a radio screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by the Radio91753_PlaylistManager service,
 * which answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop undoes each step in turn. Track details come
 * from showDialog(3), whose prepare step starts a background task that ends in showTrackInfo and
 * dialog 2. Ringtone, notification and alarm actions pass through the write-settings and storage
 * permission requests, carried by pendingRequestCode and pendingTrackIndex, before reaching
 * setRingtone.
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
 * Audio activity. Uses AudioService for playback.
 *
 */
public class Radio91753 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Passed to AppInfo.getAppName when share text needs a fallback; onCreate fills it from
     * AppInfo.getAppNameResId.
     */
    int themeColor = -1;
    /**
     * Set in onCreate, before onStart uses it to register the three receivers; onStop unregisters
     * them through the same instance.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered:
     * onStart creates one only when the field is null, and onStop unregisters it and sets it back
     * to null, so a repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm (the same numbers as the context menu
     * groups), or -1 when nothing is pending. It lasts through the trip to the system
     * write-settings screen so onActivityResult can resume the request.
     */
    private int pendingRequestCode = -1;
    /**
     * This holds the playlist position of the chosen track. onContextItemSelected passes the
     * position as the second argument of the request methods, and the permission callbacks hand
     * this value to setRingtone as the index. -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Only a starting value; onStart replaces it with the stored choice from
     * PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stays null until onCreate builds it from resources or the playlist manager broadcasts a
     * result. It is replaced by the manager's playlist after PLAYLIST_LOADED or PLAYLIST_EXPANDED,
     * and by the service's own object when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Used both to save the first fully visible row in saveListState and to scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    private TrackInfoLoader pendingCacheLoad;
    /**
     * One Toast is reused so that each showToast call replaces the text on screen instead of
     * queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Both colours start at this value and are overwritten by applyThemeColors, which onCreate
     * calls at its end and onToolbarSwatchReady calls again.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configChanging;
    /**
     * True after a fresh launch that did not come from the playback notification. The first
     * refreshPlaylistView or service connection that has both a playlist and the service then
     * tries to play track 0, and clears the flag whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch only, -1 otherwise. When
     * it is 0 or more it wins over autoPlayPending and is consumed the same way.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is open; it is saved across restarts so the recreated dialog is filled
     * again in onPrepareDialog, and both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Holds the last live-stream uri whose info page was missing or had bad HTML, so isNewHtml
     * refuses it and the stream info request is not repeated for it. Being volatile, a write from
     * the listener's onError is seen by any thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * These strings feed dialog 2, and onPrepareDialog hides each section whose string is null or
     * empty. showTrackInfo sets artist, album and year to empty, so those sections stay hidden
     * after a stream or failed lookup. All of them are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView when the state is saved and
     * applied again when the dialog is prepared; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is set before showDialog(3), saved as a
     * Parcelable so a recreated activity fetches again, and set back to null once the result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Records a request to show the refresh spinner made while no refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist is loaded and expanded by the playlist manager instead of being built
     * from resource arrays; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefresh;
    /**
     * Inflated once by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * find the dialog's text views and ScrollView.
     */
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop so a pass over the cache does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * startRefreshAnimation and stopRefreshAnimation act on it only when it is set.
     */
    private MenuItem refreshItem;

    /**
     * Each of these flags controls both adding a context menu entry in onCreateTrackMenu and
     * acting on it in onContextItemSelected; the ringtone entry also needs hasTelephony to be
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;

    /**
     * The text last given to setTrackTitleText. It is saved and restored with the instance state
     * and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Flipped on every tick of timeBlinker, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Set from the default display's rotation in onCreate; -1 means no display was found.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread even when called from a background callback.
     */
    private final Handler handler = new Handler();

    /**
     * Reference taken from the binder in playerConnection; onStop unbinds but keeps it, and only
     * onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Reference taken from the binder in cacheConnection; context menu actions fall back to
     * intents sent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Builds the share line for one item. A title is followed by the non-empty parts of artist,
     * album and year in parentheses, then by the uri when the item is shareable; without a title
     * the uri alone is used. For example title "Song", artist "A", year "1999" and no album gives
     * "Song (A, 1999)". The result is always wrapped in the listening_to string, so a null item
     * still returns that string with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The uri is appended only when isShareable is true. The no-title branch below uses
                // the uri without that check.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fills in the track info for the item and shows the track info dialog on the UI thread.
     *
     * @param item The track we got the metadata for.
     * @param streamInfo Result.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // Cleared first, so onSaveInstanceState no longer saves the finished item and the progress
        // dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem forItem = item;
            final StreamInfo info = streamInfo;
            // The caller may be a background task callback, so all dialog and field changes are
            // posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // result dialog is shown.
                    removeDialog(3);

                    String moreInfo = "";
                    // With no info, or the shared empty StreamInfo, only the item's own title is
                    // shown and the shoutcast section stays hidden.
                    if (info == null || info == StreamInfo.emptyStreamInfo()) {
                        trackTitle = forItem.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackTitle = forItem.title;
                        if (info.getSongTitle().length() > 0) {
                            // The song title follows the item title after a blank line, for
                            // example "Station" then two line separators then "Now playing song".
                            trackTitle += newline + newline + info.getSongTitle();
                        }

                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines in order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        moreInfo = status
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackShoutcast = moreInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = forItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above to fill dialog 2.
                    showDialog(2);

                    isNewHtml(forItem.uri);
                }
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onToolbarSwatchReady(int swatchColor, int menuIconColor) {
        // -1 means no swatch colour; any other value is kept and painted on the music controls
        // bar.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        // The menu icon colour is passed on; -1 makes applyThemeColors resolve the colour from the
        // toolbar theme instead.
        applyThemeColors(menuIconColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91753_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91753_activity_title);

        // The controls layout is swapped into the stub at runtime; with the inflated id set to
        // NO_ID the inflated views keep the ids from radio_controls, which the lookups below and
        // applyThemeColors rely on.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
        // inflated layout.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // it can skip a full layout on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name's resource id was not read yet; the app default is used.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // True when a track info fetch was running at save time; the playlist is then loaded with
        // a maximum age of 0 so it is read fresh.
        boolean gettingTrackInfo = false;
        // Restores the values written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the status line back on screen right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh start, so a rotation does not replay the requested
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is not for when rotating the device or if started from the play controls notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist is either requested from the
        // manager or built here at once from the four resource arrays.
        if (!Radio91753_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91753_track_types, R.array.Radio91753_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The argument is the maximum age in milliseconds: 0 when track info is shown or
                // pending, otherwise 1000 * 60 * 60 * 24 = 86,400,000, one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder and the id set below must match those used in expandPlaylist, so both
                // paths produce the same playlist identity.
                builder.folder = "Radio91753/radio_playlist_444400_278432_91753";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio91753_track_files,
                        R.array.Radio91753_track_titles,
                        R.array.Radio91753_track_descriptions,
                        R.array.Radio91753_track_types);
                // The resource playlist gets source AUTOMATIC, the current shuffle mode, repeat
                // OFF and this class's name as its id.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter and may start auto-play if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist; only a fresh start
            // recomputes the expandable flag, and the spinner is shown while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio91753_track_types, R.array.Radio91753_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio91753_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Inflated without a parent because it becomes the dialog's content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Set the cancel callback called if the user pressed the cancel key.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the running task and removes the
                    // dialog, so no result dialog follows.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Case 2 refreshes dialog 2 from the track* fields every time it is shown. Case 3 starts the
     * fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not meant to be open or its view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    // For artist, album, year, shoutcast and description in turn, the heading, the
                    // divider line and the text are shown together when the string is non-empty
                    // and all set to GONE otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the ScrollView has laid
                                // out the new description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;

            // Chooses how to fetch details: a live stream whose uri is not marked bad uses
            // StreamInfoTask; a marked live stream gets the title-only dialog at once; an asset
            // uses AssetInfoTask on its file descriptor; any other item uses MetadataTask on its
            // uri.
            case 3: {
                final AudioItem selectedItem = pendingTrackItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        if (isNewHtml(selectedItem.uri)) {
                            pendingTrackItem = selectedItem;
                            StreamInfoTask.ItemListener streamListener = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Only a missing page or bad HTML marks the uri as bad.
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
                                        // Recording the uri makes isNewHtml return false for it,
                                        // so the next request for the same stream goes straight to
                                        // the title-only dialog.
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(selectedItem, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{selectedItem.uri});
                            break;
                        }
                        // The stream's info page failed before, so no request is made and only the
                        // title is shown.
                        showTrackInfo(selectedItem, StreamInfo.emptyStreamInfo());
                        break;
                    }
                    pendingTrackItem = selectedItem;
                    // The tags reach the dialog through Radio91753TrackInfoListener.
                    TrackInfoCallback fileListener = new Radio91753TrackInfoListener(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = selectedItem.uri;
                            // Asset paths are relative to the playlist folder. Folder
                            // "Radio91753/radio_playlist_444400_278432_91753" and uri "a.mp3" open
                            // "Radio91753/radio_playlist_444400_278432_91753/a.mp3"; a null or
                            // empty folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio91753/radio_playlist_444400_278432_91753";
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(selectedItem, StreamInfo.emptyStreamInfo());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    MetadataTask fileTask = new MetadataTask(fileListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{selectedItem.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current index each time the activity
        // leaves the foreground.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the superclass retains its instance.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending item lets onCreate restart the fetch after the activity is recreated.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh the refresh item is removed and refreshItem cleared; otherwise the
        // item is kept, and a spin requested earlier starts now that it exists.
        if (!needRefresh) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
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
        // Items handled here return true; anything else goes to the superclass. The shuffle items
        // leave handled false, so they also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                // The list position is saved before the playlist is rebuilt by the manager.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91753");
                handled = true;
                break;

            case R.id.share:
                String toShare = "";
                // Share text is taken from the service's now-playing text when it has a track,
                // skipping the no_track text, with the uri added for shareable items; otherwise
                // from the activity playlist's current item; the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (toShare.length() > 0) {
                                toShare += " ";
                            }
                            toShare += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toShare = getNowPlayingText(playlist.getCurrentItem());
                }
                if (toShare.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, themeColor);
                    toShare = getString(R.string.listening_to, appTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping is requested with an intent carrying the service's stop action, not
                    // by a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The builder uses the same folder, id and modes as the resource playlist built in onCreate.
     * The extras name the resource arrays to expand from, the file name, and that the result is
     * saved afterwards.
     */
    private void expandPlaylist() {
        // The intent names the EXPAND action and targets the playlist manager service.
        Intent rIntent = new Intent("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91753_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio91753/radio_playlist_444400_278432_91753";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The built playlist is stored with setLastPlaylist before the intent is sent; after
        // PLAYLIST_EXPANDED the receiver takes the playlist from getLastPlaylist.
        Radio91753_PlaylistManager.setLastPlaylist(builder.build());

        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91753_track_files);
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91753_track_titles);
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91753_track_descriptions);
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91753_track_types);
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91753_playlist.json");
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(rIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the result is true; from
     * M on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasIt = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasIt = false;
        }

        return hasIt;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the stored code and position go
     * on to the storage permission step; otherwise both are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; setRingtone runs only when the
        // first permission in the result was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // This runs after setRingtone, because setRingtone reads pendingTrackIndex through its
        // argument. Pending values are cleared after every outcome, including codes passed to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the code and position, then explains why system settings access is needed. OK opens
     * the system screen for this package with request code 50, and Cancel, dismissal or any other
     * choice clears both pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, positive, cancel);
    }

    /**
     * Stores the code and position, then checks WRITE_EXTERNAL_STORAGE. Without it, the system
     * request is made either after an explanation dialog or at once, and
     * onRequestPermissionsResult continues. With it, setRingtone runs here and the pending values
     * are cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio91753.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, positive, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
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
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the choice argument, as the
     * callers' switches do.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * The mode goes to the activity playlist and to the service's playlist, which may be the same
     * object, and is stored under "PLAYLIST_MODE" as the enum name. commit writes synchronously. A
     * toast appears only for a non-empty status, so menu calls with null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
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

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service, the activity playlist and the "REPEAT_MODE"
     * preference all get the new mode, and a non-empty status is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void showToast(String message) {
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

    /**
     * Makes position the current index, then looks the item up through the adapter so only a row
     * that exists starts playback. The service gets this playlist and a play intent with
     * TRACK_INDEX. Without a service nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent rIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                rIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                startService(rIntent);

                // With the view cleared, refreshPlaybackUi reads the title from the service again.
                trackTitleView = null; // so it is reloaded

                if (!serviceBound) {
                    // Marks the bind as started so onStart does not bind a second time;
                    // playerConnection refreshes the screen once bound.
                    serviceBinding = true;
                    bindService(rIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio91753");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private int swatchColor;
    /**
     * With -1 the primary colour is resolved from the toolbar theme, and if that attribute is 0
     * the previous primary colour stays. The accent colour is derived from the toolbar theme when
     * there is one, else equals primary. Play, pause and stop icons and the title and time texts
     * are then tinted with the primary colour.
     */
    private void applyThemeColors(int menuIconColor) {
        if (menuIconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                menuIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = menuIconColor;
            }
        } else {
            primaryColor = menuIconColor;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With a refresh item present the progress view is set on it at once and no spin is left
     * pending; without one the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Clearing the flag also drops a spin that was requested before the menu existed.
        refreshSpinning = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the play intent asks for track 0.
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio91753");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // If writing system settings is already allowed, the storage permission step
                    // comes next; otherwise the user is first sent to the system settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String toShare = getNowPlayingText(audioItem);
                                // A fallback naming the app is used when the share text is empty.
                                if (toShare.length() == 0) {
                                    String appTitle = AppInfo.getAppName(this, themeColor);
                                    toShare = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            // showDialog(3) leads to onPrepareDialog case 3, which starts the
                            // fetch for this item.
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio91753");
                    break;

                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // position is its current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent rIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(rIntent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        // Clearing the current track stops playback before the cache entry's
                        // progress is reset to 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Downloads are offered only for downloadable items that are not live
                            // streams.
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.queueDownload(audioItem.uri);
                                        return true;
                                    } else {
                                        // While the cache service is unbound the download is
                                        // requested by intent, with auto-play off.
                                        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download and then play: a PendingIntent wrapping the PLAY
                                    // intent for this position is handed to the cache service.
                                    // Each PendingIntent gets a fresh IdGenerator request code so
                                    // it is not matched to an earlier one with the same intent.
                                    int requestId = IdGenerator.next();
                                    Playlist itemPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                                    if (itemPlaylist != null) {
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", itemPlaylist.id);
                                    }
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio91753_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                                    }
                                    // The play intent also carries a second PendingIntent that
                                    // wraps the manager's load intent for
                                    // Radio91753_playlist.json.
                                    Intent loadIntent = Radio91753_PlaylistManager.createLoadIntent(this, "Radio91753_playlist.json");
                                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                                    if (pendingPlay != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                        } else {
                                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingPlay);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio91753");
                                        return true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                            }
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status triggers a new
        // expansion, and SAVED reloads the file with a maximum age of 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio91753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a bind started by playTrack from being repeated. The bind intent
        // names the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent rIntent;
            rIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            rIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(rIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is held; the first time it is null, so the screen is
        // refreshed later by playerConnection.
        refreshPlaybackUi();
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist has the same identity as the one shown here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // Nothing changes unless the service plays this playlist. A position of -1 shows "0:00",
        // and while playing the once-a-second updater is scheduled.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                String timeStr  = time != -1 ? TimeFormatter.format(time) : "0:00";
                setTimeText(timeStr);

                // This starts the once-a-second progress updates. A runnable posted by an earlier
                // call is removed first.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }


    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio91753_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset only here, after an actual unbind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its result does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    private void savePlaylist() {
        // The playlist is stored with setLastPlaylist before the SAVE intent naming
        // Radio91753_playlist.json is sent.
        Intent rIntent = new Intent("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.action.SAVE", null, this, Radio91753_PlaylistManager.class);
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91753_playlist.json");

        Radio91753_PlaylistManager.setLastPlaylist(playlist);

        startService(rIntent);
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat modes live in this shared "AudioActivity" file, apart from the
        // activity-private preferences used by saveListState.
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks first at the activity playlist, then at the service's shuffle mode, and falls back to
     * SEQUENTIAL.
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

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0 so refreshPlaylistView
            // scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitleText(String text) {
        // The text is recorded even when the view is missing, so it is still saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing and the service plays this playlist; otherwise play is
        // shown, so exactly one of the two is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            // The blinker may have left the time hidden, so it is made visible again.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCachedFilePresent(String path) {
        // False for an unbound cache service or an empty path; otherwise checks whether the cache
        // service's file for the path exists.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
    }

    // Brings the newly loaded playlist in line with the one the audio service is playing.
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. If the service has no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // A service playlist that is a different object with another identity is kept and
                // the new playlist is not handed over. With the same identity, the current index
                // is carried across: first from the service playlist when its current item matches
                // the service's, then by searching the new playlist by item and then by uri.
                if (current != playlist) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // An alternate way to find the current item in the (new) playlist.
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
                // The service's playback state is copied before the new playlist is handed to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is created once; later calls only swap its playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio91753));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row stored by saveListState, or 0 if none was stored.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play fires only when the service is stopped, or is paused on a
                // different playlist. The request is consumed either way, so a refused auto-play
                // is not retried on a later refresh.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // only once
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||  (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long expiry) {
        // The expiry reaches the manager as MAX_AGE_MILLISECS together with the playlist file
        // name.
        Intent rIntent = new Intent("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.action.LOAD", null, this, Radio91753_PlaylistManager.class);
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio91753_playlist.json");
        rIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(rIntent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service is read from the reference held by ServiceBinder, then the screen is
            // refreshed and blinking starts if this playlist is paused.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without auto-play; one holding the same
                // playlist has its object adopted here and in the adapter, so the activity and
                // service share one instance.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // As in refreshPlaylistView, auto-play fires only when the service is stopped or
                // paused on a different playlist. Each request is consumed here, so it fires once
                // per intent.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1; // only once
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The merge of "audio_cache.dat" is requested before switching to
            // "Radio91753_cache.dat".
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio91753_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays the playlist shown here.
            if (!isPlayingPlaylist()) { // Only change if it's the list shown in this activity that changed.
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // Enum.valueOf rejects any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // When stopped, the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is used both as the seek bar progress and as the time
                    // passed to TimeFormatter.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; while stopped, other text is replaced with
                // empty unless the status already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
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
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {

        // Without mounted external storage, nothing is sent to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Only local tracks can be chosen.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent rIntent = new Intent(this, SetRingtoneService.class);
                            rIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                            rIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            rIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(rIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int rId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                rId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(rId);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay compares the service's playlist with the activity playlist from before
                // the swap, and getPlaylistMode below also reads the old playlist's shuffle mode,
                // so it carries over to the new one.
                boolean needPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist lastPlaylist = Radio91753_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    // The loaded playlist is saved again right after it is merged and shown.
                    savePlaylist();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist lastPlaylist = Radio91753_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio91753.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING stops the spinner; the other statuses change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist entry's cache record in line with Wi-Fi, file
     * presence and the service's playback. The activity field must be set before execute, and each
     * loop checks isCancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91753 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean wifiAvailable = NetworkState.isWifi();
                boolean downloadQueued = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String cacheId = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(cacheId)) {
                                CacheItem cached = activity.cacheService.getCacheItem(cacheId);
                                // Pinned entries lose the pin unless Wi-Fi is available and the
                                // cached file exists; unpinned DOWNLOADED entries are pinned under
                                // those conditions and reset to NONE otherwise.
                                if (cached.pinned) {
                                    if (!(wifiAvailable && activity.isCachedFilePresent(cached.fileName))) {
                                        activity.cacheService.setFlag(cacheId, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                        activity.cacheService.setFlag(cacheId, true);
                                    } else {
                                        activity.cacheService.setState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued entries are queued again when downloads are allowed;
                                // entries marked PLAYING or STREAMING are set to STOPPED unless
                                // they are the service's current track.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        activity.cacheService.setState(cacheId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (isPlayingPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setState(cacheId, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the pin and DOWNLOADED checks run.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cached = activity.cacheService.getCacheItem(key);

                                if (cached.pinned) {
                                    if (wifiAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(key, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                        activity.cacheService.setFlag(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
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

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private boolean isNewHtml(String path) {
        // False for a null path; when no uri has been marked bad, any non-null path counts as new.
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * True from the moment a bind is started until onStop unbinds.
     */
    private boolean serviceBinding = false;
    /**
     * Each tick flips the time view's visibility; it starts when this playlist is paused and stops
     * on play, preparing, stop and destroy.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             if (currentTimeView != null) {
                                                                 if (blinkVisible) {
                                                                     currentTimeView.setVisibility(View.VISIBLE);
                                                                 } else {
                                                                     currentTimeView.setVisibility(View.INVISIBLE);
                                                                 }
                                                                 blinkVisible = !blinkVisible;
                                                             }
                                                         }
                                                     }
    );
    /**
     * Reads the position once a second while playing, showing "0:00" for -1, and reposts itself on
     * the seek bar or the time view. It stops when playback stops; onStop also removes it from the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
