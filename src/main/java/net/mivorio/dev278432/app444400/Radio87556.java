/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents while mirroring its state from local broadcasts. The
 * playlist is either built at once from resource arrays or, when those arrays mark it expandable,
 * loaded and expanded by the Radio87556_PlaylistManager service, whose broadcasts then replace it.
 * The activity binds AudioService and AudioCacheService and registers its receivers in onStart,
 * and undoes all of that in onStop. Context menu groups start ringtone setting through a
 * permission chain, sharing, cache actions, and a track info fetch that runs from progress dialog
 * 3 into info dialog 2. Playlist position, modes and dialog state are kept in preferences and the
 * saved instance bundle so they survive recreation.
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
 * Listens to its own control buttons and receives row clicks and row context menu creation from
 * PlaylistAdapter; onContextItemSelected decodes the menus that onCreateTrackMenu builds.
 */
public class Radio87556 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Both are set up in onCreate; the layout manager is also used to save the first fully visible
     * row under "listIndex" and to scroll back to it in refreshAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds it or a PlaylistManagerReceiver broadcast supplies it;
     * onServiceConnected may swap in the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Static, so one checker serves every instance of this activity through isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and the share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Last swatch color other than -1 given to onToolbarSwatchReady, painted as the controls
     * background.
     */
    private int swatchColor;

    /**
     * These views are looked up lazily with findViewById when still null; onStop nulls
     * trackTitleView and progressBar so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView currentTimeView;

    /**
     * Local broadcast manager; every receiver below is registered on it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered, which is what keeps onStart
     * from registering a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * While a permission step is outstanding, pendingRequestCode holds the sound kind (1 ringtone,
     * 2 notification, 3 alarm) and pendingSoundType holds the track index; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Set when the resource arrays say the playlist can be expanded; such a playlist is loaded
     * through the manager, saved on stop and reloaded or re-expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshAdapter that sees both playlist and service consumes it by
     * playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so rapid shuffle or repeat toggles replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * refreshItem is the refresh menu entry when the menu has one; progressWhenReady records a
     * spinner request made before the menu existed; needRefresh decides whether the refresh entry
     * stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefresh;

    // Saved track info state
    TrackInfoTask currentTask;
    AudioItem pendingItem;

    // cached action bar text color
    private int iconColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    // AudioService binding
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the first connection; onDestroy clears it, but a disconnect leaves the old
     * reference in place.
     */
    private AudioService audioService;

    /**
     * On connect this takes the service from the binder, refreshes the controls, reconciles the
     * service's playlist with ours and then consumes any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference whose get() may yield null, which is why every use
            // below checks audioService first.
            Radio87556.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null)
            {
                // After a reconnect the paused state is shown again by restarting the blinking of
                // the time text.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }

            if (playlist == null || audioService == null)
                return;

            // A service without tracks gets our playlist; a service already holding the same
            // playlist keeps its instance and we adopt it, so the adapter draws the current index
            // and state the service is actually using.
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

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // The launch intent's track wins over plain auto-play; playback starts only when the
            // service is stopped or paused on another playlist, so a track of this list that is
            // already playing or paused is left alone. Both flags are cleared either way, so
            // auto-play happens at most once. Example: autoPlayTrack 2 while the service is paused
            // on this playlist clears the flags without playing.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService is kept; only the bound flag drops, so the next playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * Cache service binding state; cacheService stays non-null after a disconnect, cacheTask is
     * cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheBinding;

    /**
     * On connect the cache service is asked to merge the shared "audio_cache.dat" index and then
     * switch to this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87556_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Feature switches: sharing is offered from both the row menu and the options menu, while the
     * ringtone, notification and alarm rows are not built and their groups 1 to 3 do nothing
     * unless these are turned on.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Each tick flips the time text between visible and invisible to mark a paused track; the flag
     * only flips when the view exists, so ticks without a view do not shift the phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Reads the service position once per run, writes it to the seek bar and time text, and
     * re-posts itself 1000 ms later only while the service is playing, so the chain ends by itself
     * once playback stops. A position of -1 means no position and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (progressBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(this, 1000);
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(this, 1000);
            }
        }
    };

    // Track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Compared against an item's uri by isNewHtml and saved under "LastBad7Html"; volatile because
     * it can be read away from the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction on the main thread, so posted runnables run there; showTrackInfo
     * relies on this because its callers may not be on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, -1 when there is none or once
     * it has been consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative ids come from rows without a track and are ignored; any other id is played and
     * logged as a play event.
     */
    @Override
    public final void onItemClick(int clickID)
    {
        if (clickID < 0)
            return;

        playTrack(clickID);

        // Log play event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87556");
    }

    /**
     * True only when the service is bound, we have a playlist and the service's playlist is the
     * same one by isSamePlaylist, not necessarily the same instance.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group id encodes the action and item id carries the track index, which onContextItemSelected
     * decodes. The track info entry appears only for a real item; the ringtone entry also needs a
     * phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemID)
    {
        if (playlist == null || !playlist.isValidIndex(itemID))
            return;

        AudioItem audioItem = playlist.getItem(itemID);

        if (audioItem != null)
        {
            String title = audioItem.title;

            menu.setHeaderTitle(title);
            menu.add(6, itemID, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, itemID, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, itemID, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, itemID, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, itemID, 0, R.string.audio_context_menu_share);
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the service is playing and
     * that playback belongs to this playlist. Example: another playlist playing gives isPlaying
     * true but still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playVisible = !isPlaying || !isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (!playVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (!playVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "title (artist, album, year)" with missing parts and their commas dropped, appends
     * the uri for shareable items, and wraps the result in the listening_to string. Example: title
     * "A", no artist, album "B", year "1999" gives "A (B, 1999)".
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title == null || title.length() <= 0)
            {
                // Without a title the uri alone is used, and it is not appended again below;
                // without title and uri an empty description goes into the format.
                if (item.uri != null && item.uri.length() > 0)
                    description = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Non-shareable items leave out the uri; shareable ones get it after a separating
                // space.
                if (!item.isShareable())
                {
                    description = title;
                }
                else
                {
                    if (title.length() > 0)
                        title += " ";

                    description = title + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Maps the three RingtoneManager type constants to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks run in order and each failure shows a toast and returns: external storage mounted,
     * playlist present, index valid, item not a live stream, and a phone for ringtones. Only then
     * is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int id, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null)
        {
            // An invalid index leaves item null and is reported by the check below.
            if (playlist.isValidIndex(id))
                item = playlist.getItem(id);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds may be set without a phone; only the ringtone type needs
        // one.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Publishes a placeholder playlist to the manager's static current playlist, then asks the
     * manager service to expand it from the resource arrays and save it as JSON, and starts the
     * refresh spinner. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops the spinner again
     * in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87556_PlaylistManager.class);

        // Add current playlist info
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Radio87556/radio_playlist_444400_278432_87556";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        // Repeat mode is reset to OFF on every rebuild, while shuffle mode carries over through
        // getShuffleMode.
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();

        // Must happen before startService, because the service reads the current playlist when it
        // handles the intent.
        Radio87556_PlaylistManager.setCurrentPlaylist(pb.build());

        // Add expanding info
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87556_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87556_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87556_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87556_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87556_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Shared private preferences holding REPEAT_MODE and PLAYLIST_MODE; they are separate from
     * getPreferences, which keeps this activity's list position and playback state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, scrolls back to the saved
     * row, then consumes pending auto-play exactly as onServiceConnected does, because whichever
     * of playlist and service arrives last has to start playback.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio87556
            ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackState; with no saved value the list starts at row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as on connect: start only when the service is stopped or paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending, so the flags stay as they are.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it the user sees a rationale
     * dialog or the system prompt, with the sound kind as request code, and
     * onRequestPermissionsResult finishes the job. With it the sound is set at once, mapping 1, 2
     * and 3 to ringtone, notification and alarm, and the pending state is cleared.
     */
    private void setSoundWithPermission(int type, int id)
    {
        pendingRequestCode = type;
        pendingSoundType = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog
                        (
                                getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The request code is the stored sound kind, so the
                                                // result handler's cases 1 to 3 recognise it.
                                                ActivityCompat.requestPermissions(Radio87556.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingSoundType = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                    }
                                }
                        );
            }
            else
            {
                // The track index travels in pendingSoundType, not in the permission request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    startSetRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name as REPEAT_MODE and
     * shows the text as a toast; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Stores the request, then on OK opens the system screen for granting write settings to this
     * package with request code 50, which onActivityResult picks up to continue.
     */
    private void requestWriteSettings(int type, int id)
    {
        pendingRequestCode = type;
        pendingSoundType = id;

        showPermissionDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        );
    }

    /**
     * Codes 1 to 3 are the sound requests; a grant sets the stored track with the matching type, a
     * denial does nothing. The pending state is cleared after every code, including those passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Code 50 returns from the write settings screen; if writing is now allowed and a request is
     * pending, the chain continues with the storage permission step, which may prompt again.
     * Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony()
    {
        // Check if device is actually a phone
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path that
     * service gives for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Routes clicks from the control buttons. Play, pause and stop are sent to the service as
     * intents. Previous and next go to the service only when it plays this playlist; otherwise
     * they move the playlist's current index without playing. Shuffle and repeat toggle modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewID = view.getId();

        if (viewID == R.id.play)
        {
            if (audioService != null){
                // Play always hands over our playlist and starts at its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87556");
            }

            return;
        }
        else if (viewID == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }
        else if (viewID == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }
        else if (viewID == R.id.prev) {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Only the local index moves here; the adapter is redrawn so the now-playing
                // marker follows.
                playlist.previous();

                // Since we are changing tracks but not playing yet, notify adapter to change now-playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (viewID == R.id.next) {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                // Since we are changing tracks but not playing yet, notify adapter to change now-playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (viewID == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewID == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF, so
            // the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
            case OFF:
                // Currently off -- switch to single track
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                // Currently single track -- switch to ALL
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

    /**
     * Sets the mode on our playlist and separately on the service's playlist, which may be another
     * instance, then stores its name as PLAYLIST_MODE and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * The item id is the track index and the group id selects the action; -1 has no track and goes
     * to super. Groups 1, 2, 3, 4 and 6 come from onCreateTrackMenu(), and the higher groups act
     * on the cache or service for that track. Each handled group returns true even when its
     * preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        switch (type)
        {
            // Groups 1 to 3 check write settings first, so the order is write settings screen,
            // then storage permission, then startSetRingtone.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                return true;
            case 4:
            {
                if (!shareEnabled)
                    return true;

                // The share intent is created only when a playlist and an item exist; otherwise a
                // toast explains and nothing is started.
                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        String description = describeItem(selectedItem);

                        // An empty description falls back to "listening to" the app name.
                        if (description.length() == 0)
                        {
                            String swatchText = AppInfo.getAppName(this, themeColor);
                            description = getString(R.string.listening_to, swatchText);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }

                return true;
            }
            case 6:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null)
                    {
                        // Continued in onPrepareDialog; the progress dialog starts the fetch
                        // there.
                        playlistItem.type.isLiveStream();

                        // Continued in onPrepareDialog()
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play, only for downloadable items that are not live streams. The play
            // intent carries the track index, playlist id, manager action prefix, title and a
            // pending intent to load the saved playlist JSON, so the service can restore this
            // playlist before playing the downloaded track.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String track = audioItem.title;

                        // Create a pending intent to play the track after it gets downloaded
                        Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", id);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87556_PlaylistManager.getActionPrefix());

                        if (track != null && !track.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", track);
                        }

                        Intent loadIntent = Radio87556_PlaylistManager.createLoadIntent(this, "Radio87556_playlist.json");

                        // The load intent also gets its own request code from IdGenerator.next(),
                        // for the same reason as the auto-play intent.
                        intent.putExtra
                        (
                            "net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService
                            (
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                            )
                        );

                        // The auto-play PendingIntent gets a fresh request code from
                        // IdGenerator.next(). With flags 0, an earlier PendingIntent whose intent
                        // matches and shares a request code is handed back with its old extras. A
                        // fresh code keeps this track index from being replaced by the one from an
                        // earlier download.
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0
                        );

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service gets the download directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with the
                            // autoplay pending intent attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87556");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without auto-play, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Groups 14 and 15 both play the row's track and log a play event.
            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87556");

                return true;
            case 16:
                // Pause applies only when the row is the service's current track of this playlist;
                // any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop has the same current-track condition as pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the cache progress for the track's uri. If the row is the service's current
            // track, the service first releases its player. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(id), 0);

                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file for the row's uri, directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the first fully visible row (0 when none), and with a playlist its playback state
     * name and current index; nothing is saved when the layout manager is missing. commit writes
     * synchronously because this runs on pause.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True for a non-null value that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread closes progress dialog 3, fills the
     * info fields and shows dialog 2. Empty or missing info gives only the item title; otherwise
     * the song title follows after a blank line and a five-line status block is built. Example:
     * item "Jazz", song "X" gives "Jazz", blank line, "X".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        currentTask = null;
        pendingItem = null;

        if (uiHandler == null)
            return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Close progress dialog if loading info
                removeDialog(3);

                if (info == null || info == StreamInfo.emptyStreamInfo()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String ln = System.getProperty("line.separator");

                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + ln + ln + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Any non-zero online value counts as online.
                    String online = getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                    StringBuilder builder = new StringBuilder();
                    builder.append(online).append(ln).append(current).append(ln).append(peak).append(ln).append(max).append(ln).append(bitrate);
                    trackInfoShoutcast = builder.toString();
                }

                // Artist, album and year info not displayed
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Before handing a playlist to the service, copies the service's position and state into it. A
     * different instance that is not the same playlist stops here without a handover. When the
     * service's index is -1 or no longer matches its current item, the item is looked up in the
     * target by item and then by uri, and the index is set only if valid. A service without a
     * playlist simply receives the target.
     */
    private void syncServicePlaylist(Playlist targetPlaylist)
    {
        if (audioService == null || targetPlaylist == null)
            return;

        Playlist sourcePlaylist = audioService.getPlaylist();

        if (sourcePlaylist != null)
        {
            Playlist.prepare();

            // When the service already holds our instance, its index is ours and no search is
            // needed.
            if (sourcePlaylist != playlist)
            {
                if (!sourcePlaylist.isSamePlaylist(targetPlaylist))
                    return;

                int index = sourcePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(sourcePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();

                    if (current != null)
                    {
                        // Find the item's position
                        index = targetPlaylist.indexOf(current);

                        if (index == -1)
                            index = targetPlaylist.indexOfUri(current.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                if (targetPlaylist.isValidIndex(index))
                {
                    targetPlaylist.setCurrentIndex(index);
                }
            }

            // Save state
            targetPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(targetPlaylist);
        audioService.playerType = 3;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do right now
        }
    }

    /**
     * Reconciles the cache index with files on disk and with the service's playback on a
     * background thread, returning whether the list needs redrawing. Its activity field must be
     * set before execute, as doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio87556 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Storage and download permission are read once per run and applied to every row.
                boolean isCacheEnabled = NetworkState.isStorageAvailable();
                boolean isAutoDownloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist the empty item is the comparison
                    // target, so no row counts as current.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem audioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check playlist against cache index in case we deleted a bunch of files
                    int size = activity.playlist.size();
                    // A cancelled task stops at the next row; changes already made stay.
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(audioItem);

                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // Pinned entries whose file is gone, or that exist while caching is
                            // off, are unpinned.
                            if (cacheItem.pinned)
                            {
                                if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Make sure there isn't an old download still in the queue
                            if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentTrack))
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                needRefresh = true;
                            }
                        }

                        // If this playlist is playing, and this is the current track, mark its state
                        if (isServicePlaylist && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }

                                needRefresh = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Check playlist against cache index in case we deleted a bunch of files
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.pinned)
                            {
                                if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            needRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;

            // A cancelled task never redraws, nor does one whose activity has lost its list.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies service broadcasts only while the service plays this playlist; everything else is
     * dropped early.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is missing or not a PlaybackState name, so
                // the sender must put the constant's name here.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                // Preparing shows the new title and pause button, stops blinking and resets
                // progress to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets progress, shows play and blanks the title unless it already reads
                // no_track.
                case Stopped:
                    if (progressBar == null)
                        progressBar = (SeekBar) findViewById(R.id.seekbar);

                    if (progressBar != null)
                        progressBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Playing goes through refreshPlaybackUi, which restarts the once-per-second
                // progress updater.
                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null)
                        blinker.start();
                    break;
                default:
                    break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position extra defaults to 0 and is formatted by TimeFormatter for the
                    // time text.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else // No progress bar so just update current time text
                {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text is blanked when the service is
                // stopped and the title does not read no_track, which matches the Stopped case
                // above. Example: stopped with title "Song" turns a late "Song" broadcast into an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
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
     * Reacts to the manager's broadcasts: loaded and expanded playlists replace ours, a missing
     * saved playlist triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one; the shuffle mode below is likewise read from the old playlist.
                boolean switchToSaved = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace current playlist with the saved playlist, but preserve settings where possible
                Playlist loadedPlaylist = Radio87556_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist keeps the old shuffle mode but always starts with repeat
                    // OFF.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Saving hands the playlist back to the manager's static slot and writes it to
                    // the JSON file.
                    savePlaylist();

                    if (switchToSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchToSaved = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace current playlist with the expanded playlist, but preserve settings where possible
                Playlist expandedPlaylist = Radio87556_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // Same replacement as for a loaded playlist, without saving or refreshing the
                    // controls; the spinner stops even when no playlist came back.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (switchToSaved) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio87556.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, since the
     * SAVE action reads it from there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.action.SAVE", null, this, Radio87556_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87556_playlist.json");
        Radio87556_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds the views and controls, restores dialog and status state, reads auto-play from the
     * launch intent, then either starts a load or expansion through the manager or builds the
     * playlist directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87556_activity_title);

        // The stub is replaced by the radio controls layout; with NO_ID the inflated root keeps
        // the id from its layout, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo;

        // Retrieve any saved state
        if (savedInstanceState != null)
        {
            // A saved pendingItem means a fetch was running, so gettingTrackInfo becomes true even
            // when no dialog was showing.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play extra is honoured only on fresh creation, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON,
        // accepting a file up to 86400000 ms (one day) old, or with age 0 while track info is
        // shown or being fetched. A non-expandable playlist is built here from the resource
        // arrays.
        if (!Radio87556_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87556_track_types, R.array.Radio87556_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlist
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.folder = "Radio87556/radio_playlist_444400_278432_87556";
                pb = pb.withResources(this, R.array.Radio87556_track_files, R.array.Radio87556_track_titles, R.array.Radio87556_track_descriptions, R.array.Radio87556_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.id = getClass().getName();

                playlist = pb.build();

                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy its result arrives by broadcast; a fresh start only
            // recomputes the expandable flag, and a running expansion shows the spinner.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87556_track_types, R.array.Radio87556_track_files);
            }

            if (Radio87556_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Set volume button behavior
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Cache current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Runs only while the service plays this playlist. The title is written only while
     * trackTitleView is still null, which playTrack arranges by clearing it. The progress updater
     * is removed before being posted, so only one chain runs.
     */
    private void refreshPlaybackUi()
    {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        // For now, if we have a listening to track view, don't touch the status text
        boolean updateStatusText = trackTitleView == null;

        if (audioService.hasTrack())
        {
            if (updateStatusText)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();

            if (position != -1)
                setCurrentTimeText(TimeFormatter.format(position));
            else
                setCurrentTimeText("0:00");

            // Start updating progress if playing
            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager answers with the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliSecs)
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.action.LOAD", null, this, Radio87556_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87556_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);

        startService(intent);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Sets the playlist's index first so the now-playing marker moves even without a service. The
     * item is taken from the adapter, and nothing is sent when it or the service is missing. The
     * service gets our playlist and a play intent; an unbound service is bound with the same
     * intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        int trackIndex = index;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);

        startService(intent);

        // Clearing the view makes refreshPlaybackUi write the new title.
        trackTitleView = null;

        if (!serviceBound)
        {
            bindRequested = true;
            Radio87556.this.bindService(intent, Radio87556.this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return Radio87556.parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry is pinned as an action with an icon when sharing is enabled and removed
     * otherwise; the refresh entry is kept only when needRefresh is set, and a spinner requested
     * earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items this method handles set handled; the shuffle items change the mode but leave handled
     * false, so those and unknown items are also offered to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save state just in case we're killed
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87556");

                handled = true;

                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                // Shares the service's now-playing text, unless it reads no_track, plus the uri of
                // a shareable item; without a service track it describes the playlist's current
                // item, and with nothing it falls back to the app name.
                String description = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isShareable())
                        {
                            if (description.length() > 0)
                                description += " ";

                            description += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                {
                    String swatchText = AppInfo.getAppName(this, themeColor);
                    description = getString(R.string.listening_to, swatchText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);

                handled = true;

                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Keys must match those onCreate reads. The scroll offset is taken from the live dialog view
     * only while the info dialog is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 fills each section and shows heading, line and text only when its field is
     * non-empty; the scroll offset is restored after layout. Dialog 3 starts the fetch for
     * pendingItem with a task matched to the item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album and year are always empty from showTrackInfo, so these sections
                // show only with values restored from an older bundle.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the text is laid out; an earlier
                            // scrollTo would be clamped to the old height.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams fetch stream info only when the uri is new by isNewHtml; otherwise
                // the dialog opens with empty info and only the title.
                if (item.type.isLiveStream())
                {
                    // Check to see if html page has changed
                    if (isNewHtml(item.uri))
                    {
                        // Continued in showTrackInfo()
                        pendingItem = item;

                        StreamInfoTask.ItemListener listener = new Radio87556StreamInfoListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, StreamInfo.emptyStreamInfo());
                    return;
                }

                // Continued in showTrackInfo()
                pendingItem = item;
                TrackInfoCallback listener = new Radio87556TrackInfoListener(this, item);

                // Assets are read from the app's assets through an AssetInfoTask; any other item
                // is fetched by uri through a MetadataTask.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;

                    try {
                        String filename = item.uri;
                        String parent = playlist != null ? playlist.folder : "Radio87556/radio_playlist_444400_278432_87556";
                        // The asset path is folder plus "/" plus the uri, or the uri alone for a
                        // null or empty folder. Example: folder "f" and uri "a.mp3" give
                        // "f/a.mp3".
                        String path = parent != null && !"".equals(parent) ? parent + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Close progress dialog if loading info
                                    removeDialog(3);

                                    showTrackInfo(item, StreamInfo.emptyStreamInfo());
                                }
                            });
                        }

                        return;
                    }
                }

                MetadataTask task = new MetadataTask(listener);
                currentTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is just
            // closed.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Close progress dialog if loading info
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both its OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);

            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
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
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;

                        pendingItem = null;
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // builds a fresh one.
                        removeDialog(3);
                    }
                }
            });

            dialog = progressDialog;

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Removes the spinner and also drops any spinner still waiting for the menu.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        progressWhenReady = false;
    }

    /**
     * With a refresh entry the spinner shows now; without one the request is stored in
     * progressWhenReady and applied by onCreateOptionsMenu.
     */
    private void updateRefreshProgress()
    {
        boolean waitForReady = true;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            waitForReady = false;
        }

        progressWhenReady = waitForReady;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio87556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the audio service with a START intent only when it is neither bound nor already
     * requested, binds the cache service when not bound, registers all three receivers once, and
     * refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save playlist info state just in case activity is killed
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For an expandable playlist the manager status decides: EXPANDED expands again, SAVED reloads
     * the JSON with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            // Check to see if we should expand the playlist again
            PlaylistStatus status = Radio87556_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds both services, unregisters the receivers, stops progress updates and the
     * spinner, and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio87556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is cleared with the binding so the next onStart binds again.
        if (serviceBound)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (progressBar != null)
            progressBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and stops the blinker before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the hint color is always passed on
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int hintColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            // Set controls background to the swatch color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(hintColor);
    }

    /**
     * A hint of -1 takes the primary color of the toolbar theme when that attribute resolves and
     * otherwise keeps the current icon color; the text color then takes the theme's accent. Play,
     * pause and stop are tinted and the title and time text colored with the icon color.
     */
    private void applyThemeColors(int hintColor)
    {
        // Apply color of images in toolbar based on whether theme is light or dark
        if (hintColor == -1)
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                // Pick up toolbar_theme from either activity or application theme
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            iconColor = hintColor;
        }

        textColor = iconColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Supplies the audio_main layout that onCreate's findViewById calls rely on.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
