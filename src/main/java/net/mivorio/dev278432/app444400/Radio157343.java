/*
 * Runs a radio screen that lists audio tracks in a RecyclerView and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from four resource arrays or loaded and expanded by Radio157343_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver and are handed to the player
 * through replacePlaylist. Player broadcasts update the now-playing title, the time text, the seek
 * bar, the blinking time display and the play/pause buttons. Row context menus start a track info
 * lookup shown in managed dialogs, a ringtone, notification or alarm flow that passes through
 * permission checks, sharing, and cache actions. Pending requests and track info fields are kept
 * in fields between callbacks and saved in the instance state so they survive recreation.
 */
package net.mivorio.dev278432.app444400;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as its own click listener for the control buttons, and as the row click and row context
 * menu listener that PlaylistAdapter calls back into.
 */
public class Radio157343 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    /**
     * Shared by every instance of this screen, since it is static. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio157343_activity_title);
        return title;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    /**
     * Lowercasing "Radio" gives "radio", so the result is always "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Set only by onToolbarSwatchReady when it gets a background other than -1, and then used as
     * the background of the music controls.
     */
    private int toolbarSecondaryColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and the receivers compare it
     * with the no_track string to decide whether to blank the title when playback stops.
     */
    private String statusText;
    /**
     * -1 means the app name's resource id is not resolved yet; onCreate fills it from AppInfo only
     * while it is still -1.
     */
    int themeColor = -1;
    /**
     * Ringtone request that is waiting for a permission answer, as REQUEST_CODE_SET_RINGTONE,
     * _NOTIFICATION or _ALARM. The value -1 means nothing is pending, and each end of the
     * permission flow sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode, or -1. onRequestPermissionsResult reads it
     * because the system callback carries no track index.
     */
    private int pendingTrackIndex = -1;
    /**
     * Starting value only. applyControlColor, called at the end of onCreate, replaces it with the
     * toolbar theme's primary color when that theme resolves.
     */
    private int controlColor = -536870913;
    /**
     * Set from controlColor, or from the toolbar theme's accent when the theme resolves, each time
     * applyControlColor runs.
     */
    private int controlAccentColor = -536870913;
    /**
     * Filled in onCreate from the default display's rotation, and left at -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * First stage for writing system settings. It records the request, then shows a rationale. OK
     * opens the system write-settings screen for this package, and onActivityResult goes on once
     * the user comes back. Cancel, back or a dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must be the app's own package, or the settings
                        // screen opens the toggle for a different app.
                        intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        // The result comes back to onActivityResult under
                        // REQUEST_CODE_MODIFY_SETTINGS, which is 50 and stays apart from the
                        // ringtone codes 1 to 3.
                        startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // The rationale dialog uses this listener for both buttons, so the negative
                    // button and any other value take this branch and drop the request.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Covers the back key and a touch outside the dialog, which do not reach the click
        // listener.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Second stage, which needs WRITE_EXTERNAL_STORAGE. Without that permission it shows a
     * rationale when the system asks for one, or requests the permission directly, using
     * requestCode as the permission request code so onRequestPermissionsResult can map the answer
     * back to a ringtone type. With the permission it picks the ringtone type at once and calls
     * setRingtone.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface
                        .OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio157343.this, new String[]
                                        {
                                                Manifest
                                                        .permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string
                                .file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                // The code passed here must stay 1, 2 or 3, because onRequestPermissionsResult
                // switches on it to choose the ringtone type.
                ActivityCompat.requestPermissions(this, new String[]
                {
                        Manifest
                                .permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else
        {
            // A requestCode outside the three cases calls nothing, but the pending fields are
            // still cleared below.
            int type = 0;
            switch (requestCode)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, type);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, type);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * For codes 1 to 3 only the first grant result is checked, since a single permission was
     * requested. The track comes from pendingTrackIndex, which was stored before the request. A
     * denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, also for codes passed to super, so after a denial the user
        // has to pick the menu entry again.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * resultCode is ignored for the settings screen, because the grant is read again through
     * canWriteSettings. When writing is allowed and a request is still pending, the flow goes on
     * to the storage permission stage. super is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_MODIFY_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields stay set only when the rationale dialog ended with OK. Any other
                // ending of the dialog has cleared them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts. setRingtone is only
     * reached with TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so the exception branch is for
     * any other value.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeNameId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Chooses the shuffle mode from the screen's playlist first, then from the service's playlist,
     * and falls back to SEQUENTIAL when neither exists. The local starts as null, so the lookup
     * always runs.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat choices are stored here under PLAYLIST_MODE and REPEAT_MODE. The file
     * name is the package plus ".AudioActivity". Renaming the file loses the saved modes.
     */
    private SharedPreferences getPlaybackPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app444400" +
                ".AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Needs every one of these in order: mounted external storage, a playlist, a valid index, a
     * track that is not a live stream and, for TYPE_RINGTONE only, a device with phone service.
     * When all hold, SetRingtoneService does the work. Any failed check shows a long toast that
     * names the reason.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An index out of range leaves item null, and the user then gets the
                // error_could_not_get_selected_item toast instead of an exception.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast
                                        .LENGTH_LONG);
                        toast.show();
                    }
                    else if (hasCellularService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service gets the item, the playlist's folder (the asset folder) and
                        // the type. The extra keys must match the ones SetRingtoneService reads.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist
                                .folder);
                        intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string
                                        .unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast
                        .LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string
                            .unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns true only for a non-null string that differs from lastTrackInfoHtml. Null gives
     * false. onPrepareDialog passes a live stream's URL here to decide whether to fetch stream
     * info again.
     */
    private boolean isNewTrackInfoHtml(String html)
    {
        boolean brandNew = false;
        if (html != null)
        {
            if (!html.equals(lastTrackInfoHtml))
                brandNew = true;
        }
        return brandNew;
    }

    /**
     * The checks are ordered so the cache service is only asked for a path while it is bound, and
     * no File is built from a null or empty name.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Builds the "listening to" text as the title plus whichever of artist, album and year are
     * non-empty, in brackets separated by commas. For example title "Song", album "B" and year
     * "1999" give "Song (B, 1999)". A shareable item then gets its URI appended. With no title,
     * the URI alone is used. With neither, the resource is formatted with empty text.
     */
    private String getListeningToText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (item.artist != null && item.artist.length() > 0)
                    hasArtist = true;
                if (item.album != null && item.album.length() > 0)
                    hasAlbum = true;
                if (item.year != null && item.year.length() > 0)
                    hasYear = true;
                text = item.title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += item.artist;
                        if (hasAlbum)
                        {
                            text += ", " + item.album;
                        }
                        if (hasYear)
                        {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += item.album;
                        if (hasYear)
                        {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += item.year;
                    }
                    text += ")";
                }
                // The space is added only before a non-empty text. In this branch the text already
                // holds the title, so the URI always follows a space.
                if (item.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static boolean enabled = true;
    /**
     * Must be found in the layout, because several handlers call getAdapter on it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced when a load or expand finishes, and
     * onServiceConnected swaps in the service's own instance when isSamePlaylist matches, so both
     * then share one object.
     */
    private Playlist playlist;
    /**
     * Refresh menu item, kept only while needRefresh is set. It is null before the options menu
     * exists, and updateRefreshProgress then puts off the spinner through startProgressOnReady.
     */
    private MenuItem refreshItem;
    /**
     * Marks a spinner that was asked for before the menu existed. onCreateOptionsMenu shows it,
     * stopRefreshProgress clears it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressOnReady;
    /**
     * True only on a fresh launch that did not come from a notification. refreshPlaylistView or
     * onServiceConnected uses it once to play track 0, whichever runs with a bound service first.
     */
    private boolean pendingAutoPlay;
    /**
     * Controls whether the refresh item stays in the options menu. onCreate sets it together with
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources need expanding through the playlist manager. onRestart, onStop
     * and onCreate use it to choose between reloading from the file and building directly.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks to retain an instance across a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Registered in onStart and unregistered and set to null in onStop, so it exists only while
     * the screen is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * One listener serves both buttons, and it tells them apart by the which argument. The cancel
     * listener handles dismissals that press no button.
     */
    private void showPermissionRationale(String messageText, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Display a message that explains why permission is needed.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Created and registered in onStart, and unregistered and dropped in onStop. Its handlers for
     * both actions are empty.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The menu item id carries the playlist index (see onCreateTrackMenu), and the group id
     * selects the action. An id of -1 or an unknown group goes to super. Group numbers must match
     * the menu.add calls: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share. Groups
     * 11 to 19 are not added by onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int fileIndex = item.getItemId();
        if (fileIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Track info
            case 6:
                if (playlist != null)
                {
                    // getItem may return null for an index that is no longer valid, for example
                    // after the playlist was replaced while the menu was open. Nothing happens
                    // then.
                    AudioItem audioItem = playlist.getItem(fileIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The dialog-preparing code starts the metadata retrieval
                        pendingTrack = audioItem;
                        // Android calls onPrepareDialog on every showDialog, including when the
                        // dialog object was made before, so each selection starts a new lookup for
                        // pendingTrack.
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // When the app may already write system settings, the write-settings screen is
                    // skipped and only the storage permission is checked next. The same split
                    // repeats for notification and alarm below.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, fileIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, fileIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, fileIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION,
                                fileIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, fileIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, fileIndex);
                    }
                }
                break;
            // Share
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(fileIndex);
                        if (shareItem != null)
                        {
                            // Reuses the text built for the row. The fallback below uses the app
                            // name, looked up through the resource id kept in themeColor.
                            String shareText = getListeningToText(shareItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null)
                    {
                        // Sends a plain-text ACTION_SEND, so the user chooses the target app.
                        startActivity(shareIntent);
                    }
                }
                break;
            // Play from the cache, downloading first if needed
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(fileIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each call gets a new request code. PendingIntent matching ignores
                        // extras, so reusing one code with flags 0 could return an older
                        // PendingIntent that still carries a previous track index.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playItent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                null, this, AudioService.class);
                        playItent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", fileIndex);
                        // Player type 3 is the value every call on this screen sets, both in
                        // intent extras and on audioService.playerType.
                        playItent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                        {
                            playItent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        playItent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio157343_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playItent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent, with its own
                        // request code, so the player can reload this playlist from
                        // "Radio157343_playlist.json" without this screen.
                        Intent loadIntent = Radio157343_PlaylistManager.createLoadIntent(this,
                                "Radio157343_playlist.json");
                        playItent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playItent, 0);
                        // getService with flags 0 and no FLAG_NO_CREATE does not normally return
                        // null. The toast branch only runs if it does.
                        if (playIntent != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay. The track
                            // URL is also the key used for cache lookups elsewhere
                            // (hasItem(track.uri)).
                            if (audioCacheService != null)
                            {
                                String filename = audioItem.uri;
                                boolean resume = false;
                                boolean autoplay = true;
                                audioCacheService.startDownload(filename, resume, autoplay, playIntent);
                            }
                            else
                            {
                                Intent dlintent = new Intent(
                                        "net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dlintent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                        audioItem.uri);
                                dlintent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                dlintent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(dlintent);
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        // Logged only after the request went out. The early return in the null
                        // branch skips it.
                        Analytics.logEvent("Radio", "Play", "Radio157343");
                    }
                }
                break;
            // Download
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(fileIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // With a bound service the URL is queued directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts the service to do the same.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            final Intent dlintent = new Intent(
                                    "net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            dlintent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);
                            dlintent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                            startService(dlintent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service, and there is no intent fallback here as
                // there is for download and delete.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(fileIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play
            case 14:
            // Both menu groups play the row's track through playTrack, which also sends the
            // service this playlist.
            case 15:
                playTrack(fileIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio157343");
                break;
            // Pause
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause only acts on the row that is current in the playlist the service is
                    // playing. Other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(fileIndex))
                    {
                        // The player type and the autoplay flag are set on the service before the
                        // pause intent, matching what the play paths set.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intentAudio = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intentAudio);
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(fileIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intentAudio = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intentAudio);
                    }
                }
                break;
            case 18:
                // Stops playback when the row is the current one. In both branches the track's cache
                // progress is reset to 0. The list is redrawn only when something
                // changed; without a bound cache service and for a non-current row, nothing
                // happens.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(fileIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(fileIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(fileIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        // The adapter is redrawn so the rows pick up the reset progress and the
                        // stopped state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached file
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(fileIndex);
                    if (audioItem != null)
                    {
                        // A bound service deletes the cache entry directly. Otherwise a DELETE
                        // intent carries the URL to the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            final Intent dlintent = new Intent(
                                    "net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            dlintent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                    audioItem.uri);
                            startService(dlintent);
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
     * Asks the playlist manager to load the saved playlist file, passing the allowed age in
     * milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which then starts expandPlaylist, or as ERROR with ERROR_LOADING.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Start the load
        Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.action.LOAD",
                null, this, Radio157343_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio157343_playlist.json");
        loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Builds the target playlist and publishes it through the manager's static setCurrentPlaylist
     * before the EXPAND intent goes out; the intent itself carries only resource ids and the file
     * name. The folder and the id (the class name) are the same as in onCreate's
     * non-expandable path. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the refresh indicator.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio157343_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio157343/radio_playlist_444400_278432_157343";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        Radio157343_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio157343_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio157343_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio157343_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio157343_track_types);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio157343_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Make sure the user knows we're working
        updateRefreshProgress();
    }

    /**
     * Shows the spinner in the refresh item when the menu exists. Otherwise it sets
     * startProgressOnReady so onCreateOptionsMenu shows the spinner later.
     */
    private void updateRefreshProgress()
    {
        if (refreshItem != null)
        {
            // The action view replaces the refresh icon until stopRefreshProgress clears it with
            // null.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
        }
        else
        {
            startProgressOnReady = true;
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself goes through the manager's
     * static setter, which must be called before the service runs.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.action.SAVE",
                null, this, Radio157343_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio157343_playlist.json");
        Radio157343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Writes to getPreferences, the screen's own preferences file, which is separate from
     * getPlaybackPrefs. The list position is written only when the layout manager exists, and
     * player state and current track only when a playlist exists.
     */
    private void savePlaybackState()
    {
        // Save the list position, player state and current track in the preferences.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when the list is empty or one row is
            // taller than the screen. Position 0 is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before
                    // refreshPlaylistView reads "listIndex" back.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True while the track info dialog should be filled and shown. Its OK button and cancel clear
     * it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     * showTrackInfo drops it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because lookup callbacks may read it from another thread. It is saved and restored
     * under "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * Result end of a lookup. It clears the pending state right away, then posts the UI work to
     * the handler, which was made on the main thread, so callers on a task thread can use it. The
     * posted code swaps the progress dialog for the info dialog, and onPrepareDialog fills that
     * dialog from the trackInfo fields set here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTrack = null;
        trackInfoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    // Compared by identity with StreamInfo.emptyStreamInfo(), the value passed when
                    // no stream lookup ran.
                    if (info != null && info != StreamInfo.emptyStreamInfo())
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item title "Station" and song title "News" give "Station",
                            // a blank line, then "News".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        trackInfoShoutcast = getString((info.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) +
                                nl +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) +
                                nl +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) +
                                nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top. onSaveInstanceState overwrites this with the
                    // live scroll offset while the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info fields hold what the info dialog shows. They are kept outside the dialog so
     * onPrepareDialog can refill it after the activity is recreated, using the values restored in
     * onCreate.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved as the "GettingTrackInfo" parcel, and
     * finding it on restore marks the lookup as pending again.
     */
    AudioItem pendingTrack;
    /**
     * Applies the shuffle mode to the screen's playlist and to the service's playlist, which may
     * be the same object, then stores its name under PLAYLIST_MODE. A toast appears only for a
     * non-empty message, so the options menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svp = null;
        if (audioService != null)
        {
            svp = audioService.getPlaylist();
        }
        if (svp != null)
        {
            svp.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getPlaybackPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is set through its setRepeatMode
     * method and not through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getPlaybackPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Ids for the managed dialogs. The progress dialog is removed after each lookup, so its id is
     * created again each time it is shown.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Activity calls this once per id until removeDialog drops the dialog. The progress dialog
     * cancels the running lookup when the user backs out. The info dialog keeps its inflated view
     * in trackInfoDialogView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface
                        .OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // After a result, showTrackInfo has already set the task to null, so a
                        // late cancel does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                };
                pd.setOnCancelListener(listener);
                dialog = pd;
                break;
            }
            case DIALOG_ID_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent. The view lives as long as the managed dialog, and it
                // is replaced only when that dialog is created again.
                trackInfoDialogView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // refilling the dialog and the saved state no longer records it as
                                // open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    private View trackInfoDialogView;
    /**
     * For the info dialog, each of the five sections shows its heading, divider and text only when
     * its field is non-empty, and is GONE otherwise. For the progress dialog it picks and starts
     * one of three lookups for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO)
        {
            // Without the flag the dialog keeps whatever it showed last, since no field is
            // written.
            if (showingTrackInfo && trackInfoDialogView != null)
            {
                {
                    TextView titleText = (TextView) trackInfoDialogView.findViewById(R.id
                            .title_text);
                    if (titleText != null)
                    {
                        String title;
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                }
                {
                    View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoDialogView.findViewById(R.id
                            .artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View scHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    TextView scText =
                            (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (scHeading != null)
                        {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null)
                        {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scHeading != null)
                        {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null)
                        {
                            scText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View descriptionHeading = trackInfoDialogView.findViewById(R.id
                            .description_heading);
                    View descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoDialogView.findViewById(R.id
                            .description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoDialogView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the pending layout pass
                                // has measured the new description. Scrolling earlier could be
                                // clamped against content that has no height yet.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // trackInfoScrollY is 0 for a new result and holds the
                                        // saved offset after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            // There are three kinds of lookup. Live streams fetch stream info from the URL, assets
            // are read through a file descriptor, and everything else goes to MetadataTask with
            // the URL. A stream reports back through showTrackInfo, the other two through
            // Radio157343TrackInfoListener.
            final AudioItem trackToInspect = pendingTrack;
            if (trackToInspect != null)
            {
                if (trackToInspect.type.isLiveStream())
                {
                    // A live stream is fetched only when its URL differs from lastTrackInfoHtml.
                    // Otherwise the empty stream info shows just the title and description,
                    // without network access.
                    if (isNewTrackInfoHtml(trackToInspect.uri))
                    {
                        pendingTrack = trackToInspect;
                        StreamInfoTask.ItemListener callback = new Radio157343StreamInfoListener(this, trackToInspect);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Stored before execute so the progress dialog's cancel can reach the task
                        // right away.
                        trackInfoTask = task;
                        task.execute(trackToInspect.uri);
                    }
                    else
                    {
                        showTrackInfo(trackToInspect, StreamInfo.emptyStreamInfo());
                    }
                }
                else
                {
                    pendingTrack = trackToInspect;
                    TrackInfoCallback callback = new Radio157343TrackInfoListener(this, trackToInspect);
                    if (trackToInspect.isAsset())
                    {
                        AssetInfoTask ait = new AssetInfoTask(callback);
                        trackInfoTask = ait;
                        try
                        {
                            // Get track from asset folder
                            String assetPath = trackToInspect.uri;
                            // playlist.folder names the asset folder; null or empty means the
                            // asset root. For example, folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : "Radio157343/radio_playlist_444400_278432_157343";
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                // Prepend the folder path, followed by a slash.
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing. That failure goes to the
                            // catch block below.
                            ait.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // On failure the pending state is cleared and showTrackInfo gets null
                            // info, so the dialog still opens with the title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                final AudioItem nullAudioItem = trackToInspect;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        showTrackInfo(nullAudioItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        MetadataTask mst = new MetadataTask(callback);
                        trackInfoTask = mst;
                        mst.execute(trackToInspect.uri);
                    }
                }
            }
            else
            {
                // Remove the progress dialog, if it's still there
                if (handler != null)
                {
                    // Reached when the progress dialog is prepared with no pending track, for
                    // example when it is restored after recreation without a "GettingTrackInfo"
                    // entry. The dialog is removed on the next loop.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private void showToast(String toastMsg)
    {
        if (toastMsg != null && toastMsg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned
     * without asking the system.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * No TelephonyManager counts as having service. Otherwise only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasCellularService()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context
                .TELEPHONY_SERVICE);
        boolean result = (manager == null) || (
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * The value -1 means the color comes from the toolbar theme's primary color. If that theme
     * attribute does not resolve to a theme, controlColor keeps its earlier value. The result
     * tints the play, pause and stop icons and colors the title and time text. Missing views are
     * skipped.
     */
    private void applyControlColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }
        controlAccentColor = controlColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps the icon's shape from its alpha and replaces every drawn pixel with the
            // control color.
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * These flags decide which entries onCreateTrackMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Replaced in each onStart by the player type read from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Shows pause only when playback is reported and the service is playing this screen's
     * playlist, and shows play otherwise. Exactly one of the two is visible. The buttons are
     * looked up on first use.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) (findViewById(R.id.play));
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggled by the blinker on each tick to flash the time while paused. stopBlinking forces the
     * time visible again.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * trackTitleView is null, which happens after onStop or playTrack. A position of -1 shows
     * "0:00". While playing, the progress updater is removed and posted again, so repeated calls
     * leave a single pending tick.
     */
    private void refreshNowPlaying()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeString;
                    if (seekPosition != -1)
                    {
                        timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    }
                    else
                    {
                        timeString = "0:00";
                        setTimeText(timeString);
                    }
                    boolean slowClock = audioService.isPlaying();
                    if (slowClock)
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    String timeString = "0:00";
                    setTimeText(timeString);
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The time view is looked up on first use and cached until onStop, which keeps it because only
     * the title and seek bar are dropped there.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) (findViewById(R.id.time_current));
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00", looking up the seek bar if onStop dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) (findViewById(R.id.seekbar));
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Needs timeCurrentView. The time is made visible because the blinker may have stopped while
     * it was hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once a second while the service is playing, reposting itself on the seek bar when there
     * is one and on the time view otherwise. It stops posting once playback stops. ProgressBar
     * clamps setProgress(-1) to 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    boolean slowClock = audioService.isPlaying();
                    if (slowClock)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    boolean slowClock = audioService.isPlaying();
                    if (slowClock)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Ignores every broadcast while the service is playing another playlist. STATE_CHANGED updates
     * the buttons, the title, the progress and the blinking, then redraws the list so the rows
     * show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState, so the
                // service must send an exact enum name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is blanked on stop unless it already shows the no_track text,
                    // which then stays.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Pausing keeps the position shown but makes the time blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String audioTitle = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped
                // blanks the title, unless the title already reads no_track.
                if (audioTitle == null || audioTitle.length() == 0)
                {
                    audioTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService
                        .PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        audioTitle = "";
                    }
                }
                setTrackTitle(audioTitle);
            }
            else if (!"net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Codes 1 to 3 serve both as context actions and as permission request codes, and
     * onRequestPermissionsResult maps them to ringtone types. Code 50 marks the return from the
     * write-settings screen.
     */
    static final int REQUEST_CODE_SET_RINGTONE = 1;
    static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    static final int REQUEST_CODE_SET_ALARM = 3;
    static final int REQUEST_CODE_MODIFY_SETTINGS = 50;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * LOADED and EXPANDED both adopt the manager's static current playlist, reset repeat to OFF,
     * keep the shuffle mode, pass the list to replacePlaylist and the adapter, and give it to the
     * service when the service had no playlist or the same one. Only LOADED saves the file here,
     * since the expand request already asks the manager to save after expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                boolean restartPlaylist = false;
                if (audioService != null)
                {
                    Playlist svp = audioService.getPlaylist();
                    if ((svp == null) || svp.isSamePlaylist(playlist))
                    {
                        restartPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the shuffle mode comes from the old
                // playlist, or from the service's playlist when there is no old one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio157343_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving passes the adopted playlist back through the manager's static setter
                    // before the SAVE intent.
                    savePlaylistFile();
                    // Start playing, if we were playing the old playlist
                    if (restartPlaylist)
                    {
                        // restartPlaylist is true only when audioService was non-null above, so
                        // this call cannot see a null service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Without a saved file the resource arrays are expanded again, and the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean restartPlaylist = false;
                if (audioService != null)
                {
                    Playlist svp = audioService.getPlaylist();
                    if ((svp == null) || svp.isSamePlaylist(playlist))
                    {
                        restartPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio157343_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylist(playlist);
                    refreshPlaylistView();
                    // Start playing, if we were playing the old playlist
                    if (restartPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays
                // after an expand answer.
                stopRefreshProgress();
            }
            else if ("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws when the STATUS extra names no PlaylistStatus.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus)
                    {
                        // Load and save errors change nothing on screen. Only an expand error
                        // stops the spinner.
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Clears the spinner view and also any deferred request, so a menu created later does not show
     * it again.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressOnReady = false;
    }
    /**
     * Checks in the background that cache entries match the files on storage and the player's
     * state. The activity field must be set before execute. It returns a Boolean that tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object>
    {
        Radio157343 activity;
        @Override
        protected Object doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // Holds when the service's playlist is this playlist. Otherwise the current
                    // item is AudioItem.empty and no track counts as current.
                    boolean trackIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = trackIsPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String filename = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A pinned entry whose file is missing, or whose storage is
                                // unavailable, loses its pin.
                                if (cacheItem.pinned)
                                {
                                    // Validate if the cache file exists
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Validate if the cache file exists
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are requeued only when downloading is allowed,
                                // and only for downloadable tracks that are not live streams.
                                if (downloadingAllowed && (cacheState == CacheItem.CacheState
                                        .QUEUED))
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!trackIsPlaying || !isCurrent))
                                {
                                    activity.audioCacheService.setState(filename,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (trackIsPlaying && isCurrent)
                            {
                                // Update the cache item of the current track
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // When the service is neither playing nor paused, the
                                        // entry keeps its state and no change is recorded for this
                                        // track.
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(filename, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the pinned and downloaded files are checked. The
                    // play-state fixes above are skipped.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String filename = track.uri;
                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.pinned)
                                {
                                    // Validate if the cache file exists
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(filename, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    // Validate if the cache file exists
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onCancelled()
        {
        }
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the list, because onStop can cancel it while the
            // activity is going away.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Set when a bind starts, so onStart does not bind a second time before onServiceConnected.
     * onStop resets it together with serviceBound.
     */
    private boolean bindingStarted = false;
    private boolean serviceBound = false;
    /**
     * Creates the adapter on first use and swaps the playlist into it after that, then scrolls
     * back to the saved "listIndex". With a bound service, an explicit AutoPlayTrack wins over
     * pendingAutoPlay. Either one plays only when the service is stopped, or paused on another
     * playlist. Without a service, both wait for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Radio157343.this, Radio157343.this,
                    this, playlist,
                    R.layout.audio_list_row_radio157343));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll back to where we were
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean trackCurrentlyPlaying = false;
                    Playlist svp = audioService.getPlaylist();
                    trackCurrentlyPlaying = playlist.isSamePlaylist(svp);

                    boolean playNow = false;
                    if (audioService.isStopped())
                    {
                        playNow = true;
                    }
                    else if (audioService.isPaused())
                    {
                        if (!trackCurrentlyPlaying)
                        {
                            playNow = true;
                        }
                    }
                    if (playNow)
                    {
                        // Start playing the specified song
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is used up even when it was not played, so it cannot
                    // fire later.
                    autoPlayTrack = -1;
                }
                else if (pendingAutoPlay)
                {
                    boolean trackCurrentlyPlaying = false;
                    Playlist svp = audioService.getPlaylist();
                    trackCurrentlyPlaying = playlist.isSamePlaylist(svp);
                    boolean playNow = false;
                    if (audioService.isStopped())
                    {
                        playNow = true;
                    }
                    else if (audioService.isPaused())
                    {
                        if (!trackCurrentlyPlaying)
                        {
                            playNow = true;
                        }
                    }
                    if (playNow)
                    {
                        // Start playing the first song
                        playTrack(0);
                    }
                }
                // Cleared whenever a service is bound, so a fresh launch starts track 0 at most
                // once.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The binder's serviceReference yields the service instance. Playlist and autoplay handling
     * below check it for null before use.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }
            // An empty service gets this screen's playlist. A service already holding the same
            // playlist keeps it, and the screen and the adapter adopt the service's object so
            // indices and playback state agree.
            if (playlist != null && audioService != null)
            {
                Playlist svp = audioService.getPlaylist();
                if (svp == null || svp.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    boolean sameType = playlist.isSamePlaylist(svp);
                    if (sameType)
                    {
                        playlist = svp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adp = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adp != null)
                        {
                            adp.setPlaylist(svp);
                        }
                    }
                }
                // As in refreshPlaylistView, a pending autoplay here starts only when the service is
                // stopped, or paused on another playlist.
                boolean playNow = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (playNow)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                {
                    if (pendingAutoPlay)
                    {
                        if (playNow)
                        {
                            playTrack(0);
                        }
                        pendingAutoPlay = false;
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the service merges "audio_cache.dat" and then switches to this screen's own
     * "Radio157343_cache.dat". The merge is requested first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get service instance
            audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference.get());
            cacheBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.switchCache("Radio157343_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private TrackInfoLoader playlistLoader;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is used up by
     * refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoScrollHolder;

    /**
     * Builds the controls and the list, restores the track info and menu state, reads the launch
     * extras, then starts the playlist. When the manager is idle, an expandable playlist is loaded
     * from its file and any other playlist is built from the resources at once. When the manager
     * is busy, its broadcasts deliver the result after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio157343_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from radio_controls instead of taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            // A failed inflate leaves the stub hidden instead of an empty control bar.
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the RecyclerView itself, so layout passes are cheaper.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                // A lookup that was running counts as pending, which makes the load below pass a
                // maximum age of 0.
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The autoplay track is read only on a fresh launch. A recreated screen does not
            // replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        pendingAutoPlay = savedInstanceState == null && !fromNotification;
        // isLoading lets a recreated screen avoid starting a second load while the manager's
        // earlier request is still running.
        if (!Radio157343_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio157343_track_types,
                    R.array.Radio157343_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours. When the info dialog is shown or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio157343/radio_playlist_444400_278432_157343";
                // Non-expandable playlists are built directly from the four resource arrays, with
                // the same folder and id as expandPlaylist.
                Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Radio157343_track_files,
                        R.array.Radio157343_track_titles,
                        R.array.Radio157343_track_descriptions,
                        R.array.Radio157343_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Recomputed only on a fresh launch. A recreated screen has these flags from the
                // saved state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio157343_track_types, R.array.Radio157343_track_files);
            }
            if (Radio157343_PlaylistManager.isExpanding(this))
            {
                updateRefreshProgress();
            }
        }
        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColor take the toolbar theme's primary color.
        applyControlColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the player type, binds the player and cache services unless they are bound or binding,
     * and registers the three local receivers. Each receiver is created only while its field is
     * null, so a second onStart without onStop does not register it twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted)
        {
            bindingStarted = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshNowPlaying();
    }

    /**
     * Runs only when the screen comes back after onStop. For an expandable playlist, an EXPANDED
     * status asks for the expand again, and a SAVED status reloads the file with the 24 hour age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio157343_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list position is stored before any stop or recreate.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the progress ticks.
     * Dropping the cached title and seek bar views makes the next refreshNowPlaying set the title
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio157343_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled so its callback does not open a dialog on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate under the same name. The scroll offset is
     * taken from the live ScrollView only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoDialogView != null)
        {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no background color, so only the text and icon colors change. applyControlColor is
     * called either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarSecondaryColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSecondaryColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and the current index, or 0 without a playlist. Pause
     * and stop send only an action. Prev and next use the service when it plays this playlist, and
     * otherwise just move the screen's selection without playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    int playerType;
                    playerType = 3;
                    audioService.playerType = playerType;
                    Intent i = new Intent(
                            audioService.getPlayAction(), null, Radio157343.this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
                            trackIndex);
                    i.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE",
                            playerType);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157343");
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(
                            audioService.getPauseAction(), null, Radio157343.this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, Radio157343.this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(
                            audioService.getPreviousAction(), null, Radio157343.this,
                            audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(
                            audioService.getNextAction(), null, Radio157343.this,
                            audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist
                // the mode counts as OFF, so the first press sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R
                                .string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
                break;
        }
    }
    /**
     * Each tick flips the time view between visible and invisible. startBlinking and stopBlinking
     * start and stop the ticks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them. Many
     * UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean is = false;
        if (audioService != null && playlist != null)
        {
            is = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return is;
    }
    /**
     * Used when a reloaded or expanded playlist replaces the old one. If the service's playlist
     * is not this screen's own object and isSamePlaylist says it is a different playlist, the
     * method returns without touching the service. Otherwise the service's current track is carried into the new
     * playlist. The old index is kept only if it still points at the playing item; failing that,
     * the item is searched for by equality, then by URL. A service without a playlist simply
     * receives pl.
     */
    private void replacePlaylist(Playlist pl)
    {
        if (audioService != null && pl != null)
        {
            Playlist svp = audioService.getPlaylist();
            if (svp != null)
            {
                Playlist.prepare();
                if (svp != playlist)
                {
                    if (!svp.isSamePlaylist(pl))
                    {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int trackIndex = svp.getCurrentIndex();
                    // Example: the service's index is 4, but item 4 is no longer the playing item
                    // X. X is found at 6 in the new list through indexOf, or through its URL when
                    // equality fails, and 6 is used. A result of -1 is not valid, so pl keeps its
                    // own index.
                    if (trackIndex == -1 || !AudioItem.areSame(svp.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            trackIndex = pl.indexOf(current);
                            if (trackIndex == -1)
                            {
                                trackIndex = pl.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(trackIndex))
                    {
                        pl.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the row markers
                // keep showing the state of playback that is running.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }
    /**
     * The item is taken from the adapter, so the adapter must already hold this playlist. Without
     * a bound service the play intent is also used to bind, and onServiceConnected refreshes the
     * display later.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Setting the view to null lets refreshNowPlaying write the new track's title.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindingStarted = true;
                bindService(i, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlaying();
        }
    }
    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared with no_track later.
     */
    private void setTrackTitle(String audioTitle)
    {
        statusText = audioTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) (findViewById(R.id.track_title));
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(audioTitle);
        }
    }
    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio157343");
    }
    /**
     * Each entry uses the row's index as its item id and the action number as its group, which
     * onContextItemSelected decodes. The ringtone entry also needs phone service. A null item
     * keeps the generic header title and gets no track info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemPosition)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(itemPosition))
            {
                AudioItem item = playlist.getItem(itemPosition);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            itemPosition,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled)
                {
                    if (hasCellularService())
                    {
                        menu.add(1,
                                itemPosition, 0, R.string
                                        .audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled)
                {
                    menu.add(2,
                            itemPosition, 0, R.string
                                    .audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled)
                {
                    menu.add(3,
                            itemPosition, 0, R.string
                                    .audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4,
                            itemPosition,
                            0,
                            R.string
                                    .audio_context_menu_share);
                }
            }
        }
    }
    /**
     * The share item is forced into the action bar when shareActionVisible is set and removed when
     * it is not. The refresh item is kept only while needRefresh holds, and a deferred spinner is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                updateRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Repeat items need a playlist, and without one they fall through to super. The shuffle items
     * change the mode but leave handled false, so super sees them too. Refresh saves the list
     * position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        switch (menuItem.getItemId())
        {
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, Radio157343.this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio157343");
                break;
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(Radio157343.this, R.string
                        .no_current_track, Toast
                        .LENGTH_LONG);
                toast.show();
                break;
            }
            // The service's now-playing text and shareable URL come first. Then the playlist's
            // current item is used, and finally the app name, which is looked up through the
            // resource id kept in themeColor.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string
                                .listening_to, audioTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = getListeningToText(item);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo
                            .getAppName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                handled = true;
            }
        }
        return handled;
    }
    /**
     * Read in onCreateOptionsMenu, so the share item is shown or removed each time the menu is
     * created.
     */
    private boolean shareActionVisible = true;
}
