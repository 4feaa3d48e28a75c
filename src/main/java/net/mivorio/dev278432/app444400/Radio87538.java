/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending action intents to a bound AudioService while listening to that
 * service's local broadcasts. The playlist comes straight from array resources, or, when it is
 * expandable, from Radio87538_PlaylistManager, which loads, expands and saves it as a JSON file
 * and reports back through PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop saves an expandable playlist, then unbinds and unregisters
 * them, so these two callbacks must stay paired. Long-pressing a row can set a ringtone through a
 * two-step permission flow that parks the request in pendingRequestCode and pendingTrackIndex,
 * share text, manage cached downloads, or open a track-info dialog that background tasks fill in.
 * Dialog content, the failed stream-info url and the refresh state are written in
 * onSaveInstanceState and read back in onCreate.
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
 * The activity is its own click, row-click and row-context-menu listener, so the control buttons
 * and PlaylistAdapter all call back into this one object and share its fields.
 */
public class Radio87538 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the value is
     * later passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Both pending values are -1 when no ringtone request is waiting; they are set before a
     * permission dialog opens, read when the asynchronous result arrives, and reset to -1 once
     * that result is handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial STREAM value only lasts
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist is managed by Radio87538_PlaylistManager; it decides whether onStop
     * saves the list and whether onRestart reloads it, and it is carried across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; refreshPlaylistView or
     * onServiceConnected consumes it once both the playlist and the service exist.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingForConfigChange;
    protected RecyclerView recyclerView;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null when the refresh
     * item was removed; showRefreshProgress checks this to decide whether it must defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The track-info dialog's text lives in these fields rather than in the dialog, so
     * onPrepareDialog can rebuild dialog 2 from them and onSaveInstanceState can carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, saved from the live view and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * One Toast is created lazily and reused by showToast, so each mode message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced in applyToolbarTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar swatch.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBinding stops onStart from binding a second time while a bind is still in flight;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags start false here, so onCreateTrackMenu offers the ringtone, notification and
     * alarm entries, and onContextItemSelected acts on groups 1 to 3, only when they are set to
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
     * clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Flipped on each blinkTimer tick to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so its runnables run on that thread's looper; task
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    private LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The item whose info dialog is being prepared; it is parcelled into the saved state so that
     * the lookup can start again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask loadingTask;
    /**
     * Url of the last stream whose status page was missing or malformed; hasNewBadUrl compares
     * against it so that the same stream is not queried again, and it is saved across recreation.
     */
    volatile String lastFailedUrl;
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh launch, -1 otherwise; it is
     * consumed at most once, by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * cacheClient is cleared when the cache service disconnects; audioCacheService and cacheBound
     * are set in cacheConnection.onServiceConnected, and cacheSyncTask is cancelled in onStop.
     */
    private TrackInfoLoader cacheClient;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Radio87538.CacheSyncTask cacheSyncTask;

    // Feature switches fixed for this build; most callers ignore the result.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Builds the share sentence for one item: the title followed by the non-empty album, artist
     * and year in parentheses, separated by ", ", with the uri appended when the item is
     * shareable. For example, title "Morning", no album, artist "Band" and year "1999" give
     * "Morning (Band, 1999)". Without a title the uri alone is used, and a null item leaves the
     * text empty, but the result is still formatted through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";
        if (item != null && (item.title != null && item.title.length() > 0)) {
            String info = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The three-way branch chooses which part comes first, so a comma only ever goes
            // between two parts and never right after the opening parenthesis.
            if (hasAlbum || hasArtist || hasYear) {
                info = info + " (";

                if (hasAlbum) {
                    info = info + album;
                    if (hasArtist) info = info + ", " + artist;
                    if (hasYear) info = info + ", " + year;
                } else if (hasArtist) {
                    info = info + artist;
                    if (hasYear) info = info + ", " + year;
                } else if (hasYear) {
                    info = info + year;
                }

                info = info + ")";
            }

            if (item.isShareable()) {
                if ((info.length() > 0)) info = info + " ";
                trackText = info + item.uri;
            } else {
                trackText = info;
            }
        } else if (item != null) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                trackText = item.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * The request and track are stored before anything else, because both the rationale dialog and
     * the asynchronous permission result read them back from the fields. Request codes 1, 2 and 3
     * select ringtone, notification and alarm sound, and the same code is reused as the permission
     * request code so that onRequestPermissionsResult can switch on it.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings permission is checked by
        // the caller through canWriteSettings before this method is called.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingRequestCode is read when OK is pressed, not captured earlier,
                            // so it must still hold the code stored at the start of this method.
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button pressed.
                                ActivityCompat.requestPermissions(Radio87538.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel button pressed.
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission is already granted. Set ringtone, notification, or alarm sound.

            switch (requestCode) {
                // Any other code sets nothing, but the pending values are still cleared below.
                case 1:
                    setRingtoneOrNotification(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrNotification(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrNotification(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clearing here keeps onActivityResult from replaying a request that has already been
            // carried out.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expansion instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.action.LOAD", null, Radio87538.this, Radio87538_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87538_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener is attached to both buttons, so each caller switches on the button
     * value; the cancel listener covers dismissal by Back or by touching outside, which reaches
     * neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Called from task callbacks with the looked-up info. The task references are cleared at once,
     * while all dialog work is posted through the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        loadingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog 3 is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    // With no info, or with the shared empty StreamInfo (compared by identity),
                    // only the item's own title is shown and the stream-status section stays
                    // empty, which hides it.
                    if (info == null || info == StreamInfo.emptyStreamInfo()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // When the stream reports a song, the title becomes the item title, two
                        // line breaks, then the song title; the status block lists online or
                        // offline, current and unique listeners, peak, maximum listeners and
                        // bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() :
                                item.title;

                        trackInfoShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online
                                        :
                                        R.string.metadata_status_offline)
                                        + separator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked so that onPrepareDialog hides those rows
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields set above, so
                    // they must all be assigned before this call.
                    showDialog(2);
                    hasNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The pause button is shown, and the play button hidden, only when playback is running and the
     * service holds this activity's playlist; in every other case the play button is visible. The
     * button views are looked up on first use and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isCurrentList =
                isPlaying && isCurrentPlaylistPlaying();

        // Update play button
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri and otherwise true when the uri differs from lastFailedUrl;
     * with lastFailedUrl still null, any non-null uri returns true.
     */
    private boolean hasNewBadUrl(String uri) {
        if (uri == null) return false;
        return !uri.equals(lastFailedUrl);
    }

    /**
     * statusText is stored even when the view cannot be found, because onSaveInstanceState saves
     * it and onCreate restores it through this method.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Parks the request like setRingtoneWithPermission, then offers the system write-settings
     * screen for this package. It is opened with request code 50, which onActivityResult uses to
     * check the setting again and replay the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button pressed.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel button pressed.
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
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Writes the mode to the activity's playlist, to the service's playlist (which may be the same
     * object) and to the app preferences under PLAYLIST_MODE, then shows the optional message.
     * getPlaylistModeOrDefault reads the playlist first, so the new mode is seen at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null) p.shuffleMode = mode;

        // commit() writes synchronously, so the value is on disk before the toast appears.
        SharedPreferences prefs = getAppPreferences();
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
     * Sets the mode through the service setter and on the activity's playlist, then saves it under
     * REPEAT_MODE. PlaylistManagerReceiver resets repeatMode to OFF on each loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPreferences();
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
     * Resolves a cache file name to its full path through the cache service and checks that the
     * file exists; without a bound cache service or with an empty name the answer is false.
     */
    private boolean hasCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && (new File(audioCacheService.getCacheFilePath(filePath))).exists();
    }

    /**
     * Hands srcList to the service while keeping the track the service is on. When the service
     * holds a different list object for another playlist, it returns early and nothing is
     * replaced. For the same playlist, the index comes from the service's copy unless it is -1 or
     * points at a different item than the service's current one; then the current item is searched
     * in srcList, first as an item and then by uri. For example, index -1 and a current uri found
     * at position 2 of srcList set srcList's index to 2.
     */
    private void syncServicePlaylist(Playlist srcList) {
        if (audioService != null && srcList != null) {
            Playlist dstList = audioService.getPlaylist();
            if (dstList != null) {
                // prepare() is called before the identity and isSamePlaylist() checks that follow.
                Playlist.prepare();
                // When the service already holds this very object, no index needs to be
                // reconciled, and only the playback state is copied.
                if (dstList != playlist) {
                    if (!dstList.isSamePlaylist(srcList)) {
                        return;
                    }
                    int index = dstList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(dstList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem srcItem = audioService.getCurrentItem();
                        if (srcItem != null) {
                            index = srcList.indexOf(srcItem);
                            if (index == -1) {
                                index = srcList.indexOfUri(srcItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves srcList's own current index
                    // untouched.
                    if (srcList.isValidIndex(index)) {
                        srcList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied onto srcList so the rows draw the state the service
                // reports.
                srcList.playbackState = audioService.getState();
            }
            // A service with no list also reaches this line, so srcList is installed there
            // directly; the player type is set to the same value 3 that the play intents carry.
            audioService.setPlaylist(srcList);
            audioService.playerType = 3;
        }
    }

    /**
     * Forces the time view back to visible, so stopping in the middle of a blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up on first use; onStop sets the field to null, so the view is found
     * again after a restart.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and, for ringtones only, that the device
     * can make calls; each failure shows a long toast. When all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneOrNotification(int audioIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(audioIndex)) {
                    item = playlist.getItem(audioIndex);
                }

                if (item != null) {
                    // Live streams are refused for every sound type, and getRingtoneTypeName names
                    // the type in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio87538.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (isPhoneCapable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Reached only for TYPE_RINGTONE when isPhoneCapable is false;
                        // notification and alarm sounds are still allowed on such devices.
                        Toast.makeText(Radio87538.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {

                        // The folder is sent along with the item, so the service can find the
                        // track's file relative to the playlist folder.
                        Intent intent = new Intent(Radio87538.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);

                    }

                } else {
                    Toast.makeText(Radio87538.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }


            } else {
                // null playlist
                Toast.makeText(Radio87538.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            // external storage is not available
            Toast.makeText(Radio87538.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks up the time view on first use and ignores the text if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A value of -1 means the text colour is taken from the toolbar_theme attribute; any other
     * value is used as given. The secondary colour starts as the text colour and becomes the
     * theme's accent when the attribute resolves. If it does not resolve and -1 was passed, the
     * previous textColor is kept.
     */
    private void applyToolbarTheme(int currentTextColor) {

        if (currentTextColor == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            this.textColor = currentTextColor;
        }
        this.secondaryColor = this.textColor;
        int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), this.textColor);
        }

        // theme button
        ImageView button = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its colour, so play, pause and stop are all
        // drawn in the text colour.
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // theme button
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // theme text view
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        // theme text view
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        // theme button
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects the track on the activity's playlist, then reads the item through the adapter, so
     * nothing plays until refreshPlaylistView has attached an adapter. With an item and a bound
     * service, the service gets the playlist, auto-play off and a play intent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem item = null;
        // recyclerView is assigned in onCreate, before any caller can reach this method.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // startService delivers the play action; the service's own class and play-action name
            // are used, so the intent follows whatever service instance is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio87538.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes refreshPlaybackUi read the now-playing text again,
            // because it only sets the title when this field is null.
            trackTitleView = null; // Force refresh of play status
            // If the bind from onStart has not finished, the same intent is bound again and
            // onServiceConnected will refresh the UI; otherwise the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * every caller in this class passes one of the three constants.
     */
    private String getRingtoneTypeName(int ringtonType) {
        int stringId;
        switch (ringtonType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtonType);
        }

        return getString(stringId);
    }

    /**
     * Returns "radio_event": the lower-cased literal with a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A reference playlist carrying only folder, modes and id is registered before the service runs.
     * The track data comes from the array resource ids.
     */
    private void startPlaylistExpand() {

        // The intent uses the application context, and the reference playlist is registered before
        // startService so the manager already has it when the intent is handled.
        Intent intent1 = new Intent("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87538_PlaylistManager.class);
        Playlist.PlaylistBuilder refBuilder = new Playlist.PlaylistBuilder(this);
        refBuilder.folder = "Radio87538/radio_playlist_444400_278432_87538";
        refBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        refBuilder.shuffleMode = getPlaylistModeOrDefault();
        refBuilder.repeatMode = Playlist.RepeatMode.OFF;
        refBuilder.id = getClass().getName();
        Radio87538_PlaylistManager.setCurrentPlaylist(refBuilder.build());

        // The four array resource ids carry track files, titles, descriptions and types, which the
        // manager combines with the registered reference playlist.
        intent1.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87538_track_files);
        intent1.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87538_track_titles);
        intent1.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87538_track_descriptions);
        intent1.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87538_track_types);
        intent1.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87538_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the JSON file, which
        // is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent1.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner shown next is hidden by the PLAYLIST_EXPANDED broadcast, by an
        // ERROR_EXPANDING status, or by onStop.
        startService(intent1);
        showRefreshProgress();
    }

    /**
     * Does nothing until onCreate has set recyclerView. On the first call it creates the adapter
     * for the current playlist, and later calls only swap in the new list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is given this activity three times, for the context, the row-click listener
        // and the context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87538);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);

        }

        // Scroll to saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is this activity's private file, the one savePlaybackPosition writes, so
        // the list returns to the row that was on screen last.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play starts only when the service is stopped, or is paused on another list, so
        // playback already running on this list is not restarted. The explicit track is consumed
        // once. The pending flag is cleared only when both playlist and service exist, so
        // onServiceConnected can still handle it.
        if (playlist != null && audioService != null) {
            // The explicit track takes priority over the generic auto-play flag, and in both cases
            // playback starts only from a stopped service, or from one paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    // Auto play requested
                    playTrack(autoPlayTrack);
                }
                // The explicit track is cleared whether or not it played, so later refreshes
                // cannot start it again.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentList)) {
                    // Auto play requested
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Unlike getPreferences, this names a shared file, so the saved modes are kept under a name
     * that is not tied to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The local mode is always null at the check, so the result is the playlist's mode, else the
     * service's mode, else SEQUENTIAL; for example, with no playlist yet and a bound service in
     * SHUFFLE, it returns SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {

        // Default is sequential
        Playlist.ShuffleMode mode = null;

        // Next check for playlist, then service
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
     * stored instead. getPreferences(Context.MODE_PRIVATE) is the same private file that
     * refreshPlaylistView reads.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Besides the scroll row, the playlist's playback state name and current index
                    // are stored when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Called from onPause and before a refresh, so the position is written
                    // synchronously before the list may be replaced.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; callers that
     * need running playback, such as updatePlayPauseButtons, check isPlaying themselves.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE blocks the
     * ringtone entry and action.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu has not been created yet, the request is remembered in startProgressWhenReady
     * and replayed from onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for before the menu existed will not
     * appear later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons from the service, but only when the service holds this
     * playlist. The title is set only while trackTitleView is null, which playTrack and onStop
     * arrange to force a re-read.
     */
    private void refreshPlaybackUi() {

        // Return early if the audio service is missing
        //   or current playlist is not playing
        if ((audioService == null)
                || !isCurrentPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // A position of -1 is shown as 0:00; any other position goes through TimeFormatter.
            int position = audioService.getPosition();
            String timeStr = "0:00";
            if (position != -1) {
                timeStr = TimeFormatter.format(position);
            }
            this.setTimeText(timeStr);
            // The earlier post is removed before posting again, so only one progressUpdater chain
            // ticks once a second.
            if (audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.removeCallbacks(this.progressUpdater);
                this.currentTimeView.postDelayed(this.progressUpdater, 1000);
            }
        } else {
            this.setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the playlist to the manager's static holder before sending SAVE, the same hand-off
     * startPlaylistExpand uses for its reference list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.action.SAVE", null, Radio87538.this, Radio87538_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87538_playlist.json");
        Radio87538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87538");
    }

    /**
     * Each entry's group id names the action and its item id is the row position;
     * onContextItemSelected reads both back. The track-info entry (group 6) is added only when the
     * row has an item, and the sound entries only when their flags are set.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce an empty menu with no header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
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
        return getString(R.string.Radio87538_activity_title);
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
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. When the setting is still not
     * granted the parked request is dropped; otherwise it is replayed through
     * setRingtoneWithPermission, which then checks the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check the Settings value
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1
                    && pendingTrackIndex != -1) {
                setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and its current index, or 0 without a playlist; pause
     * and stop just send the service's action. Previous and next go to the service when it holds
     * this list, or move the local cursor and redraw the rows when it does not.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:

                    // Without a bound service the play button does nothing.
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio87538.this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio87538");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Radio87538.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Radio87538.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Once isCurrentPlaylistPlaying is true, audioService is known to be non-null.
                    if (isCurrentPlaylistPlaying()) {

                        startService(new Intent(audioService.getPreviousAction(), null, Radio87538.this, audioService.getClass()));

                    } else if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(Radio87538.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();

                    }
                    break;
                case R.id.next:

                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, Radio87538.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(Radio87538.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode getPlaylistModeOrDefault reports.
                case R.id.indicator_shuffle:
                    if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the mode reads as OFF, so a press sets ONE_TRACK on the service alone.
                case R.id.indicator_repeat:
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

    /**
     * The item id is the row position that onCreateTrackMenu stored, and the group id selects the
     * action. An id of -1 is passed straight to the superclass, and so is any group not listed
     * here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int itemId = item.getGroupId();
        Intent intent;
        switch (itemId) {
            // Groups 1 to 3 first need the write-settings permission and then the storage
            // permission; each step parks the same code and track index.
            case 1:
                if (!ringtoneAllowed) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }

                return true;
            case 2:
                if (!notificationAllowed) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }

                return true;
            case 3:
                if (!alarmAllowed) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }

                return true;
            // Shares the row's description as plain text; if that text is empty, it falls back to
            // the listening_to text with the app name.
            case 4:
                if (!shareAllowed) return true;

                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String info = describeItem(audioItem);
                        if (info.length() == 0) {
                            info = getString(R.string.listening_to,
                                    AppInfo.getAppName(Radio87538.this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, info);
                    } else {
                        Toast.makeText(Radio87538.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(Radio87538.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }

                // Both branches return true, so a share that could not be built still counts as
                // handled.
                if (intent != null) {
                    startActivity(intent);
                    return true;
                } else {
                    return true;
                }
            // Opens the progress dialog 3; its onPrepareDialog starts the lookup for pendingTrack,
            // so that field must be set before showDialog.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download-then-play applies only to downloadable items that are not live streams. A
            // play intent carrying the track index, player type 3, playlist id, manager action
            // prefix, optional title and a pending load of the playlist JSON is wrapped in a
            // PendingIntent and handed to the cache service to fire when the download is done.
            case 11:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {

                        // IdGenerator.next() gives each PendingIntent its own request code, so
                        // requests for different tracks are not merged into one PendingIntent by
                        // the system.
                        int intentId = IdGenerator.next();

                        // Set up a pending "play" intent to perform after the cache is done
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;
                        Intent play = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, Radio87538.this, AudioService.class);
                        play.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            play.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", p.id);
                        }
                        play.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87538_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            play.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", trackTitle);

                        Intent serviceIntent = Radio87538_PlaylistManager.createLoadIntent(
                                Radio87538.this,
                                "Radio87538_playlist.json");

                        play.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio87538.this, IdGenerator.next(), serviceIntent, 0));

                        // Send "play" intent as a pending intent
                        PendingIntent pi = PendingIntent.getService(Radio87538.this,
                                intentId,
                                play,
                                0);

                        // If the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to the
                        // service.
                        if (pi != null) {

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                Intent service = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                service.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                service.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", pi);
                                startService(service);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87538");
                        } else {
                            Toast.makeText(Radio87538.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }


                    }
                }
                return true;

            // Queues a download without auto-play, directly or through a DOWNLOAD intent with
            // AUTOPLAY false, for downloadable tracks that are not live streams.
            case 12:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && audioItem.type.isLiveStream() == false) {

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent service = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            service.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(service);
                        }

                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13:

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row's track.
            case 15:
            case 14:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87538");
                return true;

            // Pause (16) and stop (17) act only when the service holds this playlist and the row
            // is its current track, so a long-press on another row cannot pause the playing one.
            case 16:

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, Radio87538.this, audioService.getClass());
                    startService(intent);
                }

                return true;

            case 17:

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, Radio87538.this, audioService.getClass());
                    startService(intent);
                }

                return true;

            // If the list is not in the service but the cache service is bound, only the track's
            // cache progress is reset. The rows are redrawn only when something was changed.
            case 18:

                // When the row is the service's current track, playback is stopped in the service
                // directly, rather than through a stop intent, before its cache progress is reset
                // to 0.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                return true;

            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent service = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }

                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the controls are inflated and wired before the list, and the saved state is
     * restored before deciding how to obtain the playlist, because playlistExpandable,
     * showingTrackInfo and pendingTrack all feed that decision.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87538_activity_title);

        // The stub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) lets the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons found here are cached in their fields, so updatePlayPauseButtons and
        // applyToolbarTheme act on the same views.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameResId(this);
        }

        // Restore temporary dialog content
        boolean hasGettingInfo = false;
        // Restores the dialog fields and refresh flags written by onSaveInstanceState; the keys
        // here must match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) hasGettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status through setTrackTitle also puts it into the title view straight
            // away.
            statusText = savedInstanceState.getString(("StatusText"));
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get starting parameters
        boolean fromNotification = false;
        {
            Intent intent = getIntent();
            if (intent != null) {
                // The AutoPlayTrack extra is honoured only on a fresh launch, so recreation after
                // rotation cannot replay it.
                this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }

        // If not restoring, then auto-play only if not launching from a notification
        this.autoPlayPending = savedInstanceState == null && fromNotification == false;

        // While the manager is already loading, a new load is not started, because its broadcast
        // will still reach this screen.
        if (Radio87538_PlaylistManager.isLoading(this) == false) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio87538_track_types, R.array.Radio87538_track_files);

            if (playlistExpandable) {

                // An expandable list has a refresh action, and its contents arrive asynchronously
                // from the manager.
                needRefreshAction = true;

                // A restored dialog or lookup passes a maximum age of 0 instead of 86400000 ms,
                // that is 24 hours.
                long maxAge = showingTrackInfo || hasGettingInfo ? 0 : 86400000L;
                startPlaylistLoad(maxAge);

            } else {
                // A non-expandable playlist is built synchronously from the four array resources
                // and shown at once; the mode is read before the playlist field is set, so it
                // comes from the service or defaults to SEQUENTIAL.
                Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(this);
                base.folder = "Radio87538/radio_playlist_444400_278432_87538";
                Playlist.PlaylistBuilder builder = base
                        .withResources(this, R.array.Radio87538_track_files,
                                R.array.Radio87538_track_titles,
                                R.array.Radio87538_track_descriptions,
                                R.array.Radio87538_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeOrDefault();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }

        } else {

            // On recreation these flags already came from the saved state, so they are recomputed
            // only on a fresh launch.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio87538_track_types, R.array.Radio87538_track_files);
            }

            // If an expansion is in progress, the spinner is requested again; it is deferred until
            // the menu exists.
            if (Radio87538_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.attachBanner(this, layout);
        }

        // Remember initial screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded in lastRotation when the display can be obtained.
        if (display != null) lastRotation = display.getRotation();

        // Passing -1 takes the text colour from the toolbar theme, until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while the
     * info loads; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after recreation.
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
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so that a later
                // request builds it again; nothing happens when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadingTask != null) {
                            loadingTask.cancel(true);
                            loadingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept and pinned as an action while shareMenuShown is true. The refresh
     * item is kept only when needRefreshAction is set, and its reference is cached for the
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);
    }

    /**
     * Stops background work that could touch this activity after it is gone: the lookup task, the
     * pending item, the blink timer and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        pendingTrack = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh, share, current track, the repeat items and stop are marked handled; the shuffle
     * items set the mode but leave handled false, so they still go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                savePlaybackPosition();

                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87538");

                handled = true;
                break;

            case R.id.share:
                String info = "";

                // Uses the service's now-playing text unless it equals the no_track string, then
                // appends the current item's uri when shareable; the service is asked without
                // comparing playlists.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if ((info.length() > 0)) info = info + " ";
                        info = info + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Without a track in the service, the playlist's current item is described
                    // instead.
                    info = describeItem(playlist.getCurrentItem());

                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            AppInfo.getAppName(Radio87538.this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);

                startActivity(intent);
                handled = true;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio87538.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            // Each repeat item needs a playlist; without one it is left to the superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio87538.this, audioService.getClass()));
                }

                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are saved on every pause, so they survive even if the
        // process is killed afterwards.
        savePlaybackPosition();

        this.retainingForConfigChange = false;
    }

    /**
     * Runs each time a dialog is shown. Case 2 fills the info view from the saved fields, and case
     * 3 starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                // Nothing is filled when the flag is off or the view has not been inflated.
                if (this.showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title is shown as the track_has_no_title text.
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View divider2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream status and description each show their heading,
                    // line and text only when non-empty; otherwise all three views are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    divider2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    divider2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    divider2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (divider2 != null) divider2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll position is reapplied only when the description is shown,
                            // and the post defers it until the view has been laid out.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {

                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (divider2 != null) divider2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            // pendingTrack must have been set by the context menu or restored from the saved
            // state; without it, the dialog is removed again.
            case 3:
                if (pendingTrack != null) {
                    // Lookup track info
                    final AudioItem audioItem = pendingTrack;

                    // Live streams are queried for their status page, but not when this url last
                    // failed; that case goes straight to showTrackInfo with the empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewBadUrl(audioItem.uri)) {
                            // Save the audioItem for configuration changes
                            pendingTrack = audioItem;

                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                // A missing (-1) or malformed (-3) status page is kept as the
                                // failed url, as in Radio87538StreamInfoListener; onStreamInfo(null)
                                // follows and shows the item without stream info.
                                @Override
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE) {
                                        lastFailedUrl = url;
                                    }
                                }

                            });

                            // The task is stored so that the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            loadingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.emptyStreamInfo());
                        }
                    } else {
                        // Other items are read for their tags: assets through a file descriptor,
                        // and anything else through MetadataTask by uri.
                        pendingTrack = audioItem;

                        // The tags go straight to the dialog's artist, album and year; the item
                        // keeps its own title and description.
                        final TrackInfoCallback action = new Radio87538TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(action);
                            loadingTask = task;
                            try {
                                String path = audioItem.uri;
                                // The asset path is the playlist folder, or the fixed folder when
                                // there is no playlist, joined to the uri; for example, folder "F"
                                // and uri "a.mp3" open "F/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio87538/radio_playlist_444400_278432_87538";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // On a failed open the task never starts, so the state is cleared
                                // here and the progress dialog is removed.
                                ex.printStackTrace();
                                loadingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(action);
                            loadingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Removal is posted so it happens after the current showDialog call returns,
                    // not while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and use the track parked in
     * pendingTrackIndex; a cancelled request arrives with empty results and does nothing. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // WRITE_EXTERNAL_STORAGE
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Ringtone
                    setRingtoneOrNotification(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: // WRITE_EXTERNAL_STORAGE
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Notification
                    setRingtoneOrNotification(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: // WRITE_EXTERNAL_STORAGE
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Alarm
                    setRingtoneOrNotification(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: EXPANDED status expands again, SAVED
     * status reloads the file with a maximum age of 86400000 ms, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio87538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        this.retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores under the same keys, including the in-flight item,
     * the failed url and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", this.lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no key
        // is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding while a bind is already in flight; the START intent carries player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // cacheBound is set only in cacheConnection.onServiceConnected.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so a start and stop pair registers and removes each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected and holds this playlist; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: the expandable playlist is saved unless the manager is already
     * saving, the sync task is cancelled, both services are unbound and all three receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Radio87538_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // progressUpdater may be posted on either the time view or the seek bar, so both queues
        // are cleared.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views forces the next refresh to look them up again and to re-read
        // the now-playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background swatch of -1 leaves the controls' colour unchanged; the text swatch is always
     * passed to applyToolbarTheme, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int textSwatch) {
        if (backgroundSwatch != -1) {
            this.toolbarColor = backgroundSwatch;
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which every findViewById in this class depends on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the playlist and the player in the background,
     * and returns whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * No constructor sets this field, so it must be assigned before execute; doInBackground
         * dereferences it directly.
         */
        Radio87538 activity;

        @Override
        protected Object doInBackground(Object... objects) {
            boolean anyChange = false;

            // Nothing is done without both a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem audioItem;

                // The network state is read once, before the loop, so every item is judged against
                // the same state.
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so the isSameAs test below does not pick a track from this list.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // Unpin missing files
                                if (item.pinned) {
                                    // A pinned entry is unpinned when not on Wi-Fi or when its
                                    // file is gone.
                                    if (!wifi || !activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        anyChange = true;
                                    }

                                    // Pin cached or reset others
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned when on Wi-Fi and the
                                    // file exists; otherwise it is reset to NONE. Either way it
                                    // counts as a change.
                                    if (wifi && activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);

                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChange = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued entries are queued again when a network is available, but
                                // only for downloadable tracks that are not live streams.
                                if (network && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Make sure the track is still playing
                                    if (!isCurrentList || !currentTrack) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current track on this list is set to STOPPED.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        anyChange = true;
                                    }
                                }
                            }

                            // Lastly, update state for currently playing track of this list
                            if (isCurrentList && currentTrack) {
                                // The current track of this list gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped player leaves it as
                                // it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChange = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the pinning rules apply, and the
                    // continue statements skip the change count when an entry is left as it was.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);

                                // Unpin missing files
                                if (item.pinned) {
                                    if (!wifi || !activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFlag(uri, false);
                                    } else {
                                        continue;
                                    }

                                    // Pin cached or reset others
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);

                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    continue;
                                }

                                anyChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute casts back.
            return anyChange;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws, and an unchanged cache leaves the rows alone.
            if (!isCancelled()) {
                if ((Boolean) result) {

                    RecyclerView recycler = activity.recyclerView;
                    if (recycler != null) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick alternates the time view between visible and invisible, which signals paused
     * playback; startBlinking and stopBlinking drive it, and the field is created here so
     * onDestroy can stop it without a null check.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * onReceive only queries isCacheSyncEnabled, which returns false.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. State changes update the
     * buttons, the time and the blinking, and then redraw the rows; the position, now-playing and
     * error broadcasts update the time or the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for the playlist of this activity
            if (!isCurrentPlaylistPlaying()) return;

            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant, since Enum.valueOf throws
                // for an unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // While preparing, the pause button is already shown and the time restarts at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    // On stop the title is cleared unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi restarts the once-a-second progress updater.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Pausing shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn for every state, including ones the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {

                // With a seek bar the position moves it as well; without one, only the time text
                // changes.
                if (seekBar != null) {

                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String total = TimeFormatter.format(position);

                    setTimeText(total);

                } else {

                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. When the service is stopped and the title
                // does not already read no_track, the title is blanked; for example, "Song A"
                // shown and a new "Song B" while stopped give "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a null message is ignored.
                String error = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);

            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the activity's playlist
     * and is synced to the service; a missing file starts an expansion; an expanding error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous playlist; a service with no list counts as current.
                boolean isCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read while the old playlist is still set, so it carries over
                // to the new list, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist list = Radio87538_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back at once, under the same file name used for
                    // loading.
                    savePlaylist();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Redraw the play/pause buttons
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    // After a reload, a paused service on this list restarts the blinking that
                    // signals the pause.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }

            } else if ("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built again from the resources.
                startPlaylistExpand();

            } else if ("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist list = Radio87538_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The same hand-off as for a loaded list, without the save, since the EXPAND
                    // intent already asked for SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }

                // Hidden even when the manager returned no list.
                hideRefreshProgress();

            } else if ("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev278432.app444400.Radio87538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are recognised, and neither branch changes the UI.
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, showing it on the seek bar and time
     * text and reposting itself on whichever view it uses; a position of -1 shows 0:00. It stops
     * by not reposting once playback stops, and onStop removes pending posts.
     */
    private final Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {

                    if (audioService != null) {

                        // With a seek bar the updater posts itself there; otherwise it posts on
                        // the time view.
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
                                seekBar.postDelayed(this, 1000);
                            }
                        } else {
                            isTimeDisplayEnabled();
                            int position = audioService.getPosition();
                            if (position != -1) {
                                setTimeText(TimeFormatter.format(position));
                            } else {
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                currentTimeView.postDelayed(this, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Stores the bound service and refreshes the UI. When the service holds the same, non-empty
     * playlist, its object is adopted so position updates show in the rows; when it holds none or
     * an empty one, this playlist is handed over. A different non-empty list is left alone. Any
     * pending auto-play runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is cast to ServiceBinder, and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist dstList = audioService.getPlaylist();
                // An empty list in the service is treated like no list, so this playlist replaces
                // it.
                if (dstList != null && dstList.size() != 0) {
                    if (playlist.isSamePlaylist(dstList)) {

                        // Use the service's list so position updates show up
                        playlist = dstList;
                        // setAutoPlay receives the value of isCacheSyncEnabled, which is false.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());

                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(dstList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }

                isCacheSyncEnabled();

                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback may start only from a stopped service, or from one paused on another
                // list, the same rule refreshPlaylistView uses.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
                // An explicit track wins and clears both auto-play values; otherwise the pending
                // flag plays track 0. For example, a fresh launch without the extra, with the
                // service stopped, plays the first track.
                if (autoPlayTrack >= 0) {

                    // Auto play requested
                    if (canPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;

                }
                if (autoPlayPending) {

                    // Auto play requested
                    if (canPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is taken from the binder's serviceReference in the same way as the
            // playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // The merge is requested before switching to this screen's own cache file.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio87538_cache.dat");

            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheClient is cleared, but audioCacheService keeps its reference.
            cacheBound = false;
            cacheClient = null;
            isCacheSyncEnabled();
        }
    };

}
