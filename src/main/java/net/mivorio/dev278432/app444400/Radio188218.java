/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. The playlist is either built directly from resource arrays or comes from
 * the Radio188218_PlaylistManager service, which loads, expands and saves it and answers with
 * local broadcasts to PlaylistManagerReceiver; merge then hands it to the audio service while
 * keeping the service's place. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. A long press offers track info
 * (dialog 3 while looking up, then dialog 2, both fed through the shared trackInfo fields), sound
 * setting behind permission steps, sharing and cache actions.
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

public class Radio188218 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * File name the playlist manager loads from and saves to. The same name goes into the load,
     * save and expand intents and into the load PendingIntent built for download-then-play, so all
     * of them point at one saved playlist.
     */
    private static final String PLAYLIST_NAME = "Radio188218_playlist.json";
    /**
     * Cache index the cache service switches to once it connects, right after it is asked to merge
     * the shared audio_cache.dat, so this screen's cache entries live in their own index.
     */
    private static final String CACHE_INDEX_NAME = "Radio188218_cache.dat";
    /**
     * Ids for showDialog and removeDialog. Dialog 3 is the spinner shown while a lookup runs and
     * dialog 2 shows the result; onCreateDialog and onPrepareDialog branch on these same values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about this
     * activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Item whose info is being looked up, set before dialog 3 is shown and cleared when the lookup
     * ends or is cancelled. onSaveInstanceState stores it, so a recreated activity knows a lookup
     * was in progress and treats the dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. The spinner's cancel and onDestroy cancel it, and every path that
     * ends a lookup sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile so a URI written from one thread is seen by lookups started on another.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the result dialog is shown until its OK button or a cancel clears it.
     * onPrepareDialog fills the view only while it is true, and the flag survives recreation
     * through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's scroll view in pixels. Every new result resets it to
     * 0, and onSaveInstanceState reads it from the live view so a rotated dialog reopens at the
     * same place.
     */
    int trackInfoScrollY;
    /**
     * Inflated each time onCreateDialog builds dialog 2, and reused by onPrepareDialog to fill the
     * texts and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown in dialog 2. They are written just before showDialog(2) and read in
     * onPrepareDialog, where a null or empty value hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // True if this recycler view's playlist will be expanded in the background
    private boolean playlistExpandable;

    // True if the first track should start playing once the audio service is available
    private boolean autoPlayPending;
    /**
     * -1 when no sound request is waiting for a permission answer.
     */
    private int pendingTrackIndex;

    private boolean retainingConfig;
    /**
     * Sound type from 1 to 3 waiting for a permission answer, or -1. It is kept across the trip to
     * the write-settings page so onActivityResult can resume the same request.
     */
    private int permissionRequestCode;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType streamType;
    private Toast toast;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Every use checks it for
     * null, because buttons and broadcasts can arrive before the bind has connected.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The download and delete actions fall back to starting
     * that service with an intent while this is null; cancelling a download needs it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Which sound items the context menu offers. The constructor sets ringtone, notification and
     * alarm to false and share to true, and since they are private and never written again here,
     * only track info and share appear in the menu.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share item; the constructor sets it true.
     */
    private boolean shareMenuVisible;
    /**
     * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found. It is saved across recreation so a running
     * expansion keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh item
     * at all.
     */
    private boolean needRefreshAction;
    /**
     * All three receivers are registered with this in-process broadcast manager, so only
     * broadcasts sent within the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the options menu is built, and null when the menu has no refresh item;
     * showRefreshAction and hideRefreshAction check for that before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cached view lookups. Each helper finds its view on first use and reuses it; onStop clears
     * trackTitleView and seekBar so they are looked up again on the next start.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Colours for the control icons and texts, written only by applyThemeColor.
     */
    private int themeColor;
    private int accentColor;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver. Until then, position
     * broadcasts and progressUpdater update the time text alone.
     */
    private SeekBar seekBar;
    /**
     * serviceBound turns true in the connection callback and false on disconnect or unbind.
     * serviceBinding is set when bindService is called and cleared in onStop; onStart binds only
     * when both are false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility the next blink tick applies to the time text; each tick flips it.
     */
    private boolean blinkVisible;
    private int initialRotation;
    /**
     * Created in the constructor; dialog work from lookup callbacks is posted to it.
     */
    private final Handler handler;
    /**
     * Cancelled and dropped in onStop so a pass does not outlive the screen's views.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader cacheRequest;
    private boolean cacheServiceBound;
    /**
     * Background colour given to the controls bar when the toolbar swatch reports one.
     */
    private int toolbarColor;
    /**
     * Track index from the launching intent, -1 when none. It is cleared after one use.
     */
    private int autoPlayTrack;

    /**
     * Resource id of the app name, looked up once in onCreate while still -1. The share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameIndex = -1;

    // Toggles the current time text to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the time view has been found by setCurrentTimeText.
            if (currentTimeView != null) {
                // The current value of blinkVisible is applied and then flipped, so the text
                // alternates between shown and hidden on every tick.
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
     * Builds the share text, for example title "Song", album "Album", year "1999" gives "Song
     * (Album, 1999)". A linked item adds " " and its URI. With no title the URI is used alone. A
     * null item gives an empty track text, which is still wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            // The album, artist and year part is added only after a title; an item without a title
            // falls to the URI branch below.
            if (title != null && title.length() > 0) {
                trackText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    // Album comes first, then artist, then year, joined by ", ". For example, no
                    // album, artist "Band" and year "2001" give "Song (Band, 2001)"; year "2001"
                    // alone gives "Song (2001)".
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // isShareable decides whether the URI is added. trackText already holds a
                // non-empty title here, so the space is always added before the URI.
                if (item.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * type is 1 (ringtone), 2 (notification) or 3 (alarm). It doubles as the permission request
     * code, so onRequestPermissionsResult can map the answer back to a sound type. The track index
     * is kept in a field because the answer arrives later. -1 in both fields means nothing is
     * pending.
     */
    private void requestSoundPermissionAndSet(int type, int track) {
        // Both fields are written before any dialog is shown, because the rationale's OK button
        // reads permissionRequestCode later to build the request, and the answer needs
        // pendingTrackIndex.
        permissionRequestCode = type;
        pendingTrackIndex = track;
        // Only external storage write access is checked here; callers check write-settings access
        // first through canWriteSettings.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the system says the user has refused before.
            // Declining or cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer arrives in onRequestPermissionsResult, where the
                                // request code picks the sound type and pendingTrackIndex the row.
                                ActivityCompat.requestPermissions(Radio188218.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Without a rationale the system permission dialog opens directly, again with the
                // sound type as its request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // An unknown type sets nothing, but the pending fields are still cleared below.
            switch (type) {
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // When permission is already granted the sound is set at once, and the pending request
            // is cleared here.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds and is passed to the manager. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // The manager service is started, not bound. It answers with PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR, which PlaylistManagerReceiver handles once onStart has
        // registered it.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.action.LOAD",
                                null, this, Radio188218_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // onCreate passes 86400000, which is 24 hours, for a normal start and 0 while the
        // track-info dialog is being restored; onRestart passes 24 hours.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and outside taps, which reach neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the lookup task's callback. The work is posted to the main-thread handler
     * because dialogs must be shown from the UI thread. The task and item are cleared first so a
     * recreated activity does not restart the lookup.
     */
    void loadAndDisplayTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these before posting means onSaveInstanceState stops recording a lookup in
        // progress as soon as the result is in.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed, not only dismissed, so it is not restored after
                    // recreation, where onPrepareDialog would start another lookup for it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The platform line separator is used both between the item and stream titles
                    // and between the status lines.
                    String separator = System.getProperty("line.separator");
                    String shoutcastLines = "";
                    // emptyStreamInfo is compared by reference. Only real results add the stream
                    // title and the status lines.
                    if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
                        String title = streamInfo.getSongTitle();
                        if (title.length() > 0) {
                            // The stream's title follows the item title after a blank line. With
                            // title "Jazz" and stream title "Live set", the text is "Jazz", two
                            // line separators, then "Live set".
                            trackInfoTitle = item.title + separator + separator +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 picks the offline text and any other value the online text. The
                        // lines follow in order: status, current and unique listeners, peak
                        // listeners, max listeners, bitrate, with a separator after each but the
                        // last.
                        shoutcastLines = getString(streamInfo.online == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastLines;
                    // Artist, album and year are cleared so values from an earlier non-stream
                    // track don't show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode to either {@link Playlist.ShuffleMode#SEQUENTIAL} or
     * {@link Playlist.ShuffleMode#SHUFFLE} and saves the current mode to shared preferences.
     * @param shuffleMode Either {@link Playlist.ShuffleMode#SEQUENTIAL} or
     * {@link Playlist.ShuffleMode#SHUFFLE}
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to this screen's playlist and to the service's playlist, which can
        // be a different object, so both follow the change at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        // getPrefs is a file named after AudioActivity, separate from this activity's own
        // getPreferences file that holds the list position. commit writes synchronously on the
        // calling thread.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Prefers this screen's playlist, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists, so it never returns null.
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
     * Sets the repeat mode to either {@link Playlist.RepeatMode#OFF},
     * {@link Playlist.RepeatMode#ONE_TRACK}, or {@link Playlist.RepeatMode#ALL_TRACKS}
     * and saves the mode to shared preferences.
     * @param repeatMode either {@link Playlist.RepeatMode#OFF},
     * {@link Playlist.RepeatMode#ONE_TRACK}, or {@link Playlist.RepeatMode#ALL_TRACKS}
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat goes to the service through setRepeatMode rather than by writing its playlist,
        // and the local playlist is set separately after.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, playing true while the service plays another screen's playlist still shows
        // play, not pause, on this screen.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URI that differs from the last one recorded as bad. A null URI
     * counts as not new.
     */
    private boolean isNewHtml(String html) {
        // With lastBadHtml null, every non-null URI counts as new.
        boolean isNewHtml = html != null && !html.equals(lastBadHtml);

        return isNewHtml;
    }

    /**
     * False when the cache service is unbound or the path is empty. Otherwise the file at the
     * service's full path for this entry is checked.
     */
    private boolean cacheFileExists(String path) {
        // The path is the cache entry's file name; the service turns it into a full path. This
        // reads the file system, and CacheSyncTask calls it from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and kept; onStop does not clear this one, unlike the title
        // view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sends the user to the system page that grants write-settings access. Request code 50 is
     * matched in onActivityResult, which then goes on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // The request is stored before the dialog so onActivityResult can resume it with
        // requestSoundPermissionAndSet once the settings page returns.
        permissionRequestCode = type;
        pendingTrackIndex = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send the user to the settings page to control
                        // whether the app can write settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this one app rather than a
                        // list of apps.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling drops the request, so a later return through
                        // onActivityResult has nothing to resume.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing after
     * it.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing, so callers may pass null to stay silent.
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
     * -1 means take the text colour from the toolbar theme. If the theme can't be found, the
     * previous colour is kept. The accent falls back to the theme colour when no toolbar theme
     * exists.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                // The primary colour of a context themed with the toolbar theme becomes the icon
                // and text colour.
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeColor = color;
        }
        // accentColor starts from themeColor and is recomputed whenever this runs, so the two stay
        // paired even without a toolbar theme.
        accentColor = themeColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }

        {
            // All five controls get themeColor: icons through an SRC_IN colour filter, which
            // replaces their colour while keeping their alpha, and texts through setTextColor.
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(themeColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(themeColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.stop);
            if (imageView != null) {
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own toast and starts no
     * service.
     */
    private void setTrackAsSound(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones need a phone radio, while notification and alarm sounds are
                        // allowed on any device.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the work from the item, the playlist folder
                            // and the RingtoneManager type in the intent; this screen only starts
                            // it.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName turns the RingtoneManager type into the word used in
                        // the message.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the given index from this playlist. The service is started, not only bound, so
     * playback outlives this activity's binding. The track is played only if the adapter can
     * return an item for it and the service is bound. Needs recyclerView to be set, which onCreate
     * does.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The index is set on the local playlist first, so the list shows the chosen row even
            // when there is no item or no service and nothing else happens.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            // Ensure the playlist is up-to-date
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The service reads the row from this extra; the playlist itself was handed over by
            // setPlaylist above, so the intent carries only the index.
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi look it up again and reload
            // the now-playing text. refreshPlaybackUi only sets the title when this view is null.
            trackTitleView = null;
            // Binding here covers a tap made before onStart's bind has connected.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the text even when the view is missing, so it can be saved, restored
        // and compared later by the Stopped handling.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Throws for anything but the three RingtoneManager types. Callers only pass those.
     */
    private String getSoundTypeName(int soundType) {
        String name="";
        switch(soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager reads its builder from a static field, so setCurrentPlaylist must run before
     * startService. Expansion also saves the result and shows the refresh spinner until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio188218_PlaylistManager.class);
        // The builder carries folder, source, modes and id; the track lists come from the four
        // resource array ids in the intent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio188218/radio_playlist_444400_278432_188218";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat is OFF here, and PLAYLIST_EXPANDED overwrites both modes from
        // getRepeatModeDefault and getShuffleMode anyway.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id both here and in onCreate's resource build, so every way of
        // making this playlist gives the same id.
        builder.id = getClass().getName();
        Radio188218_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio188218_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio188218_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio188218_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio188218_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();

        // Note that the playlist view will be updated in the PlaylistManagerReceiver
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio188218));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // The list position is kept in getPreferences (this activity's own file) under
        // "listIndex". Repeat and shuffle modes go to the separate file from getPrefs.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Scrolls to the row savePlaybackState stored, or row 0 on the first run.
            int firstItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Autoplay runs at most once per launch. It starts only when the service is stopped, or
        // paused on another playlist, so it never cuts into playback that is already running. The
        // request is cleared whether or not it started anything.
        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent takes priority over the pending autoplay
            // of track 0.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlayist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlayist);
                // For example: service stopped, so autoplay plays. Service paused on this same
                // playlist, so it skips and the user's pause stays. Service playing anything, so
                // it skips.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioServicePlayist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlayist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * themeColor and accentColor default to 0xdfffffff, white with alpha 0xdf (about 87%). The
     * handler is created here, on the thread that builds the activity, which is where the posted
     * dialog work runs.
     */
    public Radio188218() {
        super();

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        themeColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        initialRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * The repeat and shuffle modes go to this file named after AudioActivity. The list position
     * goes to getPreferences, this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service, which hands results back through the
     * Radio188218_PlaylistManager static playlist rather than through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean samePlaylist = false;
            if ("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // samePlaylist is worked out before the playlist field is replaced, so it compares
                // the service with the playlist this screen showed until now. A service with no
                // playlist counts as same, so it takes the loaded one. With no service it stays
                // false and the setPlaylist call below is skipped.
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Repeat and shuffle are always overwritten with the activity's modes, whatever
                // the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the playlist through a static field, so this reads
                // whatever it set last.
                Playlist loadedPlaylist = Radio188218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // merge runs before the list is drawn, so the fresh playlist already carries
                    // the service's current index and playback state when the rows appear.
                    merge(playlist);
                    updatePlaylistView();
                    // A loaded playlist is saved again right away. Expanded playlists are not
                    // saved here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // samePlaylist can only be true when audioService was non-null above, so the
                    // calls below always have a service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink after a reload when this playlist is paused, because the
                    // time text is not blinking on a fresh screen.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is built from resources instead.
                // The view is refreshed when PLAYLIST_EXPANDED arrives.
                expandPlaylist();
                // Note that the playlist view will be updated in the PLAYLIST_EXPANDED receiver
            } else if ("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save, the UI refresh and the blink
                // restart. The spinner started by expandPlaylist ends here, whether or not a
                // playlist arrived.
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio188218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    merge(playlist);
                    updatePlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignored
            } else if ("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local statusText hides the activity field of the same name.
                String statusText = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error ends the refresh spinner.
                    // Load and save errors leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache index in line with the files on disk and with what the audio service is
     * doing now. It runs off the main thread and checks isCancelled on every item, so the cancel
     * in onStop stops it between items. It returns TRUE when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. It has to be set before execute,
         * because doInBackground uses it at once.
         */
        Radio188218 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            Boolean playlistChanged = Boolean.FALSE;
            if (playlist != null && radio.audioCacheService != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;

                // Both flags are read once per run, so a network change during the loop is not
                // seen until the next run.
                boolean onWiFi = NetworkState.isWifi();

                boolean onCellular = NetworkState.isCellular();

                // With the service present the loop also maps its state onto the current item.
                // Without it (the else branch) only the file checks run.
                if (radio.audioService != null) {
                    // currentItem is the service's item only when the service plays this playlist.
                    // Otherwise it is an empty item, so itemIsCurrent is false for every row.
                    boolean playlistMatch = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatch?
                            radio.audioService.getCurrentItem():
                            AudioItem.empty();
                    int aTracks = radio.playlist.size();
                    for (int i = 0; i < aTracks && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                // A pinned entry stays pinned only while its file is confirmed on
                                // disk.
                                if (cacheItem.pinned) {
                                    // cacheExists is false whenever onWiFi is false. Off WiFi,
                                    // every pinned entry is therefore unpinned here.
                                    boolean cacheExists = onWiFi &&
                                            radio.cacheFileExists(cacheItem.fileName);
                                    if (!cacheExists) {
                                        audioCacheService.setFlag(itemUri, false);
                                        playlistChanged = Boolean.TRUE;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A DOWNLOADED entry that is not yet pinned becomes
                                    // pinned if its file exists. If not, it is reset to NONE,
                                    // and either change counts as a playlist change.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = onWiFi &&
                                                radio.cacheFileExists(cacheItem.fileName);
                                        if (cacheExists) {
                                            audioCacheService.setFlag(itemUri, true);
                                        } else {
                                            audioCacheService.setState(itemUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = Boolean.TRUE;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On cellular, entries still QUEUED are queued again, but only
                                // when the item is cacheable and not a live source.
                                if (onCellular &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on any row but the service's current
                                    // one becomes STOPPED. For example, after the service moves
                                    // from row 2 to row 3, row 2 still reads PLAYING until this
                                    // pass stops it.
                                    if (!playlistMatch ||
                                            !itemIsCurrent) {
                                        audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        playlistChanged = Boolean.TRUE;
                                    }
                                }
                            }
                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the state as it was.
                            if (playlistMatch &&
                                    itemIsCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        playlistChanged = Boolean.TRUE;
                                    } else {
                                        audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        playlistChanged = Boolean.TRUE;
                                    }
                                } else {
                                    if (radio.audioService.isPaused()) {
                                        audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.PAUSED);
                                        playlistChanged = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above. With no service state to mirror, no row is
                    // queued, stopped or marked as playing.
                    int aTracks = radio.playlist.size();
                    for (int i = 0; i < aTracks && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean cacheExists = onWiFi &&
                                            radio.cacheFileExists(cacheItem.fileName);
                                    if (!cacheExists) {
                                        audioCacheService.setFlag(itemUri, false);
                                        playlistChanged = Boolean.TRUE;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = onWiFi &&
                                                radio.cacheFileExists(cacheItem.fileName);
                                        if (cacheExists) {
                                            audioCacheService.setFlag(itemUri, true);
                                        } else {
                                            audioCacheService.setState(itemUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = Boolean.TRUE;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            // TRUE when any setFlag or setState call ran in the pass; a queueDownload alone does
            // not count as a change.
            return playlistChanged;
        }

        /**
         * The list is redrawn only when the background pass changed something and the task was not
         * cancelled. doInBackground always returns a non-null Boolean, so the unboxing is safe.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;

            if (!isCancelled() && playlistChanged) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        // notifyDataSetChanged redraws every row, because the pass does not record
                        // which rows changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Bound from onStart and, if that has not connected yet, from playTrack. Its callbacks run on
     * the main thread, like the rest of this screen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service may come back null from its reference. Every later use here is guarded
            // by a null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist is swapped below, so it compares the service with this
            // screen's own playlist object.
            refreshPlaybackUi();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service holding no playlist or an empty one takes this screen's playlist. One
                // holding a non-empty playlist keeps it, and this screen adopts it only when it is
                // the same playlist.
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    // When the service already plays the same playlist, this screen adopts the
                    // service's instance. Both then share one current index and state.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance so the rows show its
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same autoplay rule as updatePlaylistView.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Expects the binder to be a ServiceBinder whose reference still holds the service;
            // the calls below use it directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared audio_cache.dat is merged first, and then the service switches to this
            // screen's own index.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache(CACHE_INDEX_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the pending request are cleared; onStart binds again the next time
            // it runs.
            cacheServiceBound = false;
            cacheRequest = null;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens to the audio service's local broadcasts. Broadcasts for any other playlist are
     * dropped at the top, so this screen never shows another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isPlayingThisPlaylist needs both the service and a playlist, so every broadcast is
            // dropped until the bind connects and a playlist exists.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE"));
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Paused shows play and starts the blink; the time text keeps its last
                    // position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the new title at once and resets the bar and time to zero
                    // for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink is stopped and the time forced visible. Otherwise it could
                        // stay hidden if the timer stopped on its invisible phase.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi also restarts the once-a-second progressUpdater while the
                    // service plays.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Only this branch looks the seek bar up, so before the first stop the
                        // position updates change the time text alone.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is blanked unless it already reads "no
                        // track".
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        // Ignore
                        break;
                }
                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the bar's progress and the formatted time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". A non-empty text that arrives while
                // stopped is blanked unless the title already reads "no track", the same rule as
                // the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error text replaces the title; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * NO_POSITION becomes 0 so the later scrollToPosition always gets a valid index. Needs
     * layoutManager, which onCreate sets.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Only a fully visible row counts, so a half-scrolled first row is skipped in favour
            // of the next one.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The match is by isSamePlaylist, not by object, so a reloaded copy of the same list still
        // counts.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private Playlist.RepeatMode getRepeatModeDefault() {
        // Every load and expand resets repeat to this value, whatever was saved.
        return Playlist.RepeatMode.OFF;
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
     * Updates the seek bar and time once a second while the service is playing. It stops by no
     * longer posting itself once playback stops. A position of -1 means none is known and shows as
     * "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        // Reposting on the seek bar or the time view ties the loop to that view;
                        // onStop removes the callback from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This branch runs only without a seek bar, and setCurrentTimeText above
                        // has just looked the time view up.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            // From API 23 on, the answer comes from Settings.System.canWrite, which the page
            // opened by requestWriteSettingsPermission changes.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available, so the ringtone option stays offered.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE marks a device without a phone radio, such as a WiFi-only tablet.
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Before the options menu exists there is no item to animate, so the flag asks
     * onCreateOptionsMenu to start the spinner once it is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item's view is replaced by an indeterminate progress layout;
            // hideRefreshAction clears the action view to show the plain item again.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * trackTitleView was cleared; after that, NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows as 0:00.
                setCurrentTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The pending tick is removed before posting, so repeated calls keep a
                        // single loop instead of stacking several.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The static playlist must be set before the service is started, or the manager saves a stale
     * one.
     */
    private void savePlaylist() {
        // The write happens in the manager service; its PLAYLIST_SAVED broadcast comes back and is
        // ignored.
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.action.SAVE",
                                    null, this, Radio188218_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio188218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
     * place in it. Nothing happens when the service or the fresh playlist is null. If the service
     * holds a different playlist (isSamePlaylist is false), it returns early, so another screen's playback
     * is never replaced.
     */
    private void merge(Playlist freshPlaylist) {
        AudioService audioService = this.audioService;

        if (audioService == null || freshPlaylist == null) {
            return;
        }
        Playlist mergePlaylist =  audioService.getPlaylist();
        if (mergePlaylist != null) {
            Playlist.prepare();
            // The track index only needs fixing when the service's copy differs from the one this
            // activity already shows. When they are one object, only the playback state is copied
            // across.
            if (mergePlaylist != playlist) {
                if (!mergePlaylist.isSamePlaylist(freshPlaylist)) {
                    return;
                }
                // The service's own index is trusted only when it still points at the item the
                // service reports as current. Otherwise the current item is looked up in the fresh
                // playlist, first by identity and then by URI. For example, if the service is on
                // index 4 but its current item now sits at index 2 in the fresh list, mergeTrack
                // becomes 2.
                int mergeTrack = mergePlaylist.getCurrentIndex();
                if (mergeTrack == -1 ||
                        !AudioItem.areSame(mergePlaylist.getItem(mergeTrack),
                                audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        mergeTrack = freshPlaylist.indexOf(audioItem);
                        if (mergeTrack == -1) {
                            mergeTrack = freshPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        mergeTrack = -1;
                    }
                }
                // A track that can't be found leaves mergeTrack at -1, which fails this check, so
                // the fresh playlist keeps its own current index.
                if (freshPlaylist.isValidIndex(mergeTrack)) {
                    freshPlaylist.setCurrentIndex(mergeTrack);
                }
            }
            // The playback state is copied whether or not the index changed, so the fresh rows
            // show the service's Playing or Paused state.
            freshPlaylist.playbackState = audioService.getState();
        }
        // This is reached both after a merge and when the service had no playlist at all. Either
        // way the service ends up holding freshPlaylist with player type 3.
        audioService.setPlaylist(freshPlaylist);
        audioService.playerType = 3;
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio188218");
        }
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and the item id carries the
     * track index. Track info is offered only for an existing item. The ringtone option also needs
     * a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The three sound flags are false from the constructor and never set again here,
                // so in practice only track info and share are added.
                if (ringtoneAllowed && hasPhone()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188218_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request codes 1 to 3 are the sound types set in requestSoundPermissionAndSet. An empty
     * grantResults means the request was cancelled and nothing is set. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is the row stored when the request was made;
                    // setTrackAsSound checks again that it is a valid index.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // A vibrantColor of -1 means none was found and the bar keeps its colour. A
        // vibrantTextColor of -1 likewise makes applyThemeColor fall back to the toolbar theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(vibrantTextColor);
    }

    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here; onStart registers the receivers with it and onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio188218_activity_title);

        // This local showingTrackInfo also turns true when a lookup was in progress, while the
        // field keeps only the saved flag. Both are checked when choosing the load's maximum age.
        boolean showingTrackInfo = false;
        boolean interactedWithNotification = false;

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The radio controls layout replaces the stub. If inflation gives no view, the stub is
            // hidden so it takes no space.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it, instead of one
            // taken from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsContent = musicControlsStub.inflate();
            if (musicControlsContent == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are routed to this activity's onClick.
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

        // The layout must contain R.id.recycler. There is no null check, and later code calls
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical list. The same layoutManager is read by savePlaybackState and
        // updatePlaylistView for the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameResId(this);
        }

        // Restores the track-info dialog state. A saved trackInfoItem means a lookup was running,
        // so the dialog counts as showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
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
                // The restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to autoplay
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not play it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            interactedWithNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh launch that did not come from the notification.
        // Rotation and notification taps leave playback as it was.
        autoPlayPending = savedInstanceState == null && !interactedWithNotification;

        // While the manager is loading or expanding, no second load is started. Its broadcast fills the
        // view once it arrives.
        if (Radio188218_PlaylistManager.isLoading(this)) {
            // playlistExpandable and needRefreshAction are worked out only on a fresh start; after
            // recreation they come from the saved state read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio188218_track_types,
                        R.array.Radio188218_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio188218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio188218_track_types,
                    R.array.Radio188218_track_files);
            if (playlistExpandable) {
                // A normal start accepts a saved playlist up to 24 hours old. While the track-info
                // dialog is restored, either by the saved flag or by a lookup in progress, the
                // limit passed is 0.
                needRefreshAction = true;
                // The PlaylistManagerReceiver will call merge()
                loadPlaylist(
                        !this.showingTrackInfo && !showingTrackInfo?
                                86400000L : 0L);
            } else {
                // A playlist that can't be expanded is built directly from resources, with no
                // service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio188218/radio_playlist_444400_278432_188218";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio188218_track_files,
                        R.array.Radio188218_track_titles,
                        R.array.Radio188218_track_descriptions,
                        R.array.Radio188218_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatModeDefault();
                resourceBuilder.id = getClass().getName();
                // The playlist is ready at once, so updatePlaylistView draws it now. Autoplay
                // there needs the service, so it waits for onServiceConnected, which runs the same
                // check.
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }
        
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout here, and onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // Written only while a lookup runs; onCreate then treats the dialog as showing.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // This key must match the one read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is open.
        // Otherwise the value from the last restore is not written again.
        if (showingTrackInfo && trackInfoView != null) {
            View top = trackInfoView.findViewById(R.id.scrollview);
            if (top != null) {
                trackInfoScrollY = top.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved even when no dialog is open, so a restored dialog 2 shows the
        // same content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The serviceBinding flag stops a second bind while the first has not connected yet.
     * PLAYER_TYPE 3 is the value this screen uses with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            // Starts the cache connection; cacheServiceConnection merges and switches the index
            // once it connects.
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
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
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes at once in case the service is still bound; on a first start audioService is
        // null and this does nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on every pause, so updatePlaylistView can scroll back to it.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * An expandable playlist is saved on stop unless a save or an expansion is already running. The running sync
     * task is cancelled before its views go away.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (!Radio188218_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding does not stop playback that playTrack or onClick started with
            // startService.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Either view may hold the pending progressUpdater, so the callback is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so the next onStart or playTrack looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is stopped here; onRestart starts a new expansion when the saved
        // status asks for one.
        hideRefreshAction();
    }

    /**
     * Cancels any running lookup so its callback doesn't show a dialog after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * The progress dialog's cancel also cancels the running lookup. The track-info view is
     * inflated once and kept for onPrepareDialog and for saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Once the task has finished and cleared the field, a cancel does nothing
                        // more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = (Dialog) progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // refill or reopen the dialog.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                };
                // Inflated with no parent, because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields each time it is shown. Any section
     * whose text is null or empty is hidden together with its heading and divider.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog, including a managed dialog restored after
            // rotation, so the view is filled again each time.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description all follow one pattern:
                // heading, divider line and text are shown with the text set, or all set to GONE
                // so no empty section is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out. It is restored only when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // trackInfoScrollY is read when the runnable runs, after the
                                // layout pass.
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a lookup for the selected track: stream info for live sources, embedded
            // metadata for assets and other files. Each result ends in DIALOG_TRACK_INFO through
            // the callbacks (Radio188218StreamInfoListener and Radio188218TrackInfoListener); an
            // asset that can't be opened ends there through Radio188218TrackInfoFallback.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String htmlFileUri = item.uri;
                    // A live URI equal to lastBadHtml skips the network lookup and shows the
                    // dialog with empty stream info straight away.
                    boolean ok = isNewHtml(htmlFileUri);
                    if (ok) {
                        // The item is written back so it stays set while the task runs and is
                        // saved on rotation.
                        trackInfoItem = item;

                        StreamInfoTask.ItemListener result = new Radio188218StreamInfoListener(this, item);

                        trackInfoTask = new StreamInfoTask(result);
                        ((StreamInfoTask) trackInfoTask).execute(htmlFileUri);
                    } else {
                        // The shared empty instance, which loadAndDisplayTrackInfo recognises by
                        // reference, so only the item title and description are shown.
                        StreamInfo streamInfo = StreamInfo.emptyStreamInfo();
                        loadAndDisplayTrackInfo(item, streamInfo);
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback result = new Radio188218TrackInfoListener(this, item);

                    // Assets are read through a file descriptor opened from the app's assets;
                    // other items pass their URI to MetadataTask.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(result);
                        try {
                            String mediaFile = item.uri;
                            // Assets live under the playlist's folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : "Radio188218/radio_playlist_444400_278432_188218";
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                mediaFile = audioFolder + "/" + mediaFile;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(mediaFile));
                        } catch (IOException e) {
                            // The fields are cleared before the fallback is posted, so a save
                            // during the wait records no lookup.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The fallback is posted rather than run, because this call is still
                            // inside showDialog for the spinner.
                            if (handler != null) {
                                handler.post(new Radio188218TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new MetadataTask(result);
                        ((MetadataTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // No selected item means nothing to look up. The spinner is closed on the next
                // loop pass so this prepare call can finish first.
                if (handler != null) {
                    handler.post(new Radio188218TrackInfoError(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page. If access is now granted, the stored sound request
        // continues with the storage permission. If not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a decline or cancel of the earlier dialog would
                // have reset them to -1.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is set here and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to an expandable playlist, an EXPANDED status triggers another expansion, and a
     * SAVED one reloads the file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // readStatus gives the manager's last recorded status; any status other than EXPANDED
            // or SAVED starts nothing.
            PlaylistStatus status = Radio188218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            // The share item is shown as an action at all times, with the share icon set
            // explicitly.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Otherwise it is removed and
        // showRefreshAction becomes a no-op.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument form finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item's id is the track index and its group id is the action. This screen adds
     * groups 1, 2, 3, 4 and 6. Every case that breaks out of the switch still returns true below;
     * only the default case defers to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // Items with id -1 are left to the superclass.
        if (track != -1) {
            switch(item.getGroupId()) {
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        String message = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameIndex));
                                }
                                // ACTION_SEND with text/plain lets the user pick any app that
                                // takes plain text.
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
                            return true;
                        }
                    }
                    break;
                }

                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // With write-settings access the flow goes straight to the storage
                            // permission step. Without it the user is sent to the settings page
                            // first, and onActivityResult resumes from there.
                            requestSoundPermissionAndSet(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                        return true;
                    }
                    break;

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem has to be set before showDialog: onPrepareDialog for
                            // dialog 3 reads it to choose and start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                // Pause and stop act only when the chosen row is the track the service is playing
                // from this playlist.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistIsCurrent) {
                            boolean trackIsCurrent = playlist.isCurrentIndex(track);
                            if (trackIsCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistIsCurrent) {
                            boolean trackIsCurrent = playlist.isCurrentIndex(track);
                            if (trackIsCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackIsCurrent = false;
                        if (playlistIsCurrent) {
                            trackIsCurrent = playlist.isCurrentIndex(track);
                        }
                        // Resetting a track's saved progress releases the player first if that
                        // track is current. The list is redrawn so the reset shows.
                        if (playlistIsCurrent && trackIsCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                // Progress is reset to 0 by the URI of the chosen row.
                                audioCacheService.updateProgress(playlist.getUri(track), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(track), 0);
                            }
                        }
                        if ((playlistIsCurrent && trackIsCurrent) || audioCacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Queues a download of a cacheable, non-live track. A bound cache service takes it
                // directly; otherwise an intent starts the service.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            boolean cacheServiceRunning;
                            // A bound cache service is used directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the PendingIntent.
                            cacheServiceRunning = audioCacheService != null;
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Intents that differ only in extras would otherwise share one
                            // PendingIntent and overwrite each other's track index.
                            int frequencyHint = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent pdi = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                    null, this, AudioService.class);
                            pdi.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", track);
                            pdi.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                pdi.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
                            }
                            pdi.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio188218_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                pdi.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                            }
                            String playlistFilename = Radio188218.PLAYLIST_NAME;
                            Intent pli = Radio188218_PlaylistManager.createLoadIntent(Radio188218.this,
                                    playlistFilename);
                            pdi.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio188218.this,
                                    IdGenerator.next(), pli, 0));
                            PendingIntent pi = PendingIntent.getService(Radio188218.this,
                                    frequencyHint, pdi, 0);
                            // The PendingIntent plays the track once the download finishes. It
                            // carries enough for the audio service to reload this playlist on its
                            // own.
                            if (pi != null) {
                                if (cacheServiceRunning) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(Radio188218.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // A null PendingIntent ends here with a toast, and no download or
                                // analytics event follows.
                                return true;
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio188218");
                            return true;
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Cancelling needs the bound service; without it the item falls
                            // through to the final return true.
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(track);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188218");
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Play starts this playlist's current index, or 0 when there is no playlist. Previous and next
     * go to the service only while it plays this playlist. Otherwise they just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Ensure the playlist is up-to-date
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // For example, a playlist at index 4 sends TRACK_INDEX 4; with no playlist
                        // 0 is sent.
                        int track = playlist != null? playlist.getCurrentIndex(): 0;
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", track);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio188218");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // previous and advance with MANUAL move only the local index, and the
                            // next play press starts from there.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap,
                    // with a toast for each.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one handled stays false and the superclass
                // gets the item.
                if (playlist != null) {
                    Playlist.RepeatMode modeOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(modeOff, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode modeSingle = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(modeSingle, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode modeAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(modeAll, null);
                    handled = true;
                }
                break;

            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode modeOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(modeOn, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode modeOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(modeOff, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track:
                // This screen does not scroll to the current track; it only shows the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so the rebuilt list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188218");
                handled = true;
                break;

            // Shares the service's now-playing text while it has a current track, otherwise this
            // playlist's current item. If neither yields text, it falls back to the app name.
            case R.id.share: {
                String message = "";
                // "No track" is not shared as a title, but a linked item's URI is still added.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(audioItem);
                    }
                }

                // For example, a service with no track and a playlist whose current index is -1
                // leave message empty, so the share text becomes listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // The stop item counts as handled even without a service, so it never reaches
                    // the superclass.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            // Returns false only when neither this switch nor the superclass handled the item.
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }
}
