/*
 * Runs a radio station screen: a RecyclerView of stream tracks, play, pause and stop controls, and
 * per-track context menus for track info, sharing, ringtone sounds and cache downloads. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop releases all of them again. The playlist is either built directly from resource arrays or
 * requested from Radio87649_PlaylistManager, whose LOADED or EXPANDED broadcast installs it,
 * carries the player's position into it and redraws the list. Player broadcasts then drive the
 * title, elapsed time and button state, but only while the player holds this screen's playlist.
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

public class Radio87649 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen for the
     * "material" key can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the music controls
     * bar.
     */
    private int toolbarSwatch;
    /**
     * Text last put in the track title by setTrackTitle. It is saved as "StatusText" so the title
     * survives recreation, and it is compared against the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Bound AudioService taken from the binder in playerConnection. onStop unbinds without
     * clearing it and only onDestroy drops it, so it can be non-null while serviceBound is false.
     */
    private AudioService player;
    /**
     * Each of the three receiver fields is non-null exactly while it is registered with
     * broadcastManager: onStart creates and registers it only when null, and onStop unregisters
     * and clears it.
     */
    private AudioServiceReceiver playerReceiver;
    /**
     * Set by cacheConnection and cleared in onStop; onStart binds the cache service only while it
     * is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, null until cacheConnection connects; each use below checks for that,
     * and most fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog; onSaveInstanceState also reads
     * its scroll view to keep the dialog's scroll offset.
     */
    private View infoDialogView;
    /**
     * The info fields hold the content of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt without a new fetch.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", restored in onCreate, and cleared once the info arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem, kept so cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose status page was missing or malformed, set by
     * MetadataCallback.onError and saved as "LastBad7Html"; isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager, as decided by
     * Playlist.isExpandable on the track arrays. It decides whether onCreate loads, onStop saves
     * and onRestart reloads the playlist.
     */
    private boolean expandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or refreshPlaylistView that has both a playlist and a player may start
     * track 0, and clears it either way.
     */
    private boolean autoPlayOnOpen;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action. It is null until onCreateOptionsMenu runs, and stays null when
     * needRefresh is false because the item is then removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved as "StartProgressWhenActionReady".
     */
    private boolean startProgress;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it from the expandable
     * check.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is shown. Its OK and cancel handlers clear it, so a
     * recreated activity does not restore a closed dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheLoader;
    /**
     * Looked up lazily by the Stopped broadcast handler and cleared in onStop. The progress code
     * updates it when present and otherwise updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * These view fields are filled by findViewById on first use and cached. onStop clears
     * trackTitle and seekBar, and playTrack clears trackTitle to force the title to be re-read.
     */
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name used in the share fallback text; -1 until onCreate
     * resolves it.
     */
    int appLabelId = -1;
    /**
     * Ringtone request waiting on a permission step. pendingType is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingIndex the track position; both are -1 when
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated toggles update one toast instead of creating a
     * new one each time.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBinding marks a bind request in flight, so onStart and playTrack do not bind again
     * before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries in onCreateTrackMenu and the matching handlers in
     * onContextItemSelected; as initialised, only sharing is offered among the four.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    /**
     * Keeps the share action in the options menu and shows it as an action button.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the elapsed-time blink: each blinkTimer tick applies it and then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect this decides whether the player adopts this screen's playlist, and it performs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service whose get() result is checked for null
            // below.
            player = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Stops the blink when the player exists, holds this playlist, is paused, and the
            // timer exists; the negated condition fails if any of the four parts fails.
            if (!(player == null || !isPlayingPlaylist() || player.getState() != AudioService.PlaybackState.Paused || blinkTimer == null)) {
                blinkTimer.stop();
            }
            if (!(playlist == null || player == null)) {
                Playlist playlist = player.getPlaylist();
                // Three cases. A player with no or an empty playlist is given this one. A player
                // already holding the same playlist keeps its own instance, which this screen and
                // the adapter adopt so the current index and state match. A player on another
                // playlist is left untouched.
                if (playlist == null || playlist.size() == 0) {
                    player.setPlaylist(Radio87649.this.playlist);
                    // Player type 3 is the value this activity uses in every player call and
                    // intent.
                    player.playerType = 3;
                    player.setAutoPlay(false);
                } else if (Radio87649.this.playlist.isSamePlaylist(playlist)) {
                    Radio87649.this.playlist = playlist;
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // canPlay holds when the player is stopped, or paused on another playlist.
                // Example: paused on this playlist gives false, so a paused session is not
                // restarted; paused elsewhere gives true. Either auto-play request is cleared
                // whether or not it fired, so it runs at most once.
                boolean isCurrent = Radio87649.this.playlist.isSamePlaylist(player.getPlaylist());
                boolean canPlay = player.isStopped() || (player.isPaused() && !isCurrent);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnOpen = false;
                } else if (autoPlayOnOpen) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayOnOpen = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service first merges "audio_cache.dat" and then switches to this
     * screen's own cache file; cacheBound is set first so onStart will not bind again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio87649_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each tick flips the elapsed-time text between visible and invisible; the interval lives in
     * BlinkTimer. The Preparing, Playing and Stopped broadcasts start it and the Paused broadcast
     * stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                int visibility;
                if (timeBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrent.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Refreshes the elapsed time once and reschedules itself one second later only while the
     * player is playing, so the chain ends by itself on pause or stop. It posts on the seek bar
     * when one is cached and on the time text otherwise; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (player != null) {
                int position;
                if (seekBar != null) {
                    position = player.getPosition();
                    // A position of -1 means the player has none, shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                position = player.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (player.isPlaying()) {
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the result of a StreamInfoTask for one item; success goes to showTrackInfo, which
     * also clears the fetch state.
     */
    class MetadataCallback implements StreamInfoTask.ItemListener {
        private final AudioItem item;

        MetadataCallback(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            showTrackInfo(item, streamInfo);
        }

        @Override
        public void onError(String url, int code) {
            // A missing or malformed status page marks the uri, so it is not fetched again.
            if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * Builds the share text for a track. It never returns null. Examples: title "Song" with album
     * "Best Of" and artist "Band" gives "Song (Best Of, Band)". With no album, artist or year it
     * is just "Song". The uri is appended after a space when isShareable() holds. An item without a
     * title uses its uri alone.
     */
    private String describeTrack(AudioItem item) {
        // info collects the track description; it stays empty for a null item or one with neither
        // title nor uri.
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    if (hasAlbum) {
                        info = info + album;
                        if (hasArtist) {
                            info = info + ", " + artist;
                        }
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasArtist) {
                        info = info + artist;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasYear) {
                        info = info + year;
                    }
                    info = info + ")";
                } else {
                    info = title;
                }
                if (item.isShareable()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }
            }
        }
        // The result is info formatted into the listening_to string, so even an empty info yields
        // the resource text around an empty argument.
        return getString(R.string.listening_to, new Object[]{info});
    }

    /**
     * Records the request, then makes sure storage write permission is granted before calling
     * setAsRingtone. Without it, either a rationale dialog leads to the system request or the
     * system request is made at once; both continue in onRequestPermissionsResult, and a refusal
     * in the dialog clears the pending request.
     */
    private void requestRingtoneSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type (1..3) doubles as the permission request code;
                                // onRequestPermissionsResult turns it back into a ringtone type.
                                ActivityCompat.requestPermissions(Radio87649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // Same request code as in the dialog path; the pending fields stay set for
            // onRequestPermissionsResult, which clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already held: the menu group number becomes the matching RingtoneManager
        // type, and the pending request is cleared after the call.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * maximum age through. The answer arrives at playlistReceiver as PLAYLIST_LOADED, which
     * installs the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.action.LOAD", null, this, Radio87649_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87649_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener serves both buttons, so callers switch on the which value; dismissing with
     * back goes to cancelListener instead. Every caller treats the negative button and cancel
     * alike by clearing the pending request.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from fetch callbacks. The fetch state is cleared at once, and the dialog work is
     * posted to the handler so it runs on the activity's thread after the callback returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next info
                    // request creates it anew through onCreateDialog.
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // Empty stream info, from a failed or skipped status fetch, leaves only the
                    // item title and hides the status section. Otherwise a non-empty song title
                    // goes two line breaks below the station title, and the status section is five
                    // lines: online state, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (streamInfo == null || streamInfo == StreamInfo.emptyStreamInfo()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        infoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;
                        infoShoutcast = (((((((getString(streamInfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep) + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)})) + lineSep) + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)})) + lineSep) + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)})) + lineSep) + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows, and
                    // the scroll offset starts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the player's playlist, which may be a
     * different instance, then stores the mode name under "PLAYLIST_MODE" with a synchronous
     * commit. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playerList = null;
        if (player != null) {
            playerList = player.getPlaylist();
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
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
     * Like setShuffleMode, but the player is updated through setRepeatMode rather than through its
     * playlist, and the mode name is stored under "REPEAT_MODE". The playlist receivers reset a
     * freshly installed playlist to RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (player != null) {
            player.setRepeatMode(mode);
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
     * True for any non-null uri other than the last failed one. Example: with lastBadHtml "a", the
     * uri "a" gives false so the track info path skips the fetch, "b" gives true, and null gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // True when the cache service has the given file on disk.
    private boolean cachedFileExists(String filePath) {
        // A missing service, a null name or an empty name all give false; the service resolves the
        // name to a path.
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * Pause is shown and play hidden only when isPlaying is true and the player holds this
     * playlist; in every other case play is shown. Example: the player playing another station's
     * list leaves play visible here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean haveTime = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(haveTime ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(haveTime ? View.VISIBLE : View.GONE);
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
     * Stores the request and asks before opening the system write-settings screen for this package
     * with request code 50. onActivityResult picks the request up from there; the negative button
     * and cancel clear it.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Looks the view up on first use and caches it; does nothing if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * A color of -1 selects the primary color of the theme named by the toolbar_theme attribute;
     * if that attribute resolves to 0 the previous toolbarColor is kept. The tint is the theme's
     * accent derived from that color. The color reaches the play, pause and stop icons through
     * SRC_IN, which recolors each icon while keeping its shape, and the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarColor = color;
        }
        toolbarTint = toolbarColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * type is a ringtone type (1, 2 or 4). Requires mounted external storage. Live
     * streams are rejected, and type 1 is rejected on devices without telephony. The work itself
     * is done by SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        // The checks run in order: storage mounted, playlist present, item found, not a live
        // stream, then the telephony rule; each failure ends with its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    // The item, the playlist folder and the RingtoneManager type travel as extras;
                    // the service's outcome comes back as RINGTONE_SET or ERROR broadcasts to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also remembers the text in statusText so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * The playlist's current index moves first, so it moves even when no track is started. The
     * play intent is sent only when the adapter has an item at the index and a player is bound;
     * the player then gets this playlist and an intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentTrack = adapter.getItem(index);
        }
        if (currentTrack != null && player != null) {
            player.setPlaylist(playlist);
            player.playerType = 3;
            player.setAutoPlay(false);
            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi, which only writes the title
            // when that field is null, fetch the new now-playing text.
            trackTitle = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws, and the
     * callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "radio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, with
     * SAVE_AFTER_EXPANDING set. The template playlist (folder, automatic source, current shuffle
     * mode, repeat off, class name as id) is handed over through setCurrentPlaylist before the
     * service is started. The PLAYLIST_EXPANDED handler stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87649_PlaylistManager.class);
        Playlist.PlaylistBuilder pBuilder = new Playlist.PlaylistBuilder(this);
        pBuilder.folder = "Radio87649/radio_playlist_444400_278432_87649";
        pBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        pBuilder.shuffleMode = getPlaylistMode();
        pBuilder.repeatMode = Playlist.RepeatMode.OFF;
        pBuilder.id = getClass().getName();
        Radio87649_PlaylistManager.setCurrentPlaylist(pBuilder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87649_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87649_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87649_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87649_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87649_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
     * then scrolls to the row saved by savePlaybackState and, when both playlist and player exist,
     * runs the same pending auto-play logic as onServiceConnected; whichever of the two gets there
     * first consumes the request.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            int listIndex;
            SharedPreferences prefs;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87649));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && player != null) {
                boolean isCurrent;
                if (autoPlayTrack >= 0) {
                    isCurrent = playlist.isSamePlaylist(player.getPlaylist());
                    if (player.isStopped() || (player.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnOpen = false;
                } else if (autoPlayOnOpen) {
                    isCurrent = playlist.isSamePlaylist(player.getPlaylist());
                    if (player.isStopped() || (player.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                    autoPlayOnOpen = false;
                }
            }
        }
    }

    /**
     * Mode settings live in a preferences file named after AudioActivity, not in this activity's
     * own preferences returned by getPreferences, which hold the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: this screen's playlist, then the player's shuffle mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (player != null) {
            return player.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), in this
     * activity's preferences for refreshPlaylistView. The playlist's playback state name and
     * current index are stored alongside when a playlist exists. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Here playing means the player holds a playlist the same as this one, whatever its state;
     * paused and stopped count too. Most UI updates and the whole player broadcast handler are
     * gated on it.
     */
    private boolean isPlayingPlaylist() {
        return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app switch to check, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. If TelephonyManager is unavailable,
     * the device is assumed to have one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan == null) {
            return true;
        }
        switch (telMan.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                hasTelephony = false;
                break;
            default:
                break;
        }
        return hasTelephony;
    }

    /**
     * Shows an indeterminate progress view in place of the refresh icon.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        } else {
            // Menu item not there yet: start once the options menu is built
            startWhenReady = true;
        }
        startProgress = startWhenReady;
    }

    /**
     * Restores the refresh icon and clears the pending flag, so a menu built later does not start
     * the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * Only acts while the player holds this playlist. With a track loaded it sets the title if the
     * cached title view is null, shows the position, and while playing restarts the one-second
     * progress chain after removing any queued run, so only one chain is active. Without a track
     * it shows "0:00".
     */
    private void updatePlaybackUi() {
        if (player != null && isPlayingPlaylist()) {
            if (player.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(player.getNowPlayingText());
                }
                int position = player.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (player.isPlaying() && timeCurrent != null) {
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(player.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE request starts,
     * the same hand-over expandPlaylist uses for its template.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.action.SAVE", null, this, Radio87649_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87649_playlist.json");
        Radio87649_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the player's current track and state over to a newly loaded playlist.
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Does nothing without a player or a new playlist.
        if (player != null && newPlaylist != null) {
            Playlist lastPlaylist = player.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.prepare();
                // When the player still holds this screen's current instance its index is left
                // alone; only the playback state is copied over.
                if (lastPlaylist != playlist) {
                    // A player on a different playlist keeps it; the method returns before
                    // touching the player.
                    if (!lastPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = lastPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the player's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. Example: index 4 whose item now sits at 6 gives 6; not found
                    // gives -1, and the new list's index is then left as it was.
                    if (trackIndex == -1 || !AudioItem.areSame(lastPlaylist.getItem(trackIndex), player.getCurrentItem())) {
                        AudioItem currentItem = player.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = player.getState();
            }
            // The player is given the new playlist even when it had none before.
            player.setPlaylist(newPlaylist);
            player.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87649");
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
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87649_activity_title);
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the grant is now present and a
        // request is pending it resumes at the storage permission step; without the grant the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingType == -1 || pendingIndex == -1)) {
                    requestRingtoneSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the player and starts it at the playlist's current
            // index, or 0 without a playlist; without a bound player the click does nothing.
            if (id == R.id.play) {
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.playerType = 3;
                    Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87649");
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (player != null) {
                    startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (player != null) {
                    startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(player.getPreviousAction(), null, this, player.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(player.getNextAction(), null, this, player.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist. Example: a playlist at ONE_TRACK moves to ALL_TRACKS and
                // toasts repeating_all_songs.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int group = menuItem.getGroupId();
            if (group != 6) {
                Intent intent = null;
                // A break in the outer cases, and a break outer from the inner ones, leave the
                // outer switch and return true at the end; a plain break inside the inner switch
                // instead reaches the analytics log after it.
                outer:
                switch (group) {
                    case 1:
                        // Ringtone, notification and alarm first need the write-settings grant;
                        // requestRingtoneSet then handles storage permission.
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(1, position);
                                return true;
                            }
                            requestWriteSettings(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotification) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(2, position);
                                return true;
                            }
                            requestWriteSettings(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarm) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(3, position);
                                return true;
                            }
                            requestWriteSettings(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        // Sharing uses describeTrack for the chosen row; an empty text falls back
                        // to listening_to with the app name.
                        if (allowShare) {
                            String text;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item == null) {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                } else {
                                    text = describeTrack(item);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appLabelId)});
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    default:
                        switch (group) {
                            // Download with auto-play: the cache service receives a PendingIntent
                            // that replays this track through AudioService with the playlist id,
                            // manager prefix and title, plus a nested PendingIntent that reloads
                            // the saved playlist. Live streams and non-downloadable items are
                            // skipped.
                            case 11:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Fresh request codes from IdGenerator keep each
                                        // PendingIntent distinct, since PendingIntents that differ
                                        // only in extras are otherwise treated as the same.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87649_PlaylistManager.getActionPrefix());
                                        if (!(title == null || title.isEmpty())) {
                                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                                        }
                                        Intent sourceIntent = Radio87649_PlaylistManager.createLoadIntent(this, "Radio87649_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), sourceIntent, 0));
                                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // A bound cache service takes the request directly;
                                        // otherwise a DOWNLOAD intent carries the same uri and
                                        // auto-play intent. A null PendingIntent ends with an
                                        // error toast.
                                        if (autoPlay != null) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(item.uri, false, true, autoPlay);
                                            } else {
                                                intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoPlay);
                                                startService(intent);
                                            }
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            // Plain download: the item is queued without auto-play, through the
                            // bound service or a DOWNLOAD intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(item.uri);
                                        } else {
                                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                        return true;
                                    }
                                }
                                break outer;
                            // Cancelling needs a bound cache service; otherwise nothing happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null) {
                                        cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            // Both groups start the track and go on to the analytics log.
                            case 14:
                            case 15:
                                playTrack(position);
                                break;
                            // Pause and stop act only on the track the player is on in this
                            // playlist; other positions are ignored.
                            case 16:
                                if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    player.playerType = 3;
                                    player.setAutoPlay(false);
                                    intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    player.playerType = 3;
                                    player.setAutoPlay(false);
                                    intent = new Intent(player.getStopAction(), null, this, player.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;
                            case 18:
                                if (player != null && playlist != null) {
                                    boolean changed = false;
                                    // Clears the player only when it is playing this playlist at a
                                    // playable position. The cache progress for the entry is reset
                                    // to 0 either way when the cache service is bound.
                                    if (playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        player.playerType = 3;
                                        player.setAutoPlay(false);
                                        player.stopPlayback();
                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(position), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(position), 0);
                                        changed = true;
                                    }
                                    // The rows redraw so the reset progress shows.
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Deleting the cached file goes through the bound service or a DELETE
                            // intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(item.uri);
                                        } else {
                                            intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item.uri);
                                            startService(intent);
                                        }
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87649");
                        return true;
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: controls, list, restored state, auto-play decisions, then the playlist
        // source, ads and toolbar colors.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87649_activity_title);
        // The radio controls layout is inflated into the music_controls stub, and the stub is
        // hidden if inflation yields nothing.
        ViewStub topStub = (ViewStub) findViewById(R.id.music_controls);
        if (topStub != null) {
            topStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of replacing it.
            topStub.setInflatedId(View.NO_ID);
            if (topStub.inflate() == null) {
                topStub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain the recycler; this and later code use it directly.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getAppNameResId(this);
        }
        boolean copyTrackInfo = false;
        // Restores every key onSaveInstanceState wrote. copyTrackInfo marks that a track info
        // dialog, shown or still being fetched, is coming back.
        if (savedInstanceState != null) {
            copyTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = copyTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                copyTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // The auto-play extra is honoured only on a fresh launch so recreation does not replay
            // it.
            this.autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Launches from the notification never auto-play.
        this.autoPlayOnOpen = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist;
        // only expandable and needRefresh are recomputed on a fresh start, and the refresh
        // animation resumes while expanding.
        if (!Radio87649_PlaylistManager.isLoadingOrExpanding(this)) {
            this.expandable = Playlist.isExpandable(this, R.array.Radio87649_track_types, R.array.Radio87649_track_files);
            if (this.expandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved file; while a
                // track info dialog is being restored 0 is passed instead.
                long maxAgeMillis = (!this.showingTrackInfo && !copyTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Without bundled tracks the playlist is built straight from the resource arrays,
                // with the same folder and id that expandPlaylist uses.
                Playlist.PlaylistBuilder pBuilder = new Playlist.PlaylistBuilder(this);
                pBuilder.folder = "Radio87649/radio_playlist_444400_278432_87649";
                Playlist.PlaylistBuilder resBuilder = pBuilder.withResources(this, R.array.Radio87649_track_files, R.array.Radio87649_track_titles, R.array.Radio87649_track_descriptions, R.array.Radio87649_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.id = getClass().getName();
                this.playlist = resBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.expandable = Playlist.isExpandable(this, R.array.Radio87649_track_types, R.array.Radio87649_track_files);
                this.needRefresh = this.expandable;
            }
            if (Radio87649_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad attaches it again.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the theme's toolbar color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it on every show.
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo so it is
                                // not saved as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and discards the dialog; when no task is
                // stored nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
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
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.blinkTimer.stop();
        this.player = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87649");
                handled = true;
                break;
            // Repeat entries count as handled only with a playlist; without one the base class is
            // asked.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // With a track in the player, the share text is its now-playing text unless empty or
            // equal to no_track, plus the item uri when shareable; without one it comes from
            // describeTrack for this playlist's current item. Example: now playing "Song" on a
            // shareable item gives listening_to("Song"), a space and the uri. An empty text
            // finally becomes listening_to with the app name.
            case R.id.share:
                String text = "";
                if (player == null || !player.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String title = player.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = player.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appLabelId)});
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle entries leave handled false, so after setting the mode the event still goes
            // to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (player != null) {
                    startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        View view;
        ScrollView scrollView;
        // Each optional row (artist, album, year, stream status, description) is shown with its
        // heading and divider only when its text is non-empty; an empty title shows
        // track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.infoDialogView != null) {
                String displayTitle;
                textView = (TextView) this.infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.infoTitle == null || this.infoTitle.length() <= 0) {
                        displayTitle = getString(R.string.track_has_no_title);
                    } else {
                        displayTitle = this.infoTitle;
                    }
                    textView.setText(displayTitle);
                }
                heading = this.infoDialogView.findViewById(R.id.artist_heading);
                line = this.infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
                if (this.infoArtist == null || this.infoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.album_heading);
                line = this.infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.album_text);
                if (this.infoAlbum == null || this.infoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.year_heading);
                line = this.infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.year_text);
                if (this.infoYear == null || this.infoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                line = this.infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast == null || this.infoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.infoDialogView.findViewById(R.id.description_heading);
                line = this.infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) this.infoDialogView.findViewById(R.id.description_text);
                if (this.infoDescription == null || this.infoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is restored only when a description is shown, and the
                    // scroll is posted so it runs after the dialog content is laid out.
                    scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView scrollView2 = scrollView;
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView2.scrollTo(0, Radio87649.this.infoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Runs each time the progress dialog is prepared, which includes a re-show after
            // recreation. It starts the fetch for pendingItem, and the callback ends in
            // showTrackInfo for a live stream, or shows the tags itself for a file or asset.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose status page last failed skips the fetch and shows its
                    // title with empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new MetadataCallback(item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.emptyStreamInfo());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback callback = new Radio87649TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // Asset path: the playlist folder, or the built-in folder without a
                        // playlist, then "/", then the uri; an empty folder leaves the uri alone.
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : "Radio87649/radio_playlist_444400_278432_87649";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(callback);
                this.infoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the dialog is removed on the
            // next turn of the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.expandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio87649_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.infoArtist);
        savedInstanceState.putString("TrackInfoYear", this.infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.expandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.playerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes from any player reference already held; onServiceConnected refreshes again
        // once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.expandable && !Radio87649_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.trackTitle = null;
        this.seekBar = null;
        // Also clears startProgress, so a menu built after restart does not resume the refresh
        // animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        LinearLayout ll;
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED installs the playlist the manager holds.
            if ("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSharedPlaylist is decided before the swap: true when the player exists and
                // holds either no playlist or one the same as the old one here.
                boolean isSharedPlaylist = player != null;
                if (isSharedPlaylist && !(player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist))) {
                    isSharedPlaylist = false;
                }
                Playlist.RepeatMode playerRepeat = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before this.playlist is replaced, so the old list's
                // mode carries over; repeat is always reset to OFF.
                Playlist.ShuffleMode playerShuffle = getPlaylistMode();
                Playlist playlist = Radio87649_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio87649.this.playlist = playlist;
                    Radio87649.this.playlist.repeatMode = playerRepeat;
                    Radio87649.this.playlist.shuffleMode = playerShuffle;
                    // The player's current track and state are carried into the new list first,
                    // then the view is refreshed and the list saved back through the manager.
                    syncPlayerPlaylist(Radio87649.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isSharedPlaylist) {
                        player.setPlaylist(Radio87649.this.playlist);
                        player.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (!(player == null || !isPlayingPlaylist() || player.getState() != AudioService.PlaybackState.Paused || blinkTimer == null)) {
                        blinkTimer.stop();
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as PLAYLIST_LOADED without saving or the playback UI refresh;
                // the refresh animation stops whether or not a playlist came back.
                boolean isSharedPlaylist = player != null;
                if (isSharedPlaylist && !(player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist))) {
                    isSharedPlaylist = false;
                }
                Playlist.RepeatMode playerRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playerShuffle = getPlaylistMode();
                Playlist playlist = Radio87649_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio87649.this.playlist = playlist;
                    Radio87649.this.playlist.repeatMode = playerRepeat;
                    Radio87649.this.playlist.shuffleMode = playerShuffle;
                    syncPlayerPlaylist(Radio87649.this.playlist);
                    refreshPlaylistView();
                    if (isSharedPlaylist) {
                        player.setPlaylist(Radio87649.this.playlist);
                        player.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev278432.app444400.Radio87649.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and enum valueOf throws for
                // any other name; only ERROR_EXPANDING ends the refresh animation.
                String statusString = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the player holds this playlist.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String trimmedName;
                if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant. Preparing
                    // resets the time and seek bar and starts the blink, Playing refreshes the
                    // time display and the blink, Paused stops the blink, and Stopped resets the
                    // time and clears a title other than no_track.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (player != null) {
                                setTrackTitle(player.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.start();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayControls(true);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.start();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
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
                            updatePlayControls(false);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.start();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after every state change so the list reflects the playing track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    setTimeText(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0)));
                } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    trimmedName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A new non-empty text while the
                    // player is stopped clears the title, unless the current title is null or
                    // already no_track. Example: stopped, title "Song A", new text "Song B" gives
                    // an empty title.
                    if (trimmedName == null || trimmedName.length() == 0) {
                        trimmedName = getString(R.string.no_track);
                    } else if (!(player == null || player.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        trimmedName = "";
                    }
                    setTrackTitle(trimmedName);
                } else if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with their message when one is present;
                    // TRACK_CHANGED falls through without action.
                    trimmedName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                    if (trimmedName != null) {
                        setTrackTitle(trimmedName);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Back reference to the screen; every field the task reads comes through it.
         */
        Radio87649 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changes = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Wi-Fi decides whether cached files may stay pinned; any network is enough to
                // queue downloads again.
                boolean canCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isAvailable();
                if (this.activity.player != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.player.getPlaylist());
                    // When the player holds another playlist the current track is
                    // AudioItem.empty() and isCurrentPlaylist is false, so the play-state update
                    // below is skipped for every row.
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.player.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isSameItem = playlistItem.isSameAs(currentTrack);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                // Pinned entries lose the pin unless Wi-Fi is up and the file
                                // exists. Unpinned DOWNLOADED entries are pinned under the same
                                // test and otherwise reset to NONE.
                                if (item.pinned) {
                                    if (!(canCache && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.cacheService.setFlag(uri, false);
                                        changes = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // QUEUED entries are queued again when any network is up and the
                                // item is a downloadable non-live track. PLAYING or STREAMING
                                // entries that are not the player's current item become STOPPED.
                                // Example: a row left at PLAYING after the player moved on becomes
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameItem)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its entry alone.
                            if (isCurrentPlaylist && isSameItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.player.isPlaying()) {
                                    if (this.activity.player.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.player.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setState(uri, playState);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and download checks run.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (canCache && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // True when any entry was changed, which triggers the redraw in onPostExecute.
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for an uncancelled run that changed something.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
