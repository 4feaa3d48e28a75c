/*
 * Shows a list of radio tracks built from resource arrays and plays them through a bound audio
 * service, with a second bound cache service for downloads and cached files. Playback goes through
 * the service: the activity hands its Playlist to AudioService, sends intents whose actions come
 * from that service, and mirrors the service's state in the play, pause, time and title views from
 * local broadcasts. When the track list must be expanded, a separate playlist manager service
 * loads, expands and saves it, passes the Playlist back through static setters and broadcasts the
 * outcome. onStart binds both services and registers the three receivers, onStop undoes all of it,
 * and onServiceConnected reconciles the local playlist with the service's and applies any pending
 * auto-play. Track info, sharing, downloads and ringtone requests come from a per-track context
 * menu whose group number picks the action.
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
 * Activity that is its own click listener for the transport buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateTrackMenu with the row index as the id.
 */
public class Radio121364 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playback service taken from the binder in playerConnection; null until the first connection
     * and set back to null in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service taken from the binder in cacheConnection; while it is null, download, queue
     * and delete requests fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null test in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's playlist on a loaded or expanded broadcast, so other
     * code should not hold on to an old reference across those events.
     */
    private Playlist currentPlaylist;
    /**
     * True when the resource track list has to be expanded by the playlist manager instead of
     * being built directly; kept across recreation and checked in onRestart and onStop.
     */
    private boolean expandable;

    /**
     * Refresh menu item; non-null only while the menu is inflated with needRefresh set.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound is true between a successful connection and unbinding; bindPending marks a
     * bindService call already made, so onStart does not bind a second time before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds once and onStop unbinds only a
     * live binding.
     */
    private boolean cacheServiceBound;

    /**
     * Connection for AudioService. On connect it refreshes the controls, restarts the pause blink,
     * reconciles playlists and runs any pending auto-play; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceReference; the checks below allow for
            // a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Controls are refreshed before the playlist work so the buttons and time reflect the
            // service even if no local playlist exists yet.
            updateControls();

            // A service already paused on this playlist starts the time blinking, as a Paused
            // broadcast would have done.
            if((audioService != null) && (isPlayingThisPlaylist())) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it. If that playlist matches ours, the
                // activity adopts the service's instance so both share the current index and
                // playback state; if it is a different playlist, nothing is handed over at this
                // step.
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours.
                    audioService.setPlaylist(currentPlaylist);

                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or is paused on a
                // different playlist. For example, paused on another station's list gives true and
                // starts ours, while paused on this list gives false and keeps the user's paused
                // track.
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch));

                // A track index from the launch intent takes priority over the plain
                // start-from-the-top flag. Both flags are cleared even when canAutoPlay is false,
                // so a later reconnect does not start playback unasked.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else
                if(shouldAutoPlay) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }

                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; a disconnect also drops trackInfoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // The merge is requested on the shared cache file before switching to the file named
            // for this activity, in that order.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio121364_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Timer used to make the time blink when paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current timeVisible value and then flips it, so consecutive ticks
        // alternate visible and invisible while the timer runs.
        public void run() {
            if(timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runnable that updates the progress bar while media is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position into the seek bar and time view, then reposts itself one
        // second later only while the service is playing, so the loop ends by itself on pause or
        // stop. It posts through the seek bar when there is one and through the time view
        // otherwise, which is why onStop removes it from both.
        public void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar != null) {
                int duration = audioService.getPosition();

                // A position of -1 shows 0:00 instead of a formatted time.
                if(duration != -1) {
                    seekBar.setProgress(duration);

                    setTimeText(TimeFormatter.format(duration));
                } else {
                    seekBar.setProgress(duration);

                    setTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int duration = audioService.getPosition();

                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view id. Each
     * service command is an intent whose action is read from the bound service, so play, pause and
     * stop do nothing until it is connected.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();

        if(id == R.id.play) {
            if(audioService == null) {
                return;
            } else {
                // The playlist is handed over before the intent so TRACK_INDEX refers to this
                // playlist; with no playlist the index sent is 0.
                audioService.setPlaylist(currentPlaylist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;

                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                startService(intent);

                // Analytics event for a play; the same three calls follow every play path in this
                // class.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio121364");
            }
        } else
        if(id == R.id.pause) {
            if(audioService == null) {
                return;
            } else {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else
        if(id == R.id.stop) {
            if(audioService == null) {
                return;
            } else {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else
        if(id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn to show it, without starting
            // playback.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if(currentPlaylist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    return;
                }

                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else
        if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if(currentPlaylist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    return;
                }

                currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else
        if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes to
            // SEQUENTIAL.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each. Without a
            // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            switch((currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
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
     * Row taps arrive with the row index; negative indices are ignored, anything else is played
     * and logged.
     */
    @Override
    public void onItemClick(int id) {
        if(id < 0) {
            return;
        }

        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio121364");
    }

    /**
     * Builds the row menu with the track index as every item's id and the action in the group id,
     * which onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. The ringtone entry also needs telephony. A missing playlist or invalid
     * index leaves the menu empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int id) {
        if((currentPlaylist != null) && (currentPlaylist.isValidIndex(id))) {
            AudioItem item = currentPlaylist.getItem(id);

            if(item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(canSetRingtone) {
                if(hasTelephony()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if(canSetNotification) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if(canSetAlarm) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(canShare) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio121364_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles row-menu choices: the item id is the track index and the group id picks the action.
     * An id of -1 and unknown groups go to the superclass. A known group whose case breaks out of
     * the switch, for example a share with no playlist, still reaches the final return true, so
     * the item counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the item and opens the progress dialog; the fetch itself starts in
        // onPrepareDialog, which reads trackInfoItem.
        if(groupId == 6) {
            if(currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                if(audioItem != null) {
                    boolean needStreamInfo = (audioItem.type.isLiveStream());

                    trackInfoItem = audioItem;

                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }

            return true;
        }

        // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Without write-settings
        // access, the type and index are saved and the system settings screen is offered;
        // onActivityResult resumes from those saved values.
        switch(groupId) {
            case 1: {
                if(canSetRingtone) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }

                    return true;
                }

                break;
            }

            case 2: {
                if(canSetNotification) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }

                    return true;
                }

                break;
            }

            case 3: {
                if(canSetAlarm) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }

                    return true;
                }

                break;
            }

            case 4: {
                if(canShare) {
                    Intent intent = null;

                    AudioItem audioItem = null;

                    if(currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);

                        if(audioItem != null) {
                            String text = getNowPlayingText(audioItem);

                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appVersion));
                            }

                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);

                        return true;
                    }
                }

                break;
            }

            case 11: {
                // Download the track and play it once it is cached
                if(currentPlaylist == null) {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                if((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
                    break;
                }

                // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
                // that differ only in extras are otherwise matched as the same one, so a fixed
                // code would let one download's play request reuse another's track index and
                // title.
                int requestCode = IdGenerator.next();

                Playlist playlist = currentPlaylist;

                String title = audioItem.title;

                // The play intent that fires after the download carries the track index, player
                // type, playlist id, the manager's action prefix and, when present, the title, so
                // the service receives what it needs to start that track.
                Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);

                if(playlist != null) {
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                }

                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio121364_PlaylistManager.getActionPrefix());

                if((title != null) && (!title.isEmpty())) {
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                }

                // A nested PendingIntent for the manager's load action, using PLAYLIST_FILENAME,
                // travels inside the play intent.
                Intent loadIntent = Radio121364_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                    return true;
                }

                // A bound cache service gets the call directly; otherwise the same request is sent
                // as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio121364");

                return true;
            }

            case 12: {
                // Download the track without playing it
                if(currentPlaylist == null) {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                if((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream())) {
                    break;
                }

                // Without a bound cache service, the download is requested through a DOWNLOAD
                // intent with AUTOPLAY false instead of queueDownload.
                if(audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.uri);

                    return true;
                }

                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);

                startService(intent);

                return true;
            }

            // Cancelling needs the bound cache service; without it the case breaks and still
            // returns true.
            case 13: {
                if((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the track at the chosen index.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio121364");

                return true;
            }

            // Pause applies only when this row is the service's current track on this same
            // playlist; any other row breaks out.
            case 16: {
                if((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }

                break;
            }

            // Stop uses the same current-track test as pause.
            case 17: {
                if((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }

                break;
            }

            // Resets the stored progress of the track to 0. For the track the service is playing
            // on this playlist, playback is stopped as well. For any other track the reset needs
            // the bound cache service, or nothing changes and the list is not redrawn.
            case 18: {
                if((audioService != null) && (currentPlaylist != null)) {
                    boolean changed = false;

                    if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        // updateProgress needs a bound cache service. Without one, the current track is
                        // still released and counted as changed.
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(currentPlaylist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else
                    if(audioCacheService != null) {
                        audioCacheService.updateProgress(currentPlaylist.getUri(trackIndex), 0);

                        changed = true;
                    }

                    // The list is redrawn only when something changed and an adapter exists;
                    // otherwise the case breaks out and still returns true.
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            }

            case 19: {
                // Delete the cached file
                if(currentPlaylist == null) {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                if(audioItem == null) {
                    break;
                }

                // A bound cache service deletes directly; otherwise a DELETE intent with the track
                // URI is sent.
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(audioItem.uri);

                    return true;
                }

                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);

                startService(intent);

                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen and decides where the playlist comes from. Restored state brings back the
     * track-info dialog data, status text and refresh flags; a fresh launch may carry an
     * AutoPlayTrack index. If the playlist manager is idle, an expandable list is loaded through
     * it and a plain one is built from the resource arrays at once; if the manager is busy, its
     * broadcast supplies the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio121364_activity_title);

        // The radio_controls layout is inflated into the stub; NO_ID leaves the inflated root with
        // the id from that layout instead of assigning a new one.
        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);

        if (music_controls_stub != null) {
            music_controls_stub.setLayoutResource(R.layout.radio_controls);

            music_controls_stub.setInflatedId(View.NO_ID);

            View inflated_music_controls_view = music_controls_stub.inflate();

            if (inflated_music_controls_view == null) {
                music_controls_stub.setVisibility(View.GONE);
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

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not change its own size; the
        // LinearLayoutManager is kept so savePlaybackState can read the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet read.
        if(appVersion == -1) {
            appVersion = AppInfo.getAppNameResId(this);
        }

        // The local flag is also set when a track-info fetch was pending, so after recreation the
        // playlist load below passes a max age of 0 instead of PLAYLIST_MAX_AGE whenever the
        // dialog or its fetch was active.
        boolean showingTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            this.showingTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML_URL);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if(trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The last status line is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh flags come back as saved, so a spinner started before recreation resumes
            // when the menu is built.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        boolean launchedFromNotification = false;

        if(intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; on recreation it stays -1 so a
            // rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the top is wanted only on a fresh launch that did not come from the
        // notification.
        shouldAutoPlay = (savedInstanceState == null) && (!launchedFromNotification);

        // With the manager idle, an expandable list triggers a load with needRefresh set, answered
        // by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A non-expandable list is built here with
        // repeat OFF, the current shuffle mode and the class name as id.
        if(!Radio121364_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Radio121364_track_types, R.array.Radio121364_track_files);

            if(expandable) {
                needRefresh = true;

                loadPlaylist((this.showingTrackInfo || showingTrackInfo) ? 0L : PLAYLIST_MAX_AGE);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = PLAYLIST_ID;

                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio121364_track_files, R.array.Radio121364_track_titles, R.array.Radio121364_track_descriptions, R.array.Radio121364_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                currentPlaylist = trackBuilder.build();

                updatePlaylistView();
            }
        } else {
            // The manager is busy: expandable and needRefresh are recomputed only on a fresh
            // launch, since a recreation already restored them, and a running expansion requests
            // the refresh spinner, deferred until the menu exists.
            if(savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Radio121364_track_types, R.array.Radio121364_track_files);

                needRefresh = expandable;
            }

            if(Radio121364_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme's primary color.
        applyToolbarColor(-1);
    }

    /**
     * Inflates the options menu. Share stays as an always-shown action when showShareOption is set
     * and is removed otherwise; refresh stays only when needRefresh is set, and a spinner
     * requested earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareOption) {
            MenuItem share = menu.findItem(R.id.share);

            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass overload with true as the last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. The shuffle items leave handled false, so after changing the mode
     * they still reach the superclass; the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        // Always answers with the no_current_track toast.
        if(id == R.id.goto_current_track) {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.refresh) {
            handled = true;

            // The scroll position is saved before expanding so updatePlaylistView can scroll the
            // rebuilt list back to it.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio121364");
        } else
        if(id == R.id.repeat_mode_off) {
            if(currentPlaylist != null) {
                handled = true;

                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else
        if(id == R.id.repeat_mode_all) {
            if(currentPlaylist != null) {
                handled = true;

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else
        if(id == R.id.repeat_mode_single) {
            if(currentPlaylist != null) {
                handled = true;

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else
        if(id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);
        } else
        if(id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);
        } else
        if(id == R.id.share) {
            handled = true;

            // Text sources in order: the service's now-playing text unless it equals the no_track
            // string, then the shareable URI after a space. Without a current service track,
            // the local current item is used instead.
            String text = "";

            if((audioService != null) && (audioService.hasTrack())) {
                String trackTitle = audioService.getNowPlayingText();

                if((trackTitle != null) && (trackTitle.length() > 0)) {

                    if(!trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if((currentItem != null) && (currentItem.isShareable())) {
                    if(text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            } else {
                if((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();

                    text = getNowPlayingText(currentItem);
                }
            }

            // If no now-playing text was found, the share text names the app instead.
            if(text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appVersion));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
        } else
        if(id == R.id.stop) {
            handled = true;

            // Stop is sent only while the service exists; the item counts as handled either way.
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the track-info dialog data, status line and refresh flags that onCreate reads back.
     * The scroll offset is read from the dialog's scroll view only while the dialog is showing;
     * otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item whose info is being fetched is saved only while a fetch is pending; onCreate
        // treats its presence like an open dialog when choosing the load age.
        if(trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_7HTML_URL, lastBadUrl);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, expandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears
     * showingTrackInfo so it is not treated as open after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                    });

                dialog = builder.create();

                break;
            }

            // Indeterminate progress shown while info is fetched. Cancelling it cancels the
            // running task, clears the pending item and removes the dialog, so the next request
            // builds a fresh one.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            // Track info sets the title, using track_has_no_title when empty, then shows each of
            // artist, album, year, listener statistics and description together with its heading
            // and divider only when its text is non-empty, hiding all three views otherwise.
            case DIALOG_TRACK_INFO: {
                if((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(titleText != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The stored scroll offset is applied in a posted runnable, so it runs
                            // once the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Starts the fetch for trackInfoItem. Live streams use StreamInfoTask unless the URL
            // is the last one that failed; asset tracks use AssetInfoTask on the opened asset;
            // other tracks use MetadataTask on the URI. Stream results go to showTrackInfo and the
            // other tasks report to TrackInfoLoaderCallback.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        String url = audioItem.uri;

                        // A URL equal to lastBadUrl is not fetched again; basic info is shown with
                        // an empty StreamInfo instead.
                        if(isNewTrack(url)) {
                            trackInfoItem = audioItem;

                            StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onError(String streamUrl, int error) {
                                    // A missing or malformed status page marks the URL, so it is
                                    // not fetched again.
                                    if(error == StreamInfoTask.ERROR_NO_PAGE || error == StreamInfoTask.ERROR_BAD_HTML) {
                                        // The bad URL is recorded but the progress dialog stays
                                        // until another path removes it.
                                        lastBadUrl = streamUrl;
                                    }
                                }

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                            infoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{ url });
                        } else {
                            showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoLoaderCallback callback = new TrackInfoLoaderCallback(audioItem);

                        if(audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                            infoTask = assetInfoTask;

                            try {
                                // Asset paths are prefixed with the playlist folder, or
                                // PLAYLIST_ID without a playlist. For example, a uri of a.mp3
                                // opens Radio121364/radio_playlist_444400_278432_121364/a.mp3 when
                                // the folder is PLAYLIST_ID; an empty folder leaves a.mp3
                                // unchanged.
                                String fileName = audioItem.uri;

                                String fileFolder = (currentPlaylist != null) ? currentPlaylist.folder : PLAYLIST_ID;

                                if((fileFolder != null) && (!"".equals(fileFolder))) {
                                    fileName = fileFolder + "/" + fileName;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                                assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            } catch(IOException e) {
                                e.printStackTrace();

                                infoTask = null;

                                trackInfoItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                                        }
                                    });
                                }
                            }
                        } else {
                            String url = audioItem.uri;

                            MetadataTask metadataTask = new MetadataTask(callback);

                            infoTask = metadataTask;

                            metadataTask.execute(new String[]{url});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the progress dialog is removed in
                    // a posted runnable, after this prepare call has finished.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Storage permission results. setRingtoneWithPermission uses the menu group as the request
     * code, so codes 1, 2 and 3 map to ringtone, notification and alarm sound. A grant sets the
     * pending track; afterwards the pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case READ_EXTERNAL_REQUEST_CODE_RINGTONE: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case READ_EXTERNAL_REQUEST_CODE_NOTIFICATION_SOUND: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case READ_EXTERNAL_REQUEST_CODE_ALARM_SOUND: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, it continues to the storage-permission step; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if((pendingType != -1) && (pendingIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, then
     * refreshes the controls; onStop undoes each step. The playback bind carries the START action
     * and player type, and BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if((!serviceBound) && (!bindPending)) {
            bindPending = true;

            Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * On return to a stopped expandable screen, the manager's stored status decides: EXPANDED
     * expands again, SAVED loads the file with PLAYLIST_MAX_AGE as the max age, and any other
     * status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(expandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio121364_PlaylistManager.readStatus(this);

            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving or expanding. The progress loop is removed from both views it may be posted
     * on, and the title and seek bar references are dropped so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(expandable) {
            if(!Radio121364_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        if(timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        if(seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch, stops the blink timer and drops the service reference before the
     * superclass is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);

            infoTask = null;
        }

        trackInfoItem = null;

        blinkTimer.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key must match in both places.
     */
    private static final String LAST_BAD_7HTML_URL = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean sDefaultEnabled = true;

    /**
     * Row-menu and share options. The ringtone, notification and alarm entries start disabled;
     * onCreateTrackMenu and onContextItemSelected both test these flags, so enabling one enables
     * both the menu entry and its handler.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareOption = true;

    /**
     * Resource id of the app name, -1 until onCreate reads it; passed to AppInfo.getAppName for
     * share text.
     */
    int appVersion = -1;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Type and track of a ringtone request waiting for a permission, -1 when none. They carry the
     * request through the settings screen or the permission dialog and are cleared when it
     * completes or is declined.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Text view showing the track title.
     */
    private TextView trackTitleView;

    /**
     * Seek bar showing the track progress.
     */
    private SeekBar seekBar;

    /**
     * Text view showing the current playback time.
     */
    private TextView timeView;

    /**
     * Flag indicating if the time is currently visible for blinking purposes.
     */
    private boolean timeVisible = false;

    /**
     * Fresh-launch auto-play request, consumed by onServiceConnected or updatePlaylistView,
     * whichever runs with both the service and the playlist present.
     */
    private boolean shouldAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    /**
     * Current tint for the controls, replaced by applyToolbarColor.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Shows stream info for a live item. Task state is cleared at once; fields and dialogs change
     * on the main thread. With real stream info, the title gains the song and the listener
     * statistics fill the shoutcast section; an empty StreamInfo, compared by reference, gives the
     * item title and no statistics. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;

        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    if((info != null) && (info != StreamInfo.emptyStreamInfo())) {
                        String separator = System.getProperty("line.separator");

                        // For example, item title Station and song Tune give Station, a blank line
                        // and Tune; an empty song title leaves Station.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title +  separator + separator +  info.getSongTitle() : item.title;

                        // A non-zero online value picks the online status text; current with
                        // unique listeners, peak, maximum and bitrate follow on separate lines.
                        String listeners = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = listeners
                                + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Lower-cases the prefix, giving radio_event.
     */
    private static String getEventName() {
        String eventPrefix = "Radio";

        return eventPrefix.toLowerCase() + "_event";
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Display rotation at creation, -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index to auto-play from the launch intent, -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Cache reconciliation task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * URL of the last stream whose status page was missing or malformed; volatile, so a write from
     * the stream task's callback is seen by isNewTrack.
     */
    volatile String lastBadUrl;
    private int toolbarColor;

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Inflated view of the track-info dialog, set in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog, written by the stream and tag callbacks, read by
     * onPrepareDialog and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the share line from title, album, artist and year. For example, "Song", "A", "B",
     * "1999" gives "Song (A, B, 1999)". Year alone gives "Song (1999)". A shareable item adds " " and
     * its URI. An untitled item falls back to its URI. The result is always wrapped in
     * listening_to, even when empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if(item != null) {
            String title = item.title;

            if((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String url = item.uri;

                if((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; a null URL counts as not new.
     */
    private boolean isNewTrack(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row saved by savePlaybackState. If the service is
     * bound, a pending auto-play runs under the same rule as onServiceConnected; if not, the flags
     * stay set for onServiceConnected.
     */
    private void updatePlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio121364);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll restore runs even when the playlist is null.
        int listIndex = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(currentPlaylist == null) {
            return;
        }

        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // The track index wins over start-from-top; autoPlayTrack is cleared even when
            // playback was not allowed, and shouldAutoPlay is cleared below in both branches.
            if(autoPlayTrack >= 0) {
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(servicePlaylist);

                if((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else
            if(shouldAutoPlay) {
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(servicePlaylist);

                if((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch))) {
                    playTrack(0);
                }
            } else {
                return;
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Selects and plays a track. The item is read from the adapter, so nothing plays before
     * updatePlaylistView has attached one, although the playlist index still moves. The play
     * intent starts the service; if it is not bound yet, the same intent is used to bind and the
     * controls update when the connection arrives.
     */
    private void playTrack(int index) {
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);

            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the title view makes updateControls look it up again and set the new
            // now-playing text.
            trackTitleView = null;

            if(!serviceBound) {
                bindPending = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            updateControls();
        }
    }

    /**
     * Receives tag results from AssetInfoTask or MetadataTask for one item.
     */
    private class TrackInfoLoaderCallback implements TrackInfoCallback {
        TrackInfoLoaderCallback(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A failed lookup (null) takes the error path. Otherwise artist, album and year come
            // from the tags, and title and description from the item.
            if(info == null) {
                onTrackInfoError();
            } else {
                onTrackInfoLoaded(item.title, info.album, info.artist, info.year, item.description);
            }
        }

        /**
         * Stores the dialog data, then on the main thread swaps the progress dialog for the info
         * dialog. The task and pending item are cleared right after posting, before the dialog
         * appears.
         */
        private void onTrackInfoLoaded(String title, String album, String artist, String year, String description) {
            trackInfoTitle = title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoDescription = description;
            trackInfoShoutcast = "";

            trackInfoScrollY = 0;

            showingTrackInfo = true;

            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }

            infoTask = null;

            trackInfoItem = null;
        }

        /**
         * A failed lookup only removes the progress dialog; no info dialog is shown.
         */
        private void onTrackInfoError() {
            infoTask = null;

            trackInfoItem = null;

            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }

        private AudioItem item;
    }

    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is meant to be open; saved so the dialog state survives
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is requested; set from the row menu and cleared when a result, error or
     * cancel arrives.
     */
    AudioItem trackInfoItem;

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so playback started elsewhere does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries a PlaybackState name, and valueOf needs an exact enum name.
            // Each state sets the play and pause buttons and the blink timer, and the list is
            // redrawn afterwards.
            if("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the reference.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if((blinkTimer != null) && (timeView != null)) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track text.
                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the service's now-playing text and resets the time to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if((blinkTimer != null) && (timeView != null)) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Playing runs updateControls, which restarts the once-a-second progress loop.
                    case Playing: {
                        updateControls();

                        updatePlayPauseButtons(true);
                        if((blinkTimer != null) && (timeView != null)) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused starts the blink; any later state stops it and makes the time
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Non-empty text while the service is
                // stopped is blanked when the current status is something other than no_track.
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");

                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it.
                String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");

                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace currentPlaylist with
     * repeat OFF and the current shuffle mode; a missing saved playlist triggers expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: the new playlist goes to the
                // service when the service has none or holds one matching the old playlist. For
                // example, a service on another station's playlist gives false and keeps its own.
                boolean sameServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Shuffle mode is read while the old playlist is still current, so the replacement
                // keeps it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio121364_PlaylistManager.getLoadedPlaylist();

                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list before the view is rebuilt.
                    syncServicePlaylist(currentPlaylist);

                    updatePlaylistView();

                    // The loaded playlist is saved back through the manager at once.
                    savePlaylistState();

                    if(sameServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);

                        audioService.playerType = 3;
                    }

                    updateControls();

                    // Paused playback on this playlist starts the blink, as in onServiceConnected.
                    if((audioService != null) && (isPlayingThisPlaylist())) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else
            if("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resources.
                expandPlaylist();
            } else
            if("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio121364_PlaylistManager.getLoadedPlaylist();

                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    updatePlaylistView();

                    if(sameServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);

                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else
            if("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only an expansion error changes the screen.
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");

                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds another instance of the same playlist, its current item
                // is found in the new one: the service playlist's own index if it still points at
                // that item, else a search by item and then by URI. For example, index 4 whose
                // item matches stays 4; an unmatched URI gives -1, which leaves the new playlist's
                // index unchanged.
                if(servicePlaylist != currentPlaylist) {
                    // A different playlist stops the sync here and is not handed to the service.
                    if(!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if(index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied, which savePlaybackState later stores.
                playlist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case the new one is handed
            // over without index changes.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
        }
    }

    /**
     * Starts the refresh animation, or defers it until the refresh menu item exists.
     */
    private void updateRefreshMenuItem() {
        boolean pending;

        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

            pending = false;
        } else {
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Removes the spinner action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the current playlist in the background and
     * returns whether any record changed; onPostExecute then redraws the list. All state is read
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] paramsObj) {
            boolean changed = false;

            if((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Network type is read once per run and applies to every item.
                boolean isWifiNetwork = NetworkState.isWifi();

                boolean isCellularNetwork = NetworkState.isCellular();

                if(activity.audioService != null) {
                    // With the service present, records are also reconciled with what the service
                    // plays; without it only the pinned and downloaded checks run.
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() replaces its
                    // current item in the comparisons below.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.currentPlaylist.size();

                    for(int pos = 0; pos < n; ++pos) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.currentPlaylist.getItem(pos);

                        if(audioItem != null) {
                            String key = audioItem.uri;

                            boolean isCurrentItem = (audioItem.isSameAs(currentItem));

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A pinned record keeps its flag only on Wi-Fi with a non-empty
                                // file name whose cache file exists; otherwise the flag is
                                // cleared. A downloaded, unpinned record gets the flag under the
                                // same test, and otherwise drops back to NONE.
                                if (cacheItem.pinned) {
                                    boolean test = isWifiNetwork && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                                    if (!test) {
                                        activity.audioCacheService.setFlag(key, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean test = isWifiNetwork && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                                    if (test) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED record on a cellular network is queued again if the
                                // item is downloadable and not a live stream; otherwise a record
                                // left PLAYING or STREAMING that is not the service's current item
                                // becomes STOPPED.
                                if ((isCellularNetwork) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if((!isCurrentPlaylist) || (!isCurrentItem)) {
                                            // The audio item is marked as playing but isn't. Mark it as stopped.
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);

                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item is set to STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not it had a cache
                            // record.
                            if (isCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        }

                                        changed = true;
                                    } else
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.currentPlaylist.size();

                    for(int pos = 0; pos < n; ++pos) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.currentPlaylist.getItem(pos);

                        if(audioItem != null) {
                            String key = audioItem.uri;

                            if(activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if(cacheItem.pinned) {
                                    boolean test = isWifiNetwork && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                                    if(!test) {
                                        activity.audioCacheService.setFlag(key, false);

                                        changed = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean test = isWifiNetwork && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                                        if(test) {
                                            activity.audioCacheService.setFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(activity.currentPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // Boxed because the task is untyped; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            Boolean changed = (Boolean) objResult;

            // Redraws only when not cancelled, something changed and the list still exists.
            if(!isCancelled() && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        Radio121364 activity;
    }

    /**
     * Refreshes time, title and buttons from the service, only while it plays this playlist. The
     * title is set only when trackTitleView is null, as after onStop or playTrack. The progress
     * loop is removed before reposting, so repeated calls keep one loop instead of stacking them.
     */
    private void updateControls() {
        if((audioService != null) && (isPlayingThisPlaylist())) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();

                if(duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                }

                boolean needsRepeat = audioService.isPlaying();

                if(needsRepeat) {
                    if(timeView != null) {
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Shows exactly one of play and pause. Play shows when nothing plays or the service plays
     * another playlist; for example, playing true on another station's list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = !playing || !isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            boolean showPause = !showPlay;

            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when both the service and the playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (currentPlaylist != null)) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shared preferences for repeat and shuffle modes, separate from the activity-private
     * preferences that hold list position and playback state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, and, when a
     * playlist exists, its playback state name and current index; commit writes synchronously
     * before returning.
     */
    private void savePlaybackState() {
        if(layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(position == -1) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putInt("listIndex", position);

                if(currentPlaylist != null) {
                    String state = currentPlaylist.playbackState.name();

                    editor.putString("playerState", state);
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and saves it as REPEAT_MODE; a
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPrefs();

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets a sound after checking storage permission. The type and index are stored first so the
     * permission result can finish the request. Without the permission, a rationale dialog or a
     * direct request follows with the type as request code; with it, type 1, 2 or 3 maps to
     * ringtone, notification or alarm and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int type, int id) {
        pendingType = type;
        pendingIndex = id;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is the request code, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Radio121364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            return;
        }

        switch(type) {
            case 1:
                setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(id, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks before opening the system write-settings screen for this package. OK opens it for a
     * result handled by onActivityResult; cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingType = type;
        pendingIndex = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which can be a
     * different object, and saves it as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist playlist = null;

        if(audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPrefs();

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if(shuffleMode == null) {
            if(currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }

            if(audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Before Android M there is no runtime check for this, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Asks the playlist manager to expand the resource track list. A playlist with this screen's
     * folder, id and modes but no resource arrays is handed over through the static setter before
     * the intent, and the array ids travel as extras. The manager saves after expanding; the
     * spinner starts now and the receiver stops it on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio121364_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        Radio121364_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121364_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121364_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121364_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121364_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds; the
     * receiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.action.LOAD", null, this, Radio121364_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent, which carries
     * only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio121364.PlaylistManager.action.SAVE", null, this, Radio121364_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio121364_PlaylistManager.setLoadedPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasTelephony = true;

        if(telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Reuses one Toast so quick repeated messages replace the text instead of queueing.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Permission request codes; they equal row-menu groups 1 to 3 because
     * setRingtoneWithPermission passes the group as the code.
     */
    private static final int READ_EXTERNAL_REQUEST_CODE_RINGTONE = 1;
    private static final int READ_EXTERNAL_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int READ_EXTERNAL_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Saved playlist file name used by the load, save and expand requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio121364_playlist.json";
    /**
     * Playlist folder and id for the tracks; also the fallback prefix for asset paths.
     */
    private static final String PLAYLIST_ID = "Radio121364/radio_playlist_444400_278432_121364";

    /**
     * Maximum playlist age for loading: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
     */
    private static final long PLAYLIST_MAX_AGE = 24L * 60L * 60L * 1000L;

    /**
     * Looks the time view up on first use, since it lives in the inflated controls layout.
     */
    private void setTimeText(String timeText) {
        if(timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if(timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it is saved and compared
     * against no_track.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Requests a sound through SetRingtoneService. It needs mounted external storage, a playlist,
     * a valid index and an item that is not a live stream, and the ringtone type also needs
     * telephony; each failed check shows a toast.
     */
    private void setRingtone(int id, int type) {
        String externalStorageState = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if(currentPlaylist != null) {
                AudioItem item = null;

                if(currentPlaylist.isValidIndex(id)) {
                    item = currentPlaylist.getItem(id);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A default color other than -1 recolors the music_controls bar; the color id is passed on as
     * the tint, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int colorId) {
        if(defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);

            if(view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(colorId);
    }

    /**
     * Tints the transport buttons and colors the title and time. A color of -1 uses the primary
     * color of the toolbar theme, leaving textColor unchanged when no toolbar theme resolves. The
     * accent comes from the same theme with textColor as fallback.
     */
    private void applyToolbarColor(int color) {
        if(color != -1) {
            textColor = color;
        } else {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if(toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));

                textColor = color;
            }
        }

        int accentColorId = textColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if(toolbarThemeId != 0) {
            accentColorId = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        accentColor = accentColorId;

        ImageView playView = (ImageView) findViewById(R.id.play);

        if(playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if(pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if(titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if(currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if(stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last text given to setTrackTitle; saved and restored as StatusText.
     */
    private String statusText;

    /**
     * Checks parent reachability with the shared ParentChecker and the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
}
