/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService bound alongside for downloads and cached files. On create, the
 * playlist is either built straight from resource arrays or requested from
 * Radio121366_PlaylistManager, which loads or expands a saved JSON playlist and answers with local
 * broadcasts handled by PlaylistManagerReceiver. Playback state comes back from the service
 * through AudioServiceReceiver broadcasts and the progressUpdater runnable, which update the
 * title, time text, seek bar and play/pause buttons. The shared fields playlist and audioService
 * are reconciled on each service connect and each playlist load, so both sides hold one Playlist
 * object when isSamePlaylist says they describe the same list. Track context menus lead to
 * ringtone setting through a permission chain, sharing, track info dialogs filled by background
 * tasks, and cache actions.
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

public class Radio121366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TrackInfoLoader cacheHelper;
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Ringtone request in flight: 1 ringtone, 2 notification sound, 3 alarm, and -1 when nothing
     * is pending. It survives the permission dialogs and the system settings screen so the request
     * can be resumed from onActivityResult or onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; both are reset to -1 together on every
     * completed, refused or cancelled request.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint used for the play, pause and stop icons and the title and time text until
     * applyThemeColor replaces it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set just
     * before bindService. onStart checks both, so a bind that is still pending is not requested a
     * second time; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on. With the values set here, track info and share are offered,
     * and the ringtone, notification and alarm entries are left out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean timeVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run
     * their dialog and toast work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent or when the
     * activity is being recreated. It is consumed once, by whichever of onServiceConnected and
     * refreshAdapter first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * The trackInfo fields hold the text shown in dialog 2; onSaveInstanceState writes them out
     * and onCreate reads them back, so an open dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching; saved as "GettingTrackInfo" so the fetch
     * restarts after recreation, and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask loadTask;
    /**
     * Uri whose stream status page last failed with ERROR_NO_PAGE or ERROR_BAD_HTML. It is written
     * from the StreamInfoTask error callback and read by isNewHtml, so later requests for that uri
     * skip the fetch and show the dialog without stream details.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Links the activity to the AudioService. On connect, it adopts or hands over the playlist and
     * runs any pending auto play; on disconnect, it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service's binder is expected to be a ServiceBinder whose serviceReference yields
            // the service; every later use of audioService is null-checked because get() can
            // return null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // syncPlaybackUi does its own null and same-list checks, so it is safe to call before
            // the checks below.
            syncPlaybackUi();

            if (audioService != null) {
                // When the service is paused on this list, the blinking of the time text is
                // stopped, matching what the Paused broadcast does.
                if (isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (progressTimer != null) {
                        progressTimer.stop();
                    }
                }
            }

            if (playlist != null && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing to play, so this activity's list becomes the service's
                // list, with auto play off so nothing starts by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Both describe the same list, so the activity switches to the service's
                    // object. From then on, index and state changes made by the service show up
                    // here without copying.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Make sure the player type matches the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure list contains the latest copy from the service!
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Computed after the hand-off above, so a service that was empty now reports a
                // match. Example: autoPlayTrack 2 with the service stopped plays track 2, and the
                // same happens when it is paused on another list. When it is paused on this list,
                // nothing restarts, but autoPlayTrack is still cleared.
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track was started, so the launch request is
                    // honoured at most once per launch.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder contract as the playback connection. The merge with the shared
            // "audio_cache.dat" is requested before switching to this activity's own cache file,
            // and both run again on every connect.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio121366_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // audioCacheService keeps its reference after a disconnect; only the flag and
            // cacheHelper are reset.
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible, which makes it blink.
     * timeVisible holds the state for the next tick, and ticks stop when progressTimer.stop() is
     * called.
     */
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and time text, then posts itself again on whichever of seekBar and timeCurrentView it used.
     * The chain ends when isPlaying() is false, or when onStop or syncPlaybackUi remove the
     * callbacks.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position, which shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    private CacheSyncTask metadataTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
        // requestStoragePermission, and they resume setRingtone for pendingTrackIndex. A cancelled
        // request delivers empty arrays, so the length check skips it.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reached for every code, including ones passed to super, so any pending ringtone request
        // ends here whether it was granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = false;
            boolean error = false;
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                success = true;
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
                error = true;
            }
        }
    }

    /**
     * Receives the replies to the LOAD, EXPAND and SAVE requests sent to
     * Radio121366_PlaylistManager. It is registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read before playlist is replaced. It is true when the service has no list or
                // already plays a list matching the current one, so only in those cases is the
                // service moved to the loaded copy. With no service, it is false and nothing is
                // handed over.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load. Shuffle is read from the old playlist, or
                // from the service, before the assignment below, so the user's shuffle choice
                // carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio121366_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylists runs before refreshAdapter so the list opens with the
                    // service's current track already selected. savePlaylist then writes the
                    // loaded copy back through the manager.
                    syncPlaylists(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        // Make sure the service is now playing the loaded playlist, which may have different tracks!
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (progressTimer != null) {
                                progressTimer.stop();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as PLAYLIST_LOADED, without the save, since the expand request
                // already asked for SAVE_AFTER_EXPANDING. The refresh spinner stops even when no
                // playlist came back.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio121366_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshAdapter();

                    if (wasPlaying) {
                        // Make sure the service is now playing the loaded playlist, which may have different tracks!
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            } else if ("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only ERROR_EXPANDING changes the screen, by stopping the refresh spinner;
                    // saving and loading errors leave it as it is.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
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
     * Turns AudioService broadcasts into UI updates. It is registered for five actions in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only process updates that belong to the current playlist.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing resets to "0:00" and starts the blinking time text; Playing re-syncs
                // from the service; Paused stops the blinking; Stopped resets the progress and
                // title. Buttons follow, with the pause button shown only for Preparing and
                // Playing.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update button state.
                        updatePlayControls(true);

                        if ((progressTimer != null) && (timeCurrentView != null)) {
                            progressTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        syncPlaybackUi();

                        // Update button state.
                        updatePlayControls(true);

                        if ((progressTimer != null) && (timeCurrentView != null)) {
                            progressTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Update button state.
                        updatePlayControls(false);

                        if (progressTimer != null) {
                            progressTimer.stop();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // onStop drops seekBar, so it is looked up again here; a layout
                            // without R.id.seekbar leaves it null and only the time text is reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        // Update button state.
                        updatePlayControls(false);

                        if ((progressTimer != null) && (timeCurrentView != null)) {
                            progressTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Example: a title "Song A" is cleared to "" on stop, while the no_track
                        // text is left as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Update the adapter to reflect the play state!
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which shows as the start of the track.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped, a real title is
                // blanked unless the screen already shows no_track. Example: stopped, statusText
                // "Song A", incoming "Song B" gives "".
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // No-op
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Result handler for live stream lookups. Clearing loadTask and pendingItem first means a
     * later cancel of dialog 3 does nothing and no refetch follows a recreation. The dialog work
     * is posted to the main thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Compared by reference, so only the shared empty instance, such as the one
                    // passed when the uri is marked bad, counts as having no stream details.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.emptyStreamInfo())) {
                        final String newLine = System.getProperty("line.separator");

                        // Example: item title "Radio X" and song "Tune" give "Radio X", a blank
                        // row, then "Tune". The stream text lists online status, current and
                        // unique listeners, peak, maximum and bitrate, one per row.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags, so these stay empty and onPrepareDialog hides the
                    // artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", no album, year "1999" gives
     * "Song (Band, 1999)", followed by a space and the uri when the item is shareable. With no
     * title, only the uri is used. The result is always wrapped in the listening_to string.
     */
    private String getItemDescription(AudioItem item) {
        String toShare = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = (artist != null) && (artist.length() > 0);
                boolean addAlbum = (album != null) && (album.length() > 0);
                boolean addYear = (year != null) && (year.length() > 0);
                String itemString = title;

                if (addArtist || addAlbum || addYear) {
                    itemString += " (";

                    if (addArtist) {
                        itemString += artist;

                        if (addAlbum) {
                            itemString += ", " + album;
                        }

                        if (addYear) {
                            itemString += ", " + year;
                        }
                    } else {
                        if (addAlbum) {
                            itemString += album;

                            if (addYear) {
                                itemString += ", " + year;
                            }
                        } else {
                            if (addYear) {
                                itemString += year;
                            }
                        }
                    }

                    itemString += ")";
                }

                if (item.isShareable()) {
                    if (itemString.length() > 0) {
                        itemString += " ";
                    }

                    itemString += item.uri;
                }

                toShare = itemString;
            } else {
                String link = item.uri;

                if ((link != null) && (link.length() > 0)) {
                    toShare = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, toShare);
    }

    private void setTimeText(String text) {
        // Looked up lazily because the controls come from a ViewStub inflated in onCreate; onStop
        // keeps this reference.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Publishes a fresh playlist as the manager's current one: resource folder, AUTOMATIC source,
     * current shuffle, repeat OFF, and the class name as id. It then starts the EXPAND action with
     * the four resource array ids and a request to save afterwards. updateRefreshState shows the
     * spinner, or defers it until the menu exists.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio121366_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio121366/radio_playlist_444400_278432_121366";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio121366_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121366_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121366_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121366_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121366_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio121366_playlist.json");
        expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshState();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It scrolls to
     * the row saved as listIndex, then runs the same once-only auto play logic as
     * onServiceConnected. It returns early when there is no playlist, no service, or nothing to
     * auto play.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio121366));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleTrack = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleTrack);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack wins over autoPlayPending. Example: autoPlayTrack 3 with the service
            // stopped plays track 3, clears both requests and skips the track-0 fallback.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A preferences file under the AudioActivity name holds PLAYLIST_MODE and REPEAT_MODE.
     * getPreferences, used for listIndex, playerState and currentTrack, is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Resolution order is this activity's playlist, then the service, then SEQUENTIAL, so with
     * neither object present the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode toReturn = null;

        if (toReturn == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            toReturn = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return toReturn;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first completely visible row is what refreshAdapter scrolls back to. NO_POSITION
            // occurs when no row is fully shown, for example with an empty list.
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleTrack == RecyclerView.NO_POSITION) {
                // No tracks visible, take the first one.
                firstVisibleTrack = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleTrack);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and isSamePlaylist matches the service's list against this
     * activity's list; most UI updates and transport actions are gated on it.
     */
    private boolean isPlayingCurrent() {
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean hasSettingsPermission = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write settings permission
            hasSettingsPermission = Settings.System.canWrite(this);
        }

        return hasSettingsPermission;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * with request code 50, and onActivityResult then continues with requestStoragePermission.
     * Cancel, the negative button and back all clear the stored request.
     */
    private void requestWriteSettingsPermission(int newPermissionRequestCode, int trackIndex) {
        // Save context until the permission is granted.
        permissionRequestCode = newPermissionRequestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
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
                                          // Cancel!
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  // Cancel!
                                  permissionRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Three outcomes. Storage already granted sets the ringtone at once and clears the request.
     * Not granted with a rationale due shows a dialog first, then requests. Otherwise it requests
     * directly. For the two request paths, onRequestPermissionsResult finishes the work with the
     * same code.
     */
    private void requestStoragePermission(int newPermissionRequestCode, final int trackIndex) {
        // Save context until the permission is granted.
        permissionRequestCode = newPermissionRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // permissionRequestCode is read when OK is pressed,
                                                  // so the code stored above is what comes back in
                                                  // onRequestPermissionsResult.
                                                  ActivityCompat.requestPermissions(Radio121366.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    permissionRequestCode);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // Cancel!
                                                  permissionRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          // Cancel!
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, newPermissionRequestCode);
            return;
        }

        switch (newPermissionRequestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Done with the pending operation, clear it out...
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Without a TelephonyManager the device counts as having telephony; only PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        boolean toReturn = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            int tmType = tm.getPhoneType();

            if (tmType == TelephonyManager.PHONE_TYPE_NONE) {
                toReturn = false;
            }
        }

        return toReturn;
    }

    /**
     * The options menu may not exist yet when a refresh starts, as in onCreate. progressWhenReady
     * records the request, and onCreateOptionsMenu calls this again once refreshItem is set.
     */
    private void updateRefreshState() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this list. The title is set only when the view
     * reference is null, which playTrack and onStop arrange. The time text shows the current
     * position, and buttons follow isPlaying().
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && this.isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Holds the current position from getPosition, not a duration; -1 shows as "0:00".
                int trackLength = audioService.getPosition();
                String trackLengthString = (trackLength != -1) ? TimeFormatter.format(trackLength) : "0:00";
                setTimeText(trackLengthString);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing first keeps a single progressUpdater chain even when this runs
                    // several times while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist to save from its current-playlist slot, so it is set before
     * the SAVE action starts. The PLAYLIST_SAVED answer changes nothing on screen.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.SAVE", null,
                this, Radio121366_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio121366_playlist.json");
        Radio121366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(String status) {
        // statusText is kept even when the view is missing; it is saved with instance state and
        // compared against no_track on stop.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The index is set on this activity's playlist, but the track is read through the adapter, so
     * both must hold the same list. Without a service, nothing plays. The service receives the
     * list and a play action for the index; if it is not yet bound, the same intent is bound and
     * the UI syncs in onServiceConnected.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Force the title to be refreshed for the new track.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio121366");
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The activity's and the service's playlist objects may be the same or different, so both are
     * updated. The name is stored under PLAYLIST_MODE. Menu callers pass null and get no toast;
     * the shuffle button passes a description.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastDescription) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastDescription != null) && (toastDescription.length() > 0)) {
            showToast(toastDescription);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist field is set directly;
     * the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastDescription) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastDescription != null) && (toastDescription.length() > 0)) {
            showToast(toastDescription);
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the track index;
     * onContextItemSelected reads both back. Example: long-pressing track 4 with sharing allowed
     * adds an entry with group 4 and id 4.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio; notification and alarm
            // entries need only their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the three RingtoneManager constants are accepted; any other type throws
     * IllegalArgumentException before a string is looked up.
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
     * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own long toast. Only when all
     * pass does SetRingtoneService receive the item, the playlist folder and the type, and it
     * answers through SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = (playlist != null) && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (playlist != null) {
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                             .show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                             .show();
                    } else {
                        Intent intent = new Intent(Radio121366.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                         .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                 .show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 means the entry is not a
        // track entry and goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            // Group 6 asks for track info. Storing pendingItem before showDialog(3) matters,
            // because onPrepareDialog reads it to start the fetch.
            if (groupId == 6) {
                // Track info.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }

                return true;
            }

            switch (groupId) {
                // Groups 1 to 3 first make sure settings may be written, then storage; the
                // ringtone is set once both are granted. Example: on Android 6.0 without the
                // write-settings grant, group 2 opens the confirmation dialog with code 2.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }

                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }

                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }

                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null) {
                                String toShare = getItemDescription(track);

                                // Empty only if the formatted listening_to text is empty; then the
                                // app name is shared instead.
                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                int resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG)
                                     .show();
                            }
                        } else {
                            int resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Builds a PLAY intent for AudioService, with the index, player type, playlist id,
                // manager prefix and title, plus a PendingIntent that reloads the playlist JSON.
                // The PLAY intent is wrapped as the auto play action of a cache download. Each
                // PendingIntent gets its own IdGenerator request code, because Android reuses a
                // PendingIntent whose request code and intent match, ignoring extras.
                case 11:
                    // Download, then play.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream())) {
                            int requestCode = IdGenerator.next();
                            Playlist localPlaylist = playlist;
                            String itemTitle = track.title;
                            Intent backgroundDownloadIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                            backgroundDownloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                            backgroundDownloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (localPlaylist != null) {
                                backgroundDownloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            backgroundDownloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio121366_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                backgroundDownloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio121366_PlaylistManager.createLoadIntent(this, "Radio121366_playlist.json");
                            backgroundDownloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent downloadAndPlayIntent = PendingIntent.getService(this, requestCode, backgroundDownloadIntent, 0);

                            if (downloadAndPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, downloadAndPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", downloadAndPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio121366");
                                return true;
                            }

                            int resId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG)
                                 .show();
                            return true;
                        }
                    }
                    break;

                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        // Queues the download without auto play, either directly or with a
                        // DOWNLOAD intent whose AUTOPLAY is false.
                        if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri);
                                return true;
                            }

                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;

                // Both entries start the track exactly as a row tap does.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio121366");
                    return true;

                case 16:
                    // Pause.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:
                    // Stop.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case 18:
                    // Reset.
                    if ((audioService != null) && (playlist != null)) {
                        // Reset releases the service's player only when it plays this track. The
                        // cache progress for the track is reset to 0 either way, as long as the
                        // cache service is bound.
                        boolean updateCache = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }

                            updateCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            updateCache = true;
                        }

                        // Reaching here without an adapter, or without any update, falls to the
                        // break below, and the method still returns true.
                        if (updateCache) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete from cache.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                                return true;
                            }

                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Groups that matched a case but did nothing still report the item as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened in
        // requestWriteSettingsPermission. resultCode is not read; the grant is checked again with
        // canWriteSettings, then the stored request continues or is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Cancel!
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves both buttons, and its switch on which tells OK from cancel. The
     * cancel listener covers back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * maxAgeMilliseconds goes to the manager with the filename; onCreate passes 0 when track info
     * is being restored and 86400000 (24 hours) otherwise. The answer arrives as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.action.LOAD", null,
                                       this, Radio121366_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio121366_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * False without a bound cache service or with an empty name, so callers treat the file as
     * missing in those cases.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded list to the service, carrying over the track it is playing. Callers
     * assign newPlaylist to playlist first, so oldPlaylist == playlist means the service already
     * holds this object and only the state is copied. A different object describing another list
     * ends the method, and the service keeps it.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // Only carry over the current track if the service is playing the list that was just loaded.
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept while its item is the one the service plays.
                    // Otherwise, the playing item is looked up by item, then by uri. Example: old
                    // index 3, but the playing item sits at 5 in the new list, so index 5 is set.
                    // A -1 result leaves the new list's index untouched.
                    int newIndex = oldPlaylist.getCurrentIndex();

                    if ((newIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();

                        if (playingTrack != null) {
                            newIndex = newPlaylist.indexOf(playingTrack);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's playback state, so rows drawn from it show the
                // right play state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play starts the playlist's current index, or 0 without a playlist. Pause and stop go
     * straight to the service. Previous and next go to the service when it plays this list;
     * otherwise they only move this list's selection and redraw the rows, without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int button = view.getId();

        if (button == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio121366");
            }
        } else if (button == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (button == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (button == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (button == R.id.next) {
            if (isPlayingCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (button == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so a press switches back to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String description = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, description);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String description = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, description);
            }
        } else if (button == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String description;

            // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Example: with no
            // playlist the mode reads OFF, so the first press sets ONE_TRACK.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    description = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, description);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    description = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, description);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    description = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, description);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with a START action, and the cache service, once per start.
        // The connections finish asynchronously in the ServiceConnection callbacks.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // localBroadcast is set in onCreate, which runs before onStart. The null checks register
        // each receiver once per start; onStop unregisters it and resets the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio121366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes controls at once if the service is already bound; otherwise onServiceConnected
        // does it.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only manager-backed playlists, and only when no save is already running.
        if (playlistExpandable && !Radio121366_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // Cancel and clear the task if it's running.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Ends the progressUpdater chain on whichever view it was posted on.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these forces a fresh lookup after restart; timeCurrentView stays.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the track info task keeps its callback from showing a dialog on a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        progressTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Play is hidden and pause shown only when the caller says playing and the service plays this
     * list. Example: the service playing another screen's list leaves play visible and pause gone.
     */
    private void updatePlayControls(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrent();
        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                if (playingCurrent) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }

        {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                if (playingCurrent) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String description) {
        if ((description != null) && (description.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio121366_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
        // -1 means no toolbar color is available, and the controls keep their background.
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(newAccentColor);
    }

    /**
     * With -1 the primary color comes from the toolbar theme attribute, or stays unchanged when
     * that attribute does not resolve. Otherwise the given color is used. secondaryColor is
     * derived from the theme as well, but the views below are tinted with primaryColor only.
     */
    private void applyThemeColor(int composedAccentColor) {
        int themeId;

        if (composedAccentColor == -1) {
            themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
            }
        } else {
            primaryColor = composedAccentColor;
        }

        secondaryColor = primaryColor;

        themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getAccentColor(toolbarThemeContext, primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.track_title);

        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because onStart registers receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio121366_activity_title);

        // Inflates the radio controls into the stub. NO_ID lets the inflated root keep its own id
        // instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();

            if (root == null)
                stub.setVisibility(View.GONE);
        }

        // Play, pause and stop route their clicks to onClick, which tells them apart by view id.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list when rows change.
        recycler.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean shouldRefreshTrackInfoFromCache = false;

        // On recreation the dialog text, pending track info item, title, refresh flags and
        // playlist flag come back. A pending item makes the playlist reload with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            shouldRefreshTrackInfoFromCache = (pendingItem != null);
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean isNotification = false;

        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack, so rotation does not replay the request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch that did not come from the notification.
        autoPlayPending = !(isNotification || (savedInstanceState != null));

        // If a load is already running, its broadcast will deliver the playlist, so no second
        // request or local build starts.
        if (!Radio121366_PlaylistManager.isBusyLoading(this)) {
            // Expandable playlists go through the manager and use the refresh menu entry; others
            // are built directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio121366_track_types, R.array.Radio121366_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload immediately when restoring track info, otherwise accept a playlist up to a day old.
                long maxAge = (showingTrackInfo || shouldRefreshTrackInfoFromCache) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio121366/radio_playlist_444400_278432_121366";
                builder = builder.withResources(this,
                                      R.array.Radio121366_track_files,
                                      R.array.Radio121366_track_titles,
                                      R.array.Radio121366_track_descriptions,
                                      R.array.Radio121366_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh launch while the manager is busy, the flags are recomputed here; on
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio121366_track_types, R.array.Radio121366_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner again, or defers it until the menu exists, while an expand is
            // still running.
            if (Radio121366_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies a
        // real accent.
        applyThemeColor(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback index each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);

        if (pendingItem != null) {
            data.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key must match the one read in onCreate.
        data.putString("LastBad7Html", lastBadHtml);
        data.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while dialog 2 is showing and its view exists; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                data.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        data.putString("TrackInfoTitle", trackInfoTitle);
        data.putString("TrackInfoAlbum", trackInfoAlbum);
        data.putString("TrackInfoArtist", trackInfoArtist);
        data.putString("TrackInfoYear", trackInfoYear);
        data.putString("TrackInfoShoutcast", trackInfoShoutcast);
        data.putString("TrackInfoDescription", trackInfoDescription);
        data.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        data.putBoolean("NeedRefreshAction", refreshNeeded);
        data.putBoolean("PlaylistIsExpandable", playlistExpandable);
        data.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change is retaining state; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle data) {
        super.onRestoreInstanceState(data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the activity was stopped, the manager's last status decides what happens. EXPANDED
        // re-expands, SAVED reloads with a one-day age limit, and any other status leaves the
        // playlist alone.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio121366_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry becomes an always-visible action with its icon, or is removed from the
        // menu.
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for manager-backed playlists; a spinner requested before
        // the menu existed starts here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items that set handled false, including both shuffle items and unknown ids, are also
        // passed to the parent, and its answer becomes the result.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio121366");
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

            // Prefers what the service plays, even another screen's list, falling back to this
            // list's current item. Now-playing text equal to no_track is skipped. Example: a
            // service with text "Tune" and a shareable item gives the listening_to text for
            // "Tune", a space, then the uri.
            case R.id.share: {
                String toShare = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }

                        toShare += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    toShare = getItemDescription(playlist.getCurrentItem());
                }

                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                // Some menu items must still be handled by the parent.
                handled = false;
                break;
        }

        if (!handled) {
            final boolean HANDLED_BY_PARENT = super.onOptionsItemSelected(item);

            if (HANDLED_BY_PARENT) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shouldContinue = super.onPrepareOptionsMenu(menu);

        return shouldContinue;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress; they are created once and filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                // Progress dialog while the track info is loading.
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling only matters while a task is running; it stops the task, forgets the
                // item and destroys dialog 3 so it is rebuilt next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a dialog is shown. For dialog 2, each heading, divider and text row is shown
     * only when its text is non-empty. For dialog 3, the background fetch for pendingItem starts
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    View view = trackInfoView;
                    TextView textView = (TextView) view.findViewById(R.id.title_text);

                    if (textView != null) {
                        String titleDescription = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(titleDescription);
                    }

                    View header = view.findViewById(R.id.artist_heading);
                    View line = view.findViewById(R.id.artist_line);
                    textView = (TextView) view.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = view.findViewById(R.id.album_heading);
                    line = view.findViewById(R.id.album_line);
                    textView = (TextView) view.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = view.findViewById(R.id.year_heading);
                    line = view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = view.findViewById(R.id.shoutcast_heading);
                    line = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = view.findViewById(R.id.description_heading);
                    line = view.findViewById(R.id.description_line);
                    textView = (TextView) view.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) view.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                // Posted so the scroll happens after layout; scrolling earlier
                                // would be limited by the height before the text is measured.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // Live streams fetch the stream status page unless this uri is marked bad. The
                    // result goes to showTrackInfo, which builds the texts and opens dialog 2.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A missing or malformed status page marks the uri, so it is
                                    // not fetched again. onStreamInfo follows with a null result.
                                    if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_HTML)) {
                                        lastBadHtml = url;
                                    }
                                    showingTrackInfo = false;
                                }
                            });
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The stream page is known to be unusable, so show the dialog without stream details.
                            showTrackInfo(item, StreamInfo.emptyStreamInfo());
                            // Returns directly, as the break below would.
                            return;
                        }
                    } else {
                        pendingItem = item;
                        // Shared by the asset and metadata tasks; it runs on completion and swaps
                        // the progress dialog for dialog 2.
                        TrackInfoCallback taskListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // A null result is treated as empty info, so the dialog still
                                // opens. Title and description come from the item, the tags from
                                // the result. A cancelled task calls nothing.
                                boolean hasInfo = result != null;

                                loadTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = hasInfo ? result.artist : "";
                                trackInfoAlbum = hasInfo ? result.album : "";
                                trackInfoYear = hasInfo ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            // Assets are read from the APK through a file descriptor.
                            AssetInfoTask task = new AssetInfoTask(taskListener);
                            loadTask = task;

                            try {
                                if (playlist == null) {
                                    throw new IOException("No playlist for asset " + item.uri);
                                }
                                // Assets sit under the playlist folder. Example: folder "F" and
                                // uri "a.mp3" open "F/a.mp3"; an empty folder opens the uri as it
                                // stands.
                                String fullPath = (playlist.folder != null) && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException ioExc) {
                                // On failure the progress dialog is removed in a post, not
                                // directly, since this runs while the dialog is being prepared,
                                // and the user gets a toast naming the title or uri.
                                ioExc.printStackTrace();
                                loadTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String title = item.title;
                                            String description = (title != null) && (title.length() > 0) ? title : item.uri;
                                            Toast.makeText(Radio121366.this, getString(R.string.track_info_error, description), Toast.LENGTH_LONG)
                                                 .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(taskListener);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No item to fetch, so the progress dialog is closed at once, again after
                    // preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * False for a null uri and for the uri that last returned a bad page, so such items are shown
     * without stream details.
     */
    private boolean isNewHtml(String itemUrl) {
        return (itemUrl != null) && !itemUrl.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles cache records for each playlist item with file presence, Wi-Fi, download
     * permission and the service's playback, and reports whether any record changed. The activity
     * field must be set before execute. The loop checks isCancelled so onStop's cancel ends it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio121366 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean hasChanges = false;

            if (playlist != null && (activity.audioCacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean networkUp = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no item counts as current.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            // Perform cache state transitions as needed.
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A pinned record keeps its pin only on Wi-Fi with its file
                                // present. A downloaded, unpinned record is pinned under that
                                // condition and otherwise reset to NONE. Both paths count as
                                // changes.
                                if (cacheItem.pinned) {
                                    // Unpin if the cached file can't be found.
                                    if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Make sure a queued item is still queued for download.
                                if (networkUp && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!sameAsService || !itemIsCurrent)) {
                                    // The service isn't playing this item anymore.
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // Mirror the service's state on the current item.
                            if (sameAsService && itemIsCurrent) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(key, state);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // The service is not running yet, so only validate the cached files.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.pinned) {
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask works with Object results.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;

            // Redraws the rows only for a finished, uncancelled run that changed something, and
            // only while the list still exists.
            if (!isCancelled() && hasChanges && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
