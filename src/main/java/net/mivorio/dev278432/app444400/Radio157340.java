/*
 * Shows a radio playlist as a scrolling list and drives playback through a bound AudioService,
 * with a bound AudioCacheService for downloads and a playlist manager service that loads, expands
 * and saves the playlist as a JSON file. onCreate either builds the playlist directly from
 * resource arrays or asks the manager to load it. onStart binds both services and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. Clicks and
 * context-menu picks become intents started on the services, while broadcasts from the audio
 * service update the title, time, seek bar and play/pause buttons. Ringtone, notification and
 * alarm requests pass through a write-settings check and a storage permission check, and wait in
 * pendingType and pendingPosition until they finish or are dropped.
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
 * Displays a list of tracks in a playlist, with play/pause, shuffle, and repeat controls
 */
public class Radio157340 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate looks up the app name's resource id.
     */
    int appIcon = -1;
    /**
     * The playlist shown in the list and acted on by the controls. It is null until onCreate
     * builds it or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it.
     * onServiceConnected may swap it for the service's own instance when both are the same
     * playlist, so the two then share one object.
     */
    private Playlist playlist;

    /**
     * Ringtone request kept across permission dialogs: 1 is ringtone, 2 notification, 3 alarm, and
     * -1 means nothing is pending. The value also serves as the permission request code, so
     * onRequestPermissionsResult can map the code back to a sound type.
     */
    private int pendingType = -1;
    /**
     * Track index of the pending ringtone request, or -1. Every path that drops or finishes the
     * request resets both pending fields together.
     */
    private int pendingPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM value here only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Lowercases the activity type and appends "_event", so the result is "radio_event".
     */
    private static String buildEventName() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_" + "event";
    }

    /**
     * One Toast reused by showToast, so quick shuffle or repeat toggles update the text of a
     * single toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Color that applyThemeColor puts on the play, pause and stop buttons and on the title and
     * time texts. It is replaced when the caller gives a color or the toolbar theme yields one;
     * otherwise the earlier value stays.
     */
    private int accentColor = -536870913;
    /**
     * Set by applyThemeColor to the toolbar theme's accent color, or to accentColor when no
     * toolbar theme resolves.
     */
    private int tintColor = -536870913;
    /**
     * Last swatch from onToolbarSwatchReady other than -1, used as the background of the music
     * controls.
     */
    private int swatchColor;

    /**
     * A toolbarColor of -1 means the caller has no color. Example: with -1 and a toolbar_theme
     * attribute set, the primary color of the themed context becomes accentColor; with -1 and no
     * such attribute, accentColor keeps its previous value. Any other value is used as it is.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // No color given, so take the accent color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = toolbarColor;
            }
        } else {
            // Specified by the caller, so go with that
            accentColor = toolbarColor;
        }

        // Now update button colors and any text color to match it
        tintColor = accentColor;
        // tintColor starts equal to accentColor and is replaced by the theme's accent only when
        // toolbar_theme resolves to a non-zero resource.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }


        // Each view is looked up again on every call and skipped when absent, so the method works
        // even when the controls stub did not inflate or the layout lacks one of the views.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    // Playlist support

    private String formatTrackText(AudioItem item) {
        // Starts empty, so a null item, or an item with neither title nor uri, leaves an empty
        // argument for the listening_to format.
        String titleText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Builds a parenthesised suffix from the parts that are present, joined by commas.
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) itemTitle += ", " + album;
                        if (hasYear) itemTitle += ", " + year;
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) itemTitle += ", " + year;
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // For shareable items the uri is appended after a space, giving for example "Song
                // (A, 1999) " followed by the uri.
                if (item.isShareable()) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }
                titleText = itemTitle;
            } else {
                // Track URL will be used instead of title, if no title is displayed.
                itemTitle = item.uri;
                // Without a title the uri takes its place, and in that case it is not appended a
                // second time.
                if (itemTitle != null && itemTitle.length() > 0) {
                    titleText = item.uri;
                }
            }
        }
        // The assembled text is passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, titleText);
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm. The request is stored first so the
     * dialog listeners and onRequestPermissionsResult can finish or clear it. If
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the pending fields
     * are cleared.
     */
    private void setToneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        // Storage permission is required for ringtone APIs, so get permission
        // before selecting a ringtone
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the permission is requested only on OK. The stored type is passed as the request
            // code so cases 1 to 3 in onRequestPermissionsResult can pick the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio157340.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            // Cancel and any other button drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without pressing a button drops the request too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No rationale needed, so the permission is requested directly; the answer arrives
                // in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type other than 1, 2 or 3 sets nothing, but the pending fields are still cleared.
            switch (type) {
                case 1: setSoundForPosition(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: setSoundForPosition(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: setSoundForPosition(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same "Radio" string is used as the event category in each Analytics.logEvent call in
        // this class.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio157340_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub that onCreate later fills with radio_controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other position is played and logged as a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio157340");
    }

    /**
     * Each item added here uses the action's group id and puts the track position in the item id,
     * which onContextItemSelected reads back with getItemId. Without a valid position no items are
     * added at all. An item that is null gets only a generic header and no track info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String fileTitle = item.title;
                menu.setHeaderTitle(fileTitle);
                menu.add(ITEM_ID_TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when enabled and the device reports telephony,
            // matching the check setSoundForPosition repeats for ringtones.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ITEM_ID_RINGTONE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ITEM_ID_NOTIFICATION_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ITEM_ID_ALARM_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(ITEM_ID_SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One listener serves both buttons and switches on the button pressed; the cancel listener
     * covers dismissal by back key or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * type is a RingtoneManager constant. The checks run in order: external storage mounted,
     * playlist present, item found at position, item not a live stream, telephony present when
     * setting a ringtone. Each failure shows a long toast and stops. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setSoundForPosition(int position, int type) {
        final int ERROR_DURATION = Toast.LENGTH_LONG;

        // Double-check that external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null and falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Disable ringtone for live streams
                    if (audioItem.type.isLiveStream()) {
                        int duration = ERROR_DURATION;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), duration).show();
                        return;
                    }

                    // Disable ringtone change on devices without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int duration = ERROR_DURATION;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                duration).show();
                        return;
                    }

                    // The service works from the item, the folder and the type sent as extras; its
                    // result comes back as a RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    int duration = ERROR_DURATION;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                duration).show();
                }
            } else {
                int duration = ERROR_DURATION;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            // Nope, just inform the user
            int duration = ERROR_DURATION;
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * Runs when the user returns from the system write-settings screen opened by
     * requestWriteSettingsThen. resultCode is not consulted; canWriteSettings is checked again
     * instead. If writing is now allowed and a request is stored, the flow continues with the
     * storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setToneWithPermission(pendingType, pendingPosition);
                }
            } else {
                // We're outa here until the user gives us permission
                pendingType = -1;
                pendingPosition = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist. Pause and stop send the matching action to the
        // service. All three do nothing until the service is bound.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is written to the service and sent as an extra
                    // here, as in every place this class starts playback.
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157340");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go through the service.
                // Otherwise only the list's current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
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
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode.
                switch (mode) {
                    case OFF :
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onCreateTrackMenu, and the group id picks the
        // action. Each handled group returns true even when nothing happens, for example with no
        // playlist or a disabled flag. Other groups, and items whose id is ITEM_ID_NULL, go to the
        // superclass.
        int id = item.getItemId();
        if (id != ITEM_ID_NULL) {
            int group = item.getGroupId();
            switch (group) {
                case ITEM_ID_TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before the dialog is shown because
                            // onPrepareDialog reads pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_ASSET_PROGRESS);
                        }
                    }
                }
                return true;

                case ITEM_ID_RINGTONE_GROUP: {
                    if (ringtoneEnabled) {
                        // Writing system settings must be allowed first. Without it,
                        // requestWriteSettingsThen stores the request, and onActivityResult
                        // resumes it by calling setToneWithPermission.
                        if (canWriteSettings()) {
                            setToneWithPermission(1, id);
                        } else {
                            requestWriteSettingsThen(1, id);
                        }
                    }
                }
                return true;

                case ITEM_ID_NOTIFICATION_SOUND_GROUP: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(2, id);
                        } else {
                            requestWriteSettingsThen(2, id);
                        }
                    }
                }
                return true;

                case ITEM_ID_ALARM_SOUND_GROUP: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(3, id);
                        } else {
                            requestWriteSettingsThen(3, id);
                        }
                    }
                }
                return true;

                case ITEM_ID_SHARE_GROUP: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = formatTrackText(audioItem);
                                // If the formatted text comes out empty, the share text falls back
                                // to listening_to with the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appIcon));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        duration).show();
                            }
                        } else {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_no_playlist, duration).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                return true;

                case ITEM_ID_CACHE_PLAY_GROUP: {
                    // Allow caching only for URI assets for now
                    if (playlist != null) {
                        // Only downloadable items that are not live streams are cached. For others
                        // the menu pick does nothing and still returns true.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep this PendingIntent and
                            // the nested load PendingIntent distinct from each other and from
                            // earlier ones. With flags 0, a matching PendingIntent would otherwise
                            // be reused with its old extras.
                            int intentId = IdGenerator.next();
                            Playlist selectedPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // Intent for AudioService, used as the pending intent that
                            // autoplays the track once the cache is ready
                            Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
                            if (selectedPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID",
                                        selectedPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio157340_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", trackTitle);
                            }

                            // A nested PendingIntent lets the receiver reload
                            // Radio157340_playlist.json through the playlist manager before
                            // playing.
                            Intent loadIntent = Radio157340_PlaylistManager.createLoadIntent(this,
                                    "Radio157340_playlist.json");
                            playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Request download of this URI and use the PendingIntent to
                            // autoplay from AudioService when ready.
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY set to true starts the cache service and
                                // carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // No cacheService variable, get the service to start it
                                    Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio157340");
                                return true;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    duration).show();
                            return true;
                        }
                    }
                }
                return true;

                case ITEM_ID_CACHE_QUEUE_GROUP: {
                    // Allow caching only for URI assets for now
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the download without autoplay. When the cache service is not
                            // bound, a DOWNLOAD intent with AUTOPLAY false does the same through
                            // startService.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                // No cacheService variable, get the service to start it
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;

                case ITEM_ID_CACHE_PRIORITIZE_GROUP: {
                    // Cancelling needs the bound cache service; this group has no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;

                // Both groups play the selected track and log it.
                case ITEM_ID_QUEUED_GROUP:
                case ITEM_ID_SELECTED_GROUP: {
                    playTrack(id);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio157340");
                }
                return true;

                case ITEM_ID_PAUSE_GROUP: {
                    // Acts only when the service holds this playlist and the chosen track is its
                    // current one. Autoplay is turned off before the pause action is sent.
                    if (audioService != null && playlist != null) {
                        boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (playlistIsSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

                case ITEM_ID_STOP_GROUP: {
                    // Same condition as pause: the service must hold this playlist and the chosen
                    // track must be current. Autoplay is switched off before the stop action is
                    // sent.
                    if (audioService != null && playlist != null) {
                        boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (playlistIsSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

                case ITEM_ID_PREFERRED_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        // For the current track, the player is released before the item's progress is
                        // reset to 0. For other tracks only the progress is reset, and only with a bound
                        // cache service. The list is redrawn only when one of these happened.
                        if (playlistIsSelected) {
                            handled = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(id), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                handled = true;
                                cacheService.updateProgress(playlist.getUri(id), 0);
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

                case ITEM_ID_CACHE_DELETE_GROUP: {
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                // No cacheService variable, get the service to start it
                                Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when shareVisible is set and removed otherwise.
        // Refresh is kept only when needRefreshAction is set; refreshItem is captured so a spin
        // requested before the menu existed can start now.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // A spin requested earlier, while refreshItem was still null, is started here.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Static and ignores the playlist, so playlists that arrive by broadcast have their repeat
     * mode set to OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Prefers the playlist's mode, then the service's, then SEQUENTIAL. Example: with no playlist
     * yet but a bound service in SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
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
     * Named preference file used by setShuffleMode and setRepeatMode. The list position goes
     * through getPreferences instead, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object, then stores the mode name for new playlists. A null or empty message shows no
     * toast, which the options menu relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist current = audioService != null ?
                audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = mode;
        }

        // This just sets the preference for new playlists
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_PLAYLIST_MODE, mode.name());
                // commit writes synchronously on the calling thread before the toast is shown.
                editor.commit();
            }
        }

        // Show a status message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's mode is changed through its setRepeatMode method, while the activity
     * playlist's field is assigned directly. The mode name is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // This just sets the preference for future
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a status message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created lazily with empty text and then reused, so each call only replaces its
     * text and shows it again.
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
     * The intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.action.SAVE",
                null, this, Radio157340_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio157340_playlist.json");
        Radio157340_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog and built in onCreateDialog.
     */
    private static final int DIALOG_ASSET_PROGRESS = 3;

    /**
     * An item id of -1 sends the menu pick straight to the superclass.
     */
    private static final int ITEM_ID_NULL = -1;

    /**
     * Group ids 1 to 3 have the same values as the sound types passed to setToneWithPermission.
     */
    private static final int ITEM_ID_RINGTONE_GROUP = 1;
    private static final int ITEM_ID_NOTIFICATION_SOUND_GROUP = 2;
    private static final int ITEM_ID_ALARM_SOUND_GROUP = 3;
    private static final int ITEM_ID_SHARE_GROUP = 4;

    private static final int ITEM_ID_TRACK_INFO_GROUP = 6;

    /**
     * Group ids handled in onContextItemSelected for caching, playback and cache deletion actions.
     */
    private static final int ITEM_ID_CACHE_PLAY_GROUP = 11;
    private static final int ITEM_ID_CACHE_QUEUE_GROUP = 12;
    private static final int ITEM_ID_CACHE_PRIORITIZE_GROUP = 13;
    private static final int ITEM_ID_QUEUED_GROUP = 14;
    private static final int ITEM_ID_SELECTED_GROUP = 15;
    private static final int ITEM_ID_PAUSE_GROUP = 16;
    private static final int ITEM_ID_STOP_GROUP = 17;
    private static final int ITEM_ID_PREFERRED_GROUP = 18;
    private static final int ITEM_ID_CACHE_DELETE_GROUP = 19;

    // Timing
    private static final long PROGRESS_UPDATE_INTERVAL_MILLISECS = 1000L;

    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, applied again in
     * onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when info arrives, on cancel, on failure and in onDestroy. It is saved in state so
     * onCreate can tell a lookup was under way.
     */
    AudioItem pendingItem;

    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    /**
     * Last stream url whose page was missing or had bad HTML. It is written by StreamInfoTask's
     * onError and read by isNewHtml; volatile makes the write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is up. onPrepareDialog fills the views only when it is set,
     * and onCreate uses it to ask for a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Set in onCreate from Playlist.isExpandable. It decides between loading through the manager
     * and building directly, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once a
     * bound service and a playlist both exist.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. When set it takes
     * priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null when the menu has not been created yet or has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spin is requested before refreshItem exists; onCreateOptionsMenu then starts the
     * spin.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;

    private View trackInfoView;
    /**
     * Null until cacheConnection connects. Every use checks it, and most actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private TrackInfoLoader trackInfoLoader;

    private boolean cacheBound;


    /**
     * On connect the service instance is taken from the ServiceBinder's reference. A merge of
     * audio_cache.dat is requested before the service switches to this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestMerge("audio_cache.dat");
            cacheService.switchCache("Radio157340_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and trackInfoLoader are cleared here; cacheService keeps its
            // reference.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Looked up lazily by resetProgress and set to null in onStop. progressRunnable and
     * POSITION_CHANGED broadcasts update it only when it is present.
     */
    private SeekBar seekBar;

    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBinding stops onStart from binding a second time while a bind is pending. onStop
     * resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    /**
     * On connect the UI is synced, blinking starts if playback is paused on this playlist, the
     * playlists of activity and service are reconciled, and any pending autoplay request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; its serviceReference yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update media controls
            syncPlayerUi();

            // Start blinking if we're paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service with no playlist, or an empty one, takes ours without autoplay. A service
            // that already holds the same playlist keeps it, and the activity and adapter adopt
            // the service's instance so both work on one object.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // We're the same, so adopt the service playlist
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // && binds tighter than ||, so mayPlay is true when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this playlist
                // gives false, so an autoplay request does not restart it.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    // Start playing this track
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are used up here even when mayPlay is false, so they
                    // never fire later.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Start playing the first track
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Local broadcasts only reach receivers inside this app process; the three receivers below are
     * registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags start false. While a flag is false, onCreateTrackMenu leaves out its item and
     * onContextItemSelected ignores its group.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;
    /**
     * shareMenuEnabled controls the per-track share entry; shareVisible controls the share item in
     * the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;

    // Cache sync

    private CacheSyncTask cacheSyncTask;

    // Blink
    private boolean timeBlinkVisible = false;
    /**
     * Each timer tick switches timeView between visible and invisible, which makes the time text
     * blink while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (timeBlinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread, even when a task callback posts them.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Progress

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Only call if it's still running
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Only call if it's still running
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable,
                                PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                }
            }

        }
    };

    // Utils

    boolean isNewHtml(String html) {
        // True for a url that differs from the last one that failed. Example: after onError stores
        // url "u", isNewHtml("u") is false, so onPrepareDialog skips the fetch and shows only the
        // title and description.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty name. The path comes from the service, and
     * existence is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * The pause button shows instead of play only when isPlaying is true and the service holds
     * this playlist; otherwise the play button shows. Both buttons are looked up lazily.
     */
    void updatePlayControls(boolean isPlaying) {
        boolean playlistState = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Compares with isSamePlaylist rather than by reference; false without a service or a
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * timeView is made visible again when blinking stops, so the time text never stays hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 when present and the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, shows an explanation, and on OK opens the system write-settings screen
     * for this package. onActivityResult, with request code 50, picks the request up again.
     */
    private void requestWriteSettingsThen(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
                        startActivityForResult(writeSettingsIntent, SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress view. Before the menu exists
     * it only sets refreshSpinning, and onCreateOptionsMenu starts the spin later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            // Start it once the refresh action is available
            refreshSpinning = true;
        }
    }

    /**
     * Clears the action view so the plain refresh icon returns; the flag is cleared even without a
     * menu, cancelling any spin that was deferred.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    // Play

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
            // The play intent starts the service, and the same intent is used for binding below
            // when no connection exists.
            startService(intent);

            // Clear current UI so the title is looked up again
            titleView = null;

            // Start the service if necessary
            if (!serviceBound) {
                // If not bound, binding is started and the UI is updated later by
                // onServiceConnected; otherwise the UI is synced right away.
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Update the UI
                syncPlayerUi();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 leaves the controls' background unchanged. The toolbar color is always
        // passed on, and applyThemeColor treats -1 as use the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(toolbarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into contentAdLayout, the same container onCreate uses.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio157340_activity_title);

        // Set up media controls

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with radio_controls. With NO_ID the inflated root keeps the id set in
        // radio_controls instead of taking the stub's inflated id.
        if (viewStub != null) {
            // Set the view stub layout and inflate it into a full view
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // recycler must exist in audio_main, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name's resource id is looked up once and later used for the fallback share text.
        if (appIcon == -1) {
            appIcon = AppInfo.getAppNameResId(this);
        }

        boolean haveTrackInfo = false;

        // Restores track info, dialog state, title text and refresh state saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pendingItem means a lookup was running, which later forces a fresh playlist
            // load.
            haveTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation does not replay the
            // track. A launch from a notification does not auto-play the first track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // When the playlist manager isn't loading or expanding, expandable playlists are loaded asynchronously
        // and others are built at once from resources. When it is, its broadcast delivers
        // the playlist, so only the expandable flag and the refresh spinner are restored.
        if (!Radio157340_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is expandable only from values
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio157340_track_types, R.array.Radio157340_track_files);
            // When the playlist is expandable, the refresh action is enabled and the manager loads
            // the saved file. The results arrive as broadcasts to PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 is used while track info is showing or being fetched; otherwise
                // 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = (showingTrackInfo || haveTrackInfo ?
                        0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, in the
                // same folder as the one expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio157340/radio_playlist_444400_278432_157340";
                playlistBuilder = playlistBuilder.withResources(this,
                                                R.array.Radio157340_track_files,
                                                R.array.Radio157340_track_titles,
                                                R.array.Radio157340_track_descriptions,
                                                R.array.Radio157340_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id; expandPlaylist builds with the same id and
                // folder.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            // After recreation, the expandable and refresh flags restored from the bundle are
            // kept.
            if (savedInstanceState == null) {
                // Playlist is expandable only from values
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio157340_track_types, R.array.Radio157340_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Keeps the spinner going across recreation while an expansion is still running.
            if (Radio157340_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme color; onToolbarSwatchReady() may change it later
        applyThemeColor(-1);
    }

    /**
     * Called from lookup callbacks and error paths. infoTask and pendingItem are cleared at once,
     * so a later cancel or state save does not act on a finished lookup. The dialog swap is posted
     * to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ASSET_PROGRESS);
                    setTrackInfo(item, info);
                    // Each new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Missing info, or the StreamInfo.emptyStreamInfo() instance (compared by reference), leaves only the
     * title and the item's description. With info, the summary sits two line separators below the
     * title. The Shoutcast block lists status, listeners, peak, max and bitrate on separate lines.
     * Artist, album and year are always blanked here, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.emptyStreamInfo()) {
            final String LINE_SEPARATOR = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online value picks the online status text.
            shoutcast = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += LINE_SEPARATOR;
            shoutcast += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcast += LINE_SEPARATOR;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            shoutcast += LINE_SEPARATOR;
            shoutcast += getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            shoutcast += LINE_SEPARATOR;
            shoutcast += getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    final static int SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called. Their
     * contents are filled in onPrepareDialog each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_ASSET_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup. removeDialog drops the cached
                // dialog so the next one is built fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ASSET_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Cancel and OK both clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(cancelListener);
                dialog = builder.create();
            }
            break;
        }

        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    // Title text always shown
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each section shows its heading, divider and text only when its text is
                    // non-empty, and otherwise hides all three. Artist, album and year stay hidden
                    // after setTrackInfo because it blanks them.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length()  > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll position is applied in a posted runnable, after the
                            // dialog has laid out its text.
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
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                }

                break;
        }

        // Preparing the progress dialog starts the lookup for pendingItem. Live streams use
        // StreamInfoTask unless their url failed before. Asset items read tags from the packaged
        // file, and other items use MetadataTask on the uri.
        if (id == DIALOG_ASSET_PROGRESS) {
            // Captured as a final local so the callbacks below keep the item even after
            // pendingItem is cleared.
            final AudioItem info = this.pendingItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    // Stream
                    if (isNewHtml(info.uri)) {
                        pendingItem = info;
                        StreamInfoTask.ItemListener stationRetriever = new StreamInfoTask.ItemListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(info, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only a missing page or bad HTML marks the uri as bad.
                                if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(stationRetriever);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{info.uri});

                    } else {
                        // A url that failed before gets no new fetch; only the title and
                        // description are shown.
                        showTrackInfo(info, StreamInfo.emptyStreamInfo());
                    }
                } else {
                    pendingItem = info;

                    // The tags come back as TrackInfo, which the callback shows with the item's
                    // title and description.
                    TrackInfoCallback assetRetriever = new Radio157340TrackInfoLoadedCallback(this, info);

                    if (info.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetRetriever);
                        infoTask = assetTask;
                        try {
                            String assetEntry = info.uri;
                            // The asset path is the folder, a slash and the uri; a null or empty
                            // folder uses the uri alone. Example: folder "F" and uri "a.mp3" give
                            // "F/a.mp3". Without a playlist the default folder from onCreate is
                            // used.
                            String path = playlist != null ? playlist.folder : "Radio157340/radio_playlist_444400_278432_157340";
                            if (path == null || "".equals(path)) {
                                path = assetEntry;
                            } else {
                                path += "/" + assetEntry;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ASSET_PROGRESS);
                                        showTrackInfo(info, StreamInfo.emptyStreamInfo());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(assetRetriever);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{info.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ASSET_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keys inside the getPrefs file for the stored shuffle and repeat mode names.
     */
    private static final String SHARED_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_PREFS_REPEAT_MODE = "REPEAT_MODE";



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup and stops the blink timer. Services were already unbound in onStop,
        // so only the reference is dropped here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();

        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.no_current_track, duration).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and player state are saved before the playlist is rebuilt by
                // the manager.
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio157340");
                handled = true;
                break;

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

            // The shuffle items leave handled false, so they also reach the superclass, whose
            // answer becomes the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                // Prefers the service's now-playing text when it has a track, skipping the
                // no_track placeholder, plus the uri for shareable items. Otherwise the playlist's
                // current item is used, and when all of that is empty, listening_to with the app
                // name.
                String messageToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        messageToShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (messageToShare.length() > 0) messageToShare += " ";
                        messageToShare += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Just showing the playlist, or paused
                    messageToShare = formatTrackText(playlist.getCurrentItem());
                }
                if (messageToShare.length() == 0) {
                    messageToShare = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIcon));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

        }
        // Items not handled here go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays, using the same folder, id
     * and modes as onCreate. It then sends the array ids to expand from. SAVE_AFTER_EXPANDING has
     * the manager write Radio157340_playlist.json afterwards. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio157340_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio157340/radio_playlist_444400_278432_157340";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio157340_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio157340_track_files);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio157340_track_titles);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio157340_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio157340_track_types);

        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio157340_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Asks the manager to load Radio157340_playlist.json with the given maximum age.
     * PLAYLIST_LOADED makes the receiver adopt the result, and PLAYLIST_NOT_LOADED makes it call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.action.LOAD",
                null, this, Radio157340_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME",
                "Radio157340_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener; later calls only swap the adapter's playlist. It then scrolls to the saved
     * listIndex and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio157340));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Uses the same rule as onServiceConnected: play when the service is stopped, or paused on
        // another playlist. Without a bound service the requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // With no autoplay request pending, autoPlayFirst stays as it is.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Saves the track list position and the player state to preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, returned when no row is fully visible, is stored as 0.
            if (firstVisible == -1) firstVisible = 0;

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
     * Before handing newPlaylist to the service, copies over the service's current track and state
     * when the service holds a different object for the same playlist. If the service holds some
     * other playlist, it returns and leaves the service alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds our own playlist object, only the playback state is
                // copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if its item still matches the playing item;
                    // otherwise the playing item is searched by identity, then by uri. Example:
                    // the service is at 4, but item 4 no longer matches; indexOf finds it at 6, so
                    // newPlaylist moves to 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; then newPlaylist is set without any
            // index or state change.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used by setToneWithPermission. A denied result, or an
        // empty one such as an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForPosition(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForPosition(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForPosition(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every code, including codes passed to the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on each pause so refreshList can scroll back to it.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return. A manager status of EXPANDED expands again,
        // SAVED reloads a file up to one day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio157340_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: it saves, cancels cache sync, unbinds both services, unregisters the
        // three receivers, removes progress callbacks and drops cached views, so the next onStart
        // binds and registers again.
        super.onStop();

        // Only expandable playlists are written, and only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio157340_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // titleView is cleared so the next syncPlayerUi fetches the title from the service again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reconciles the cache service's entries for each playlist item with files on disk and with
     * the player state, then onPostExecute redraws the list if anything changed. activity must be
     * set before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio157340 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {

                boolean canDownload = NetworkState.isDownloadAllowed();
                boolean canUseWideNetwork = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // mediaItem comes from the service only when it plays this playlist; otherwise
                    // AudioItem.empty() is compared against each item.
                    AudioItem mediaItem = (playingMyPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());

                    int numItems = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            boolean isSelected = item.isSameAs(mediaItem);

                            if (activity.cacheService.hasItem(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                // Pinned entries lose the flag when their file is gone. Downloaded
                                // unpinned entries become pinned if the file exists, otherwise
                                // they are reset to NONE.
                                if (cacheItem.pinned) {
                                    // When downloads are not allowed, fileExists is false, so
                                    // pinned entries lose the flag and downloaded ones are reset
                                    // to NONE.
                                    boolean fileExists = canDownload && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(sourceUrl, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = canDownload && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setFlag(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are re-enqueued only when downloading is
                                // allowed, and only for non-live URI items.
                                if (canUseWideNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingMyPlaylist || !isSelected) {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the player state on the selected item
                            if (playingMyPlaylist && isSelected) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setState(sourceUrl, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded checks run. No play
                    // state is mirrored and nothing is re-enqueued.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;

                            if (activity.cacheService.hasItem(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                if (cacheItem.pinned) {
                                    boolean fileExists = canDownload && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(sourceUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = canDownload && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setFlag(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled, something changed, and the list still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. It shows the current time, restarts the
     * progress loop when playing, and updates the buttons. The title is fetched only when
     * titleView has been cleared.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set up progress
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing the callback first keeps repeated syncs from running two progress
                    // loops at once.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable,
                            PROGRESS_UPDATE_INTERVAL_MILLISECS);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Reads the player type, binds the audio service with the START action unless it is bound or
     * binding, binds the cache service, registers the three local receivers, then syncs the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
            // An intent without categories still matches these filters; an intent with categories
            // matches only if each one is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when a lookup is running; onCreate uses its presence.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise
        // nothing is stored, and onCreate restores 0.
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

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's static current
     * playlist, set repeat OFF and the current shuffle mode, pass it to the service and refresh
     * the list. LOADED also saves it, syncs the controls and may start blinking, and EXPANDED
     * stops the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares with the old playlist; a
                // service with no playlist counts as playing ours.
                boolean isPlayingMyPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before playlist is replaced, so the old playlist's shuffle mode carries
                // over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Radio157340_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back to the same file.
                    savePlaylist();
                    if (isPlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();

                    // Start blinking if we're paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources and saved
                // afterwards.
                expandPlaylist();
            } else if ("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingMyPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Radio157340_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.Radio157340.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusCode = intent.getStringExtra(
                        "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
                if (playlistStatusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner.
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
            if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
     * controls, blinking and progress for the new state and then redraws the list. A missing state
     * extra makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only follow the service while it plays this playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
                int incomingPlayerType = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets progress
                        // before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped resets progress and shows play. The title is cleared unless it
                        // already shows no_track.
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Can start the progress timer
                    case Playing:
                        // Playing restarts the progress loop through syncPlayerUi.
                        syncPlayerUi();
                        updatePlayControls(true);

                        // Stop blinking
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and makes the time text blink.
                        updatePlayControls(false);

                        // Start blinking
                        startBlinking();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
