/*
 * Shows a playlist of radio and audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService bound alongside for downloads. The playlist is built
 * directly from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio262837_PlaylistManager service, which answers with local broadcasts. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters. When the
 * playback connection arrives, the activity either adopts the service's matching playlist or hands
 * over its own, then runs any pending auto-play. Context-menu groups dispatch ringtone setting
 * through a two-step permission flow, sharing, a track-info dialog and cache actions.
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

public class Radio262837 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity. isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, which also paints the
     * music-controls background with it. Stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId only while it is
     * still -1, and the share paths pass it to AppInfo.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Request code of the ringtone action waiting on a permission: 1 ringtone, 2 notification
     * sound, 3 alarm sound. -1 means nothing is pending. Every dialog outcome and permission
     * result resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that goes with pendingPermissionRequest. It is set and cleared together with
     * it, and -1 means none.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid mode toggles replace the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Starting text color for the controls. applyToolbarColor replaces it, but only when the
     * toolbar theme attribute resolves or an explicit color is given.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Accent derived from toolbarTextColor in applyToolbarColor. It falls back to the text color
     * when the toolbar theme attribute does not resolve.
     */
    private int toolbarTint = -536870913;
    /**
     * The ringtone, notification and alarm flags gate both adding the context-menu entries and
     * acting on them. With these false defaults, groups 1 to 3 are neither offered nor handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates the per-track share entry (group 4) in the context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options-menu share item is forced into the action bar with an icon. When
     * false, it is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It can therefore still point at the
     * service after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and an unbind or disconnect. It decides whether onStop
     * unbinds and whether playTrack binds again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is started and cleared in onStop together with serviceBound. Together they
     * keep onStart from issuing a second bind while one is in flight.
     */
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference from cacheConnection. Cache menu actions fall back to starting the
     * service with intents when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only when the cache connection arrives, so onStart keeps binding until it has.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist the screen shows. Broadcast handlers replace it with the manager's playlist,
     * and the connection callback replaces it with the service's own instance when they match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Root view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen. It is saved with the instance state and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, restored by a posted scrollTo. It is reset
     * to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The text fields of the info dialog. Each one is saved to and restored from the instance
     * bundle, and an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog(3)
     * reads it to choose the kind of fetch, and showTrackInfo, a cancel or a failed asset open
     * clears it.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared against in isNewHtml. A live stream whose uri equals it gets empty info
     * without a network fetch. Kept across recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Blink phase. Each tick shows the time view when true, then flips the value.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer;
    private TextView timeView;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is read only on a fresh
     * start and reset to -1 once it has been consulted.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh start that did not come from a notification. In that case track 0 is played
     * as soon as the service and the playlist are both present, if the service can take it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It survives recreation through the bundle and is compared
     * with the no_track string in the receivers.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio262837.CacheSyncTask cacheTask;
    /**
     * Created with the activity, so posted runnables run on the thread whose looper was current at
     * construction. That is the main thread for an activity.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the track list comes from the playlist manager and not straight from resources. It
     * decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, kept only when needRefreshAction is true. It is null before the menu
     * exists.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
     * then starts it.
     */
    private boolean refreshing;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private TrackInfoLoader loaderTask;
    /**
     * Looked up lazily, only in the Stopped state branch, and set to null in onStop. The progress
     * code checks it for null before every use.
     */
    private SeekBar seekBar;
    /**
     * Receives the AudioService binder. It reconciles playlists and runs auto-play.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Refreshes the time text once and re-posts itself after 1000 ms only while the service
     * reports playing. The chain therefore ends on its own after a pause or a stop.
     */
    private Runnable progressUpdater;

    /**
     * The constructor only creates callbacks that need the enclosing instance. No views or
     * services exist yet.
     */
    public Radio262837() {
        // Makes the elapsed time blink while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // With no time view found yet, a tick does nothing and the phase does not advance.
                if(Radio262837.this.timeView != null) {
                    Radio262837.this.timeView.setVisibility(Radio262837.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Radio262837.this.blinkVisible = !Radio262837.this.blinkVisible;
                }
            }
        });
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service. The null checks below allow for
                // get() returning null.
                Radio262837.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Radio262837.this.serviceBound = true;
                // Refreshes the controls first, from whatever the service already holds, before
                // any playlist is handed over.
                Radio262837.this.updateNowPlaying();
                // A paused track from this playlist makes the elapsed time blink as soon as the
                // connection arrives.
                if(Radio262837.this.audioService != null && Radio262837.this.isPlayingThisPlaylist() && Radio262837.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Radio262837.this.blinkTimer != null) {
                        Radio262837.this.blinkTimer.start();
                    }
                }

                // Reconciles the two playlists. Without a local playlist nothing is handed over
                // and auto-play waits for refreshPlaylistView.
                if(Radio262837.this.playlist != null && Radio262837.this.audioService != null) {
                    Playlist audioServicePlaylist = Radio262837.this.audioService.getPlaylist();
                    // If the service holds a non-empty playlist that matches this one, its
                    // instance is adopted so the current index and state come from the service. A
                    // non-matching one is left alone.
                    if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        if(Radio262837.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                            Radio262837.this.playlist = audioServicePlaylist;
                            // 3 is the player type this activity sets on the service and sends in
                            // its play intents.
                            Radio262837.this.audioService.playerType = 3;
                            Radio262837.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio262837.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        // If the service has no playlist or an empty one, the local playlist is
                        // handed over without starting playback.
                        Radio262837.this.audioService.setPlaylist(Radio262837.this.playlist);
                        Radio262837.this.audioService.playerType = 3;
                        Radio262837.this.audioService.setAutoPlay(false);
                    }

                    // canPlay is true when the service is stopped, or paused on some other
                    // playlist. Example: paused on this same playlist gives canPlay false, so
                    // auto-play does not override the user's paused track.
                    boolean isPlayingThisPlaylist = Radio262837.this.playlist.isSamePlaylist(Radio262837.this.audioService.getPlaylist());
                    boolean canPlay = Radio262837.this.audioService.isStopped() || Radio262837.this.audioService.isPaused() && !isPlayingThisPlaylist;
                    // An explicit track index wins over the generic auto-play. Both flags are
                    // cleared even when canPlay is false, so a later reconnect does not start
                    // playback again.
                    if(Radio262837.this.autoPlayTrack >= 0) {
                        if(canPlay) {
                            Radio262837.this.playTrack(Radio262837.this.autoPlayTrack);
                        }
                        Radio262837.this.autoPlayTrack = -1;
                        Radio262837.this.autoPlayPending = false;
                    } else if(Radio262837.this.autoPlayPending) {
                        if(canPlay) {
                            Radio262837.this.playTrack(0);
                        }
                        Radio262837.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is reset. audioService keeps its reference.
                Radio262837.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Same binder pattern as the playback connection. Unlike there, the result is used
                // below without a null check.
                Radio262837.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Radio262837.this.cacheBound = true;
                // On every connect, requestMerge is called with the shared cache file name, then
                // switchCache with this activity's own file name, in that order.
                Radio262837.this.audioCacheService.requestMerge("audio_cache.dat");
                Radio262837.this.audioCacheService.switchCache("Radio262837_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio262837.this.cacheBound = false;
                // loaderTask is dropped together with the connection.
                Radio262837.this.loaderTask = null;
            }
        };
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio262837.this.audioService != null) {
                    if(Radio262837.this.seekBar != null) {
                        // getPosition returns -1 when no position is known. The time text then
                        // shows "0:00" and the raw value still goes to the seek bar.
                        int time = Radio262837.this.audioService.getPosition();
                        if(time != -1) {
                            Radio262837.this.seekBar.setProgress(time);
                            Radio262837.this.setTimeText(TimeFormatter.format(time));
                        } else {
                            Radio262837.this.seekBar.setProgress(time);
                            Radio262837.this.setTimeText("0:00");
                        }

                        if(Radio262837.this.audioService.isPlaying()) {
                            // The repeat is posted on the seek bar when it exists and on the time
                            // view otherwise. onStop removes it from the time view.
                            Radio262837.this.seekBar.postDelayed(Radio262837.this.progressUpdater, 1000L);
                        }
                    } else {
                        int time = Radio262837.this.audioService.getPosition();
                        if(time != -1) {
                            Radio262837.this.setTimeText(TimeFormatter.format(time));
                        } else {
                            Radio262837.this.setTimeText("0:00");
                        }

                        if(Radio262837.this.audioService.isPlaying()) {
                            Radio262837.this.timeView.postDelayed(Radio262837.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    private static String getAnalyticsEventName() {
        // Lowercases "Radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities this one may treat as its parent, taken from a
        // string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics type is the fixed string "Radio". The title is the activity's localized
        // title.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio262837_activity_title);
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE. The ringtone entry is offered only while this is true.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request code and item index first, because the rationale dialog and the
     * permission callback finish the action from these fields. If the storage permission is
     * already granted, the action runs at once and the pending values are cleared. Otherwise the
     * system request, or a rationale dialog ahead of it, is shown.
     */
    private void applyWithStoragePermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button also abandons the request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio262837.this.pendingPermissionRequest = -1;
                                Radio262837.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field holds the same value as requestCode here.
                                // onRequestPermissionsResult uses that code to choose the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio262837.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio262837.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio262837.this.pendingPermissionRequest = -1;
                                Radio262837.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio262837.this.pendingPermissionRequest = -1;
                        Radio262837.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // The system prompt answers through onRequestPermissionsResult with this same code
                // (1, 2 or 3).
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Any other code does nothing, but
            // the pending values are still cleared below.
            switch(requestCode) {
                case 1:
                    this.startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. Example: title "Morning", no
     * artist, album "Live", year "1999" gives "Morning (Live, 1999)". A shareable item gets a
     * space and its uri appended. Without a title, the uri alone is used. The result is wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String dynamicText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present. Otherwise the bare title is used.
                if(hasArtist || hasAlbum || hasYear) {
                    dynamicText = dynamicText + title + " (";
                    if(hasArtist) {
                        dynamicText = dynamicText + artist;
                        if(hasAlbum) {
                            dynamicText = dynamicText + ", " + album;
                        }

                        if(hasYear) {
                            dynamicText = dynamicText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        dynamicText = dynamicText + album;
                        if(hasYear) {
                            dynamicText = dynamicText + ", " + year;
                        }
                    } else if(hasYear) {
                        dynamicText = dynamicText + year;
                    }

                    dynamicText = dynamicText + ")";
                } else {
                    dynamicText = dynamicText + title;
                }

                if(item.isShareable()) {
                    if(dynamicText.length() > 0) {
                        dynamicText = dynamicText + " ";
                    }

                    dynamicText = dynamicText + item.uri;
                }
            } else {
                // The title-less branch uses the uri alone. No shareable check is made and no
                // parentheses are added.
                String filename = item.uri;
                if(filename != null && filename.length() > 0) {
                    dynamicText = item.uri;
                }
            }
        }

        // The formatted string is returned even when dynamicText is still empty, for example for a
        // null item.
        return this.getString(R.string.listening_to, dynamicText);
    }

    /**
     * Resets the in-flight task and item, then posts the dialog switch to the handler, so the
     * dialog work runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown. setTrackInfo
                    // runs before showDialog(2) because onPrepareDialog reads the fields it sets.
                    Radio262837.this.removeDialog(3);
                    Radio262837.this.setTrackInfo(item, info);
                    Radio262837.this.trackInfoScrollY = 0;
                    Radio262837.this.showingTrackInfo = true;
                    Radio262837.this.showDialog(2);
                    Radio262837.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the song title goes after the item title, separated by a blank line.
     * Example: "Jazz Hour" and "Blue" give "Jazz Hour", an empty line, then "Blue". A status block
     * lists online state, current and unique listeners, peak, max and bitrate on separate lines.
     * Artist, album and year are always blanked, so those dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The comparison with emptyStreamInfo() is by reference, so only that exact instance
        // counts as empty. null is handled the same way.
        if(info != null && info != StreamInfo.emptyStreamInfo()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri is treated as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise it
     * resolves the cache file path through the service and checks that the file exists, which
     * touches the disk.
     */
    private boolean isCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0?(new File(this.audioCacheService.getCacheFilePath(path))).exists():false;
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, which may be the same
     * object, then persists its enum name under PLAYLIST_MODE in getPrefs. A null or empty
     * toastText shows nothing, and the options-menu path uses that.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Goes through the service's setRepeatMode, but sets the field directly on the local playlist.
     * Persists the enum name under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences settings = this.getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Empty or null text is ignored. The first call creates the toast with empty text, and later
     * calls only swap the text, so repeated taps update a single toast.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * First step for devices that need the write-settings grant. OK opens the system screen for
     * this package with request code 50. onActivityResult then continues with the
     * storage-permission step if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio262837.this.pendingPermissionRequest = -1;
                        Radio262837.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this application, so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        Radio262837.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio262837.this.pendingPermissionRequest = -1;
                        Radio262837.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio262837.this.pendingPermissionRequest = -1;
                Radio262837.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current index and playback
     * state. If the service holds a different object that is not the same playlist, it returns
     * without handing anything over. A service with no playlist simply receives newPlaylist
     * unchanged.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // The index copy runs only when the service's playlist is a different object from
                // the local one. In either case the playback state is copied below.
                if(servicePlaylist != this.playlist) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item. Otherwise that item is searched for in newPlaylist,
                    // first by equality and then by uri. Example: the service plays uri U at index
                    // 4, and the reloaded list has U at 6, so index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True when the service's playlist is the same playlist as the local one, whatever the
     * playback state. False if either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Below API 23 (M) the write-settings grant needs no runtime check, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index. It
     * runs on pause and before a refresh, so refreshPlaylistView can scroll back to the same row.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible. 0 is stored instead so the restore
            // scrolls to the top.
            if(firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            // getPreferences is the private per-activity file, separate from getPrefs, which
            // holds the shuffle and repeat modes.
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid with an item,
     * not a live stream, and, for the ringtone type only, the phone-type check. The first failure
     * shows a long toast. On success the item, folder and type go to SetRingtoneService, whose
     * results arrive as broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value. Every caller shown passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio262837_activity_title);
        // Swaps the music-controls stub for the radio_controls layout. If inflation yields
        // nothing, the stub is hidden so no empty space is left.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet and get this activity as their click
        // listener. A layout without one of them is tolerated.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Changes to the rows do not change the RecyclerView's own size, so the layout can skip
        // re-measuring on adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameResId(this);
        }

        // True when a track-info fetch was in progress at save time. Together with
        // showingTrackInfo it picks a max age of 0 for the playlist load.
        boolean savedShowingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            savedShowingTrackInfo = this.gettingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status also rewrites the title view, which the controls layout has just
            // supplied.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean comingFromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation it is -1, so
            // rotating the screen does not restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            comingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launches auto-play, while recreations and launches from the playback notification
        // do not.
        this.autoPlayPending = savedInstanceState == null && !comingFromNotification;
        // If the manager is idle, this activity decides the source itself. An expandable list is
        // loaded from the saved JSON with a 24-hour limit (86400000 ms); a list that is not
        // expandable is built directly from the resource arrays.
        if(!Radio262837_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262837_track_types, R.array.Radio262837_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                // When the info dialog was showing or loading, the load is asked for with max age
                // 0 instead.
                if(this.showingTrackInfo || savedShowingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // The non-expandable list takes its folder, files, titles, descriptions and types
                // from resources. The shuffle mode is taken over, repeat starts OFF, and the class
                // name serves as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio262837/radio_playlist_444400_278432_262837";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio262837_track_files, R.array.Radio262837_track_titles, R.array.Radio262837_track_descriptions, R.array.Radio262837_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is already busy, no second load is started. Only a fresh start
            // recomputes the flags, because a recreation restored them from the bundle.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262837_track_types, R.array.Radio262837_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A refresh that is already expanding shows the spinner, or sets it to start once the
            // menu exists.
            if(Radio262837_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Adds the banner into the content ad container. onDelayedAdLoad repeats this call.
        AdManager.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the rotation at creation. This uses the default display of the window manager.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks for the text color to be derived from the toolbar theme attribute and not from a
        // swatch.
        this.applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the superclass asks for it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        // Refreshes the player type, binds the playback and cache services, registers the
        // receivers, then updates the controls.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so that a bind still in progress is not started twice.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action carries player type 3, the same type the play intents use.
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only when the connection arrives, so this bind is issued on any
        // start before that.
        if(!this.cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields to null, so each start registers a fresh set.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio262837.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Radio262837.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Radio262837.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // On a restart audioService still holds the earlier reference, because onStop keeps it, so
        // the controls update before the new connection arrives. On the first start it is null and
        // nothing changes.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. Then it
        // cancels background work, unbinds, unregisters and stops the progress updates.
        super.onStop();
        if(this.playlistExpandable && !Radio262837_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            // Both flags are reset so the next onStart binds again.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.timeView != null) {
            // Only the time view's queue is cleared. A chain that was posted on the seek bar stops
            // at its next tick if playback is not running.
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        // A null trackTitleView doubles as a request: updateNowPlaying sets the title from the
        // service only while it is null, so the next update reloads it.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch before the activity goes away, and clears the item so it is not
        // reused.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // Cleared only here, after the last unbind.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and track state are written on every pause, which covers leaving the screen and
        // recreation.
        this.savePlaylistState();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is being recreated.
        this.retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch item is stored only when present. onCreate treats its presence as an
        // info request still in progress.
        if(this.gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the previous value is not written at all.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saves the spinner request, the refresh-item flag, the source flag and the status text
        // under the keys that onCreate reads back.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are reconciled. A manager status of EXPANDED starts a new
        // expansion, and SAVED reloads with a 24-hour limit. Any other status leaves the list as
        // it is.
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio262837_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before delegating.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants the write settings permission
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both pending values are needed, so a request abandoned in the dialog does not
                // run. The storage-permission step still follows.
                if(this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                    this.applyWithStoragePermission(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            } else {
                // Without the grant, the pending action is dropped.
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array counts as denied. The pending
     * values are cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones applyWithStoragePermission uses. Only the first result is
        // checked, because a single permission was requested.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Attaches the banner again once the superclass has handled the delayed load.
        AdManager.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // Inflates the list menu, adjusts the share and refresh items, and lets the three-argument
        // superclass overload finish the menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            // The inner null check repeats the outer one. Both set the share item to always show
            // in the action bar, and the inner one also sets its icon.
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A refresh that began before the menu
        // existed (refreshing true) gets its spinner here.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshing) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. Cases that leave it false fall through to the superclass below.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track. It does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so the rebuilt list can return to
                // the same row.
                this.savePlaylistState();
                this.expandPlaylist();
                this.logEvent("Refresh");
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    // The three repeat items change nothing and report unhandled when no playlist
                    // exists. They pass null, so no toast appears.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text precedence: the service's now-playing text plus the current uri while
                // the service has a track, then the playlist's current item, then the app name.
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.describeItem(currentItem);
                }

                // If nothing above produced text, the share names the app.
                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items apply the mode without a toast, yet leave handled false, so the
                // superclass also sees the click.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action and class.
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int theme) {
        // -1 means no vibrant color was found. The controls then keep their background, and only
        // the text color is recomputed.
        if(vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int vid = v.getId();
            if(vid == R.id.play) {
                // Play hands the local playlist to the service and then starts it at the
                // playlist's current index. It sends 0 when there is no playlist.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    this.logEvent("Play");
                }
            } else if(vid == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(vid == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(vid == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(vid == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(vid == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE, based on the mode from getPlaylistMode,
                // and toasts the new state.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(vid == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each step.
                // Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position.
        // onContextItemSelected decodes them the same way. Positions that are not valid get no
        // menu.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry (group 6) is offered only for a real item. A null item gets a
                // generic header only.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone type other than NONE.
            if(this.ringtoneMenuEnabled && this.isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the playlist index placed there by onCreateTrackMenu. -1 goes to the
        // superclass.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                // Groups 1 to 3 re-check their flag, then take one of two paths. If settings can
                // be written, only the storage permission is needed. If not, the write-settings
                // screen comes first and its result resumes the flow.
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.applyWithStoragePermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.applyWithStoragePermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.applyWithStoragePermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if(this.shareMenuEnabled) {
                    // Shares the item's description text. A missing playlist or item gives an
                    // error toast and no share.
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if(trackItem != null) {
                            String text = this.describeItem(trackItem);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                            }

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
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the chosen item and shows the progress dialog. onPrepareDialog(3) starts
                // the actual fetch.
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.gettingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                // Download then play. A play intent for this index, with player type, playlist id,
                // manager prefix and title, is wrapped in a PendingIntent for the cache service to
                // fire when the download completes. Items that are not downloadable and live
                // streams are skipped.
                if(this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(index);
                    if(audio == null || !audio.isDownloadable() || audio.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets a fresh request code from IdGenerator.
                    // PendingIntents that differ only in extras would otherwise match an existing
                    // one and return that one.
                    int code = IdGenerator.next();
                    Playlist pl = this.playlist;
                    String title = audio.title;
                    Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", (Uri)null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    if(pl != null) {
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", pl.id);
                    }

                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio262837_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                    }

                    // A second PendingIntent reloads the saved playlist JSON through the manager.
                    // It travels inside the play intent.
                    Intent loadIntent = Radio262837_PlaylistManager.createLoadIntent(this, "Radio262837_playlist.json");
                    playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent notify = PendingIntent.getService(this, code, playIntent, 0);
                    if(notify != null) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // starts the service with the uri, autoplay true and the play
                        // PendingIntent.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audio.uri, false, true, notify);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", notify);
                            this.startService(cacheIntent);
                        }

                        this.logEvent("Play");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Queues a download without autoplay. The filter is the same as for group 11.
                if(this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(index);
                    if(audio == null || !audio.isDownloadable() || audio.type.isLiveStream()) {
                        break;
                    }

                    if(this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(audio.uri);
                    } else {
                        Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audio.uri);
                        cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service. Without one this does
                // nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem audio = this.playlist.getItem(index);
                    if(audio != null) {
                        this.audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track at this index.
                this.playTrack(index);
                this.logEvent("Play");
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service holds this playlist and this
                // index is its current track.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 18:
                // Resets saved progress to 0. If this is the current track of the service's
                // playlist, playback is stopped first. The list redraws only when something
                // changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                if(this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(index);
                    if(audio != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audio.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports handled, even when its guard made it do nothing.
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        this.logEvent("Play");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once here, and onPrepareDialog runs before every
        // show. Id 2 is the info dialog and id 3 the progress dialog.
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // brought back after recreation.
                                Radio262837.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio262837.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and drops the dialog, so the next request creates a
                // fresh one. With no task running, the cancel does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio262837.this.trackInfoTask != null) {
                            Radio262837.this.trackInfoTask.cancel(true);
                            Radio262837.this.trackInfoTask = null;
                            Radio262837.this.gettingTrackItem = null;
                            Radio262837.this.removeDialog(3);
                        }

                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2 it fills the title and five optional sections from the fields. For id 3 it
        // starts the fetch that matches the item's kind.
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Fills the view only while showingTrackInfo is true.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together or hidden together.
                // Artist, album and year are hidden whenever the fields were set by setTrackInfo,
                // which blanks them.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is posted, so it runs after layout. It happens only
                        // when the description section is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio262837.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams get a StreamInfoTask, unless their uri equals lastBadHtml, in which
            // case empty info is shown at once. Assets get an AssetInfoTask on their file
            // descriptor, and anything else gets a MetadataTask on its uri. A missing item shows
            // an error entry.
            final AudioItem item = this.gettingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        StreamInfoTask.ItemListener listener = new Radio262837StreamInfoListener(this, item);
                        StreamInfoTask newTask = new StreamInfoTask(listener);
                        this.trackInfoTask = newTask;
                        newTask.execute(new String[]{item.uri});
                        // The progress dialog stays up while the task runs. showTrackInfo later
                        // replaces it with the info dialog.
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.emptyStreamInfo());
                    return;
                }

                this.gettingTrackItem = item;
                TrackInfoCallback listener = new Radio262837TrackInfoListener(this, item);
                // The asset path is the playlist folder joined with the file name. Example: folder
                // "radio" and "a.mp3" give "radio/a.mp3", and a null or empty folder gives
                // "a.mp3".
                if(item.isAsset()) {
                    AssetInfoTask newTask = new AssetInfoTask(listener);
                    this.trackInfoTask = newTask;
                    try {
                        String filename = item.uri;
                        // Without a playlist, the folder falls back to the same folder the
                        // builders use.
                        String playlistFolder = this.playlist != null ? this.playlist.folder : "Radio262837/radio_playlist_444400_278432_262837";
                        String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + filename : filename;
                        newTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio262837.this.removeDialog(3);
                                    Radio262837.this.setTrackInfo(item, StreamInfo.emptyStreamInfo());
                                    Radio262837.this.trackInfoScrollY = 0;
                                    Radio262837.this.showingTrackInfo = true;
                                    Radio262837.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                MetadataTask newTask = new MetadataTask(listener);
                this.trackInfoTask = newTask;
                newTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item, all fields are blanked and the description carries the
            // could-not-get-item error.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio262837.this.removeDialog(3);
                        Radio262837.this.trackInfoTitle = "";
                        Radio262837.this.trackInfoAlbum = "";
                        Radio262837.this.trackInfoArtist = "";
                        Radio262837.this.trackInfoYear = "";
                        Radio262837.this.trackInfoShoutcast = "";
                        Radio262837.this.trackInfoDescription = Radio262837.this.getString(R.string.error_could_not_get_selected_item);
                        Radio262837.this.trackInfoScrollY = 0;
                        Radio262837.this.showingTrackInfo = true;
                        Radio262837.this.showDialog(2);
                    }
                });
            }
        }

    }

    private SharedPreferences getPrefs() {
        // The same private file serves for the shuffle and repeat modes.
        return this.getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the local playlist's mode first, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds. The
     * reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.LOAD", (Uri)null, this, Radio262837_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262837_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to
        // the saved row and runs the pending auto-play.
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio262837));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int lastIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                // Restores the row saved by savePlaylistState. It starts at 0 when nothing was
                // saved.
                this.layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Auto-play runs here only with both the service and the playlist present. The connection
        // callback covers the other order, when the playlist arrives first.
        if(this.playlist != null && this.audioService != null) {
            boolean isPlayingThisPlaylist;
            // The same canPlay rule as in onServiceConnected applies: stopped, or paused on
            // another playlist. The explicit index wins, and autoPlayPending is cleared after any
            // attempt.
            if(this.autoPlayTrack >= 0) {
                isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.SAVE", (Uri)null, this, Radio262837_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262837_playlist.json");
        // The playlist goes through the manager's static slot before the SAVE intent starts. The
        // service reads it from there.
        Radio262837_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a fresh expansion from the resource arrays. The builder carries only the folder, id and
     * modes; the track arrays travel as resource ids. SAVE_AFTER_EXPANDING is set, and the
     * PLAYLIST_EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio262837_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio262837/radio_playlist_444400_278432_262837";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio262837_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262837_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262837_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262837_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262837_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio262837_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives, or until an ERROR with status
        // ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        boolean start;
        // With the item present, the spinner is shown and refreshing stays false. Without it,
        // refreshing records the request for onCreateOptionsMenu.
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            start = false;
        } else {
            // The menu is not ready yet; start once it is created
            start = true;
        }

        this.refreshing = start;
    }

    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            // Clears the action view and the pending request together.
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.refreshing = false;
    }

    private void updateNowPlaying() {
        // Acts only when the service holds this playlist. The title is set only when the cached
        // title view was cleared, and the time is refreshed each call.
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int time = this.audioService.getPosition();
                this.setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if(this.audioService.isPlaying() && this.timeView != null) {
                    // Removing before posting keeps a single update chain alive. Calling this
                    // twice would otherwise tick twice per second.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause shows and play hides only when playback is running and the service holds this
     * playlist. Example: the service plays another playlist, so play shows and pause hides.
     */
    private void updatePlayButtons(boolean playing) {
        boolean mine = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(mine) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(mine) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setTimeText(String text) {
        // The view is looked up once and cached. Text is dropped if the layout has no such view.
        if(this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    private void setTrackTitle(String text) {
        // The text is stored even without a view, so onSaveInstanceState can keep it and later
        // comparisons with no_track still work.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Moves the local cursor, then takes the item from the adapter, which must already be
     * attached. Only with an item and a service does it hand over the playlist, turn off the
     * service's autoplay and send the play intent.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes updateNowPlaying fetch the new track's title.
            this.trackTitleView = null;
            // When not bound, the play intent also serves for the bind, and the connection
            // callback updates the controls. When bound, they update right away.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    private void applyToolbarColor(int theme) {
        // -1 derives the text color from the primary color of the toolbar theme. Any other value
        // is used as the color itself.
        if(theme == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(resId != 0) {
                this.toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.toolbarTextColor = theme;
        }

        this.toolbarTint = this.toolbarTextColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(resId != 0) {
            // The accent comes from the same themed context, with the text color as its fallback.
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.toolbarTextColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color, so play, pause and stop all
            // take the text color.
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void logEvent(String action) {
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        // Sends category "Radio", the given action and the label "Radio262837".
        Analytics.logEvent("Radio", action, "Radio262837");
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds some other playlist, so another
            // screen's playback never drives these controls.
            if(!Radio262837.this.isPlayingThisPlaylist()) {
                return;
            }

            if("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside the enum and
                // NullPointerException for a null name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the pause button and the service's title, stops the
                        // blink, and zeroes the time and seek bar.
                        if(Radio262837.this.audioService != null) {
                            Radio262837.this.setTrackTitle(Radio262837.this.audioService.getNowPlayingText());
                        }

                        Radio262837.this.updatePlayButtons(true);
                        if(Radio262837.this.blinkTimer != null && Radio262837.this.timeView != null) {
                            Radio262837.this.blinkTimer.stop();
                            Radio262837.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio262837.this.seekBar != null) {
                            Radio262837.this.seekBar.setProgress(0);
                        }

                        Radio262837.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here. The other states use it just when
                        // already found.
                        if(Radio262837.this.seekBar == null) {
                            Radio262837.this.seekBar = (SeekBar)Radio262837.this.findViewById(R.id.seekbar);
                        }

                        if(Radio262837.this.seekBar != null) {
                            Radio262837.this.seekBar.setProgress(0);
                        }

                        Radio262837.this.setTimeText("0:00");
                        Radio262837.this.updatePlayButtons(false);
                        if(Radio262837.this.blinkTimer != null && Radio262837.this.timeView != null) {
                            Radio262837.this.blinkTimer.stop();
                            Radio262837.this.timeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text.
                        if(Radio262837.this.statusText != null && !Radio262837.this.statusText.equals(Radio262837.this.getString(R.string.no_track))) {
                            Radio262837.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs updateNowPlaying, which restarts the one-second chain,
                        // and makes the time steady.
                        Radio262837.this.updateNowPlaying();
                        Radio262837.this.updatePlayButtons(true);
                        if(Radio262837.this.blinkTimer != null && Radio262837.this.timeView != null) {
                            Radio262837.this.blinkTimer.stop();
                            Radio262837.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the time blink. The time text keeps its
                        // last value.
                        Radio262837.this.updatePlayButtons(false);
                        if(Radio262837.this.blinkTimer != null) {
                            Radio262837.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // After every state change the list redraws, so rows can reflect the new state.
                RecyclerView.Adapter adapter = Radio262837.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if(Radio262837.this.seekBar != null) {
                    // Shows the position the service reports after a seek. A missing extra counts
                    // as 0.
                    seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    Radio262837.this.seekBar.setProgress(seekPosition);
                    Radio262837.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    Radio262837.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty one arriving while
                // stopped blanks the title, unless the title shows no_track. Example: stopped with
                // title "Song A", new text "Song B", so the title becomes "".
                if(text == null || text.length() == 0) {
                    text = Radio262837.this.getString(R.string.no_track);
                } else if(Radio262837.this.audioService != null && Radio262837.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio262837.this.statusText != null && !Radio262837.this.statusText.equals(Radio262837.this.getString(R.string.no_track))) {
                    text = "";
                }

                Radio262837.this.setTrackTitle(text);
            } else if(!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                if("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio262837.this.setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only compares the action with the two ringtone-service actions. Neither branch
            // changes state or shows anything.
            String action = intent.getAction();
            if(!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and has
                // no playlist or a match for the old local one. In that case the service gets the
                // new instance below.
                boolean isPlaying = Radio262837.this.audioService != null && (Radio262837.this.audioService.getPlaylist() == null || Radio262837.this.audioService.getPlaylist().isSamePlaylist(Radio262837.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so the loaded list takes over the mode
                // in use. Repeat is forced to OFF.
                Playlist.ShuffleMode shuffleMode = Radio262837.this.getPlaylistMode();
                Playlist playlist = Radio262837_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio262837.this.playlist = playlist;
                    Radio262837.this.playlist.repeatMode = repeatMode;
                    Radio262837.this.playlist.shuffleMode = shuffleMode;
                    // The service's index and state are synced first. The view is refreshed next,
                    // which may auto-play. The loaded list is then saved back through the manager.
                    Radio262837.this.syncPlaylist(Radio262837.this.playlist);
                    Radio262837.this.refreshPlaylistView();
                    Radio262837.this.savePlaylist();
                    if(isPlaying) {
                        Radio262837.this.audioService.setPlaylist(Radio262837.this.playlist);
                        Radio262837.this.audioService.playerType = 3;
                    }

                    Radio262837.this.updateNowPlaying();
                    // A paused track from this playlist starts the blink right after loading.
                    if(Radio262837.this.audioService != null && Radio262837.this.isPlayingThisPlaylist() && Radio262837.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio262837.this.blinkTimer != null) {
                        Radio262837.this.blinkTimer.start();
                    }
                }
            } else if("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file leads to a new expansion from resources.
                Radio262837.this.expandPlaylist();
            } else if("net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the expanded list the same way as a load, but saves nothing, because the
                // expand request asked the manager to save. The spinner stops even when no
                // playlist was produced.
                boolean isPlaying = Radio262837.this.audioService != null && (Radio262837.this.audioService.getPlaylist() == null || Radio262837.this.audioService.getPlaylist().isSamePlaylist(Radio262837.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio262837.this.getPlaylistMode();
                Playlist playlist = Radio262837_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio262837.this.playlist = playlist;
                    Radio262837.this.playlist.repeatMode = repeatMode;
                    Radio262837.this.playlist.shuffleMode = shuffleMode;
                    Radio262837.this.syncPlaylist(Radio262837.this.playlist);
                    Radio262837.this.refreshPlaylistView();
                    if(isPlaying) {
                        Radio262837.this.audioService.setPlaylist(Radio262837.this.playlist);
                        Radio262837.this.audioService.playerType = 3;
                    }
                }

                Radio262837.this.stopRefreshAnimation();
            } else if(!"net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app444400.Radio262837.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here: it stops the spinner. Save and load
                // errors, and a missing status, leave the screen as it is.
                String statusText = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio262837.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground dereferences it on a background thread
         * without a null check.
         */
        Radio262837 activity;

        /**
         * Returns TRUE when any cache entry was changed. With a service, entries are reconciled
         * and play states are marked from the player. Without a service, only pinned and
         * downloaded entries are checked against the disk. Without a cache service or playlist it
         * returns FALSE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;
            AudioItem audioItem;
            boolean hasPlayingItem;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean isNetworkAvailable = NetworkState.isAvailable();
                boolean isUnmeteredNetworkAvailable = NetworkState.isWifi();
                CacheItem cacheItem;
                if(activity.audioService != null) {
                    // The current item is the service's only when the service holds this playlist.
                    // Otherwise AudioItem.empty() stands in, and isSameAs would not match it
                    // against any row.
                    hasPlayingItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if(hasPlayingItem) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();

                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // early.
                    for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem cacheInfoAudioItem = activity.playlist.getItem(i);
                        if(cacheInfoAudioItem != null) {
                            String cacheInfoUri = cacheInfoAudioItem.uri;
                            boolean isCurrentItem = cacheInfoAudioItem.isSameAs(audioItem);
                            if(activity.audioCacheService.hasItem(cacheInfoUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(cacheInfoUri);
                                boolean fileAvailable;
                                // A pinned flag is cleared when the file fails the availability
                                // test. A DOWNLOADED entry is either marked pinned or reset to
                                // NONE.
                                if(cacheItem.pinned) {
                                    // The availability test also requires a network, so with no
                                    // network a pinned entry is unpinned even if its file exists.
                                    fileAvailable = isNetworkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if(!fileAvailable) {
                                        activity.audioCacheService.setFlag(cacheInfoUri, false);
                                        playlistUpdated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileAvailable = isNetworkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if(fileAvailable) {
                                        activity.audioCacheService.setFlag(cacheInfoUri, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheInfoUri, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }

                                // The state is read from the entry fetched at the start of this
                                // pass.
                                CacheItem.CacheState checkCacheState = cacheItem.state;
                                // Queued entries go to the downloader only on an unmetered
                                // network, and only for downloadable, non-live items.
                                if(isUnmeteredNetworkAvailable && checkCacheState == CacheItem.CacheState.QUEUED) {
                                    if(cacheInfoAudioItem.isDownloadable() && !cacheInfoAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(cacheInfoAudioItem.uri);
                                    }
                                } else if((checkCacheState == CacheItem.CacheState.PLAYING || checkCacheState == CacheItem.CacheState.STREAMING) && (!hasPlayingItem || !isCurrentItem)) {
                                    activity.audioCacheService.setState(cacheInfoUri, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service, even when the cache service has no entry for it yet.
                            if(hasPlayingItem && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheInfoUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(cacheInfoUri, CacheItem.CacheState.PLAYING);
                                    }

                                    playlistUpdated = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheInfoUri, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();

                    for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String cacheInfoUri = audioItem.uri;
                            if(activity.audioCacheService.hasItem(cacheInfoUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(cacheInfoUri);
                                if(cacheItem.pinned) {
                                    // In this branch hasPlayingItem holds the file-availability
                                    // result, not a playing flag.
                                    hasPlayingItem = isNetworkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if(!hasPlayingItem) {
                                        activity.audioCacheService.setFlag(cacheInfoUri, false);
                                        playlistUpdated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasPlayingItem = isNetworkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if(hasPlayingItem) {
                                        activity.audioCacheService.setFlag(cacheInfoUri, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheInfoUri, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistUpdated = (Boolean)result;
            // The list redraws only for a run that was not cancelled and changed something.
            if(!this.isCancelled() && playlistUpdated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
