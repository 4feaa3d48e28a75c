/*
 * Shows one radio playlist in a RecyclerView under play, pause and stop controls, driving playback
 * through a bound AudioService while a bound AudioCacheService tracks per-track downloads. The
 * playlist is built directly from resource arrays or, when Playlist.isExpandable allows, loaded or
 * expanded by the Radio114516_PlaylistManager service, which returns it through a static current
 * playlist plus a local broadcast. Receivers registered in onStart and removed in onStop turn
 * service and manager broadcasts into UI updates. Track-info lookups run as background tasks
 * behind managed dialogs, and setting a ringtone, notification or alarm sound first passes
 * write-settings and storage permission steps.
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
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener that refreshList passes to PlaylistAdapter, so row taps arrive in onItemClick and
 * long-press menus are built by onCreateTrackMenu.
 */
public class Radio114516 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; GETTING_TRACK_INFO
     * holds the Parcelable item whose info was being fetched, and LAST_BAD7_HTML holds lastBadUrl.
     */
    protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String LAST_BAD7_HTML = "LastBad7Html";
    protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Private Bundle keys for the status line and for every field shown by the track info dialog,
     * including the dialog's scroll offset.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * START_PROGRESS_WHEN_ACTION_READY stores refreshSpinning, NEED_REFRESH_ACTION stores
     * refreshNeeded and PLAYLIST_IS_EXPANDABLE stores playlistExpandable, so the refresh item and
     * its spinner survive recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * TRACK_ITEM_MENU is the context-menu group id for the track info entry; the two dialog ids
     * are passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    public static final int TRACK_ITEM_MENU = 6;
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Sound type ids passed to setTrackAs, describeRingtoneType and SetRingtoneService. They
     * differ from the request codes 1, 2 and 3 used for the permission steps: request code 3 maps
     * to ALARM_ID, which is 4.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 4;

    /**
     * Swatch color from onToolbarSwatchReady, also painted onto the control bar background.
     */
    private int toolbarColor;
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set once the connection reports in; serviceBinding is set whenever
     * bindService is called and cleared only in onStop, so onStart does not bind a second time
     * while a bind is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Connection to AudioService. Each connect refreshes the controls, then reconciles this
     * activity's playlist with the one the service holds and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below cover
            // get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist sync so buttons and elapsed time match the
            // service's current state; a paused service then restarts the blinking time text.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            // Playlist sync: a service with no playlist, or an empty one, is given this activity's
            // playlist without auto-play. A service already holding the same playlist keeps it,
            // and this activity and its adapter switch to the service's instance so both share one
            // current index and playback state.
            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                if (backgroundPlaylist == null || backgroundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(backgroundPlaylist)) {
                        playlist = backgroundPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(backgroundPlaylist);
                        }
                    }
                }

                // Auto-play fires only when the service is stopped, or paused on a different
                // playlist; a service paused on this playlist is left paused. For example, a
                // stopped service with autoPlayTrack 4 plays row 4. autoPlayTrack outranks
                // autoPlayOnStart, and both are cleared whether or not anything played, so each
                // request is tried once. refreshList applies the same rule, so whichever of the
                // two first sees both a service and a playlist does the auto-play.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. Every connect calls requestMerge and then switchCache with
     * the two cache file names, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio114516_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDisplay = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible flips on every run, so successive runs alternate between shown and
                // hidden; the Stopped, Playing and Preparing broadcasts stop the blinker and force
                // the text visible so it is not left hidden.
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
     * Self-rescheduling progress tick. Each run reads the service position and reposts itself one
     * second later only while the service is playing, so the chain ends on its own once playback
     * pauses or stops. A position of -1 shows 0:00. updatePlaybackUi starts the chain and onStop
     * removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar present it both moves the bar and posts through the bar;
                // otherwise only the time text is updated and the time view carries the next post.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog copies them into
     * trackInfoView, and they are saved and restored through the Bundle so a recreated dialog
     * shows the same text and scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set before GET_TRACK_INFO_DIALOG is shown and cleared when
     * the result arrives, the progress dialog is cancelled, an asset fails to open, or the
     * activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by differsFromLastBadUrl: a live stream whose uri equals this value skips the
     * network lookup and shows empty stream info. Declared volatile, so a write on one thread is
     * seen by reads on others.
     */
    volatile String lastBadUrl;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification; makes the first track
     * play once service and playlist are both ready.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshNeeded; null when the menu has not been created or
     * the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before refreshMenuItem existed, so onCreateOptionsMenu
     * starts it as soon as the item appears.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be showing; cleared by its OK button or by cancel,
     * and restored from the Bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader pendingDisplay;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * String resource id of the app name, used as share text when nothing better is known; looked
     * up once in onCreate while still -1.
     */
    int sourceId = -1;
    /**
     * Sound-setting request waiting on permissions: the request code (1 ringtone, 2 notification,
     * 3 alarm) and the row position. -1 in both means nothing is pending; every completion,
     * refusal or cancel path resets them.
     */
    private int pendingRequestCode;
    private int pendingRequestValue;
    private PlayerType playerType;
    /**
     * Single reused Toast, so a quick series of mode changes replaces the message instead of
     * stacking toasts.
     */
    private Toast toast;
    private static boolean initialized;
    /**
     * Shared across instances and created once when the class loads; isParentReachable consults
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Both colors are recomputed by applyToolbarColors, which onCreate calls.
     */
    private int textColor;
    private int darkTextColor;
    /**
     * These flags gate the context-menu entries and their handling in onContextItemSelected; the
     * ringtone entry also requires telephony.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * lookup results use it to reach the dialogs.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Row to play once the service connects, taken from the AutoPlayTrack intent extra on fresh
     * creation; -1 means none.
     */
    private int autoPlayTrack;

    static {
        initialized = true;
        parentChecker = new ParentChecker();
    }

    /**
     * Field defaults: no pending permission request, no auto-play row, streaming player type,
     * sharing on and every sound-setting entry off.
     */
    public Radio114516() {
        pendingRequestCode = -1;
        pendingRequestValue = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        textColor = -536870913;
        darkTextColor = -536870913;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds share text for one item. A titled item becomes title plus a bracketed,
     * comma-separated list of its non-empty album, artist and year; a shareable item then gets its
     * uri appended after a space. Example: title Song, empty album, artist A, year 1999 gives Song
     * (A, 1999). An untitled item uses its uri alone, and a null item an empty string. The result
     * is always wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean flag = album != null && album.length() > 0;
                boolean flag1 = artist != null && artist.length() > 0;
                boolean flag2 = year != null && year.length() > 0;
                if (flag || flag1 || flag2) {
                    title += " (";
                    if (flag) {
                        title += album;
                        if (flag1)
                            title += ", " + artist;
                        if (flag2)
                            title += ", " + year;
                    } else
                    if (flag1) {
                        title += artist;
                        if (flag2)
                            title += ", " + year;
                    } else
                    if (flag2)
                        title += year;
                    title += ")";
                }
                text = title;
                if (item.isShareable()) {
                    if (title.length() > 0)
                        text = title + " ";
                    text += item.uri;
                }
            } else
            if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * is played and logged as a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = Radio114516.getEventName();
        String playlistName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio114516");
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id picks the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. An out-of-range row gets no menu, and a row without an item
     * gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_ITEM_MENU, position, 0, R.string.audio_context_menu_track_info);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114516_activity_title);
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

    /**
     * Uses the class-wide parentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Second permission step for setting a sound. The request is recorded first so a later
     * permission result can finish it. Without WRITE_EXTERNAL_STORAGE a rationale dialog appears
     * when the system asks for one, otherwise the system request goes out directly; either way the
     * work resumes in onRequestPermissionsResult. With the permission held, codes 1, 2 and 3 map
     * to ringtone, notification and alarm, e.g. code 3 at row 5 calls setTrackAs(5, ALARM_ID), and
     * the pending values are cleared.
     */
    private void requestStorageAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int which) {
                                // Any answer other than positive drops the pending request.
                                switch (which) {
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Radio114516.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialoginterface) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setTrackAs(position, RINGTONE_ID);
                break;
            case 2:
                setTrackAs(position, NOTIFICATION_ID);
                break;
            case 3:
                setTrackAs(position, ALARM_ID);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.LOAD", null,
                                       Radio114516.this, Radio114516_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio114516_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. The result code is ignored; the permission is rechecked directly, and
     * if granted the saved request moves on to the storage step, otherwise it is dropped. Every
     * result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1)
                    requestStorageAndSet(pendingRequestCode, pendingRequestValue);
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a bound service and do nothing without
     * one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) return;

                // Play installs this playlist in the service and asks it to play the playlist's
                // current index, or index 0 when no playlist exists yet.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           Radio114516.this, audioService.getClass());
                int playlistIndex;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                } else {
                    playlistIndex = 0;
                }
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = Radio114516.getEventName();
                String playlistName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio114516");
            }
            else if (id == R.id.pause) {
                if (audioService == null) return;

                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           Radio114516.this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.stop) {
                if (audioService == null) return;

                Intent intent = new Intent(audioService.getStopAction(), null,
                                           Radio114516.this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only while it is playing this playlist;
                // otherwise they just move this playlist's cursor and redraw rows, so the next
                // play starts from the new position.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                               Radio114516.this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio114516.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                               Radio114516.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio114516.this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Radio114516.this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Radio114516.this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio114516.this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio114516.this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, Radio114516.this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackMenu. An id of -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // Groups 1 to 3 set a sound. On API 23 and later the app first needs write-settings
        // access, then storage permission; whichever step is missing is requested and the flow
        // resumes from its callback. Each of these cases returns true even when its feature flag
        // is off.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }
                }
                return true;

            // Share sends describeItem's text through a plain-text ACTION_SEND intent; an empty
            // text falls back to listening_to with the app name.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = this.describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // starts the lookup for pendingTrackItem.
            case TRACK_ITEM_MENU:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Download-then-play for a downloadable, non-live item. A PLAY intent for AudioService
            // carrying row, player type, playlist id, manager prefix, title and a PendingIntent
            // that reloads the saved playlist is wrapped in its own PendingIntent and handed to
            // the download, either directly to the bound cache service or inside a DOWNLOAD
            // intent. Each PendingIntent gets a fresh IdGenerator request code, since Android
            // reuses an existing PendingIntent when request code and intent match, ignoring
            // extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio114516_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio114516_PlaylistManager.createLoadIntent(this,
                                                                                        "Radio114516_playlist.json");
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            // break, rather than return, lets this case reach the play event
                            // logged after the switch.
                            break;
                        }
                        // Reached only when no PendingIntent came back.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Queue only: the same download without auto-play, sent directly when the cache
            // service is bound, else through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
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
                return true;

            // Cancel needs the bound cache service; without it the tap is ignored.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Both play the row and then log a play event after the switch.
            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause and stop act only on the row that is the current item of the playlist the
            // service is playing; any other row is ignored.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Resets the row's stored progress to 0. If that row is playing, playback is stopped
            // first; the cache reset needs the bound cache service, and rows are redrawn only when
            // something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the row's cached file, directly through the bound cache service or through a
            // DELETE intent when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                                         null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            // Unknown groups, including any the superclass added, are handled by the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by cases that break out of the switch: 11 after starting a download, 14 and
        // 15.
        String eventName = Radio114516.getEventName();
        String playlistName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio114516");

        return true;
    }

    /**
     * Order matters: the controls are inflated before buttons are looked up, the RecyclerView
     * exists before any playlist is shown, and saved state is restored before the load decision,
     * which reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114516_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View playerControls = stub.inflate();
            if (playerControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and cached; updatePlayPauseButtons repeats the lookup if
        // they are still null.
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoVisible = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored pending item means a lookup was in flight, which later forces a fresh
            // load with max age 0.
            if (pendingTrackItem != null) trackInfoVisible = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring a non-null status text also writes it to the title view.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean startedFromBackground = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only on fresh creation, so recreation does not replay it; a
            // launch from a notification suppresses the start-up auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromBackground = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState == null && !startedFromBackground) {
            autoPlayOnStart = true;
        }

        // A load starts only if the playlist manager is not already loading. isExpandable decides
        // whether the playlist is expandable. If it is, the saved file is requested with
        // max age 86400000 ms (24 hours), or 0 while track info is pending, and the refresh item
        // is kept. If it is not, the playlist is built directly from the resource arrays.
        if (!Radio114516_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114516_track_types, R.array.Radio114516_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long timeMin = 86400000;
                if (showingTrackInfo || trackInfoVisible) timeMin = 0;
                loadPlaylist(timeMin);
            }
            else {
                // Resource-backed playlist: folder, track arrays, shuffle mode from
                // getPlaylistMode, repeat OFF and the class name as id, the same values
                // expandPlaylist gives its builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio114516/radio_playlist_444400_278432_114516";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                                       R.array.Radio114516_track_files,
                                       R.array.Radio114516_track_titles,
                                       R.array.Radio114516_track_descriptions,
                                       R.array.Radio114516_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // A load is already running; its broadcast reaches the receiver registered in onStart.
            // The expandable flags are recomputed only on a fresh start, since a restore already
            // read them from the Bundle, and the spinner is restarted while the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114516_track_types, R.array.Radio114516_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio114516_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. TRACK_INFO_DIALOG inflates a view kept in trackInfoView for onPrepareDialog
     * to fill; its OK and cancel clear showingTrackInfo so it is not restored.
     * GET_TRACK_INFO_DIALOG is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // builds a fresh one; with no task running the cancel only dismisses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
               dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is shown as an action with an icon when shareVisible, else removed. The refresh item
     * is kept only when refreshNeeded; if a spinner was requested before the menu existed, it
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Re-attaches the banner once delayed ad loading finishes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and clears pendingTrackItem, stops the blinker and drops the service
     * reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu actions. Refresh first stores scroll and playback state, then starts an expansion with
     * its spinner.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String eventName = Radio114516.getEventName();
                String playlistName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio114516");
                consumed = true;
                break;
            }

            // Share text prefers the service's now-playing text, skipped when it is the no_track
            // placeholder, plus the current item's uri when shareable. Without a loaded track it
            // describes this playlist's current item; an empty result falls back to the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else
                if (playlist != null) {
                    // An index of -1 means no current item, leaving the text empty for the
                    // fallback below.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = describeItem(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               Radio114516.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio114516.this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The shuffle entries leave consumed false, so the superclass still sees the item
            // afterwards; the repeat entries count as consumed only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
        }

        // Unconsumed items return whatever the superclass returns.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves scroll position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each show refills the view from the trackInfo fields. Empty fields hide their heading,
        // line and text, and a missing title shows track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            // Filled only while showingTrackInfo is set and the view exists; each section is
            // looked up again on every show.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitle;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout; a ScrollView
                        // clamps scrollTo to its content size, which is unknown before layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            // Starts the lookup for pendingTrackItem. Live streams use StreamInfoTask with the uri
            // unless it equals lastBadUrl, in which case empty stream info is shown at once.
            // Assets are opened under the playlist folder, e.g. uri a.mp3 in the default folder
            // becomes Radio114516/radio_playlist_444400_278432_114516/a.mp3, and read by
            // AssetInfoTask; other items go to MetadataTask with their uri.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    boolean flag = differsFromLastBadUrl(audioItem.uri);
                    if (flag) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ItemListener listener;
                        StreamInfoTask task;

                        listener = new Radio114516StreamInfoListener(this, audioItem);
                        task = new StreamInfoTask(listener);
                        infoTask = task;
                        String args[] = new String[1];
                        args[0] = audioItem.uri;
                        task.execute(args);
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new Radio114516MetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String url = audioItem.uri;
                            // Without a playlist the default folder is used; an empty folder
                            // leaves the uri itself as the asset path.
                            String folder = playlist != null ? playlist.folder : "Radio114516/radio_playlist_444400_278432_114516";
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            task.execute(descriptor);
                        } catch(IOException e) {
                            // An asset that fails to open clears the lookup state and posts
                            // Radio114516ErrorPoster through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio114516ErrorPoster(this, audioItem));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        String url = audioItem.uri;
                        task.execute(url);
                    }
                }
            } else {
                // Without a pending item, Radio114516NotFoundPoster is posted instead.
                if (handler != null) {
                    handler.post(new Radio114516NotFoundPoster(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from requestStorageAndSet. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm; the sound is set only when the first result is granted,
     * and an empty result array, as on an interrupted request, counts as denied. Other codes go to
     * the superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestValue, RINGTONE_ID);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestValue, NOTIFICATION_ID);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestValue, ALARM_ID);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED starts another expansion, SAVED loads the file with a 24-hour
     * (86400000 ms) max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio114516_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, the dialog fields and the refresh flags. pendingTrackItem is stored only
     * when present, so a restore reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        // lastBadUrl is written even when null.
        outState.putString(LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Each start reads the player type preference, binds AudioService and AudioCacheService unless
     * already bound or binding, and registers the three local receivers. Receivers are registered
     * only when null and nulled in onStop, so each start and stop pair registers them once.
     * LocalBroadcastManager delivers only broadcasts sent within this process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the outcome arrives in
            // playbackConnection.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls right away in case the service was already bound.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters all three receivers and removes the progress tick. The title and seek
     * bar references are dropped so they are looked up again, and the spinner is stopped, which
     * also clears refreshSpinning.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while a save is already running in the manager.
        if (playlistExpandable) {
            if (!Radio114516_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancels any running cache sync before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            // Both binding flags reset, so the next onStart binds again.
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views may carry the tick, since progressUpdater posts through whichever one exists.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping trackTitleView also makes the next updatePlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color; the control bar keeps its background, but the title text color is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Publishes a live stream's info. The task fields are cleared at once and the dialog work is
     * posted through the handler: the progress dialog is removed, the title gains a non-empty
     * current song after a blank line, and a shoutcast block lists status, listener counts, peak,
     * maximum and bitrate. Example: title Station and song Tune give Station, an empty line, then
     * Tune. Artist, album and year are blanked so onPrepareDialog hides them, and the scroll
     * offset resets to 0.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio114516.this.removeDialog(GET_TRACK_INFO_DIALOG);

                    // The empty info is recognised by identity with the instance emptyStreamInfo()
                    // returns, and then only the item title is shown, with no shoutcast block.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String newLine = System.getProperty("line.separator");
                        String description = streamInfo.getSongTitle();
                        String title;
                        if (description.length() > 0) {
                            title = audioItem.title + newLine + newLine + description;
                        }
                        else {
                            title = audioItem.title;
                        }
                        Radio114516.this.trackInfoTitle = title;
                        // A non-zero online value selects the online label; the listener counts
                        // fill the format strings in the order written.
                        String shoutcast = getString(streamInfo.online != 0 ?
                                                         R.string.metadata_status_online :
                                                         R.string.metadata_status_offline) + newLine +
                                           getString(R.string.metadata_current_listeners,
                                                     streamInfo.currentListeners,
                                                     streamInfo.uniqueListeners) + newLine +
                                           getString(R.string.metadata_peak_listeners,
                                                     streamInfo.peakListeners) + newLine +
                                           getString(R.string.metadata_max_listeners,
                                                     streamInfo.maxListeners) + newLine +
                                           getString(R.string.metadata_bitrate,
                                                     streamInfo.bitrate);
                        Radio114516.this.trackInfoShoutcast = shoutcast;
                    } else {
                        Radio114516.this.trackInfoTitle = audioItem.title;
                        Radio114516.this.trackInfoShoutcast = "";
                    }
                    Radio114516.this.trackInfoArtist = "";
                    Radio114516.this.trackInfoAlbum = "";
                    Radio114516.this.trackInfoYear = "";
                    Radio114516.this.trackInfoDescription = audioItem.description;
                    Radio114516.this.trackInfoScrollY = 0;
                    Radio114516.this.showingTrackInfo = true;
                    Radio114516.this.showDialog(TRACK_INFO_DIALOG);
                    Radio114516.this.differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service
     * holds a different playlist, nothing changes. If it holds another instance of the same
     * playlist, its current index carries over; when that index no longer points at the service's
     * current item, the item is looked up in the new list by identity, then by uri. A service with
     * no playlist simply receives the new one.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist backgroundPlaylist = audioService.getPlaylist();
            if (backgroundPlaylist != null) {
                Playlist.prepare();
                if (backgroundPlaylist != playlist) {
                    if (!backgroundPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int backgroundIndex = backgroundPlaylist.getCurrentIndex();
                    if (backgroundIndex == -1 ||
                        !AudioItem.areSame(backgroundPlaylist.getItem(backgroundIndex),
                                               audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            backgroundIndex = newPlaylist.indexOf(audioItem);
                            if (backgroundIndex == -1) {
                                backgroundIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            backgroundIndex = -1;
                        }
                    }
                    // The index is applied only when valid; a lookup that found nothing (-1)
                    // leaves the new list's own index.
                    if (newPlaylist.isValidIndex(backgroundIndex)) {
                        newPlaylist.setCurrentIndex(backgroundIndex);
                    }
                }
                // Runs whenever the service holds a playlist, even the same instance, so the
                // list's state matches the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant settings writes at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        else {
            granted = true;
        }
        return granted;
    }

    /**
     * Maps a sound type id to its label; any value other than the three ids throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String describeRingtoneType(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case RINGTONE_ID:
                stringId = R.string.ringtone;
                break;
            case NOTIFICATION_ID:
                stringId = R.string.notification_sound;
                break;
            case ALARM_ID:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * True only for a non-null url that differs from lastBadUrl: a null url gives false, and any
     * non-null url gives true while lastBadUrl is null.
     */
    private boolean differsFromLastBadUrl(String url) {
        boolean urlChanged;
        if (url != null && !url.equals(lastBadUrl)) {
            urlChanged = true;
        }
        else {
            urlChanged = false;
        }
        return urlChanged;
    }

    /**
     * Starts a full rebuild by the manager service. A playlist holding only folder, modes and id
     * is staged in the manager's static slot, then the EXPAND intent supplies the four resource
     * array ids and the file name and asks for a save afterwards. The spinner starts now and stops
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.EXPAND", null,
                                   this.getApplicationContext(), Radio114516_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio114516/radio_playlist_444400_278432_114516";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio114516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114516_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114516_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114516_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114516_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                        "Radio114516_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Takes the shuffle mode from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Named preferences file for the repeat and shuffle modes, separate from the activity-private
     * file used for list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * Sets control tints and text colors. -1 resolves the toolbar theme's primary color; if the
     * theme attribute is missing, textColor keeps its previous value. darkTextColor is the theme's
     * accent color, defaulting to textColor. Play, pause and stop are tinted with SRC_IN, and the
     * title and elapsed time get the same color.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                textColor = toolbarTextColor;
            }
        }
        else {
            textColor = toolbarTextColor;
        }

        darkTextColor = textColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            darkTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist travels through the manager's static slot, not the intent; the intent names
     * only the file. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.action.SAVE", null,
                                   this, Radio114516_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                        "Radio114516_playlist.json");
        Radio114516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * First permission step for setting a sound. The request is recorded, then the confirm
     * dialog's OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult continues; any other answer or a cancel drops the request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingRequestValue = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int which) {
                        switch(which) {
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Uri uri = Uri.parse("package:net.mivorio.dev278432.app444400");
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Looks the time view up lazily, so it works before the controls are cached, and does nothing
     * if the layout has no such view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and this playlist, persists its name under REPEAT_MODE with
     * a synchronous commit, and toasts only a non-empty message; the menu paths pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Writes the mode straight into this playlist and into the service's playlist object, which
     * may be the same instance, then persists it under PLAYLIST_MODE. getPlaylistMode reads it
     * back from the playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist backgroundPlaylist;
        if (audioService != null) {
            backgroundPlaylist = audioService.getPlaylist();
        }
        else {
            backgroundPlaylist = null;
        }
        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Creates the adapter once, with this activity as context and both listeners, and later only
     * swaps its playlist. The row saved as listIndex by savePlaybackState is scrolled into view,
     * then the auto-play rule from onServiceConnected is applied here too, because the playlist
     * may arrive after the service.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                              this,
                              this,
                              this,
                              playlist,
                              R.layout.audio_list_row_radio114516);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, the same file savePlaybackState writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else
            if (autoPlayOnStart) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == -1) {
            firstPosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    prefsEditor.putString("playerState",
                                          playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack",
                                       playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and telephony when the type is ringtone. Each failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int type) {
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_no_external_storage,
                                          describeRingtoneType(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_live_stream,
                                          describeRingtoneType(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasTelephony = this.hasTelephony();
        if (!hasTelephony && type == RINGTONE_ID) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present; the result is false only when the
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * statusText is recorded even when the view is absent, so the text still reaches the Bundle.
     */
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
     * Creates the shared Toast on first use, then only replaces its text.
     */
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
     * True when the service is bound and holds the same playlist as this activity, judged by
     * isSamePlaylist rather than identity.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis;
        isPlayingThis = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingThis;
    }

    /**
     * Moves the cursor even when the service is absent. The item is read through the adapter, so a
     * row with no adapter or item is not played. trackTitleView is cleared because
     * updatePlaybackUi rewrites the title only when that view is null; without it the old title
     * would stay. If the service is not bound yet, the play intent also binds it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * With the refresh item present the spinner view goes in now and no request is left pending;
     * otherwise refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        }
        refreshSpinning = startWhenReady;
    }

    /**
     * Restores the plain icon and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Runs only while the service plays this playlist. The elapsed time shows the position, or
     * 0:00 when none is known or no track is loaded. While playing, any queued progress tick is
     * removed before a new one is posted, so only one one-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Only a title view not yet looked up triggers the rewrite; playTrack and onStop
                // clear it for that reason.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int progressPosition = audioService.getPosition();
                if (progressPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(progressPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean running) {
        // Pause shows only while running and the service plays this playlist; otherwise play
        // shows, so exactly one of the two is visible when both exist.
        boolean playing = running && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts, all of them ignored unless the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name, since valueOf parses
                // it.
                String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets bar and time, shows play, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blinking time; Playing and Preparing stop it and force the
                    // text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;

                    // Preparing shows the now-playing text and the pause button before audio
                    // starts, and resets the position to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION",
                                                          0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION",
                                                          0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped and the title shows something other than no_track blanks the title
                // instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String msg = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean streamNeedsToBeResumed = false;

            // Loaded: whether the service must receive the new list is decided before the swap,
            // when its playlist is absent or matches the old one. The shuffle mode is read from
            // the old playlist before the swap and carried over, while repeat is forced to OFF.
            if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist backgroundPlaylist = audioService.getPlaylist();
                    if (backgroundPlaylist == null || backgroundPlaylist.isSamePlaylist(playlist)) {
                        streamNeedsToBeResumed = true;
                    }
                }
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio114516_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // streamNeedsToBeResumed implies a bound service, since it is set only inside
                    // the audioService check.
                    if (streamNeedsToBeResumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // A paused service restarts the blinking time, as in onServiceConnected.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: handled like a load, but not saved again because expandPlaylist
                // already asked the manager to save; the spinner stops here.
                if (audioService != null) {
                    Playlist backgroundPlaylist = audioService.getPlaylist();
                    if (backgroundPlaylist == null || backgroundPlaylist.isSamePlaylist(playlist)) {
                        streamNeedsToBeResumed = true;
                    }
                }
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio114516_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshList();

                    if (streamNeedsToBeResumed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev278432.app444400.Radio114516.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; load and save errors are ignored.
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback for every item of the
     * activity's playlist, checking isCancelled between items. It returns whether any record
     * changed, and onPostExecute then redraws rows. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114516 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            String url;
            Playlist playlist = activity.playlist;
            boolean anyChanges = false;
            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                // A file counts as present only when NetworkState.isWifi() is true and the cache
                // file exists; on other networks hasCurrentFile stays false.
                boolean unmetered = NetworkState.isWifi();
                boolean connected = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean playingThis;
                    AudioItem currentItem;
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty(); playingThis alone then decides the checks below.
                    playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean isCurrentItem;
                            url = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Pinned items keep their flag only with a present file.
                                // DOWNLOADED items get the flag with a file and fall back to NONE
                                // without one, which counts as a change either way.
                                if (cacheItem.pinned) {
                                    boolean hasCurrentFile = false;
                                    if (unmetered) {
                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String filePath;
                                            File file;
                                            filePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            file = new File(filePath);
                                            if (file.exists()) {
                                                hasCurrentFile = true;
                                            }
                                        }
                                    }
                                    if (!hasCurrentFile) {
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCurrentFile = false;
                                    if (unmetered) {
                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String filePath;
                                            File file;
                                            filePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            file = new File(filePath);
                                            if (file.exists()) {
                                                hasCurrentFile = true;
                                            }
                                        }
                                    }
                                    if (hasCurrentFile) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                // cacheState comes from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-enqueued only while connected, and never
                                // for live or non-downloadable items.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // one now playing here becomes STOPPED.
                                    if (!playingThis || !isCurrentItem) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service even when it has no cache record.
                            if (playingThis && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only pinned and downloaded records are reconciled; a
                    // pinned item whose file is present, and any other state, is skipped and not
                    // counted as a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean hasCurrentFile = false;
                                    if (unmetered) {
                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String filePath;
                                            File file;
                                            filePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            file = new File(filePath);
                                            if (file.exists()) {
                                                hasCurrentFile = true;
                                            }
                                        }
                                    }
                                    if (!hasCurrentFile) {
                                        activity.audioCacheService.setFlag(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCurrentFile = false;
                                    if (unmetered) {
                                        if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                            String filePath;
                                            File file;
                                            filePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            file = new File(filePath);
                                            if (file.exists()) {
                                                hasCurrentFile = true;
                                            }
                                        }
                                    }
                                    if (hasCurrentFile) {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                anyChanges = true;
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed because the task is a raw AsyncTask that returns Object.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean)result;
            if (!isCancelled() && anyChanges) {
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
