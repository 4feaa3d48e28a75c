/*
 * Radio playlist screen: a RecyclerView of tracks whose playback runs in a bound AudioService
 * driven by startService intents. Radio140765_PlaylistManager loads, expands or saves the playlist
 * and answers with local broadcasts handled by PlaylistManagerReceiver, while AudioServiceReceiver
 * mirrors playback state into the controls bar. onStart binds both services and registers the
 * receivers, and onStop undoes each. The playlist object is shared with the service when the two
 * match, and auto-play runs once both the playlist and the service exist. Context menus add
 * ringtone, share, download and track info actions, the last shown through managed dialogs 2 and
 * 3.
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

public class Radio140765 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	// region Member Variables
    private static boolean enabled = true;
	/**
	 * Each tick flips the time text between visible and invisible. It runs while playback is
	 * paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrentView is assigned only by setTimeText, so until a time has been shown the
            // ticks change nothing.
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // blinkOn is toggled after each tick, so successive ticks alternate between
                // showing and hiding the time. stopBlinking forces the view visible but leaves
                // blinkOn as it was, so the next blinking run may start on either phase.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Last background colour passed to onToolbarSwatchReady other than -1. It is painted on the
     * music_controls container at once and otherwise only kept here.
     */
    private int toolbarColor;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean retaining;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string to decide whether a stop or a new
     * now-playing text blanks the title.
     */
    private String statusText;
    int appColor = -1;
    /**
     * Saved under "StartProgressWhenActionReady", so a spinner requested before recreation is
     * still shown once the new options menu exists.
     */
    private boolean progressPending;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is set only when the playlist
     * is expandable and is saved under "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True when isExpandable reports that the resource arrays must be expanded by the playlist
     * manager. It chooses loading over building in onCreate, allows the save in onStop, and allows
     * the reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Cancelled and cleared in onStop, so its per-item loops end between items once the activity
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown by the adapter and used by the menu actions. Once onServiceConnected finds
     * the service on the same playlist, this field points to the service's own object, so index
     * and state changes made on either side are visible to both.
     */
    private Playlist playlist;
    /**
     * Request to play track 0 on a fresh launch. refreshList and onServiceConnected both check it,
     * and whichever sees both the playlist and the service first consumes it, starting playback
     * only if the service is stopped or paused on another playlist.
     */
    private boolean pendingAutoPlay;
    private boolean cacheBound;
    /**
     * With pendingTrackIndex, carries a ringtone request across the write-settings screen and the
     * storage permission prompt. Every path that ends the request sets both back to -1, and
     * onActivityResult resumes only when both differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private TrackInfoLoader trackInfoLoader;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Cached title view. playTrack and onStop set it to null, and syncPlaybackUi takes a null
     * value as the signal to pull the now-playing text from the service again.
     */
    private TextView trackTitleView;
    /**
     * Cached by setTimeText and not cleared in onStop. It hosts the progressUpdater posts and is
     * the view the blinker shows and hides.
     */
    private TextView timeCurrentView;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBinding is raised when bindService is called and is cleared only in
     * onStop, together with serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track context menu. onCreateTrackMenu checks them to offer an entry and
     * onContextItemSelected checks them again before acting, so a disabled action is neither
     * listed nor run. As initialised, only sharing is on.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity object is constructed on the main thread, so the runnables posted
     * to it by the track-info code also run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, -1 otherwise. It takes
     * priority over pendingAutoPlay and is reset to -1 after the first attempt, whether or not a
     * track was started.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Overridden methods
    @Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Broadcasts sent and received through this manager stay inside the app's process. All
        // three receivers registered in onStart use this instance, and onStop unregisters them
        // from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio140765_activity_title);

        // The controls bar is a ViewStub filled with radio_controls here. The play, pause and stop
        // buttons looked up next exist only after this inflation, so it must stay ahead of those
        // lookups.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps the id from its own root, so later lookups go
            // by the layout's ids.
            viewStub.setInflatedId(View.NO_ID);
            View containerView = viewStub.inflate();
            if (containerView == null)
            {
                // If inflation gives no view, the stub is hidden so it takes no space in the
                // layout.
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only once. The layout may lack any of them, and a missing one
        // simply gets no listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view is required: setHasFixedSize and the later adapter calls would throw if
        // the layout had no recycler.
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so item updates
        // do not force a layout pass of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app colour as not yet loaded.
        if (appColor == -1)
        {
            appColor = AppInfo.getAppNameResId(this);
        }

        // Restore state that was preserved from the last pause
        Intent intent;
        boolean fromNotification = false;
        boolean showingTrackInfo = false;
        // Restores the fields that onSaveInstanceState wrote under the same keys. A key renamed in
        // one method must be renamed in the other, or the value silently comes back as null, false
        // or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                // Only the local flag is raised for an in-flight fetch. The field keeps the bundle
                // value, so the two can differ when the activity was recreated during "getting
                // track info".
                showingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // onSaveInstanceState writes this key only while the info dialog is open with its view
            // present, so the default of 0 applies otherwise.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved text is shown at once. Because this also caches the title view,
                // syncPlaybackUi does not replace it with the service's text until playTrack or
                // onStop clears that cache.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null)
        {
            // On recreation the extra is ignored, so rotating the screen does not start the
            // requested track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch. After a rotation or other recreation the bundle is
        // non-null, and a launch from the playback notification is flagged. In both cases the
        // service may already be playing, so it must not be restarted from track 0.
        pendingAutoPlay = (savedInstanceState == null) && !fromNotification;

        // A load started by an earlier instance may still be running. No second load is issued
        // here; the result arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Radio140765_PlaylistManager.isLoading(this))
        {
            // isExpandable reads the track types and files arrays. An expandable playlist is
            // loaded from the saved JSON file by the manager service, while any other playlist is
            // built here directly from the resources and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio140765_track_types,
                    R.array.Radio140765_track_files);
            if (playlistExpandable)
            {
                // Make sure the refresh action is present
                needRefresh = true;
                // If the track info dialog was open, or a fetch for it was in flight, a maximum
                // age of 0 is passed. Otherwise a saved playlist up to 86,400,000 ms (24 hours)
                // old is accepted.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                        86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key, source, repeat mode and id set here must stay identical to those in
                // expandPlaylist(). Both builders describe the same playlist.
                builder.folder = "Radio140765/radio_playlist_444400_278432_140765";
                builder = builder.withResources(this,
                        R.array.Radio140765_track_files,
                        R.array.Radio140765_track_titles,
                        R.array.Radio140765_track_descriptions,
                        R.array.Radio140765_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist is still null and no service has been bound yet, because
                // binding happens in onStart, so getShuffleMode returns SEQUENTIAL.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // refreshList also runs the auto-play check, but audioService is still null here,
                // so playback waits for onServiceConnected to find the playlist ready.
                refreshList();
            }
        }
        else
        {
            // On recreation, needRefresh and playlistExpandable were already restored from the
            // bundle, so they are recomputed only on a fresh launch.
            if (savedInstanceState == null)
            {
                // Make sure the refresh action is present if the
                // current playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio140765_track_types,
                        R.array.Radio140765_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion started by an earlier instance is still running, so the spinner is
            // requested. The menu does not exist yet, so updateRefreshAction only sets
            // progressPending, which onCreateOptionsMenu later applies.
            if (Radio140765_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// The banner is attached again from onDelayedAdLoad, into the same container.
		AdManager.attachBanner(this, adLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the toolbar theme's primary colour. onToolbarSwatchReady
        // can later recolour the controls with the text colour it receives.
        applyThemeColor(-1);
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour. The controls bar is recoloured only when a colour is
        // given, but text colours are applied either way.
        if (backgroundColor != -1)
        {
            // Only this branch stores the colour, so toolbarColor keeps the last real colour when
            // -1 arrives.
            toolbarColor = backgroundColor;

            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null)
            {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio140765_activity_title);	
	}

    // endregion

    // region Audio UI

    private void savePlaylistState()
    {
        // The SAVE action and the filename extra tell the manager where to write. loadPlaylist,
        // expandPlaylist and the play-and-download load intent pass the same
        // "Radio140765_playlist.json", so all of them refer to one saved file.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.SAVE", null,
                this, Radio140765_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140765_playlist.json");

        // The playlist is handed over through a static setter before the save intent is sent.
        Radio140765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long reloadPeriodMillisecs)
    {
        // reloadPeriodMillisecs is sent as the maximum age extra. onCreate passes 0 while track
        // info was showing and 86,400,000 otherwise, and onRestart passes 86,400,000, which is 24
        // hours.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.LOAD", null,
                this, Radio140765_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140765_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", reloadPeriodMillisecs);
        startService(intent);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            // The local playlist's mode wins over the service's, and SEQUENTIAL is used when
            // neither exists.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, stores it under
     * "PLAYLIST_MODE", then shows the toast text if there is any. Every caller passes a constant,
     * which name() below needs, since a null mode would throw there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist may be a different object from this one, so both are updated.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Shuffle and repeat modes go to a named preferences file. The list position goes to this
        // activity's own preferences. commit() writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, so renaming a ShuffleMode constant changes the value
                // written to the preferences file.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so its shuffle and repeat changes happen silently; the
        // controls bar indicators pass text and show a toast.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Repeat reaches the service through its setRepeatMode method, whereas shuffle is written
        // straight into the service's playlist field, so the two settings travel by different
        // routes.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under "REPEAT_MODE", next to the shuffle mode in the same
                // named preferences file.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void refreshList()
    {
        // Without the list view, nothing is refreshed and the auto-play check at the end is
        // skipped too, leaving it to onServiceConnected.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter, passing this activity for its context and both
        // listener roles plus the row layout. Later calls only swap the adapter's playlist and
        // keep its listeners.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,  this, playlist,
                    R.layout.audio_list_row_radio140765));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            // The saved scroll index is applied every time the list is refreshed, not only on the
            // first fill.
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // The launching intent's track wins over the plain auto-play. onServiceConnected runs
            // the same step, because this path needs the service and that one needs the playlist.
            // Whichever becomes ready last starts playback.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(servicePlaylist);
                // A track is started only while the service is stopped, or paused on a different
                // playlist. This keeps playback of this playlist that is already paused or running
                // undisturbed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches))
                {
                    // A specific track was requested by the launching intent
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared whether or not a track was started, so auto-play is tried
                // at most once per launch.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches))
                {
                    // Play from the beginning
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void saveListState()
    {
        // Save index and top position
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION (-1) is returned when no row is fully visible, for example
            // with an empty list. It is stored as 0 so scrollToPosition gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The state is stored by enum name and the index as returned, which can be
                        // -1 when no track is current. Both go into this activity's own
                        // preferences next to listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // pendingRequestCode holds the menu type (1 ringtone, 2 notification, 3 alarm) and
        // pendingTrackIndex holds the track position. Both are -1 when nothing is pending.
        pendingRequestCode = type;
        pendingTrackIndex = position;
        // Both dialog buttons share one listener. Only the positive one opens the system settings
        // screen, while the negative button or a cancel clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen directly on this
                            // app's entry rather than on the full list of apps.
                            intent.setData(Uri.parse(
                                    "package:net.mivorio.dev278432.app444400"));
                            // Request code 50 is matched in onActivityResult, which resumes the
                            // ringtone flow after the user returns from the system settings
                            // screen.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void checkStoragePermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // The request code passed to requestPermissions is the menu type.
        // onRequestPermissionsResult relies on that to pick the ringtone type.
        boolean needWriteExternalStoragePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (needWriteExternalStoragePermission)
        {
            // True after the user has denied the permission once without asking not to be asked
            // again; only then is the explanation shown before requesting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed, then request it
                // again after the user acknowledges it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, which
                                        // still holds the menu type set at the top of this method
                                        // while the dialog is open.
                                        ActivityCompat.requestPermissions(Radio140765.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request the permission directly.  The result will be
                // received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // The permission is already held, so the sound is set immediately and the pending
            // state is dropped.
            switch (type)
            {
                case 1:  // Phone Ringtone
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:  // Notification Sound
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:  // Alarm Sound
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared for every type, including values outside 1 to 3, which the switch ignores
            // without a message.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share onKeepLocationClick, so callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing with back or a tap outside calls
     * onCancelListener instead, so both listeners must clear any pending state.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onKeepLocationClick,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // Support library alert dialog: message, both buttons and cancel listener
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onKeepLocationClick)
            .setNegativeButton(android.R.string.cancel, onKeepLocationClick)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean playing = false;
        // Compares playlists only, not playback state: a stopped or paused service on this
        // playlist also gives true, and a missing service or playlist gives false.
        if (audioService != null && playlist != null)
        {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    private boolean isNewBadHtml(String url)
    {
        // True only for a non-null URL that differs from the last one that returned bad HTML. It
        // never records a URL itself.
        boolean newBadHtml = false;
        if (url != null)
        {
            if (!url.equals(lastBadHtml))
            {
                newBadHtml = true;
            }
        }
        return newBadHtml;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio140765_PlaylistManager.class);
        // The manager receives a playlist that carries only the key, id and modes. The tracks are
        // named by the resource ids in the extras, and the manager is asked to save after
        // expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio140765/radio_playlist_444400_278432_140765";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // As in savePlaylistState, the list travels through the manager's static slot, which is
        // filled before the intent is sent.
        Radio140765_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio140765_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio140765_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio140765_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio140765_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140765_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts here and is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast
        // whose status is ERROR_EXPANDING.
        updateRefreshAction();
    }

    /**
     * Builds the share text. For example, title "Song", album "Live" and artist "Band" give "Song
     * (Live, Band)". Empty album, artist and year fields are left out, together with the
     * parentheses when all are empty.
     */
    private String getListeningText(AudioItem item)
    {
        String message = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            message = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean validAlbum = (album != null) && (album.length() > 0);
            boolean validArtist = (artist != null) && (artist.length() > 0);
            boolean validYear = (year != null) && (year.length() > 0);
            if (validAlbum || validArtist || validYear)
            {
                message += " (";
                if (validAlbum)
                {
                    message += album;
                    if (validArtist)
                    {
                        message += ", " + artist;
                    }
                    if (validYear)
                    {
                        message += ", " + year;
                    }
                }
                else if (validArtist)
                {
                    // Without an album, artist and year are joined directly. For example, artist
                    // "Band" and year "1999" give "Song (Band, 1999)", and a year alone gives
                    // "Song (1999)".
                    message += artist;
                    if (validYear)
                    {
                        message += ", " + year;
                    }
                }
                else if (validYear)
                {
                    message += year;
                }
                message += ")";
            }
            // For a shareable item, its URL is appended after a space.
            if (item.isShareable())
            {
                if (message.length() > 0)
                {
                    message += " ";
                }
                message += item.uri;
            }
        }
        else if (item != null)
        {
            // An item without a title falls back to its URL alone, and a null item to an empty
            // string. Either result is still wrapped in the listening_to format.
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
                message = item.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service is given this activity's playlist first, so the index in the
                        // intent refers to this list even if the service was playing another one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // Playback resumes at the playlist's current index, or at 0 when there is
                        // no playlist.
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio140765");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        // audioService is non-null here, because isPlayingThisPlaylist returns
                        // true only when the service exists.
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // When the service is on another playlist, previous and next only move
                        // this list's cursor and redraw it. Nothing is played.
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                // Every row is rebound, since the old and new current rows are not
                                // tracked separately.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a tap turns it off, while
                    // SEQUENTIAL turns into SHUFFLE.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist
                    // the mode reads as OFF, so the first tap selects ONE_TRACK, and setRepeatMode
                    // still updates the service and the preferences.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        // playTrack moves the playlist's current index even when the service is not bound. The
        // track starts only when both the adapter item and the service exist.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140765");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // An invalid position produces an empty menu rather than items pointing at a missing
        // track.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // The group ids used here (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) must
            // match the cases in onContextItemSelected().
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            // A valid position whose item is null gets the generic header and no info entry, but
            // the ringtone, notification, alarm and share entries are still added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. Notification and alarm sounds do not.
        if (allowRingtone && hasTelephony())
        {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (allowNotification)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm)
        {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare)
        {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean answer = true;
        // Menu items are added with the track position as their item id and the action as their
        // group id. An id of -1 is not a track row and goes to super.
        int position = item.getItemId();
        if (position == -1)
        {
            answer = super.onContextItemSelected(item);
        }
        else
        {
            boolean processed = false;
            Intent intent = null;
            // Groups 6 and 1 to 4 are the ones onCreateTrackMenu adds. Groups 11 to 19 are handled
            // as well, although onCreateTrackMenu does not add them.
            switch (item.getGroupId())
            {
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for dialog 3 reads it to start the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                case 1:  // Set as Ringtone
                    if (allowRingtone)
                    {
                        // Permission to write system settings is checked first. If it is missing,
                        // the settings screen is shown, and onActivityResult later continues with
                        // the storage permission check, which then sets the sound.
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    processed = true;
                    break;
                case 2:  // Set as Notification Sound
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    processed = true;
                    break;
                case 3:  // Set as Alarm Sound
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    processed = true;
                    break;
                case 4: // Share
                    if (allowShare)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String message = getListeningText(audioItem);
                                // getListeningText always wraps its text in listening_to, so this
                                // fallback to the app name applies only when that formatted string
                                // is itself empty.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // intent is still null when the playlist or the item was missing, so only
                        // a complete share intent is started.
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    processed = true;
                    break;
                case 11:  // Play and download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only streamable items that are not live are downloaded. A live source
                        // has no finite file to cache.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // This request code identifies the auto-play PendingIntent; the load
                            // PendingIntent created below draws a second one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                // The playlist id is added only when a playlist exists, and the
                                // title only when it is non-empty, so the service must accept
                                // intents without either.
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio140765_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                            }
                            // The load intent names the same JSON file as loadPlaylist and is
                            // wrapped as its own PendingIntent inside the play intent.
                            Intent loadIntent = Radio140765_PlaylistManager.createLoadIntent(this,
                                    "Radio140765_playlist.json");
                            // Both PendingIntents target the same service. Android treats
                            // PendingIntents as equal when only their extras differ, so each gets
                            // its own request code from IdGenerator.next() to keep one from
                            // replacing the other.
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // With flags 0, an existing PendingIntent for an equal intent and the
                            // same request code is returned with its old extras. The fresh request
                            // code is what makes this one carry the new extras.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, the download starts directly.
                                    // Otherwise a DOWNLOAD intent carries the same URI, the
                                    // auto-play flag and the PendingIntent to the service.
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio140765");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    processed = true;
                    break;
                case 12:  // Download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same eligibility as play-and-download: the item must be downloadable and
                        // not a live stream, and other items are ignored without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                // AUTOPLAY false means the file is only cached, and no play intent
                                // is attached.
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                case 13:  // Cancel download
                    // Cancelling needs the bound cache service. Unlike download and delete there
                    // is no intent fallback, so nothing happens while it is unbound.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processed = true;
                    break;
                // Groups 14 and 15 both play the row and log the same analytics event as a row
                // click.
                case 14:
                case 15:  // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140765");
                    processed = true;
                    break;
                case 16:  // Pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. Other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    processed = true;
                    break;
                case 17:  // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    processed = true;
                    break;
                case 18:  // Reset playback and cache progress
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // For the playing track, the service's player is released as well as the
                        // cache progress reset. For any other track, only the cache progress is set
                        // to 0.
                        // The list is redrawn only if one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                // The cache entry is matched by the playlist's URI for this row,
                                // and its progress is set to 0.
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                case 19:  // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Without a bound cache service, the deletion is sent as a DELETE
                                // intent. Unlike the reset action, the list is not redrawn here.
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
            }
            // Only an unknown group id reaches super. Every handled group returns true, even when
            // its action did nothing because a service or item was missing.
            if (!processed)
            {
                answer = super.onContextItemSelected(item);
            }
        }
        return answer;
    }

    /**
     * Builds "radio_event" from the lower-cased type name.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        // The ringtone service needs mounted external storage. Without it, a toast names the sound
        // type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An out-of-range position becomes null before getItem is called, so it shows the
                // could-not-get-item toast instead of reaching the playlist.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // Live streams cannot be used as sounds. A phone ringtone also requires
                    // telephony, while notification and alarm sounds do not.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The service receives the item itself, the playlist folder and the
                        // RingtoneManager type. SetRingtoneReceiver, registered in onStart,
                        // listens for its RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Turns playlist manager broadcasts into UI changes. A loaded or expanded list replaces the
     * playlist field and is synced with the service, a failed load starts an expansion, and of the
     * errors only a failed expansion changes anything. It is registered from onStart to onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. It records whether the service
                // was on the old playlist or had none. Moving it below the assignment would
                // compare the new list with itself.
                boolean matches = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result back through the same static slot that
                // savePlaylistState and expandPlaylist fill.
                Playlist newPlaylist = Radio140765_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Each freshly loaded playlist starts with repeat off and the shuffle mode
                    // from getShuffleMode(). Modes stored on the service's old list are not
                    // carried over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before refreshList so that the current index and playback
                    // state taken from the service are in place when the rows are drawn.
                    applyPlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back at once. An expanded one is not saved
                    // here, because the expand intent asks the manager to save after expanding.
                    savePlaylistState();

                    // This covers a service that held the old list or none. applyPlaylist returns
                    // early when the service's list does not match the new one, so in that case
                    // the new list is handed over here instead.
                    if (matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // syncPlaybackUi compares the service with the new list, so the controls show
                    // the service's track and time only if it now plays this playlist.
                    syncPlaybackUi();

                    // A paused track on this playlist makes the time text blink right away,
                    // matching what the Paused broadcast would do.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that no UI sync or blinking follows and
                // the refresh spinner is turned off at the end.
                boolean matches = audioService != null &&
                    (audioService.getPlaylist() == null ||  audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio140765_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();

                    if (matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expanding has finished, so the refresh spinner is turned off whether or not a
                // playlist came back.
                hideRefreshAction();
            }
            else if ("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expand failure changes the UI.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the track it is on. If the service holds a
     * list that does not match the new one, nothing is handed over. If the service holds no list,
     * the new one is set directly.
     */
    private void applyPlaylist(Playlist serviceList)
    {
        if (audioService != null && serviceList != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // The caller has already stored the new list in the playlist field, so this
                // compares the service's list with the new one.
                if (currentPlaylist != playlist)
                {
                    if (!currentPlaylist.isSamePlaylist(serviceList))
                    {
                        return;
                    }
                    // For example, if index 4 of the old list holds the item the service is
                    // playing, 4 is kept and applied to the new list as is. If index 4 holds some
                    // other item, the playing item is looked up in the new list instead, and if it
                    // is found at 6, the new list's current index becomes 6.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // the service is actually playing. Otherwise the item is searched for in the
                    // new list.
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        // Find the item the service is using in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = serviceList.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                // The item is first looked up by identity, then by URL. An item
                                // reloaded from disk may be a different object with the same URL.
                                currentTrack = serviceList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index untouched.
                    if (serviceList.isValidIndex(currentTrack))
                    {
                        serviceList.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied so the new list's rows show playing or paused like
                // the old ones.
                serviceList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(serviceList);
            // Player type 3 matches the PLAYER_TYPE extra that this class sends with the bind, the
            // play button and the play-and-download intents.
            audioService.playerType = 3;
        }
    }
    // endregion

    // region Lifecycle
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is attached again when the delayed ad load arrives, into the same container
        // as in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // The result code from the settings screen is not consulted. The permission is
                // checked again directly, and the pending request is resumed only if it is now
                // granted.
                if (canWriteSettings())
                {
                    // Both pending values must still be set. If they were cleared in the meantime,
                    // returning from the settings screen does nothing more.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permission request code is the menu type 1–3, so each case maps back to its ringtone
        // type. The track position comes from pendingTrackIndex.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, as returned for an interrupted request, is treated
                // as denied.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every result, granted or denied, including codes passed on
        // to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime grant for writing system settings, so it is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();

            // After coming back, an expanded playlist is expanded again, and a saved one is
            // reloaded if older than 86,400,000 ms (24 hours).
            PlaylistStatus status = Radio140765_PlaylistManager.getStatus(this);
            // Any other status starts nothing here.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is in flight. onCreate treats its presence as the dialog
        // showing, which selects a maximum load age of 0.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved whether or not the dialog is open, so after recreation
        // onPrepareDialog can refill a re-shown dialog from the fields onCreate restores.
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // A track info task still running is cancelled so it does not call back into a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Stopping the blinker ends its ticks on the time view before the activity goes away.
        blinker.stop();
        // The service reference is dropped so nothing touches the service after destroy.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while a bind is still waiting for
        // onServiceConnected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type 3 travel with the bind. BIND_AUTO_CREATE creates
            // the service if needed and keeps it alive while bound.
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheServiceConnection sets cacheBound when the connection arrives and points the
        // service at this screen's cache file.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps every register paired with one unregister.
        if (audioServiceReceiver == null)
        {
            // These actions must match the strings AudioServiceReceiver compares. An action
            // missing from the filter never reaches the receiver.
            filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager's five result actions; PlaylistManagerReceiver compares the same strings.
        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI is synced here as well, because onServiceConnected is not called again when the
        // binding survived.
        syncPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position, playback state and current track are saved on every pause, so they are
        // kept even when the activity is not stopped afterwards.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Radio140765_PlaylistManager.isSaving(this))
        {
            savePlaylistState();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // progressUpdater may be posted on either view, so pending posts are removed from both.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped, so the next access looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped. Because hideRefreshAction also clears progressPending, a spinner
        // still waiting for the menu is dropped as well.
        hideRefreshAction();
    }

    // endregion

    // region Service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
                cacheBound = true;
                // requestMerge is given the shared "audio_cache.dat" before switchCache selects
                // this screen's file, and both calls repeat on every connection.
                audioCacheService.requestMerge("audio_cache.dat");
                audioCacheService.switchCache("Radio140765_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // UI sync and blinking come first, since they need only the service. The playlist
            // steps below return early while the playlist has not arrived yet.
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist == null || audioService == null)
            {
                return;
            }

            // Make sure the service and this activity use the same playlist
            Playlist serviceList = audioService.getPlaylist();
            boolean matches = playlist.isSamePlaylist(serviceList);
            // canAutoPlay is taken before the service may be handed this playlist below, so it
            // reflects the state found when the connection arrived.
            boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !matches);
            // A service with no playlist, or an empty one, takes this activity's list. It is not
            // told to start, so binding alone never causes playback.
            if (serviceList == null || serviceList.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(serviceList))
            {
                // On a match, the service's own instance is adopted so both sides share one
                // current index and state. A non-matching service list is left alone.
                playlist = serviceList;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                }
            }

            // Same auto-play rule as in refreshList(). This path covers a playlist that was ready
            // before the service connected.
            if (autoPlayTrack >= 0)
            {
                if (canAutoPlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                if (canAutoPlay)
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    // endregion

    // region BroadcastReceivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered from onStart to onStop. State broadcasts drive the play and pause
            // buttons, the seek bar and blinking, while position, text and error broadcasts update
            // the time and the title.
            String action = intent.getAction();
            // The service is shared. Broadcasts are ignored unless it is playing this activity's
            // playlist, so another screen's playback does not alter these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name. The switch covers only the four
                // states listed, and the list is redrawn for every state change.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the pause button at once and resets the seek bar and time to
                    // zero before any position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress through resetProgress, which also looks the seek bar
                    // up again if onStop cleared it.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);

                        stopBlinking();

                        // The title is cleared on stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through syncPlaybackUi, which restarts the 1000 ms progress
                    // loop on the time view when the service reports a track and is playing.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    // Paused keeps the last time shown and makes it blink until another state
                    // stops the blinking.
                    case Paused:
                        updatePlayButtons(false);

                        startBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is shown through TimeFormatter either way; the seek bar is updated
                // only when resetProgress has looked it up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a new non-empty text is
                // blanked unless the placeholder is showing, matching the Stopped case.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title unchanged.
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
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
    // endregion

    private void syncPlaybackUi()
    {
        // Runs only while the service plays this playlist. A position of -1 means unknown and is
        // shown as "0:00".
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is pulled from the service only when the cached view was cleared.
                // playTrack and onStop clear it to force this refresh.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                // The 1000 ms progress loop is started only while playing. progressUpdater stops
                // re-posting itself once playback stops.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps at most one pending progressUpdater on this view, so
                    // repeated syncs do not stack several loops.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The buttons follow isPlaying, so a paused service on this playlist shows the play
            // button.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private static void startBlinking(Radio140765 activity)
    {
        if (activity.blinker != null)
        {
            activity.blinker.start();
        }
    }

    private void startBlinking()
    {
        startBlinking(this);
    }

    private static void stopBlinking(Radio140765 activity)
    {
        // Stopping also forces the time text visible, so a tick that hid it does not leave it
        // hidden.
        if (activity.blinker != null && activity.timeCurrentView != null)
        {
            activity.blinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        stopBlinking(this);
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            // After onStop nulls seekBar, it is looked up again here.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Plays a row of the visible list. The item comes from the adapter, and both an item and a
     * bound service are required. Otherwise only the playlist's current index moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // The service is told not to auto-start before the play intent arrives, so the track
            // index in the intent decides what plays.
            audioService.setAutoPlay(false);
            // The play intent carries only TRACK_INDEX; the service already holds this playlist
            // from the call above.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the binding was lost, it is made again with the play intent. Otherwise the UI is
            // synced now, because no onServiceConnected will follow.
            if (!serviceBound)
            {
                serviceBinding = true;
                // The play intent itself is used for the bind, so its action and TRACK_INDEX extra
                // also reach the service with the binding.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText is set before the lookup, so the text is kept for the bundle and for the Stopped
     * checks even when the view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }


    /**
     * Unlike the title view and the seek bar, this cached view is not cleared in onStop, so the
     * lookup normally runs once per activity instance.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Refreshes the seek bar and time once, then re-posts itself every 1000 ms while playing. It
     * is posted on whichever of the two views exists.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // seekBar is assigned only in resetProgress, so this branch runs only after a
                // Stopped broadcast has looked it up. Until then the loop re-posts itself on the
                // time view.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayButtons(boolean visible)
    {
        // "visible" means the pause button shows. Play and pause are never visible together, and
        // both fall back to "play" when the service is on another playlist.
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns off the refresh spinner and drops any spinner request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            // A null action view puts the item's normal refresh icon back.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Before the options menu exists, refreshItem is null, so the request is remembered in
     * progressPending. onCreateOptionsMenu applies it, and the bundle keeps it across recreation.
     */
    private void updateRefreshAction()
    {
        if (refreshItem != null)
        {
            // The indeterminate progress layout replaces the refresh icon until hideRefreshAction
            // removes it.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, for example
        // a tablet without a radio, disables the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * radio must be assigned before execute(), because doInBackground dereferences it without a
     * check. The loops test isCancelled() per item, so onStop's cancel(true) stops them between
     * items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio140765 radio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // changedValue tells onPostExecute whether to redraw. Every flag or state write sets
            // it, including marking a downloaded file as pinned.
            boolean changedValue = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Network state is read once per run, so changes during the loop do not affect the
                // remaining items.
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isAvailable();
                if (radio.audioService != null)
                {
                    boolean tracksMatch = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used, so no
                    // row is treated as the current track.
                    AudioItem currentServiceItem = tracksMatch ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentServiceItem);
                            if (radio.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                // A pinned entry whose file is not confirmed loses its pin. Off
                                // Wi-Fi the file is never checked, so every pinned entry is
                                // unpinned on such a run.
                                if (cacheItem.pinned)
                                {
                                    // The file is checked only on Wi-Fi. Otherwise fileExists
                                    // stays false.
                                    boolean fileExists = isWifi ? radio.isCachedFile(cacheItem.fileName) : false;
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setFlag(url, false);
                                        changedValue = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned downloaded entry is pinned when its file exists
                                    // and dropped to NONE otherwise; off Wi-Fi that always means
                                    // NONE.
                                    boolean fileExists = isWifi ? radio.isCachedFile(cacheItem.fileName) : false;
                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changedValue = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is queued again only when some network is
                                // available and the item is downloadable and not a live stream.
                                if (isConnected && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!tracksMatch || !trackIsCurrent))
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is reset to stopped.
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changedValue = true;
                                }
                            }
                            // The current track's cache entry mirrors the service: streaming or
                            // playing while playing, paused while paused.
                            if (tracksMatch && trackIsCurrent)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newState =
                                            radio.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    radio.audioCacheService.setState(url, newState);
                                    changedValue = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changedValue = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the pin and downloaded checks run; no
                    // playing, paused or queued state is touched.
                    for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (radio.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = isWifi ? radio.isCachedFile(cacheItem.fileName) : false;
                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setFlag(url, false);
                                        changedValue = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isWifi ? radio.isCachedFile(cacheItem.fileName) : false;
                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changedValue = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return new Boolean(changedValue);
        }

        @Override
        protected final void onPostExecute(Object changed)
        {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && ((Boolean) changed) && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFile(String fileName)
    {
        boolean fileExists = false;
        // A missing cache service or an empty file name counts as no file.
        if (audioCacheService != null && fileName != null && fileName.length() > 0)
        {
            // getCacheFilePath turns the stored name into a path, and only the file's existence is
            // checked.
            fileExists = new File(audioCacheService.getCacheFilePath(fileName)).exists();
        }
        return fileExists;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so rapid shuffle or repeat messages replace each other instead
            // of queueing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int primaryColor)
    {
        // -1 asks for the toolbar theme's primary colour. If the theme attribute does not resolve,
        // textColor keeps its previous value.
        if (primaryColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = primaryColor;
            }
        }
        else
        {
            textColor = primaryColor;
        }
        // The tint defaults to the text colour and becomes a contrasting colour when the toolbar
        // theme resolves.
        tintColor = textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with textColor, the same colour
        // used below for the title and time texts.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(textColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //endregion

    //region Track Info

    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set by the context menu before dialog 3 opens,
     * cleared when the fetch ends, fails or is cancelled, and saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts for dialog 2, filled by the result callbacks and saved in the bundle. onPrepareDialog
     * hides each optional section whose text is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical offset of the info dialog's scroll view. It is read from the live view in
     * onSaveInstanceState, restored by a posted scrollTo, and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, which both onPrepareDialog and
                // onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Support library alert dialog: title, view, button and cancel listener
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both lower showingTrackInfo, so
                                // onSaveInstanceState and onCreate stop treating the dialog as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Without a running task, cancelling only dismisses the dialog; trackInfoItem is
                // kept and the dialog stays managed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The dialog is removed so the next showDialog creates a fresh one and
                        // starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * True while dialog 2 should show track info. onPrepareDialog fills the view only then, and
     * the flag is saved under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        TextView textView;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // onPrepareDialog runs on every showDialog, and also when Android re-shows managed
                // dialogs after recreation, so the texts come from the fields restored in
                // onCreate.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty title shows the track_has_no_title text instead of hiding
                            // the section.
                            textView.setText((infoTitle != null && infoTitle.length() > 0) ?
                                    infoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section hides its heading and separator line together with
                        // its text when the value is empty.
                        if (infoArtist != null && infoArtist.length() > 0)
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setText(infoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingView != null)
                            {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0)
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setText(infoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingView != null)
                            {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0)
                        {
                            if (yearHeadingView != null)
                            {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setText(infoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeadingView != null)
                            {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0)
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(infoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingView != null)
                            {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0)
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(infoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out the description. Scrolling earlier has no content to
                                    // move.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeadingView != null)
                            {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // This runs every time showDialog is called for the progress dialog, so each call
                // starts a new fetch for the item stored in trackInfoItem.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null)
                {
                    if (trackInfoItem.type.isLiveStream())
                    {
                        // A live stream whose URL last returned bad HTML is not fetched again.
                        // Empty stream info is shown instead.
                        if (isNewBadHtml(trackInfoItem.uri))
                        {
                            this.trackInfoItem = trackInfoItem;
                            StreamInfoTask.ItemListener callback = new Radio140765StreamInfoListener(this, trackInfoItem);
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                        else
                        {
                            // The empty sentinel makes handleStreamInfo show only the item's title
                            // and description, with no listener figures.
                            handleStreamInfo(trackInfoItem, StreamInfo.emptyStreamInfo());
                        }
                    }
                    else
                    {
                        this.trackInfoItem = trackInfoItem;
                        TrackInfoCallback callback = new Radio140765TrackInfoListener(this, trackInfoItem);
                        // Asset items are opened from the app's assets through a file descriptor;
                        // any other item goes to MetadataTask with its URI.
                        if (trackInfoItem.isAsset())
                        {
                            trackInfoTask = new AssetInfoTask(callback);
                            try
                            {
                                String url = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : "Radio140765/radio_playlist_444400_278432_140765";
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "audio" and url "a.mp3" give
                                // "audio/a.mp3".
                                String location = (folder == null || "".equals(folder)) ? url : folder + "/" + url;
                                // openFd throws when the asset is missing or stored compressed,
                                // which leads to the catch below.
                                trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                // The error is posted rather than shown directly, so it runs after
                                // this dialog preparation has returned.
                                if (handler != null)
                                {
                                    handler.post(new Radio140765ClearTrackInfoTask(this, trackInfoItem));
                                }
                            }
                        }
                        else
                        {
                            trackInfoTask = new MetadataTask(callback);
                            trackInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item selected, a "no track" message is posted in the same way.
                    handler.post(new Radio140765TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * Clears the fetch state, then updates the UI on the handler's thread. The progress dialog is
     * removed before the info dialog is shown.
     */
    void handleStreamInfo(AudioItem item, StreamInfo streamInfo)
    {
        // The fields are cleared at once, so a second request can start before the posted runnable
        // runs; the runnable reads only its captured copies.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            final AudioItem trackInfoItem = item;
            final StreamInfo info = streamInfo;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty info sentinel is compared by identity. For example, title "X" with
                    // stream name "Y" becomes "X", two line separators, then "Y".
                    if (info != null && info != StreamInfo.emptyStreamInfo())
                    {
                        String separator = System.getProperty("line.separator");
                        infoTitle =
                                (info.getSongTitle().length() > 0) ?
                                        trackInfoItem.title + separator + separator + info.getSongTitle() :
                                        trackInfoItem.title;
                        // The listener text stacks five lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        String shoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        infoShoutcast = shoutcast;
                    }
                    else
                    {
                        infoTitle = trackInfoItem.title;
                        infoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above, so
                    // they must be assigned first.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialog ids: 2 is the info dialog and 3 the progress dialog. Anything calling
     * showDialog or removeDialog by number must use these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //endregion

    //region Action Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // With sharing off the item is removed, so onOptionsItemSelected never receives
            // R.id.share.
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is wanted. A spinner requested before
        // the menu existed is started now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                updateRefreshAction();
            }
        }
        else
        {
            // With no refresh item, hideRefreshAction and updateRefreshAction cannot reach a menu
            // item. updateRefreshAction only records the request in progressPending.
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
        boolean answer = false;
        int id = item.getItemId();
        Intent intent = null;
        switch (id)
        {
            // This entry always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                answer = true;
                break;
            case R.id.refresh:  // Refresh (option menu)
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140765");
                answer = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returning false also passes the shuffle item to super.onOptionsItemSelected.
                answer = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                answer = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items fall through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    answer = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    answer = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    answer = true;
                }
                break;
            case R.id.share:  // Share (popup menu)
                String shareMessage = "";
                // Sharing prefers the service's now-playing title, skipping the "no track"
                // placeholder. A shareable item adds its URL.
                if (audioService != null && audioService.hasTrack())
                {
                    String message = audioService.getNowPlayingText();
                    if ((message != null) &&
                            (message.length() > 0) &&
                            (!message.equals(getString(R.string.no_track))))
                    {
                        // For example, now-playing text "News" becomes listening_to with "News",
                        // followed by a space and the item URL when the current item is shareable.
                        message = getString(R.string.listening_to, message);
                    }
                    else
                    {
                        message = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            (currentItem.isShareable()))
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                    shareMessage = message;
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    String message = getListeningText(currentItem);
                    shareMessage = message;
                }
                // When nothing else gave text, the app title is shared.
                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                answer = true;
                break;
            // The menu's stop item sends the same stop intent as the controls bar button.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                answer = true;
                break;
        }

        // Unhandled items, the shuffle items and the repeat items without a playlist go to super,
        // and its answer is returned.
        if (!answer)
        {
            if (super.onOptionsItemSelected(item))
            {
                answer = true;
            }
        }
        return answer;
    }

    //endregion

}
