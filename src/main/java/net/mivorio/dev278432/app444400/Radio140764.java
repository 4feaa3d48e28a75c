/*
 * Activity that lists a radio playlist and controls playback through a bound audio service and a
 * bound cache service. The playlist is either built from resource arrays at once or delivered by
 * the playlist manager service, whose local broadcasts swap it in, attach it to the audio service
 * and redraw the list. Buttons and menu entries become intents for the audio, cache, ringtone and
 * playlist manager services, while audio service broadcasts update title, time and play or pause.
 * Track info is fetched when dialog 3 is prepared and shown in dialog 2, with package-visible
 * fields carrying the result between them.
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
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for PlaylistAdapter, which is why refreshList passes this for three adapter
 * parameters and the adapter calls back into onItemClick and onCreateTrackMenu.
 */
public class Radio140764 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1, the marker onCreate checks before filling it. Afterwards it is read only by
     * the two share paths, the options menu share item and the share context entry, when their
     * text would otherwise be empty.
     */
    int themeColor = -1;
    /**
     * Written only by onToolbarSwatchReady when the title colour is not -1, and then used as the
     * background colour of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Keeps this initial value when applyThemeColors gets -1 and finds no toolbar theme attribute.
     * Otherwise it holds the tint of the play, pause and stop icons and the colour of the title
     * and time text.
     */
    private int textColor = -536870913;
    /**
     * Written by applyThemeColors as the toolbar theme's accent colour derived from textColor, or
     * as a copy of textColor when there is no toolbar theme attribute.
     */
    private int secondaryColor = -536870913;
    /**
     * Both are created in onCreate before any refreshList call. refreshList returns early without
     * the RecyclerView, and the layout manager gives the first visible row that savePlaybackState
     * stores and refreshList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The title last written by setTrackTitle. It is saved as StatusText, written back on
     * recreation, and compared with the no_track string to decide whether a Stopped state or new
     * now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Saved in instance state, so an expand that was running before recreation gets its indicator
     * back once onCreateOptionsMenu creates the refresh item and calls startRefreshIndicator
     * again.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist. When false, onCreateOptionsMenu removes the refresh
     * item and refreshMenuItem stays null, so the indicator methods have nothing to change.
     */
    private boolean needRefreshAction;
    /**
     * Set when a non-configuration instance is retained and cleared again on every pause.
     */
    private boolean retainingConfig;
    /**
     * serviceBound follows the audio connection callbacks. serviceStarted marks a bind that was
     * already requested but may not have connected yet; onStop resets both after unbinding so the
     * next start binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * A request to play track 0 once both a playlist and a service exist. Whichever of refreshList
     * and onServiceConnected finds both first acts on it and clears it; with a playlist but no
     * service, refreshList leaves it for the connection.
     */
    private boolean autoPlayPending;
    /**
     * Decides where the playlist comes from: the manager's saved file when true, the resource
     * arrays when false. Only an expandable playlist is saved on stop, reloaded or expanded again
     * on restart, and given a refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     * They are private and keep these initial values, so only the share entry is offered and a
     * disabled group breaks out without acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by every blinker tick that finds the time view; true means the next tick makes the
     * view visible, false that it hides it.
     */
    private boolean blinkState = false;
    private static boolean enabled = true;
    /**
     * Follows the cache connection callbacks; onStart binds the cache service only while this is
     * false, and onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and always null when there is no
     * refresh action. startRefreshIndicator only records a deferred request while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * onStop cancels and drops this task. Its doInBackground checks for cancellation before each
     * playlist item and its onPostExecute skips the redraw when cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * All three receivers register with this manager, so they only see broadcasts sent through the
     * local manager inside this process; onStart registers them and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist the adapter shows. It can be replaced by the service's own playlist object in
     * onServiceConnected, or by the manager's current playlist on LOADED and EXPANDED broadcasts,
     * so other code must read the field each time rather than keep a copy.
     */
    private Playlist playlist;
    private TrackInfoLoader playbackLoader;
    /**
     * Both come from the binder's serviceReference. audioService is only set to null in onDestroy,
     * so between onStop's unbind and the next connection it still holds the last reference, and
     * the checks against null elsewhere do not mean bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Bound to the thread that creates the activity. showTrackInfo and the dialog 3 fallbacks post
     * their dialog switches through it, so the switch runs after the current call has returned.
     */
    private final Handler handler = new Handler();
    /**
     * The control views are looked up lazily and then cached. onStop drops trackTitleView and
     * seekBar so the next start looks them up again, and a null trackTitleView also tells
     * updateProgressUi to rewrite the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Recorded from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * -1 means no track was requested through the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every start, so a preference changed while stopped
     * applies on return.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * True while dialog 2 should be open. It is saved and restored with the instance state, raised
     * just before dialog 2 is shown, and cleared by the dialog's OK and cancel handlers;
     * onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of dialog 2's content. New info resets it to 0, onSaveInstanceState reads it
     * from the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach its child views; it is null until dialog 2 is first created.
     */
    private View trackInfoView;
    /**
     * The text dialog 2 shows, written by showTrackInfo or a lookup callback before dialog 2 is
     * shown and saved with the instance state. A null or empty value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    AudioItem pendingTrackItem; // used to store track item whose info is being loaded
    /**
     * The running lookup task. While it is set, cancelling dialog 3 or destroying the activity
     * cancels it; every path that completes or abandons the lookup sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with item uris by isNewBadHtml, so a match skips the network lookup for that stream
     * and shows empty stream info instead. It is saved with the instance state, and volatile makes
     * a write from another thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Created lazily by showToast and reused for every message, so a new message replaces the text
     * of one that is still shown.
     */
    private Toast toast = null;

    //ringtone/notification/alarm sound setting vars
    private int pendingRequestCode = -1;
    /**
     * -1 here and in pendingRequestCode means no sound setting is waiting for a permission.
     */
    private int pendingTrackIndex = -1;

    /**
     * After binding, the UI is brought up to date, and the local and service playlists are joined
     * before any pending auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the audio service's binder is a ServiceBinder; the service object
            // is then taken from its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Marked bound before updateProgressUi and the auto-play code, so a playTrack called
            // below refreshes the UI directly instead of binding a second time.
            serviceBound = true;

            // update ui for current state
            updateProgressUi();

            // blink the time display while playback is paused
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                // A service already paused on this playlist starts the blinking time display at
                // once, the same as a Paused broadcast would, because no state broadcast arrives
                // for a state that existed before binding.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) { blinker.start(); }
                }
            }

            // if we have a local playlist
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Every branch below that acts ends with the service holding a playlist,
                    // player type 3 and auto-play off. Only a non-empty service playlist that is
                    // not this one is left untouched.
                    if (servicePlaylist != null) {
                        // An empty service playlist is treated like a missing one, and the local
                        // playlist is handed over.
                        if (servicePlaylist.size() != 0) {
                            // attach to the playlist
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // Adopting the service's own playlist object means both sides
                                // share one current index and player state. Later adapter redraws
                                // then show what the service is really playing, not a stale local
                                // copy.
                                playlist = servicePlaylist;
                                // 3 is the same player type that this class puts in every
                                // PLAYER_TYPE extra and service assignment, so all these places
                                // must change together.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // The cast assumes the adapter that refreshList creates. When no
                                // adapter exists yet, refreshList later builds it from the
                                // playlist field, which already holds the service's object.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // service playlist was empty
                            // use local playlist for audio service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                    } else {
                        // there was no service playlist at all
                        // use local playlist for audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // if an intent is requesting we play a particular track,
                    // start playing that track now
                    if (autoPlayTrack >= 0) {
                        // A requested track is played only when the service is stopped, or paused
                        // on another playlist, so returning to a running playlist does not restart
                        // it. Both auto-play requests are consumed either way, so a reconnect
                        // never replays them.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // otherwise, if an intent is requesting we play *something*
                        // start playing the first track now
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            // The generic auto-play request always starts at index 0.
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache files are set right after binding, before any call from this activity uses the
     * cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is merged first, then the active cache becomes this
            // activity's own file; this happens on every connect, including reconnects after
            // onStop.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio140764_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped along with the cache binding.
            playbackLoader = null;
        }
    };

    /**
     * Dispatches on the view id. Play, pause and stop need a service reference and do nothing
     * without one; previous and next fall back to moving the local cursor; the shuffle and repeat
     * indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The local playlist is handed to the service before the intent, so the index
                    // sent in TRACK_INDEX refers to this playlist and not to whatever the service
                    // held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play request asks for track 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    // The action name comes from the service object, and the intent is addressed
                    // to the service's own class, so a different service class keeps working as
                    // long as it supplies the action.
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio140764");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop send the service's own action names with no extras; the
                    // resulting state change comes back through the STATE_CHANGED broadcast.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays some other playlist, previous and next only move this
                // playlist's cursor and redraw the list. The service is not told.
                if (isPlayingCurrentPlaylist()) {
                    // While the service plays this playlist, the service moves to the previous
                    // track itself, and its broadcasts update the title, time and list.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Moves only the local cursor; the adapter is redrawn so the new current
                        // row shows, and the next play press starts from it.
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // the cycle starts from OFF, so the first tap gives ONE_TRACK and is still sent to
                // the service and saved.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each tick flips the time display between visible and invisible, which makes it blink while
     * playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without a time view a tick does nothing and blinkState stays as it is, so the blink
            // phase resumes where it was once the view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms only while the service is playing, so the updates stop by
     * themselves on pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service reference it neither updates nor reposts, which ends the chain.
            if (audioService != null) {
                int position = -1;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // For -1 the seek bar is also given -1 while the text shows 0:00; any other
                    // position is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar when it exists and on the time view otherwise;
                        // onStop removes the updater from both views, so either host can be
                        // stopped.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // currentTimeView is looked up by setCurrentTimeText just above when it
                        // was still null.
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "Blue" with album "Live" and year "1999" but no
     * artist gives "Blue (Live, 1999)"; only a year gives "Blue (1999)".
     */
    private String nowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor uri, is formatted as
        // listening_to with an empty string.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                // append artist, album, year, if any
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    // Example: title "T", artist "A", no album and year "2001" gives "T (A,
                    // 2001)"; with album "B" as well it gives "T (A, B, 2001)".
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        // no artist
                        if (haveAlbum) {
                            result += album;
                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else {
                            // no album
                            if (haveYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                // A shareable uri is appended after a space.
                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    // Example: "T (A)" for a shareable item with uri "u" becomes "T (A) u" before
                    // the listening_to formatting.
                    result += item.uri;
                }
            } else {
                // Without a title only the uri is used, with no parentheses.
                String sourceUri = item.uri;
                if (sourceUri != null && sourceUri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result is always formatted through R.string.listening_to, even when it is empty or
        // the item is null.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm. The same numbers are
     * used as context menu group ids and as permission request codes, and
     * onRequestPermissionsResult maps them back.
     */
    private void setSoundWithPermission(int requestCode, int selectedIndex) {
        // save these so that if we need to get permission
        // and then retry after user grants permission,
        // we know what we were trying to do
        pendingRequestCode = requestCode;
        // Stored so that the action can be resumed from onRequestPermissionsResult or
        // onActivityResult after the user answers. -1 in either field means nothing is pending.
        pendingTrackIndex = selectedIndex;
        // With storage permission already held, the action runs at once. Otherwise either a
        // rationale dialog or the system request comes first, and onRequestPermissionsResult
        // finishes the action from the stored fields.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes outside 1 to 3 do nothing here, but the pending fields are still cleared just
            // below.
            switch (requestCode) {
                case 1:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once when permission was already granted, because no callback will come
            // back for this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale is shown when Android reports that the permission was denied before;
            // its OK button then sends the same request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used, not the parameter, because this
                                        // runs later from the dialog.
                                        ActivityCompat.requestPermissions(Radio140764.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button drop the pending action,
                                        // and no permission request is sent.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the request goes out directly, with the sound code as the
                // permission request code, so the answer lands in the matching case of
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio140764.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * The playlist manager loads Radio140764_playlist.json and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. A file older than expirationTime milliseconds is meant to be reloaded
     * from the source.
     */
    private void loadPlaylist(long expirationTime) {
        // The action is addressed to this activity's manager class, and the max age travels as a
        // long extra. The file name must match the one refreshPlaylist and savePlaylist use, so
        // load, expand and save all work on the same file.
        Intent intent = new Intent(
                "net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.action.LOAD",
                null, this,
                Radio140764_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140764_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener acceptHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Used for both permission prompts. The positive and negative buttons share one handler,
        // which tells them apart by its which argument; the cancel listener covers back presses
        // and taps outside, which the button handler never sees.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, acceptHandler);
        alert.setNegativeButton(android.R.string.cancel, acceptHandler);
        alert.setOnCancelListener(cancelHandler);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * The task fields are cleared first, so a cancel of the progress dialog racing with this
     * result finds no task to cancel. The dialogs are switched on the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // results have returned and dialog is about to be shown
        // so clear the task object first
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting lets this method run from a task callback while the dialog switch happens on
            // the handler's thread; onPrepareDialog for dialog 2 later reads the fields written
            // here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Stream info is compared with the shared empty instance by reference.
                    // Anything else counts as real data.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.emptyStreamInfo())) {
                        String lineSep = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A known song title is placed under the item title with a blank line
                            // between them.
                            trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online. Five lines are built in
                        // order: status, current with unique listeners, peak, max and bitrate,
                        // each followed by the separator except the last.
                        shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info never fills artist, album or year, so they are blanked and their
                    // sections are hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * If the service plays some other playlist that does not match, it is left as is and nothing
     * is attached. On a match, the current index is carried over so the list highlights the item
     * the service is really on.
     */
    private void attachPlaylistToService(Playlist playlist) {
        // Nothing happens unless both the service and the given playlist exist; without them the
        // service keeps what it had.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compared by reference with the activity's playlist field: when the service
                // already holds that object, only the playback state is copied and the index needs
                // no carrying over.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the same as the
                    // service's current item. Otherwise the item is searched for, first by
                    // identity and then by uri. An index not found (-1) leaves the playlist's
                    // index unchanged.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 whose item differs from the service's current item
                    // starts a search; if that item is found at index 2 of this playlist, the
                    // cursor moves to 2.
                    if (newPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        // try to find the current item in the new playlist
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            newPosition = playlist.indexOf(currentServiceItem);
                            if (newPosition == -1) {
                                newPosition = playlist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // An index outside this playlist, including -1, leaves the cursor where it
                    // was.
                    if (playlist.isValidIndex(newPosition)) {
                        playlist.setCurrentIndex(newPosition);
                    }
                }
                // The service's playback state is copied even when the playlists were identical,
                // so savePlaybackState stores the live state.
                playlist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, in which case this playlist is
            // handed over directly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates this playlist and the service's playlist together and persists the mode by enum
     * name. Menu calls pass a null message so no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The mode is written to both playlist objects, because the service may hold a
            // different object than the activity, and each one keeps its own field.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, such as SHUFFLE, under PLAYLIST_MODE; commit writes
                // synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length()>0)) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service itself as well as to the local playlist, and is
     * persisted by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat goes through the service's own setter, unlike shuffle, which is written
            // straight into the service's playlist object.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, such as ALL_TRACKS, under REPEAT_MODE in the same shared
                // preferences file as the shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length()>0)) {
            showToast(message);
        }
    }

    /**
     * True when the uri is non-null and differs from the last uri recorded as having no stream
     * data. A null uri gives false.
     */
    private boolean isNewBadHtml(String badUri) {
        // see if this html has previously reported as not having shoutcast data
        boolean result = ((badUri != null) && !badUri.equals(lastBadHtml));
        return result;
    }

    /**
     * Opens the system screen where this package can be allowed to write settings. The answer
     * arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri selects this app's own switch on the system
                                // write settings page.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:net.mivorio.dev278432.app444400");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending action, so nothing resumes when the
                                // activity result arrives.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the shown text instead of
     * queueing one toast each.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length()>0)) {
            // The toast is created with empty text and short duration; later messages only change
            // its text and show it again.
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
     * Pause is shown only while the service is playing this activity's playlist. Exactly one of
     * the two buttons stays visible.
     */
    private void updatePlayPause(boolean isPlaying) {
        // A true argument alone is not enough: while the service plays another playlist the play
        // button stays shown, so pressing it hands this playlist to the service.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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
     * Looks the view up on first use and caches it; with no such view in the layout the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 means no colour was given, and the text colour is derived as the contrast of the toolbar
     * theme colour. If the theme attribute is missing, the previous textColor is kept.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // A given colour is used as is. For -1 the toolbar theme's primary colour is used, and
            // without that theme attribute textColor keeps its previous value.
            int themeOptions = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeOptions != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeOptions);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
                this.textColor = primaryColor;
            }
        } else {
            this.textColor = primaryColor;
        }
        int selectedColor = this.textColor;
        int themeOptions = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeOptions != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeOptions);
            // The accent colour is derived against textColor, so textColor must already be set
            // above.
            selectedColor = ThemeUtils.getAccentColor(themedContext, this.textColor);
        }
        this.secondaryColor = selectedColor;

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with textColor.
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a playlist, a valid index and an item that
     * is not a live stream. A ringtone also needs a phone radio. Each failure shows its own toast.
     */
    private void setAsSound(int itemIndex, int type) {
        // External storage must be mounted before anything else is checked; the failure toast
        // names the sound type through ringtoneTypeName.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An index outside the playlist leaves audioItem null, which gives the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone on a device with no phone radio is refused; notification and
                        // alarm sounds are allowed there.
                        if (!isPhoneAvailable()
                                && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type, and answers with RINGTONE_SET or ERROR
                            // broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // ringtoneTypeName throws for any type other than the three RingtoneManager constants,
            // which are the only types callers in this class pass.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the shown title so it can be saved and restored across recreation.
     */
    private void setTrackTitle(String title) {
        // statusText is written even when the view cannot be found, so the title still survives
        // recreation.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Nothing happens unless the adapter has an item at this index and a service reference exists.
     * When not bound yet, the same play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves before the checks below, so it can change even when nothing ends up
            // playing.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read from the adapter, which refreshList gives the same playlist;
            // without an adapter or an item at this index nothing plays.
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // This intent carries only the track index; the player type is set on the service
                // object just above instead of as an extra.
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateProgressUi call set the
                // title from the service again. That method only writes the title while
                // trackTitleView is null.
                trackTitleView = null;
                // When not bound, binding with the play intent reconnects, and onServiceConnected
                // then refreshes the UI.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // When bound, the UI is refreshed now, which also writes the new title because
                    // trackTitleView was just cleared.
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * "Radio" lowercased gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        String result = "Radio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Registers an empty target playlist with the manager and asks it to expand the resource
     * arrays into it and save the result. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        // Built with the application context, unlike the load and save intents.
        Intent intent = new Intent(
                "net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio140764_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same folder string is used by onCreate's resource build and as onPrepareDialog's
        // asset fallback, so all three must change together.
        builder.folder = "Radio140764/radio_playlist_444400_278432_140764";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The new playlist keeps the current shuffle mode, but always starts with repeat OFF.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, as in onCreate, so a refreshed playlist carries the same id as
        // the one built from resources.
        builder.id = getClass().getName();
        Playlist targetPlaylist = builder.build();
        // The manager reads the target playlist from this static slot, so it must be set before
        // startService.
        Radio140764_PlaylistManager.setCurrentPlaylist(targetPlaylist);
        // The four resource arrays are the same ones onCreate uses for a fixed playlist, so an
        // expanded playlist lists the same tracks.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio140764_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio140764_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio140764_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio140764_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio140764_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator is stopped again by PLAYLIST_EXPANDED, by ERROR_EXPANDING, or in onStop.
        startRefreshIndicator();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist. The list then scrolls
     * back to the saved position.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        // set list view to use new playlist
        if (recyclerView.getAdapter() == null) {
            // This activity fills the adapter's first three parameters, serving as the row click
            // and context menu listener that the class declaration implements.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio140764);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // retrieve saved list scroll position, if any
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start any pending auto-play
        if (playlist != null) {
            // With no service bound yet, both auto-play flags are kept untouched, so
            // onServiceConnected can act on them once binding completes.
            if (audioService != null) {
                // Auto-play here starts only when the service is stopped, or paused on a different
                // playlist. Coming back while this playlist is playing or paused leaves it alone.
                // autoPlayTrack is cleared whether or not a track was started.
                if (autoPlayTrack >= 0) {
                    // attachToPlaylist is true when the service holds this playlist, so only a
                    // paused different playlist is replaced.
                    boolean attachToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !attachToPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean attachToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !attachToPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending, the method returns here, before the shared
                    // clearing below.
                    return;
                }
                // Reached after either request, so a specific track request also clears the
                // generic one.
                autoPlayPending = false;
            }
        }
    }

    /**
     * One fixed preferences file shared by name. The list scroll position uses getPreferences
     * instead, which is per activity.
     */
    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and setRepeatMode with
        // commit.
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * -1, meaning no row is fully visible, is stored as 0. The player state and current track are
     * saved only when a playlist exists.
     */
    private void savePlaybackState() {
        // save currently visible position
        // so that next time we start the app,
        // we will scroll to that position
        if (layoutManager != null) {
            // The first completely visible row is what refreshList later scrolls back to, even
            // after the process is restarted.
            int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrackIndex == RecyclerView.NO_POSITION) {
                currentTrackIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrackIndex);
                    if (playlist != null) {
                        // playbackState is copied from the service by attachPlaylistToService, so
                        // the saved name reflects the service at the time of the last attach.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the local playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The match is decided by isSamePlaylist, not by object identity as in
                // attachPlaylistToService's first check, so a reloaded copy of this playlist still
                // counts.
                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * Before API 23 (M) writing system settings needed no runtime grant.
     */
    private boolean canWriteSettings() {
        boolean result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, a device without a
     * phone radio, gives false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Before the options menu exists there is no refresh item. The request is remembered in
     * startProgressWhenReady and replayed in onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            // The refresh item's action view becomes an indeterminate progress layout until
            // stopRefreshIndicator clears it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a finished refresh does not start the indicator again
     * when the menu is next created.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and play or pause only while the service plays this activity's
     * playlist; otherwise nothing changes. It is called on start, on connect, after playTrack, on
     * the Playing state and after a playlist load.
     */
    private void updateProgressUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the view is not cached yet, i.e. after
                    // onCreate, onStop or playTrack cleared it. Later title changes arrive through
                    // NOW_PLAYING_TEXT_CHANGED broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service shows as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Any queued update is removed first, so repeated calls keep a single
                            // one-second chain instead of stacking several.
                            currentTimeView.removeCallbacks(positionUpdater);
                            currentTimeView.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    // A service with no track shows 0:00 and leaves the title as it is.
                    setCurrentTimeText("0:00");
                }
                // Play or pause is updated whether or not there is a track.
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's static current playlist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.action.SAVE",
                null,
                this,
                Radio140764_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140764_playlist.json");
        // The static slot is filled just before startService, so the manager saves this exact
        // object.
        Radio140764_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) { return; }
        // play the selected track immediately
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140764");
    }

    /**
     * The track index is stored as the menu item id and the group id selects the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        // Without a playlist or with an index outside it, the menu stays empty.
        if ((playlist == null) || (!playlist.isValidIndex(itemIndex))) { return; }
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The info entry is offered only when the index has an item.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is only offered on devices with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Radio140764_activity_title);
        return result;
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
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50 is handled here, and every result still reaches the superclass afterwards.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Code 50 comes back from the system write settings screen. With that
                    // permission now granted, the stored action is retried, and it may in turn ask
                    // for storage permission.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Still no write settings permission, so the stored action is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // An item id of -1 belongs to no track, so it goes to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            // Returns true even when there is no playlist or item.
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound entry checks write settings first; without it the system settings
                // page comes first and onActivityResult resumes the same action.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(1, itemIndex);
                    }
                    // When the feature flag is off the case breaks and the final return still
                    // reports the item as handled.
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(2, itemIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(3, itemIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share text comes from nowPlayingText, with the app name as the last
                    // fallback when it is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = nowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            // A plain text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Without an intent the case breaks, and the toast above has already explained
                    // why.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Live streams and items that are not downloadable cannot be downloaded; they
                    // fall through to the final true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each download gets its own request code. With flags 0,
                        // PendingIntent.getService returns an existing matching PendingIntent with
                        // its old extras and does not update them. A fixed code would make a
                        // second download start the TRACK_INDEX and TITLE of the first one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio140764_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        // The manager's load intent for this playlist file is wrapped with another
                        // fresh request code and attached to the play intent.
                        Intent loadIntent = Radio140764_PlaylistManager.createLoadIntent(this,
                                "Radio140764_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play intent is wrapped rather than started, so playback begins only
                        // once the download has finished. It carries player type 3, the playlist
                        // id and the manager prefix, so it does not depend on this activity still
                        // being alive.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent carries the same pending intent as AUTOPLAY_INTENT
                            // with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio140764");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        // Returns true even though the service could not be reached, since the
                        // toast already told the user.
                        return true;
                    }
                }
                break;
            case 12:
                // download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A bound cache service queues the uri; without it a DOWNLOAD intent is
                        // sent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service, as there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both group ids play the track and log the same event as a row click.
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio140764");
                return true;
            case 16:
                // Pause and stop only act on the item that is current in the playlist the service
                // is playing. For any other item the selection is consumed with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Group 18 resets the track's stored progress to 0 in the cache. Without a cache
                // service only the stop of the current track happens, and the list is still
                // redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is stopped before its cache record is reset, so playback
                    // does not continue on a reset entry.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            // Returns true only after the redraw; otherwise the final return also
                            // gives true.
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // clear the cached copy of the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service directly, or through a DELETE
                        // intent with the uri when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that ends in break reaches this return. A disabled entry, or a lookup that
        // found no item, still counts as handled. Only the default case and an item id of -1 go to
        // the superclass.
        return true;
    }

    /**
     * The list and its layout manager must exist before any refreshList call below, because
     * refreshList returns early without a RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else, since onStart registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio140764_activity_title);
        // The controls come from a ViewStub that is given the radio_controls layout; when
        // inflation gives no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // All three control buttons route their clicks to onClick.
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
        // The layout must contain R.id.recycler, which is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset. The value is later passed to AppInfo.getAppName for the share fallback
        // text.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // restore track info dialog state
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts as the saved showing flag and turns true when a lookup item
            // was saved; it only chooses the load max age below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys read here must stay identical to the ones written in onSaveInstanceState,
            // including the "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a track info lookup was in progress. onPrepareDialog
            // for dialog 3 restarts it.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, so the content starts at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writing the saved title caches trackTitleView, so updateProgressUi will not
            // overwrite it with the service's text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The three flags keep the refresh menu and indicator state across recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start; after recreation the same
            // intent is still attached and would play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play is requested only on a fresh launch that did not come from the notification.
        // Rotating the screen or tapping the playback notification does not restart or change the
        // current track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is already running, its broadcasts will deliver the playlist,
        // so nothing is loaded here. Otherwise an expandable playlist is loaded from its saved
        // file, and a fixed one is built from the resource arrays at once.
        if (!Radio140764_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio140764_track_types,
                    R.array.Radio140764_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A max age of 0 is passed instead while a track info
                // dialog or its lookup is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the four resource arrays, with repeat OFF
                // and the class name as id, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio140764/radio_playlist_444400_278432_140764";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio140764_track_files,
                        R.array.Radio140764_track_titles,
                        R.array.Radio140764_track_descriptions,
                        R.array.Radio140764_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Called while playlist and audioService are both still null in a new instance, so
                // the mode is SEQUENTIAL.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the expandable flag was already restored from the saved bundle, so it
            // is recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio140764_track_types,
                        R.array.Radio140764_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in progress shows the indicator now; its EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Radio140764_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad banner goes into contentAdLayout, and onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme; onToolbarSwatchReady may apply a
        // swatch later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows the indeterminate progress of the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on dismiss stops the dialog from being shown
                                // again after recreation.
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
                // Indeterminate, so no progress value is needed from the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, so its result never
                        // opens the info dialog.
                        if (infoTask != null) {
                            // cancel async task
                            infoTask.cancel(true);
                            // Only a running task is cancelled; with no task the dialog is
                            // cancelled but removeDialog is not called.
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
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
        // The refresh action exists only for an expandable playlist. A deferred indicator request
        // is started now that the item exists.
        if (needRefreshAction) {
            // The refresh item is remembered here so the indicator can replace its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater, the menu and a flag; its result is returned
        // unchanged.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed ad load the banner is attached again to the same layout as in onCreate.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption allowed, and the pending item is dropped
        // whether or not a task ran.
        if (infoTask != null) {
            // cancel async task
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        // The blink timer is stopped so no tick touches this activity after it is destroyed.
        blinker.stop();
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for items handled only by the superclass, and for items this switch
        // leaves unhandled.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to it once the refreshed
                // playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140764");
                handled = true;
                break;
            case R.id.goto_current_track:
                // goto_current_track only shows a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the selection also reaches the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat item is not handled here and goes to the
                // superclass.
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
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                // Stop counts as handled even with no service reference.
                handled = true;
                break;
            case R.id.share:
                // Example: service text "Song" on a shareable item with uri "u" gives the
                // listening_to text for "Song", then a space and "u".
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service text is ignored when it is the "no track" placeholder.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is used. If that is
                    // empty too, the app label is used as the fallback.
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                // Sent as plain text with ACTION_SEND, the same way as the share context entry.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The scroll position and player state are saved on every pause, so they survive the process
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving happens after the superclass pause, and retainingConfig is reset for the next
        // configuration change.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Managed dialogs are created once and reused, so their content is filled in here on every
     * show, not in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section hides its heading, divider line and value together when the value
                // is null or empty, so no empty heading is shown.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty title is replaced with the track_has_no_title string instead of
                        // hiding the title.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistValueText != null) {
                            artistValueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistValueText != null) {
                            artistValueText.setText(trackInfoArtist);
                            artistValueText.setVisibility(View.VISIBLE);
                        }
                    }
                    // The album section follows the same hide-or-show rule as the artist section.
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumValueText != null) {
                            albumValueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumValueText != null) {
                            albumValueText.setText(trackInfoAlbum);
                            albumValueText.setVisibility(View.VISIBLE);
                        }
                    }
                    // The year section follows the same rule, so a blank year hides its heading
                    // too.
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearValueText != null) {
                            yearValueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearValueText != null) {
                            yearValueText.setText(trackInfoYear);
                            yearValueText.setVisibility(View.VISIBLE);
                        }
                    }
                    // The Shoutcast section shows the status lines that showTrackInfo builds for a
                    // stream, and hides for every other lookup.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastValueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastValueText != null) {
                            shoutcastValueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastValueText != null) {
                            shoutcastValueText.setText(trackInfoShoutcast);
                            shoutcastValueText.setVisibility(View.VISIBLE);
                        }
                    }
                    // Only the description section restores the scroll offset, so without a
                    // description the saved offset is not applied.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionValueText != null) {
                            descriptionValueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionValueText != null) {
                            descriptionValueText.setText(trackInfoDescription);
                            descriptionValueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text. Scrolling before layout would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Preparing dialog 3 starts the lookup for pendingTrackItem; onContextItemSelected
                // sets that field before showing the dialog.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // A live stream is looked up through a stream info task unless its uri is the
                    // one in lastBadHtml. In that case the empty stream info is shown without a
                    // network request.
                    if (item.type.isLiveStream()) {
                        // handle shoutcast stream
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            // The listener is built with this activity and the captured item, so
                            // the result stays tied to that item.
                            StreamInfoTask.ItemListener callback = new Radio140764StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            // The stream uri is the task's only argument.
                            task.execute(item.uri);
                        } else {
                            // showTrackInfo clears the task fields itself and posts the dialog
                            // switch, so this path needs no task.
                            showTrackInfo(item, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio140764TrackInfoListener(this, item);
                        // Items outside the APK's assets are read from their uri by a metadata
                        // task; assets are opened as a file descriptor instead.
                        if (!item.isAsset()) {
                            // handle URL MP3 stream
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // handle local Assets MP3 file
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                // Without a playlist the fixed folder from refreshPlaylist is
                                // used.
                                String audioFolder = playlist != null ? playlist.folder : "Radio140764/radio_playlist_444400_278432_140764";
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set. Folder "radio" and uri "a.mp3" give "radio/a.mp3".
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                // openFd throws for a missing asset and for one stored compressed
                                // in the package; both reach the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the task is never executed, so
                                // its fields are cleared here and the failure is reported on the
                                // handler.
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    Runnable runnable = new Radio140764TrackInfoFallback(this, item);
                                    handler.post(runnable);
                                }
                            }
                        }
                    }
                } else {
                    // No pending item means there is nothing to load for this progress dialog, as
                    // after a restore without a lookup, so it is dismissed through the handler.
                    if (handler != null) {
                        // The error runnable is posted rather than run, so dialog 3 is removed
                        // after this prepare call returns.
                        Runnable runnable = new Radio140764TrackInfoError(this);
                        handler.post(runnable);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored index is used, and the request code picks the sound type,
                    // matching setSoundWithPermission's 1, 2 and 3.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the superclass, but the pending fields are still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or not, so a later grant cannot replay an old request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist can change while stopped. An EXPANDED status triggers a new
        // expand, a SAVED one a load with a 24 hour max age.
        if (playlistExpandable) {
            // Ads are resumed only on this path, when the playlist is expandable.
            AdManager.resume();
            // The status is read from the manager; other statuses leave the playlist as it is.
            PlaylistStatus readStatus = Radio140764_PlaylistManager.getStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only the flag is set; the superclass result is returned unchanged.
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * The scroll offset is read from the live dialog only while it is shown. Otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without an open dialog the key is not written, so onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The shown title is saved so onCreate can write it back.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies.
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind during the gap between bindService and
        // onServiceConnected.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // This intent is only used to bind, with BIND_AUTO_CREATE creating the service if
                // needed; no play action is sent here.
                Intent audioServiceIntent = new Intent(
                        "net.mivorio.dev278432.app444400.audio.action.START",
                        null, this,
                        AudioService.class);
                audioServiceIntent.putExtra(
                        "net.mivorio.dev278432.app444400.extra.PLAYER_TYPE",
                        3);
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // The cache service is bound again on each start while unbound; its connection then
            // switches the cache file.
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start. onStop unregisters them and sets them to null,
        // so they are registered again on the next start.
        if (audioReceiver == null) {
            // The audio receiver listens for state, text, position, track and error broadcasts of
            // the audio service.
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // The ringtone receiver takes both results of SetRingtoneService.
            IntentFilter ringtoneIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver takes all five manager broadcasts for this activity's manager.
            IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // With audioService still set from a previous binding this refreshes the UI at once; on a
        // first start it does nothing until onServiceConnected calls it.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio140764_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task reads the services that are unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so that onStart binds again.
        if (serviceBound) {
            // Unbinding does not clear audioService, which is dropped only in onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both possible hosts of the position updater are cleared, matching where positionUpdater
        // posts itself.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        // The cached views are dropped so the next updateProgressUi looks them up again and
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // Stopping also drops a deferred indicator request.
        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        // -1 means no title colour. swatchColor is passed on as is, and -1 there makes
        // applyThemeColors derive a colour from the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            // The cast assumes the view with this id is a LinearLayout; without such a view the
            // background stays as it was.
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as this activity's layout; onCreate and the view lookups elsewhere all
        // read their ids from it.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isPlayingCurrentPlaylist) { return; }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. valueOf
                // throws for null or any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause and resets time and seek bar to zero, before
                    // the service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the full UI, restarting the position updater, and
                        // stops blinking with the time shown.
                        updateProgressUi();
                        updatePlayPause(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar, looked up first if needed, and the time to
                        // zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, except when it already shows the "no
                        // track" placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list, so its rows match the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes the placeholder. While stopped, new text is blanked unless
                // the placeholder is currently shown.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(intentAction)) {
                // An error message from the service replaces the title; a null message changes
                // nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED starts an expand from resources, ERROR may end the refresh indicator,
     * and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // This is computed before the activity's playlist is replaced. It is true when the
                // service has no playlist, or still plays the one this activity showed. Only then
                // does the service get the loaded playlist.
                boolean audioPlaylistHadNotChanged = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded or expanded playlist always starts with repeat OFF, whatever repeat
                // mode was chosen from the menu earlier.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read from the old playlist before replacement, so the current choice
                // carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio140764_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio140764.this.playlist = loadedPlaylist;
                    Radio140764.this.playlist.repeatMode = repeatMode;
                    Radio140764.this.playlist.shuffleMode = shuffleMode;
                    // Attaching first carries the service's index over, so refreshList hands the
                    // adapter a playlist with the right current item.
                    attachPlaylistToService(Radio140764.this.playlist);
                    refreshList();
                    // Saved at once so the file matches the playlist now shown.
                    savePlaylist();
                    // audioPlaylistHadNotChanged is only true with a non-null audioService, so
                    // this dereference cannot hit null.
                    if (audioPlaylistHadNotChanged) {
                        audioService.setPlaylist(Radio140764.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    // A paused service on this playlist restarts the blinking time display, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) { blinker.start(); }
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A playlist that could not be loaded is rebuilt by expanding the resource arrays.
                refreshPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The same pre-replacement check as for PLAYLIST_LOADED. No save follows here,
                // because the expand request already asked the manager to save after expanding.
                boolean audioPlaylistHadNotChanged = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio140764_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio140764.this.playlist = loadedPlaylist;
                    Radio140764.this.playlist.repeatMode = repeatMode;
                    Radio140764.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(Radio140764.this.playlist);
                    refreshList();
                    if (audioPlaylistHadNotChanged) {
                        audioService.setPlaylist(Radio140764.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops whether or not the manager delivered a playlist.
                stopRefreshIndicator();
            } else if ("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("net.mivorio.dev278432.app444400.Radio140764.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only an expand error ends
                    // the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the current playlist off the UI thread. It
     * returns true when any record changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and both services through it.
         */
        Radio140764 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist sourcePlaylist = activity.playlist;
            boolean result = false;
            String uri;
            // Runs only with a playlist and a cache service; otherwise nothing changes and the
            // result is false.
            if ((sourcePlaylist != null) && (activity.cacheService != null)) {
                // Both permissions are read once per run, so a change during the loop only counts
                // on the next run.
                boolean cachePermitted = NetworkState.isStorageAvailable();
                boolean downloadPermitted = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so that no
                    // entry of this playlist counts as playing.
                    AudioItem currentItem = playlistMatched ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item, so cancelling in onStop ends the loop
                        // at the next track.
                        if (isCancelled()) { break; }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            // check for existing cache file and state
                            // and sync them to adhere to our rules
                            if (activity.cacheService.hasItem(uri)) {
                                // Only records that exist are synced; items without one skip to
                                // the playing check below.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached loses that flag when caching is not
                                // permitted now, or its file name is empty, or the file is gone.
                                if (cacheItem.pinned) {
                                    // caching is enabled (uses a file)
                                    boolean fileAvailable = cachePermitted
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!fileAvailable) {
                                        activity.cacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A finished download not yet flagged as cached becomes cached
                                    // if its file exists. Otherwise it falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = cachePermitted
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                        if (fileAvailable) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are only resubmitted while downloads are allowed,
                                // and never for live streams or non-downloadable items.
                                if (downloadPermitted && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!(playlistMatched && playing)) {
                                        // cache item is flagged as playing but it isn't current
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service, whether or not it had a cache record.
                            if (playlistMatched && playing) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // For a current item that is neither playing nor paused, its
                                    // cache state is left as it was.
                                    continue;
                                }
                                activity.cacheService.setState(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; no playing or
                    // queued states are changed.
                    int count = activity.playlist.size();
                    // The same per-item loop as above, limited to the file checks.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) { break; }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            // check for existing cache file and state
                            // and sync them to adhere to our rules
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // caching is enabled (uses a file)
                                    boolean fileAvailable = cachePermitted
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!fileAvailable) {
                                        activity.cacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = cachePermitted
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                        if (fileAvailable) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The Boolean is what onPostExecute receives and unboxes.
            Boolean boolResult = new Boolean(result);
            return boolResult;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list, since the activity may already be stopped.
            if (!isCancelled()) {
                // changed is never null, since doInBackground always returns a Boolean when it
                // completes.
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
