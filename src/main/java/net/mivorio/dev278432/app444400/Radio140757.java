/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive AudioService through start intents, while AudioCacheService tracks downloads. onCreate
 * either builds the playlist straight from resource arrays or asks Radio140757_PlaylistManager to
 * load a saved JSON file. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters. Playlist results reach
 * PlaylistManagerReceiver, which installs the playlist, hands it to the service and may auto-play,
 * while service broadcasts keep the title, time and buttons current. A per-track context menu and
 * managed dialogs 3 and 2 cover downloads, ringtones, sharing and track info.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and row menus are built by
 * onCreateTrackMenu.
 */
public class Radio140757 extends MivorioActivity
                        implements View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single static instance shared by every instance of this activity. isParentReachable
     * queries it with this activity and the key "material".
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * -1 marks it as unset. onCreate then fills it from AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getAppName when there is no track text to share.
     */
    int accentColor = -1;
    /**
     * The list and its vertical layout manager are created in onCreate. savePlaybackState reads
     * the first fully visible row from the manager, and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list being shown. It is null until onCreate builds it or a LOADED or EXPANDED broadcast
     * delivers it. onServiceConnected can swap it for the service's own instance, so the activity,
     * the adapter and the service may all hold the same object.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private TrackInfoLoader playbackUi;
    /**
     * Only onStop touches it here, cancelling and dropping any sync that is still running so its
     * result is not applied to a stopped screen.
     */
    private CacheSyncTask syncTask;

    /**
     * These fields hold the content of track info dialog 2. showStreamInfo or the info callbacks
     * fill them, onPrepareDialog copies them into the dialog's views, and they pass through the
     * saved state so the dialog shows the same text after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is running or about to run. onPrepareDialog(3) reads it
     * to choose the lookup, and onSaveInstanceState saves it so a restore knows a lookup was
     * interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    private Toast toast = null;
    /**
     * Compared against a track's URI by hasNewBadHtml and saved under "LastBad7Html". volatile
     * makes a write on one thread visible to reads on any other thread without extra locking.
     */
    volatile String lastStreamMessage;

    /**
     * Both are replaced by applyThemeColors. The controls are painted with textColor, and
     * tintColor takes the toolbar theme's accent when one resolves.
     */
    private int textColor = ~0x20000000;
    private int tintColor = ~0x20000000;
    /**
     * Background of the controls bar, set by onToolbarSwatchReady only when the swatch reports a
     * color.
     */
    private int controlsColor;

    /**
     * Carry a ringtone request across the write-settings screen, the storage permission dialog and
     * the permission result. -1 in either means nothing is pending, and every exit path of the
     * flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * set as soon as bindService is called and is cleared in onStop, so onStart does not issue a
     * second bind while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It decides whether
     * onCreate builds the list directly or loads the saved file, whether onStop saves and whether
     * onRestart refreshes. It is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Armed on a fresh launch that did not come from the notification. It is cleared after the
     * first auto-play attempt in refreshPlaylistView or onServiceConnected, whichever first sees
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshItem. When
     * false the item is removed from the menu.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and cancel clear it. It
     * is saved so that a restored activity loads the playlist with a max age of 0 and
     * onPrepareDialog fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate both the context-menu entries added in onCreateTrackMenu and the matching
     * handlers in onContextItemSelected. With the values set here only the share entry is offered,
     * and shareActionEnabled keeps the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The next visibility the blinker applies to the time view: true makes it visible, false hides
     * it. Each tick flips it.
     */
    private boolean titleBlinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * A Handler made without a Looper argument is tied to the thread that builds the activity.
     * Runnables posted from task callbacks therefore run on that thread, where dialogs may be
     * shown.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    /**
     * Each tick flips currentTimeView between visible and invisible. Playing, Preparing and
     * Stopped broadcasts start it, Paused and a paused service on connect stop it, and onDestroy
     * stops it for good.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * The toolbar refresh item, or null when there is no menu yet or no refresh action. The
     * spinner methods swap its action view.
     */
    private MenuItem refreshItem;
    private int displayRotation = -1;
    /**
     * The inflated body of dialog 2. It is created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState, which both check it for null.
     */
    private View trackInfoView;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * -1 means none. The first auto-play attempt consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (album, artist, year) uri", leaving out missing parts and their commas. For
     * example title "Song", album "A", year "1999" and uri "u" give "Song (A, 1999) u". With no
     * title only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URI, still yields the
        // listening_to string, with an empty argument.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean isAlbum = album != null && album.length() > 0;
                final boolean isArtist = artist != null && artist.length() > 0;
                final boolean isYear = year != null && year.length() > 0;
                // Worked cases: artist "B" with year "2000" and no album gives "Song (B, 2000)".
                // Year alone gives "Song (1999)". With no album, artist or year, no brackets are
                // added and the text is just "Song".
                if (isAlbum || isArtist || isYear) {
                    description += " (";
                    if (isAlbum) {
                        description += album;
                        if (isArtist) {
                            description += ", " + artist;
                        }
                        if (isYear) {
                            description += ", " + year;
                        }
                    } else if (isArtist) {
                        description += artist;
                        if (isYear) {
                            description += ", " + year;
                        }
                    } else if (isYear) {
                        description += year;
                    }
                    description += ")";
                }

                // In this titled branch the URI is added only for shareable items. The untitled
                // branch below adds the URI without that check.
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description += item.uri;
                }
            }
        }

        // Every path ends here, so the caller always gets the formatted listening_to text rather
        // than the bare description.
        return getString(R.string.listening_to, description);
    }

    /**
     * First of up to three steps before a sound can be assigned: write-settings (handled by the
     * caller), then external storage, then setAsRingtone. The request code and track index are
     * kept in fields because the permission and dialog callbacks do not carry the track index. -1
     * in either field means nothing is pending.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // Stored first, so the rationale dialog's button handler and the later permission result
        // can both find the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With the storage permission already granted, the ringtone is set at once in the else
        // branch and nothing stays pending.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true when the user has denied the permission before without
            // choosing not to be asked again. An explanation is then shown before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter. Both hold the
                                        // same value here, and onRequestPermissionsResult matches
                                        // on this code.
                                        ActivityCompat.requestPermissions(Radio140757.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than the positive button drops the
                                        // pending request, so a later permission result cannot act
                                        // on a stale track.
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
                        });
            } else {
                // The grant or denial arrives in onRequestPermissionsResult under this same
                // request code, which selects the ringtone type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 or one day, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.LOAD",
                null, this, Radio140757_PlaylistManager.class);
        // The file name must match the one used by expandPlaylist, savePlaylist and the load
        // intent built for download-and-play.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140757_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons report to the same click listener, so callers tell them apart by the which
     * argument. Back or a tap outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * May be called from a task callback, so all dialog and field work is posted to handler. The
     * handler was created along with the activity, on the main thread. infoTask and trackInfoItem
     * are cleared at once so the fetch counts as finished even before the post runs.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Removes the "getting track info" wait dialog before the result dialog (2) is
                    // shown, so both are never on screen together.
                    removeDialog(3);

                    // Compared by reference: only the shared empty instance, or null, means no
                    // stream data. In that case just the item title is shown.
                    if (info == null || info == StreamInfo.emptyStreamInfo()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream song title, the dialog title becomes the item title, a
                        // blank line and the song. For item "Station" and song "Hit" that is
                        // "Station", an empty line, then "Hit". An empty song title keeps just the
                        // item title.
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        // online is treated as a flag, with non-zero meaning online. The listener
                        // counts and the bitrate are boxed as Object so they fill the format
                        // arguments of the string resources, one status line each.
                        String status = getString(info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                (Object) info.currentListeners, (Object) info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, (Object) info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, (Object) info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, (Object) info.bitrate);

                        trackInfoShoutcast = status;
                    }
                    // This path has no artist, album or year data, so those fields are cleared.
                    // onPrepareDialog then hides their sections, and the scroll position starts at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog(2) fills the dialog
                    // rather than skipping it.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Does nothing unless the service is on this playlist. A position of -1 is shown as "0:00".
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack()) {
            // Only sets the title when the view has not been found yet. playTrack and onStop clear
            // trackTitleView to force this refresh.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int position = audioService.getPosition();
            setCurrentTime((position != -1)
                    ? TimeFormatter.format(position)
                    : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                // Starts the once-per-second ticker. The ticker keeps itself going only while the
                // service reports playing.
                currentTimeView.removeCallbacks(progressTicker);
                currentTimeView.postDelayed(progressTicker, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }

        // The buttons are updated even when there is no track, so a bound service with nothing
        // loaded shows the play button.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Passing false always shows play and hides pause. Passing true shows pause only while this
     * playlist is the one being played.
     */
    private void updatePlayButtons(final boolean reflectState) {
        // For example, a service playing another playlist gives isPlayingUs false, so play stays
        // visible and pause stays hidden even though audio is playing.
        final boolean isPlayingUs = reflectState && isPlayingThisPlaylist();

        // Buttons are looked up lazily and cached. A failed lookup leaves the field null, and the
        // lookup is tried again on the next call.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingUs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingUs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null string that differs from lastStreamMessage. With
     * lastStreamMessage null, any non-null URI gives true. A URI equal to it gives false, and
     * onPrepareDialog then skips the stream fetch.
     */
    private boolean hasNewBadHtml(final String html) {
        return html != null && !html.equals(lastStreamMessage);
    }

    /**
     * Needs a bound cache service and a non-empty path, and reports false otherwise.
     */
    private boolean isCacheFilePresent(final String path) {
        // The cache entry's file name is turned into a full path by the cache service before
        // File.exists is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private void showToast(final String message) {
        if (message == null || message.length() <= 0)
            return;

        // One Toast is reused, so a new message replaces the one showing instead of queuing behind
        // it. Null or empty messages are ignored.
        if (toast == null) {
            // Created once with empty text. Later calls only replace the text and call show again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The first step of the ringtone flow when canWriteSettings is false. Confirming opens the
     * system write-settings screen with request code 50, and onActivityResult resumes the flow.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this
                                // application's own entry rather than on a list of apps.
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
                });
    }

    /**
     * Updates the local playlist, the service's copy and the stored preference in that order. A
     * null or empty toast text sets the mode without a message.
     */
    private void setPlaybackMode(final Playlist.ShuffleMode shuffleMode, final String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist may be a different object from the local one, so each is updated
        // on its own.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the new shuffle mode so we'll always use it.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = shuffleMode.name();
                // Stored as the enum constant's name, so renaming a ShuffleMode constant changes
                // what is written here.
                editor.putString("PLAYLIST_MODE", value);
                // commit writes the change to storage before returning, so the mode is already
                // stored when the toast appears.
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * Works like setPlaybackMode, but the service is told through its own setRepeatMode instead of
     * by editing its playlist, and the local playlist is updated after it. A null toast text, as
     * from the options menu, changes the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new repeat mode so we'll always use it.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String value = repeatMode.name();
                // Stored as the enum constant's name in the same shared audio preferences as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * Looks the time view up once and caches it. Unlike trackTitleView and seekBar, onStop does
     * not clear this field.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * -1 means no color was supplied, and the text color is then taken from the toolbar theme if
     * one resolves.
     */
    private void applyThemeColors(final int textColorHint) {
        if (textColorHint == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            textColor = textColorHint;
        }

        // The tint starts equal to the text color and is replaced by the theme's accent only when
        // the toolbar theme attribute resolves.
        tintColor = textColor;

        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }

        // SRC_IN keeps each icon's shape and alpha and paints it in textColor. These lookups use
        // local variables, so the cached button fields are not changed.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Accepts only 1, 2 and 4, the same type values passed to setAsRingtone. Any other value
     * throws.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * type must be 1, 2 or 4, because getRingtoneTypeName throws for anything else. Streams, and
     * ringtones on devices without telephony, are refused with a toast. The actual write is left
     * to SetRingtoneService.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        // Checked first, because the ringtone file needs mounted external storage. The error
        // message names the requested type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: playlist, valid index, item, live stream, then telephony for type
        // 1. Each failure shows its own long toast and stops there.
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() &&
                        (type == RingtoneManager.TYPE_RINGTONE)) {
                    // Only type 1, the phone ringtone, needs telephony. Notification and alarm
                    // sounds are still allowed on such devices.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the ringtone type.
                    // Its RINGTONE_SET or ERROR broadcast comes back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.error_no_playlist),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view is not found, because it is saved in the
        // instance state and compared with the no_track text by the audio receiver.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the playlist's cursor first, so the list shows the choice even when no service is
     * bound. Playback starts only with a bound service and an item at that index.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is read through the adapter, so before refreshPlaylistView has installed one
        // nothing plays, although the playlist's cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist and told not to auto-play before the start intent
            // carries the chosen index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent is explicit to the service's runtime class and uses the action the
            // service reports for play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that updateNowPlaying looks the title view up again and shows the new
            // track's title.
            trackTitleView = null;

            // Bind service if we haven't already done so.
            if (!serviceBound) {
                // Binds with the same play intent if not bound yet. updateNowPlaying then runs
                // from onServiceConnected rather than here.
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Always returns "radio_event": the literal "Radio" lower-cased, followed by "_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager reads the playlist from its static current slot, so it is set to an empty
     * builder-built playlist before the EXPAND request is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio140757_PlaylistManager.class);

        // The builder gets the same folder, source, modes and id as onCreate's direct build, but
        // no track resources. The manager fills in the tracks from the array ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio140757/radio_playlist_444400_278432_140757";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio140757_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource array ids are sent rather than their contents, so the manager reads the files,
        // titles, descriptions and types itself.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio140757_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio140757_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio140757_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio140757_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140757_playlist.json");
        // The expanded playlist is written to the same JSON file that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped again by the EXPANDED broadcast, by ERROR_EXPANDING, or by onStop.
        startRefreshSpinner();
    }

    /**
     * Installs or re-points the adapter, restores the saved scroll row, and then makes the single
     * auto-play attempt if both a playlist and a service are present. It runs after onCreate
     * builds the playlist and after LOADED or EXPANDED broadcasts.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as its click and menu listener. Later
        // calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_radio140757;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's own preferences, separate from the shared audio preferences
        // used for the play modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when nothing was saved, so a first run starts at the top of the list.
            int recyclerViewPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(recyclerViewPosition);
        }

        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent wins over the default auto-play of track 0.
            // Both flags are cleared whether or not playback starts, so auto-play is tried at most
            // once per launch.
            if (autoPlayTrack >= 0) {
                // Worked cases for needToPlay: a stopped service, or one paused on another
                // playlist, gives true. A playing service gives false whatever it is playing, so a
                // running station is never interrupted by auto-play.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean ourPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stoppedService = audioService.isStopped();
                // && binds tighter than ||, so this reads stopped || (paused && !ourPlaylist). A
                // service that is paused on this same playlist is left alone rather than restarted
                // from the chosen track.
                boolean needToPlay = stoppedService || audioService.isPaused() && !ourPlaylist;
                if (needToPlay) {
                    playTrack(autoPlayTrack);
                }
                // Clearing these here also stops onServiceConnected from starting playback a
                // second time when the binding completes after the playlist is ready.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean ourPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean stoppedService = audioService.isStopped();
                boolean needToPlay = stoppedService || audioService.isPaused() && !ourPlaylist;
                if (needToPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE. The getPreferences
     * file used for "listIndex" is a separate per-activity file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the local playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null)
            return shuffleMode;

        if (playlist != null)
            return playlist.shuffleMode;

        if (audioService != null)
            return audioService.getShuffleMode();

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The first fully visible row is stored as the scroll position. NO_POSITION, as with an empty
     * list, is stored as 0. refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaybackState() {
        // Nothing is saved when onCreate has not yet made the layout manager.
        if (layoutManager != null) {
            int recyclerViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (recyclerViewPosition == RecyclerView.NO_POSITION) {
                recyclerViewPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", recyclerViewPosition);

                    if (playlist != null) {
                        // Besides the scroll row, the playback state name and the current index
                        // are stored whenever a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The common gate for receivers, buttons and now-playing updates. It is false with no service,
     * with no playlist, or when the service holds a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean haveWriteSettingsPermission = true;
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it always
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettingsPermission = Settings.System.canWrite(this);
        }
        return haveWriteSettingsPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // is treated as a device without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends SAVE for the same JSON file. The manager answers with PLAYLIST_SAVED, or with ERROR
     * carrying an ERROR_SAVING status.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.action.SAVE",
                null, this, Radio140757_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio140757_playlist.json");
        // The manager saves whatever is in its static current slot, so it must be set before the
        // SAVE request starts.
        Radio140757_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * The spinner can be requested before the options menu exists. progressWhenReady remembers the
     * request so onCreateOptionsMenu can start it once refreshItem is set.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            // The refresh item's action view is replaced by an indeterminate progress layout.
            // stopRefreshSpinner later sets the action view back to null.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item to stop.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Runs in the background to bring the cache service's per-track state in line with the files
     * on disk and with what the audio service is playing. The radio field must be set before
     * execute(), because doInBackground reads the playlist and both services through it without a
     * null check on radio itself.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio140757 radio;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns true when at least one cache entry was changed, so onPostExecute refreshes the
         * list only when there is something new to show. An empty playlist or an unbound cache
         * service returns false without touching anything.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Network state is read once per run, so every track in a pass is judged against
                // the same online and Wi-Fi values.
                boolean online = NetworkState.isAvailable();
                boolean onWifi = NetworkState.isWifi();

                // With an audio service there are three checks per track: the kept flag, stale
                // PLAYING or STREAMING states, and the current track's live state. Without one,
                // only the kept flag and the DOWNLOADED state are checked, in the branch below.
                if (radio.audioService != null) {
                    boolean ourPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another playlist, current is computed against
                    // AudioItem.empty(), and the checks below also require ourPlaylist before
                    // treating a track as current.
                    AudioItem currentItem = ourPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = radio.playlist.size();
                    // The loop checks isCancelled() on every track, so onStop's cancel(true) stops
                    // it partway through the playlist. Entries already changed stay changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            // Tracks without a cache record skip the kept, DOWNLOADED, queued and
                            // stale checks, but can still get the live state below.
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                // A kept entry keeps its flag only while the device is online and
                                // its cached file still exists. Losing either one clears the flag.
                                if (cacheItem.pinned) {
                                    // Example: a kept entry while offline loses its flag even if
                                    // the file exists. Online with its file present, it stays as
                                    // is and changed is not set for it.
                                    if (!(online && radio.isCacheFilePresent(cacheItem.fileName))) {
                                        radio.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded entry that is not yet kept is promoted to kept
                                    // when it is online and its file is present. Otherwise it is
                                    // reset to NONE so the row no longer shows as downloaded.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (online && radio.isCacheFilePresent(cacheItem.fileName)) {
                                            radio.audioCacheService.setFlag(key, true);
                                        } else {
                                            radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only on Wi-Fi, and only for tracks that
                                // are cacheable and not live streams. On mobile data they stay
                                // queued until a later sync runs.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!ourPlaylist || !current)) {
                                    // A track still marked PLAYING or STREAMING but no longer the
                                    // service's current track of this playlist is marked STOPPED,
                                    // so only one row shows as active.
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's cache state is taken from the live service
                            // state, which overrides anything set above for the same key in this
                            // pass.
                            if (ourPlaylist && current) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Current track neither playing nor paused (for example
                                    // stopped): its state is left as is and changed is not set for
                                    // it.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service is bound, so the kept/DOWNLOADED rules above are applied on
                    // their own. Entries that need no change are skipped with continue before
                    // changed is set.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (online && radio.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && radio.isCacheFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(key, true);
                                    } else {
                                        radio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // false when the playlist or the cache service is missing, or when no entry changed.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never touches the adapter, even if it had already changed cache
            // entries before the cancel.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        // notifyDataSetChanged redraws every row, since the pass does not record
                        // which rows changed. onPostExecute runs on the main thread, where the
                        // adapter may be touched.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play, pause and stop do nothing without a bound service, while
     * prev and next fall back to the local playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;

        final int action = view.getId();
        if (action == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist first, so Play switches it to this list even
                // if it was playing another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the playlist's current index, or track 0 when there is no playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
                // The Play event is logged only when a play intent was actually sent.
                Analytics.logEvent("Radio", "Play", "Radio140757");
            }
        } else if (action == R.id.pause) {
            if (audioService != null) {
                // Pause and stop only send the service's own action. The UI changes arrive later
                // through STATE_CHANGED broadcasts.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (action == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (action == R.id.prev) {
            // When the service is on this playlist it moves the track itself. Otherwise only the
            // local cursor moves, and the list is refreshed to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Only the local cursor moves. Nothing plays, and the list is redrawn to show the
                // new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (action == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (action == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast.
            final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (action == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode counts
            // as OFF, so a tap selects ONE_TRACK, which setRepeatMode still sends to the service
            // and saves.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index. -1 marks entries that are not track actions, and
        // those go to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action and the item id carries the track index, as set in
        // onCreateTrackMenu. Groups 1–4 there must stay in step with this switch.
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog(3), because
                        // onPrepareDialog(3) reads it to choose and start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Groups 14 and 15 both start the chosen track, the same way a row tap does, and
                // log a Play event.
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio140757");
                break;
            case 16:
                // Pause and stop only reach the service when it is playing this playlist and the
                // track is the current one. Otherwise the menu choice does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset the track's cache entry
                if (audioService != null && playlist != null) {
                    // When this track is playing, the service's player is released before its
                    // cache entry is reset, and the list is refreshed so the change shows at once.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // The track's cache progress is reset to 0 by URI once the player has
                            // been released.
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) break;
                    // Live streams and items that are not downloadable are ignored without a
                    // message. With the cache service bound the download is queued directly.
                    // Otherwise the service is started with DOWNLOAD and AUTOPLAY false.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) break;
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Context ctx = this;
                        // Each PendingIntent gets its own request code from IdGenerator. Two
                        // PendingIntents with the same code and equivalent intents would be the
                        // same object, and with flags 0 the extras of an earlier one would be
                        // reused.
                        int requestCode = IdGenerator.next();

                        Playlist autoPlaylist = playlist;
                        String title = audioItem.title;

                        // This is the play request to fire once the download finishes. It carries
                        // the track, the player type, the playlist id and the manager prefix so it
                        // can be handled without this activity.
                        Intent autoPlayIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null)
                            autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", autoPlaylist.id);
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio140757_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }

                        // A pending load of the saved playlist file is bundled in, for use when
                        // the play request runs and the playlist is not loaded.
                        Intent getPlaylistIntent = Radio140757_PlaylistManager.newLoadIntent(this,
                                "Radio140757_playlist.json");
                        // The load intent is wrapped as a service PendingIntent with a second
                        // IdGenerator code, so whoever fires the play request can also start the
                        // manager's LOAD for the saved file without this activity.
                        autoPlayIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(ctx, IdGenerator.next(), getPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(ctx, requestCode, autoPlayIntent, 0);

                        // With the cache service bound, the download is queued directly. Otherwise
                        // the service is started with DOWNLOAD and the same auto-play intent.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(intent);
                            }
                        } else {
                            // Returns before the analytics event is logged, so a failed start is
                            // not counted as a play.
                            Toast.makeText(ctx, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio140757");
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) break;
                    // Cancelling needs the bound cache service. Without it this choice does
                    // nothing.
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) break;
                    // Deletion goes through the bound service when there is one, and otherwise
                    // through a DELETE start intent that carries the track's URI.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            case 1:
                // Worked path for a ringtone without a write-settings grant:
                // requestWriteSettingsPermission(1, i), the settings screen, onActivityResult(50),
                // setRingtoneWithPermission(1, i), the storage prompt under code 1, then
                // onRequestPermissionsResult(1) calls setAsRingtone(i, TYPE_RINGTONE).
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text comes from describeTrack, with the app name inside
                            // listening_to as the fallback when the result is empty.
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its guards let nothing
        // happen.
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used in requestWriteSettingsPermission. The user's choice on the
        // system screen is not reported back, so the permission is checked again here.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continues to the storage-permission step with the saved values. If the user
                    // backed out of the settings screen without granting, the pending request is
                    // dropped instead.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio140757_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is replaced by the radio_controls layout before the buttons are looked up
            // below, so their ids resolve.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady later looks them up as R.id.music_controls.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        boolean showingTrackInfoBeforeInflation = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so it can skip remeasuring its bounds on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // On a restore, the track info, the status text and the menu flags come back from the
        // bundle before the playlist is loaded, because showingTrackInfoBeforeInflation decides
        // the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoBeforeInflation = showingTrackInfo;

            // The key must stay exactly the same as the one written in onSaveInstanceState.
            lastStreamMessage = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running when the state was saved also forces the playlist to
            // reload below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoBeforeInflation = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start. A restore sets -1, so a rotation does not
            // replay the requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is only armed on a fresh launch that did not come from the notification.
        // Rotations and other restores never start playback again.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // The playlist is built here only when the manager is neither loading nor expanding.
        // Otherwise the result arrives later through PlaylistManagerReceiver.
        if (!Radio140757_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio140757_track_types,
                    R.array.Radio140757_track_files);

            // A non-expandable playlist is built straight from the resource arrays. An expandable
            // one is loaded from the saved JSON file and needs the refresh action.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio140757/radio_playlist_444400_278432_140757";
                builder = builder.withResources(this,
                        R.array.Radio140757_track_files,
                        R.array.Radio140757_track_titles,
                        R.array.Radio140757_track_descriptions,
                        R.array.Radio140757_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            } else {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed while track info was
                // showing or being fetched.
                loadPlaylist(showingTrackInfoBeforeInflation ? 0L : 86400000L);
            }
        } else {
            // While the manager is busy, expandability is only recomputed on a fresh start. After
            // a restore it comes from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio140757_track_types,
                        R.array.Radio140757_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio140757_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content banner is attached here and again in onDelayedAdLoad.
        AdManager.attachBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme at first. onToolbarSwatchReady paints them again with
        // the swatch's text color later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // These are managed dialogs: each id is built once and onPrepareDialog runs before every
        // show. removeDialog(3) in showStreamInfo and in the cancel listener makes the next
        // showDialog(3) build a fresh wait dialog.
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the wait dialog cancels the running lookup and clears
                        // trackInfoItem, so a later state save does not resume it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its text views and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a rotation afterwards does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action enabled it is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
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
        // refreshItem is only kept when the refresh action is needed. Otherwise it stays null and
        // the spinner calls become no-ops apart from tracking progressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback does not post dialog work after the activity is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        titleBlinker.stop();
        // The service reference is cleared along with the activity. onStop has already unbound the
        // service by this point in the lifecycle.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Attaches the banner again once a delayed ad load is signalled.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, contentAdLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave consume false are also handed to the superclass at the end.
        boolean consume = false;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                // The service's current track is preferred, but not when its title is the no-track
                // text. The playlist's current item is the next choice, and the app name is the
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                consume = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode silently and leave consume false, so the
                // superclass receives them as well.
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast and consumes the item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act and consume only when a playlist exists. Otherwise the
                // superclass gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistView can
                // return to it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio140757");
                consume = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consume = true;
                break;
            default:
                break;
        }

        return consume ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the scroll row on every pause keeps "listIndex" current for the next
        // refreshPlaylistView.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Only the track info dialog (2) and its wait dialog (3) need preparing.
        switch (id) {
            case 2: {
                // Only filled while showingTrackInfo is set. Each section (artist, album, year,
                // stream status, description) is hidden when its text is null or empty.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead, so the
                    // dialog never has a blank heading.
                    String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleText.setText(title);
                }

                // Each of the five sections is a heading, a divider line and a body text, all
                // shown or hidden together. Any of those views that is not found is skipped.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView bodyText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) bodyText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoArtist);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) bodyText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoAlbum);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) bodyText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoYear);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) bodyText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoShoutcast);
                        bodyText.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (bodyText != null) bodyText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (bodyText != null) {
                        bodyText.setText(trackInfoDescription);
                        bodyText.setVisibility(View.VISIBLE);

                        // scroll to the saved Y position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll position is applied only when the description section
                        // is visible, because the scroll view is reached through this branch.
                        if (scroll != null) {
                            // Posted so the scroll is applied after the view has been laid out.
                            // Before layout the ScrollView has no content height to scroll into.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }

            case 3:
                // Dialog 3 starts a fetch every time it is prepared. The task's callback later
                // calls showStreamInfo, which swaps this dialog for dialog 2. With no item to look
                // up, a Radio140757TrackInfoError is posted instead.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio140757TrackInfoError(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // Streams that hasNewBadHtml rejects skip the network fetch and show the
                    // result dialog at once with empty stream info.
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask.ItemListener callback = new Radio140757StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showStreamInfo(item, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Radio140757TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // Without a playlist, the same folder as in onCreate and
                            // expandPlaylist is used.
                            String folder = playlist != null ? playlist.folder : "Radio140757/radio_playlist_444400_278432_140757";
                            // Asset tracks are stored relative to the playlist's folder, so
                            // "a.mp3" in folder "f" opens the asset "f/a.mp3". A null or empty
                            // folder leaves the path unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd needs the asset stored uncompressed. A failure throws
                            // IOException and is handled below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // On an open failure the task is never run, so the fields are
                                // reset here and the error is reported on the handler instead.
                                handler.post(new Radio140757TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other tracks are looked up by URI in a MetadataTask. Both task kinds
                        // report through the same TrackInfoCallback built above.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each request code maps to one ringtone type. A denied or cancelled prompt leaves the
        // ringtone unset.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // grantResults does not echo the track, so the index comes from the field
                    // saved when the request was made. Request code 3 maps to ringtone type 4
                    // here, as in setRingtoneWithPermission.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to super, so only one ringtone
        // request can be pending at a time.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: a finished expansion is run again,
        // and a saved playlist is reloaded if older than one day.
        if (!playlistExpandable)
            return;

        AdManager.resume();
        // The manager's stored status decides which refresh runs. Any status other than EXPANDED
        // or SAVED leaves the playlist as it is. The ad manager is resumed only on this expandable
        // path.
        PlaylistStatus playlistStatus = Radio140757_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true only from a configuration-change retain until the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a restore counts as "track info in progress". onCreate then loads the
        // playlist with a max age of 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Written on every save, null included, so a restore replaces whatever value the new
        // instance started with.
        outState.putString("LastBad7Html", lastStreamMessage);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // save the Y position for the description scroll view
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                // Read from the live scroll view at save time, so the restored dialog returns to
                // where the user left it.
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is still in flight, for example when
        // playTrack has already started binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent doubles as the bind intent. BIND_AUTO_CREATE creates the service if
            // it is not already running.
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in cacheConnection's onServiceConnected.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not registered already, and onStop unregisters
        // it and nulls it, so register and unregister always come in pairs.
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
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On the very first start the service has not connected yet, so this returns at once, and
        // onServiceConnected repeats it.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only for expandable playlists, and not while the manager is already saving or
        // expanding, so two writes to the same file never overlap.
        if (playlistExpandable && !Radio140757_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync still running after stop is cancelled, and its result is then dropped by
        // onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are reset, so the next onStart binds again. onServiceDisconnected only clears
        // serviceBound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            // The ticker may be posted on either view, so both queues are cleared.
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        // The cached view references are dropped so they are looked up again after restart. A null
        // trackTitleView also makes updateNowPlaying refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner and the pending progress request, so the next menu starts without
        // one.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means the swatch has no background color, and the controls keep their current
        // background.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(controlsColor);
            }
        }

        // The swatch's text color goes straight to applyThemeColors, where -1 falls back to the
        // toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // drop through (avoid super call)
    }

    // PlaylistAdapter.ContextMenuListener

    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
        // Invalid indices and a missing playlist leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The header shows the track's title, or a generic title when the item is null.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is only offered when the item exists. The other entries use the index
            // even for a null item, and their handlers report the missing item.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is only offered on devices with telephony. setAsRingtone checks again
        // for type 1, since menu groups are also reachable through other paths.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        // Each entry's group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share),
        // and its item id is the track index, which onContextItemSelected reads back.
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the recycler, the music_controls stub and the
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string used for the toolbar in onCreate.
        return getString(R.string.Radio140757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // PlaylistAdapter.ItemClickListener

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indices, such as a row with no position, are ignored.
        if (trackIndex < 0)
            return;
        // A row tap plays that track and logs a Play event.
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio140757");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Updates the seek bar, if it was found, and the elapsed time. It re-posts itself every 1000
     * ms only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the ticker re-posts itself on the seek bar, otherwise on the
                // time view. onStop clears both queues.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, and ERROR stops the spinner for expansion failures. SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced below, so the check runs against the
                // previous playlist. A service that has no playlist counts as ours.
                boolean ourPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager passes the playlist through its static current slot, not through the
                // intent.
                Playlist currentPlaylist = Radio140757_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's freshly loaded playlist replaces the activity's. Repeat is
                    // reset to OFF and shuffle comes from getPlaybackMode, so the modes stored in
                    // the loaded file are not used.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Loading writes the playlist straight back through the manager, which keeps
                    // the saved file current after the modes above were applied.
                    savePlaylist();

                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After installing, the now-playing text and buttons are refreshed. A service
                    // paused on this list stops the blinker.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // The spinner started by expandPlaylist is stopped by the EXPANDED or
                // ERROR_EXPANDING branch below.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same install steps as LOADED, except that the playlist is not saved back and the
                // now-playing text is not refreshed. The spinner stops even when no playlist
                // arrived.
                boolean ourPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist currentPlaylist = Radio140757_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio140757.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a named status is examined. An ERROR without the STATUS extra is ignored.
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expanding error stops the spinner, because only
                            // expandPlaylist starts it.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the audio service, keeping the service's current track if possible.
        private void setPlaylistToService(Playlist playlist) {
            // Nothing happens without both a service and a playlist. A service with no playlist
            // simply receives this one.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // When the service already holds this activity's own playlist instance, its
                    // current index is kept and only the playback state is copied below.
                    if (servicePlaylist != Radio140757.this.playlist) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            // The service is playing some other playlist, so it is left alone and
                            // not handed this one.
                            return;
                        }
                        // Worked case: the service sits at index 4 but its item there is not what
                        // it plays. indexOf finds the playing item at index 6 of the new list, so
                        // the new list's current index becomes 6.
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is kept only when it still points at the item
                        // actually playing. Otherwise the playing item is looked up in the new
                        // playlist, first as an item and then by its URI. -1 means it was not
                        // found, and the current index is then left unchanged.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Copies the service's live state, so rows and buttons built from the new
                    // playlist show the correct state without waiting for a broadcast.
                    playlist.playbackState = audioService.getState();
                }
                // Reached when the service had no playlist, held this activity's own instance, or
                // held a matching playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates: STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every audio broadcast is ignored unless the service is on this activity's playlist,
            // so another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send a PlaybackState constant name with STATE_CHANGED.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the title and the time and starts the ticker through
                    // updateNowPlaying, shows pause, and starts the blinker.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Preparing shows the service's title, resets the progress to 0:00 and starts
                    // the blinker before any sound begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }

                        break;
                    // Stopped is the only state that looks up the seek bar. Progress and time go
                    // back to zero, and play is shown.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title but keeps the no-track text if that is what is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is refreshed after every state change, so per-row play and pause
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra, 0 when missing, and the time is
                // shown even without a seek bar.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While stopped, new text is replaced by an
                // empty title unless the no-track string is currently showing, so a stopped player
                // does not show a stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title alone.
                String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Connects to AudioService. It reads the service instance from the binder's serviceReference,
     * refreshes the UI, and settles which playlist object the activity and the service share
     * before the auto-play attempt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            // We've bound to the audio service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            // The playlist may still be null when the service connects first. Then only the UI
            // refresh above runs, and auto-play waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // but is not started.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds a matching playlist, its instance is adopted
                    // so the activity and the service share one current index and playback state.
                    // The adapter is pointed at that same instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This is the other auto-play path, for when the playlist existed before the
                // service connected. It applies the same stopped/paused check as
                // refreshPlaylistView. Clearing the flags keeps refreshPlaylistView from
                // repeating it.
                boolean needToPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit autoPlayTrack takes precedence over auto-play of track 0, as in
                // refreshPlaylistView.
                if (autoPlayTrack < 0) {
                    if (autoPlayPending) {
                        if (needToPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                } else {
                    if (needToPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // The platform calls this when the service's process goes away unexpectedly, not on
            // unbindService. Only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService. Until it runs, audioCacheService is null, and the cache
     * actions fall back to start intents or do nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            // We've bound to the cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets the index file and this playlist's own cache file as soon as the cache service
            // is bound.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio140757_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playbackUi = null;
        }
    };

}
