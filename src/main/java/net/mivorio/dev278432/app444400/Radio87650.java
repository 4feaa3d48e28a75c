/*
 * Shows a radio playlist in a RecyclerView, plays its tracks through a bound AudioService and
 * keeps their cache state in step through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded or expanded by
 * Radio87650_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns back into the playlist field. onStart binds both services and registers the receivers, and
 * onStop unbinds and unregisters them, so the audioService and playlist fields are shared between
 * lifecycle callbacks, receivers and click handlers. Service broadcasts change the play, pause,
 * time and title views only while isPlaylistActive holds. A per-track context menu opens a
 * two-step track info flow (a progress dialog, then an info dialog), shares a track, or sets it as
 * a ringtone, notification or alarm sound after the write-settings and storage permission steps.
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

public class Radio87650 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Set from the first argument of onToolbarSwatchReady when that argument is not -1, and then
     * used as the background colour of the music controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is not found, saved
     * under "StatusText", and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playerConnection. It is null before the connection
     * and after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service's connection callback and either its disconnect or the unbind
     * in onStop; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * String resource id of the app name, looked up once in onCreate and used as the share text
     * when no track text can be built.
     */
    int fallbackLabelId = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. showTrackInfo sets it, and the
     * dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved across recreation and
     * applied again when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog's sections; an empty or null value
     * hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set just before showDialog(3) and cleared by
     * showTrackInfo, by cancelling the progress dialog, or by a failed asset open.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across the permission
     * and settings round trips; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Live-stream URL whose status page last came back absent or malformed; isNewUrl uses it to
     * skip fetching that URL again. Volatile so a write from the fetch listener is visible to
     * later reads, and saved across recreation.
     */
    volatile String lastFailedUrl;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from Radio87650_PlaylistManager rather than being built
     * straight from the resource arrays. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start once the service and the playlist are both present, and it is cleared after that
     * single attempt.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * Refresh action from the options menu; null until the menu is built, or when the menu drops
     * the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for the refresh spinner made before the menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private TrackInfoLoader cacheBinding;
    /**
     * Single Toast reused by showToast, so quick mode changes replace the message shown instead of
     * stacking toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start at a fixed ARGB value and are replaced by applyThemeColor from the
     * toolbar theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set in the connection callback, while serviceBindRequested is set when
     * bindService is called; together they stop onStart and playTrack from binding twice before
     * the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds and which group actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Handler built on the thread that creates the activity, used to post dialog changes from
     * fetch callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
     * state; -1 means none. It is consumed by the first auto-play attempt.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Shared across instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource; the MivorioActivity base class uses them
        // for parent navigation.
        return getResources().getStringArray(net.mivorio.dev278432.app444400.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text for one item. With a title, up to three of album, artist and year follow
     * in brackets in that order, separated by commas, and the uri is added when the item is
     * shareable. For example, title "Song", album "A" and year "1999" with no artist give "Song
     * (A, 1999)". With no title, only the uri is used. The result is always passed through the
     * listening_to format, so a null item still yields formatted text around an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item == null) {
            text = "";
        } else {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String mivorioText = item.uri;
                if (mivorioText != null && mivorioText.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String mivorioText = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The opening bracket is written only when at least one of the three parts exists,
                // so a title with none of them stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    mivorioText += " (";
                    if (hasAlbum) {
                        mivorioText += album;
                        if (hasArtist) {
                            mivorioText += ", " + artist;
                        }
                        if (hasYear) {
                            mivorioText += ", " + year;
                        }
                    } else if (hasArtist) {
                        mivorioText += artist;
                        if (hasYear) {
                            mivorioText += ", " + year;
                        }
                    } else if (hasYear) {
                        mivorioText += year;
                    }
                    mivorioText += ")";
                }
                // A shareable item's uri is added after one space; the length check avoids a
                // leading space, although the title branch always has a non-empty title here.
                if (item.isShareable()) {
                    if (mivorioText.length() > 0) {
                        mivorioText += " ";
                    }
                    mivorioText += item.uri;
                }
                text = mivorioText;
            }
        }

        return getString(net.mivorio.dev278432.app444400.R.string.listening_to, text);
    }

    /**
     * Finds the title view lazily because it lives in the inflated controls and is cleared in
     * onStop and playTrack; statusText is updated even when no view is found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when AudioService binds. It stores the service, refreshes the controls and stops
        // the blinker when this playlist is paused. It then reconciles playlists: an empty service
        // takes this screen's playlist, and a service already holding an equal playlist lends its
        // instance to this screen and the adapter. Last, it performs at most one pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes through a reference held by the binder, so it can be null; the
            // checks that follow guard against that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks is handed this screen's playlist so that later play
                // commands have something to index.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play starts a track only when the service is stopped, or paused on a
                // different playlist, so a paused track of this playlist is not restarted. An
                // explicit autoPlayTrack takes precedence over autoPlayOnStart, and both are
                // cleared after one attempt even when nothing plays.
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && playlistIsPlaying == false)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && playlistIsPlaying == false)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. On connection it requests a merge of the shared cache file before
     * switching to this screen's own cache file, in that order. A disconnect clears the bound
     * flag.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    cacheBound = true;
                    audioCacheService.requestMerge("audio_cache.dat");
                    audioCacheService.switchCache("Radio87650_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheBinding = null;
                }
            };

    /**
     * Reconciles cache entries for every playlist track on a background thread and returns a
     * Boolean telling whether anything changed; onPostExecute then redraws the list. The owner
     * field must be set before execute, since every access goes through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio87650 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a playlist or a bound cache service the task does nothing and reports no
            // change.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean networkOk = NetworkState.isAvailable();
                boolean isWifi = NetworkState.isWifi();
                if (owner.audioService != null) {
                    boolean isTrackPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current track, so no track of this list matches it.
                    AudioItem currentTrack = isTrackPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Cancellation is checked before each track, so the cancel in onStop ends the
                    // loop early.
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem track = owner.playlist.getItem(n);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(url);
                                // A pinned entry loses its flag when the network is down or its
                                // cached file is gone.
                                if (item.pinned) {
                                    if (!(networkOk && owner.cachedFileExists(item.fileName))) {
                                        owner.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOk && owner.cachedFileExists(item.fileName)) {
                                        owner.audioCacheService.setFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are re-queued only on Wi-Fi, and only for
                                // downloadable tracks that are not live streams.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isTrackPlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry follows the live service state: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (isTrackPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem track = owner.playlist.getItem(n);

                        if (track != null) {
                            String url = track.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(url);
                                if (item.pinned) {
                                    if (!(networkOk && owner.cachedFileExists(item.fileName))) {
                                        owner.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOk && owner.cachedFileExists(item.fileName)) {
                                        owner.audioCacheService.setFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            boolean result = ((Boolean) object).booleanValue();
            if (!this.isCancelled()) {
                if (result) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * Turns AudioService broadcasts into control updates. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another screen's playback cannot change these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
                // any other value or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the pause button, starts the blinking time display and resets
                // the seek bar and the time to zero.
                if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                } else if (state == AudioService.PlaybackState.Playing) {
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                } else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.stop();
                    }
                } else if (state == AudioService.PlaybackState.Stopped) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(net.mivorio.dev278432.app444400.R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(net.mivorio.dev278432.app444400.R.string.no_track))) {
                        setTrackTitle("");
                    }
                }

                // Any state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track. A non-empty text arriving while the
                // service is stopped is blanked, unless the title currently reads no_track.
                String mivorioText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                if (mivorioText == null || mivorioText.length() == 0) {
                    mivorioText = getString(net.mivorio.dev278432.app444400.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(net.mivorio.dev278432.app444400.R.string.no_track))) {
                        mivorioText = "";
                    }
                }
                setTrackTitle(mivorioText);

            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Returns "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String analyticsEventName() {

        return "Radio".toLowerCase() + "_event";

    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by requestSetAsSound, so a grant
     * finishes the stored pendingTrackIndex with the matching RingtoneManager type. The pending
     * fields are cleared after any result, whether granted, denied or another code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: //ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:	//notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:	//alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then checks storage permission. When permission is held, the sound is
     * set at once. When a rationale is due, a dialog explains it first and OK requests the
     * permission with pendingRequestType as the request code. Otherwise the permission is
     * requested directly. For example, requestType 2 on a denied device ends in
     * onRequestPermissionsResult with code 2 and sets a notification sound.
     */
    private void requestSetAsSound(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(net.mivorio.dev278432.app444400.R.string.file_save_permission_request);

                showPermissionDialog(msg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio87650.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The pending fields are left set here because onRequestPermissionsResult reads
                // pendingTrackIndex when the answer arrives.
                ActivityCompat.requestPermissions(Radio87650.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Request types other than 1 to 3 do nothing but still clear the pending fields.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean settingsWritable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsWritable = Settings.System.canWrite(this);
        }

        return settingsWritable;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_SET_RINGTONE = 50;

    /**
     * Opens a dialog that leads to the system screen where the user allows this app to modify
     * system settings. The pending fields carry the request across that screen, and
     * onActivityResult resumes it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String msg;
        msg = getString(net.mivorio.dev278432.app444400.R.string.write_settings_permission_request);

        showPermissionDialog(msg,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                            startActivityForResult(intent, REQUEST_SET_RINGTONE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One click listener serves both buttons, so each listener given here tells them apart by the
     * button id it receives. Dismissing the dialog by other means calls the cancel listener
     * instead.
     */
    private void showPermissionDialog(String mivorioMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mivorioMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * After the settings screen returns, a granted permission resumes the request through
     * requestSetAsSound, which still checks storage permission. Both pending values must be set
     * for that to happen; a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SET_RINGTONE) {
            boolean settingsWritable = canWriteSettings();
            if (settingsWritable) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int mivorioStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                mivorioStringId = net.mivorio.dev278432.app444400.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mivorioStringId = net.mivorio.dev278432.app444400.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                mivorioStringId = net.mivorio.dev278432.app444400.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(mivorioStringId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone request comes from a
     * phone-capable device. A failed check shows a toast naming the problem. Otherwise the item,
     * the playlist folder and the type go to SetRingtoneService, which answers through the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                getString(net.mivorio.dev278432.app444400.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(net.mivorio.dev278432.app444400.R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneCapable = isPhoneCapable();
                        if (!isPhoneCapable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A device whose phone type is NONE counts as not phone-capable; if no TelephonyManager is
     * returned, the device is treated as capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneCapable = false;
        }
        return isPhoneCapable;
    }

    /**
     * True only when the bound service holds a playlist equal to this screen's one; the service
     * broadcast handling and control updates depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registered for both results of SetRingtoneService, and takes no action on either.
     */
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
     * Makes index current in the local playlist, then plays it only when the adapter yields an
     * item and the service is bound. The playlist goes to the service first, then a play intent
     * carries the index. Clearing trackTitleView makes refreshPlaybackUi reload the now-playing
     * title. An unbound service is bound again so the connection callback can refresh the
     * controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter is created by refreshList, so before the playlist is shown no item is found
        // and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Preferences file holding the persisted shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows the pause button and hides play only when the argument is true and this playlist is
     * active; otherwise play is shown and pause hidden. Both buttons are looked up lazily because
     * they live in the inflated controls.
     */
    private void updatePlayPauseButtons(boolean isStream)  {
        boolean isPlaylistActive = false;

        if (isStream == true && isPlaylistActive() == true) {
            isPlaylistActive = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up lazily and skips the update while the view cannot be found.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while the blinker runs; it does nothing while the view is unknown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = 0;
                if (timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inflates the controls and wires the buttons and the list, restores saved fields, and decides
     * whether the playlist is built at once or loaded through the playlist manager service. The
     * rest of the setup covers volume keys, the ad banner, the starting rotation and theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev278432.app444400.R.string.Radio87650_activity_title);

        // The controls come from a ViewStub. NO_ID as the inflated id keeps the ids of the
        // inflated layout, so play, pause and stop can be found by their own ids below.
        ViewStub stub = (ViewStub)findViewById(net.mivorio.dev278432.app444400.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev278432.app444400.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(net.mivorio.dev278432.app444400.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev278432.app444400.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackLabelId == -1) {
            fallbackLabelId = AppInfo.getAppNameResId(this);
        }
        // true while a track info dialog is shown or being fetched
        boolean trackInfoPending = false;
        // These keys mirror onSaveInstanceState. An item still waiting for its info also counts as
        // pending, so a reload of the playlist is not asked to be fresh.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
                // The restored title is shown at once so it does not flash empty until the service
                // reports.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh create, so rotating the screen does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        boolean isFirstStart = savedInstanceState == null && fromNotification == false;
        autoPlayOnStart = isFirstStart;

        // When the manager service is idle, an expandable playlist is loaded with a maximum age of
        // 86,400,000 ms (24 hours), or 0 while track info is pending. A non-expandable playlist is
        // built directly from the track arrays, with repeat off and the shuffle mode from
        // getPlaylistMode.
        if (!Radio87650_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev278432.app444400.R.array.Radio87650_track_types, net.mivorio.dev278432.app444400.R.array.Radio87650_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio87650/radio_playlist_444400_278432_87650";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, net.mivorio.dev278432.app444400.R.array.Radio87650_track_files,
                    net.mivorio.dev278432.app444400.R.array.Radio87650_track_titles, net.mivorio.dev278432.app444400.R.array.Radio87650_track_descriptions, net.mivorio.dev278432.app444400.R.array.Radio87650_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, and isSamePlaylist comparisons
                // elsewhere match on it.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev278432.app444400.R.array.Radio87650_track_types, net.mivorio.dev278432.app444400.R.array.Radio87650_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio87650_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(net.mivorio.dev278432.app444400.R.id.contentAdLayout);
        AdManager.attachBanner(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the colour from the toolbar theme.
        applyThemeColor(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(net.mivorio.dev278432.app444400.R.id.contentAdLayout);
        AdManager.attachBanner(this, adContainer);
    }

    /**
     * Cancels an info fetch so its callback cannot show a dialog on a destroyed activity, stops
     * the blinker and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read from its view
     * only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View containerView = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.scrollview);
            if (containerView != null) {
                trackInfoScrollY = containerView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev278432.app444400.R.layout.audio_main);
    }

    /**
     * Play starts the service's play action at the playlist's current index, or 0 with no
     * playlist. Pause and stop send the matching actions only when bound. Previous and next go
     * through the service when this playlist is active, otherwise they move the local index and
     * redraw. Shuffle toggles, and repeat cycles through three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == net.mivorio.dev278432.app444400.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87650");
                }
            } else if (id == net.mivorio.dev278432.app444400.R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == net.mivorio.dev278432.app444400.R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == net.mivorio.dev278432.app444400.R.id.prev) {

                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == net.mivorio.dev278432.app444400.R.id.next) {

                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == net.mivorio.dev278432.app444400.R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev278432.app444400.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev278432.app444400.R.string.audio_shuffle_is_off));
                }
            } else if (id == net.mivorio.dev278432.app444400.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the cycle starts from OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev278432.app444400.R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev278432.app444400.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev278432.app444400.R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Returns at once while the service is not yet connected; the connection callback calls it
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Radio87650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The position updater may be posted on either view, so it is removed from both to end the
        // chain.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Applies the service's current track to the controls only when this playlist is active. A
     * position of -1 shows "0:00". While playing, the update chain restarts one second out;
     * callbacks are removed first so two chains cannot run at once.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || isPlaylistActive() == false) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null)  {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local
     * playlist with repeat OFF and the current shuffle mode, is synced into the service and
     * redrawn. A failed load falls back to expanding from resources, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced. A service with no
                // playlist also counts, so it adopts the new list.
                boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the list is replaced, so the user's choice carries over
                // to the new list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio87650_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is saved back through the manager with the modes just
                    // applied.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A paused track keeps the time display steady rather than blinking.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt by expansion from the
                // resource arrays.
                refreshPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio87650_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // The spinner stops even when no expanded list is delivered.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name for Enum.valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Polls the service position and reschedules itself on the same view each second while the
     * service is playing, so the chain ends once playback stops. Without a seek bar only the time
     * text changes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    /**
     * Creates the adapter on first use or hands it the new playlist, then scrolls to the row saved
     * by savePlaybackState. It also tries the pending auto-play here, for when the service
     * connects before the playlist arrives. autoPlayOnStart is cleared only when both the playlist
     * and the service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, as item click listener and as context menu
            // listener, which routes row taps to onItemClick and long presses to
            // onCreateTrackMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev278432.app444400.R.layout.audio_list_row_radio87650));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as the connection callback: play only when stopped, or paused on
                // another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && playlistIsPlaying == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistIsPlaying == false)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state name and current index, in this activity's own preferences. commit writes
     * synchronously, so the values are on disk before the activity is paused.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and persists it under "PLAYLIST_MODE". The menu passes null and gets no toast; the
     * shuffle button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist prevList = audioService != null ? audioService.getPlaylist() : null;
        if (prevList != null) {
            prevList.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Routes the mode through the service's own setter, sets it on the local playlist and persists
     * it under "REPEAT_MODE"; a null message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the toast once and changes only its text later, so a new message replaces the one on
     * screen.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }

        }
    }

    /**
     * With -1, the text colour becomes the primary colour of the toolbar theme; if that theme
     * attribute does not resolve, textColor keeps its previous value. Any other value is used as
     * is. The accent is derived from the same theme. Play, pause, stop, the title and the current
     * time are then tinted with textColor.
     */
    private void applyThemeColor(int color) {
        int themeId;

        if (color == -1) {
            themeId = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev278432.app444400.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        themeId = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev278432.app444400.R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView playButton = (ImageView) findViewById(net.mivorio.dev278432.app444400.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(net.mivorio.dev278432.app444400.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentView = (TextView) findViewById(net.mivorio.dev278432.app444400.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(net.mivorio.dev278432.app444400.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The interval goes to the manager as the maximum age of the saved playlist file.
     */
    private void loadPlaylist(long expirationInterval) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.LOAD", null, this, Radio87650_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87650_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
        startService(intent);
    }

    /**
     * The playlist object is handed to the manager through its static setter before the save
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.SAVE", null, this, Radio87650_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87650_playlist.json");
        Radio87650_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's folder, id and modes,
     * then passes the resource ids of the track arrays for it to fill in, asking for a save
     * afterwards. The application context keeps the intent independent of this activity. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87650_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87650/radio_playlist_444400_278432_87650";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Radio87650_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev278432.app444400.R.array.Radio87650_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev278432.app444400.R.array.Radio87650_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev278432.app444400.R.array.Radio87650_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev278432.app444400.R.array.Radio87650_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87650_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the menu is not built yet, the flag stays set and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Carries the service's playback position over to a newly loaded playlist. A service with no
     * playlist, or holding the current local object, simply takes the list. When it holds an equal
     * but different list, the current index is kept if its item is still what the service plays,
     * otherwise the playing item is looked up in the new list by item, then by uri. For example, a
     * track at index 3 of the old list found at index 5 becomes current at 5. A different playlist
     * leaves the service alone.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (oldList == playlist) {
                } else if (oldList.isSamePlaylist(loadedPlaylist)) {
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // The new list takes the service's state, so the adapter shows the right playing
                // or paused marker.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev278432.app444400.R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev278432.app444400.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev278432.app444400.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev278432.app444400.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev278432.app444400.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev278432.app444400.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared checker with the "material" key.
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
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev278432.app444400.R.string.Radio87650_activity_title);
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share prefers the service's
     * now-playing text with the track uri added when shareable, then describes the local current
     * track, and falls back to the app name. Shuffle menu items always pass on to the superclass,
     * and repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == net.mivorio.dev278432.app444400.R.id.refresh) {
            savePlaybackState();
            refreshPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio87650");

        } else if (id == net.mivorio.dev278432.app444400.R.id.share) {
            String msg = "";

            if (audioService != null && audioService.hasTrack()) {
                String mivorioText = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as if it were a track title.
                if (mivorioText != null && mivorioText.length() > 0 && !mivorioText.equals(getString(net.mivorio.dev278432.app444400.R.string.no_track))) {
                    msg = getString(net.mivorio.dev278432.app444400.R.string.listening_to, mivorioText);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentTrack.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    msg = describeTrack(track);
                }
            }

            if (msg.length() == 0) {
                msg = getString(net.mivorio.dev278432.app444400.R.string.listening_to, AppInfo.getAppName(this, fallbackLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);

        } else if (id == net.mivorio.dev278432.app444400.R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == net.mivorio.dev278432.app444400.R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == net.mivorio.dev278432.app444400.R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == net.mivorio.dev278432.app444400.R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == net.mivorio.dev278432.app444400.R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == net.mivorio.dev278432.app444400.R.id.goto_current_track) {
            Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == net.mivorio.dev278432.app444400.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        if (handled) {
            return true;
        }

        // Anything not handled here falls through to the base activity.
        boolean superResult = super.onOptionsItemSelected(item);
        if (superResult) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio87650_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(net.mivorio.dev278432.app444400.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(net.mivorio.dev278432.app444400.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev278432.app444400.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed instance, so it is not shown again
                            // after recreation.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.title_text);
                if (titleView != null) {
                    String title = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(net.mivorio.dev278432.app444400.R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView containerView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev278432.app444400.R.id.scrollview);
                        if (containerView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // otherwise the saved offset could exceed the content height at that
                            // moment.
                            containerView.post(new Runnable() {
                                public void run() {
                                    containerView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A progress dialog with no item to fetch is removed on the next loop pass instead of
            // during its own preparation.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    String url = pendingTrackItem.uri;
                    if (isNewUrl(url)) {
                        final AudioItem item = pendingTrackItem;
                        StreamInfoTask infoTask = new StreamInfoTask(
                            new StreamInfoTask.ItemListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // A missing or malformed status page marks the URL, so it is
                                    // not fetched again.
                                    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
                                        lastFailedUrl = url;
                                    }
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // A failed fetch delivers null after onError.
                                    showTrackInfo(item, info);
                                }
                            });
                        trackInfoTask = infoTask;
                        infoTask.execute(url);
                    } else {
                        // A URL that failed earlier skips the network fetch and shows the dialog
                        // with empty stream info.
                        showTrackInfo(pendingTrackItem, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    final AudioItem item = pendingTrackItem;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // showTrackInfo gets null stream info here, which takes its plain
                            // branch: title and description only.
                            showTrackInfo(item, null);
                        }
                    };

                    if (pendingTrackItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = infoTask;
                        try {
                            String trackFile = pendingTrackItem.uri;
                            String folder = playlist != null ? playlist.folder : "Radio87650/radio_playlist_444400_278432_87650";
                            // A non-empty playlist folder is put in front of the asset name, so
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch block below.
                            infoTask.execute(getAssets().openFd(trackFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and the progress dialog
                            // removed, with the error text shown in a toast.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio87650.this, e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(pendingTrackItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int toolbarColor) {

        if (textColor != -1) {
            this.toolbarColor = textColor;

            LinearLayout controls = (LinearLayout) findViewById(net.mivorio.dev278432.app444400.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

        }
        applyThemeColor(toolbarColor);
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87650");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev278432.app444400.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, net.mivorio.dev278432.app444400.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items with id -1 carry no track index and go to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int trackIndex = id;

        switch (item.getGroupId()) {
            // Sound types first need permission to write system settings; once that is held,
            // requestSetAsSound goes on to check storage permission.
            case 3:
                if (alarmEnabled) {
                    boolean settingsWritable = canWriteSettings();
                    if (settingsWritable) {
                        requestSetAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    boolean settingsWritable = canWriteSettings();
                    if (settingsWritable) {
                        requestSetAsSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    boolean settingsWritable = canWriteSettings();
                    if (settingsWritable) {
                        requestSetAsSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Setting the pending item before showDialog(3) lets onPrepareDialog start
                        // the fetch for it.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String mivorioText;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String msg = describeTrack(track);
                            // Builds the same text as a share from the options menu; when
                            // describeTrack returns an empty string, the app name is used instead.
                            if (msg.length() == 0) {
                                msg = getString(net.mivorio.dev278432.app444400.R.string.listening_to, AppInfo.getAppName(this, fallbackLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            mivorioText = getString(net.mivorio.dev278432.app444400.R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, mivorioText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        mivorioText = getString(net.mivorio.dev278432.app444400.R.string.error_no_playlist);
                        Toast.makeText(this, mivorioText, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a track and plays it when done. A play intent for AudioService carries the
            // index, player type, playlist id, manager prefix and title, plus a pending load
            // intent so the service can reload this playlist. Fresh request codes from IdGenerator
            // keep these PendingIntents from replacing earlier ones. The bound cache service
            // starts the download directly; otherwise a DOWNLOAD intent does.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent intent;
                        PendingIntent autoPlayIntent = null;
                        String itemUrl = track.uri;
                        int notificationId = IdGenerator.next();
                        Playlist sourcePlaylist = playlist;
                        String text = track.title;

                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (sourcePlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87650_PlaylistManager.getPrefix());
                        if (text != null && !text.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", text);
                        }

                        Intent loadIntent = Radio87650_PlaylistManager.createLoadIntent(this, "Radio87650_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemUrl, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", itemUrl);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev278432.app444400.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87650");
                    }
                }
            }
            break;

            // Queues a download for later through the bound service, or through a DOWNLOAD intent
            // with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the entry is left alone.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87650");
                break;

            // Pause and stop act only when the chosen track is the current track of this playlist
            // inside the service.
            case 16: {
                boolean playlistIsPlaying =
                    audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (playlistIsPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: {
                boolean playlistIsPlaying =
                    audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (playlistIsPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // When the track is playing it is cleared from the service first. In both cases its
            // cache progress drops to 0 and the list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        trackIndex);
                    if (playlistIsPlaying) {
                        audioService
                            .playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService
                            .stopPlayback();

                        if (audioCacheService != null) {
                            String url = playlist.getUri(trackIndex);
                            audioCacheService.updateProgress(url, 0);
                        }
                        needUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            String url = playlist.getUri(trackIndex);
                            audioCacheService.updateProgress(url, 0);

                            needUpdate = true;
                        }
                    }

                    // Redraws the list so the cleared progress shows at once.
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns true for a non-null URL other than the last failed one; a null URL counts as not
     * new.
     */
    private boolean isNewUrl(String url) {
        return url != null && ! url.equals(lastFailedUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's cache path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2. Real stream info adds the song title after a blank
     * line, so "Jazz FM" playing "Tune" becomes "Jazz FM", an empty line, then "Tune". It also
     * lists online status, listeners, peak, maximum and bitrate in the status section. Null or
     * empty info leaves that section blank. Artist, album and year are always cleared, and the
     * scroll position resets to the top.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusInfo = null;
                    // The empty placeholder is recognised by identity, the same instance
                    // onPrepareDialog passes for a previously failed URL.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String eol = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        statusInfo = getString(streamInfo.online != 0 ? net.mivorio.dev278432.app444400.R.string.metadata_status_online : net.mivorio.dev278432.app444400.R.string.metadata_status_offline) + eol +
                            getString(net.mivorio.dev278432.app444400.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                            getString(net.mivorio.dev278432.app444400.R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                            getString(net.mivorio.dev278432.app444400.R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                            getString(net.mivorio.dev278432.app444400.R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        statusInfo = "";
                    }

                    trackInfoShoutcast = statusInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }
}
