/*
 * Runs a radio playlist screen: it shows the tracks in a list, drives an audio playback service
 * and an audio cache service, and turns their local broadcasts into button, title, time and
 * seek-bar updates. The playlist is either built at once from resource arrays or requested from
 * Radio87566_PlaylistManager, which answers with loaded, not-loaded, expanded or error broadcasts
 * that replace the shared playlist field and hand it to the service. onStart binds both services
 * and registers three local receivers, and onStop undoes all of it, so every service call is
 * guarded by a null check on the bound reference. Track details use managed dialogs: a
 * context-menu choice stores pendingItem and shows a progress dialog, whose preparation starts a
 * stream, asset or metadata task that fills the trackInfo fields and then shows the info dialog.
 * Setting a track as a ringtone, notification or alarm sound passes through a write-settings step
 * and a storage-permission step before SetRingtoneService is started.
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
 * Implements the player buttons, row clicks and row context menus for the adapter. Most state here
 * lives between lifecycle callbacks and service callbacks, so methods check playlist, audioService
 * and audioCacheService for null before use.
 */
public class Radio87566
		extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

  //
  // Begin fields.
  //

	private static boolean debugLogging = true;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's
	 * preparation starts the lookup whose result opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and goes on
	 * to the storage permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Registered in onStart and unregistered and cleared in onStop, so a non-null value means it
	 * is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop or a disconnect; onStart binds again
	 * only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * Set in onServiceConnected; onStop unbinds only when it is true, then clears it together with
	 * serviceBindRequested.
	 */
	private boolean serviceBound;
	/**
	 * Set when bindService is called and not yet answered, so onStart and playTrack do not bind a
	 * second time while the connection is pending.
	 */
	private boolean serviceBindRequested;
	/**
	 * These four flags decide which sound and share entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them; as initialised, only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True on a fresh launch that did not come from the notification; the first of
	 * refreshPlaylistView and onServiceConnected that has both a playlist and the service may
	 * start track 0 and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none, and it
	 * takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private boolean resumedFlag;
	/**
	 * Remembers that a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu applies it, and it survives recreation through the saved state.
	 */
	private boolean progressStarted;
	/**
	 * Whether the refresh menu item is kept; set when the playlist comes from the playlist
	 * manager.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ExpandPlaylistTask expandTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Pending sound request kept across the permission dialogs: the code is 1, 2 or 3 for
	 * ringtone, notification or alarm, the action is the playlist row, and -1 in both means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionAction = -1;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private TrackInfoLoader trackInfoTask;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * Starting tint values; applyToolbarTheme, which onCreate calls, overwrites both.
	 */
	private int themeColor = -536870913;
	private int toolbarTintColor = -536870913;
	private String statusText;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, read by onPrepareDialog and written by the stream, asset
	 * and metadata callbacks; they are saved and restored with the instance state so a reopened
	 * dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a lookup is under way, and it is saved
	 * so the lookup can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last stream whose status lookup reported an error; isNewHtml compares against it
	 * so that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel listeners clear it, and
	 * onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)". An album alone
	 * gives "Song (LP)". With no title only the url is used, and the url is appended to a title
	 * only when isShareable() is true. The text is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// When none of artist, album or year is present, the title is used bare, without
				// parentheses.
				if (haveArtist || haveAlbum || haveYear) {
					description = title + " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					}
					else if (haveAlbum) {
						description += album;
						if (haveYear) {
							description += ", " + year;
						}
					}
					else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				else {
					description = title;
				}
				// The uri is appended after the optional details; description is never empty here
				// because a title was found, so the space is always added in this branch.
				if (item.isShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		// Runs even when item is null, giving the listening_to text around an empty string.
		return getString(R.string.listening_to, description);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen is reachable, passing this activity and
		// a fixed name.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Second step of the sound flow, after canWriteSettings passed. It saves the type and row,
	 * then either shows a rationale, asks the system directly, or, if the permission is already
	 * held, sets the sound at once.
	 */
	private void requestStoragePermission(int type, int item) {
		// Save request code.
		permissionRequestCode = type;
		permissionAction = item;

		// Only the external storage write permission is checked here; the write-settings
		// permission was handled before this call.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// A rationale is shown when the system says so; OK asks for the permission with
				// the saved code, and cancel or back clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio87566.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Clear saved request code.
										permissionRequestCode = -1;
										permissionAction = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear saved request code.
								permissionRequestCode = -1;
								permissionAction = -1;
							}
						}
				);
			}
			else {
				// The type is used as the request code, so onRequestPermissionsResult can map
				// codes 1, 2 and 3 back to a sound type.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Permission has already been granted.
			switch (type) {
				// Maps the flow's type codes to RingtoneManager types, for example 2 becomes
				// TYPE_NOTIFICATION; other codes do nothing.
				case 1:
					setAsSound(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request finished in this branch, so the saved values are reset to -1.
			permissionRequestCode = -1;
			permissionAction = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the reply arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the
	 * latter starts an expansion instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.action.LOAD",
				null, this, Radio87566_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87566_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	// Show a dialog with confirmation.
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button id it receives;
		// back or touch outside goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Fills the info dialog from a stream status result. It may be called from a task callback, so
	 * the dialog work is posted to the activity handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing these first marks the lookup finished, so a later cancel or onDestroy has
		// nothing left to cancel.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// The empty info is compared by identity, so the shared empty object leads to
					// the plain title with no status block.
					if (info != null && info != StreamInfo.emptyStreamInfo()) {
						String crlf = System.getProperty("line.separator");
						// Example: item title "Station" and song title "Tune" give "Station", a
						// blank line, then "Tune"; an empty song title leaves just "Station".
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + crlf + crlf + info.getSongTitle() : item.title;
						// The status block lists online or offline, current and unique listeners,
						// peak, maximum and bitrate, one per line, each from a string resource.
						trackInfoShoutcast = getString(info.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								crlf + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) +
								crlf + getString(R.string.metadata_peak_listeners,
								info.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners,
								info.maxListeners) + crlf + getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no tag fields, so artist, album and year are blanked and
					// onPrepareDialog hides those sections.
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

	// Point the audio service at the given playlist, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. When the service has no
		// playlist yet, the new one is simply assigned.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this exact object nothing needs mapping; only a
				// different but matching playlist has its current index carried over.
				if (servicePlaylist != playlist) {
					// A service playlist that is a different playlist is left untouched and the
					// method returns without assigning.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the current item is looked up in the new list, first
					// by item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied only when the service already had a playlist; a
				// first assignment leaves newPlaylist.playbackState as it was.
				newPlaylist.playbackState = audioService.getState();
			}
			// Hands the playlist to the service; the same player type value 3 is set wherever this
			// activity gives the service a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows pause and hides play only when the service is playing a track of this playlist; any
	 * other case shows play. Views are looked up on first use and cached.
	 */
	private void updateControls(final boolean playing) {
		final boolean ourTrack = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service's playlist and stores its name
	 * under PLAYLIST_MODE; a null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		// Writes to the named preference file from getPrefs, which is separate from the activity
		// preferences that hold the list position.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service gets the mode through its setter while the local playlist's field is set
	 * directly; the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Example: with lastBadHtml equal to "u1", the url "u1" gives false and "u2" gives true; a
	 * null url gives false.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of one still on screen instead of
	 * queueing another.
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
	 * First step of the sound flow when the app may not write system settings. It saves the type
	 * and row and, on OK, opens the system screen for this package; onActivityResult continues the
	 * flow.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		// Save request code.
		permissionRequestCode = type;
		permissionAction = item;

		// Confirm changing configuration.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Need to launch fullscreen intent to get need permission.
								Intent writeSettingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
								startActivityForResult(writeSettingsIntent,
										REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear saved request code.
								permissionRequestCode = -1;
								permissionAction = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear saved request code.
						permissionRequestCode = -1;
						permissionAction = -1;
					}
				}
		);
	}

	/**
	 * Looks the view up on first use; onStop does not clear it, so it stays cached for the
	 * activity's lifetime.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A color of -1 means take the primary color of the toolbar theme attribute; any other value
	 * is used as given.
	 */
	private void applyToolbarTheme(int color) {

		if (color == -1) {
			int themeAttrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttrResId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, themeAttrResId));
			}
		}
		else {
			themeColor = color;
		}

		// The tint starts as the main color and becomes the theme's accent, computed with
		// themeColor as a fallback, when the attribute resolves.
		toolbarTintColor = themeColor;
		int themeAttrResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttrResId != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, themeAttrResId),
					themeColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
		// same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Last step of the sound flow: every check shows a long toast and stops on failure, and
	 * success hands the work to SetRingtoneService, which reports back with broadcasts.
	 */
	private void setAsSound(int index, int type) {
		// Requires mounted external storage; otherwise the toast names the sound type, such as the
		// alarm sound.
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (external) {
			// Don't attempt to write if no playlist.
			if (playlist != null) {
				// Get current item in playlist.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Live streams cannot become a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone radio; notification and alarm sounds skip this
					// check.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent =
							new Intent(this, SetRingtoneService.class);
					// The service gets the item, the playlist folder the item's file belongs to,
					// and the RingtoneManager type.
					setRingtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Keeps the text in statusText too, so it is saved across recreation and can be compared with
	 * the no_track text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Makes the row current, gives the playlist to the service and asks it to play that index. The
	 * item is read from the adapter, so nothing plays before refreshPlaylistView has set one or
	 * while the service is not bound.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", track);
			startService(playIntent);
			// Clearing the cached view makes refreshPlaybackUi read the now-playing text from the
			// service again.
			trackTitleView = null;
			// When not bound yet, it binds with the same intent and onServiceConnected refreshes
			// the screen; otherwise it refreshes at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	// Get the human-readable name for a ringtone type.
	private String getSoundTypeName(int type) {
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

	// Get a name prefix for analytics events.
	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//
	// Begin overrides.
	//

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87566_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		resumedFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the control stub is inflated before the buttons are looked up, and
		// saved state is restored before the playlist is chosen because it decides the load's max
		// age.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87566_activity_title);

		// Inflate the control area.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();
			// If we got a null return, there is no controller view in this layout.
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up playlist view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once to the app name resource; the share text uses it when nothing better is
		// known.
		if (listeningTheme == -1) {
			listeningTheme = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// A track info dialog that was open or a lookup that was running before recreation both
		// count as getting track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The AutoPlayTrack extra counts only on a fresh start, so rotating the screen does
			// not start the track again.
			autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}

		// A launch from the notification or a recreation does not auto-play track 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Create or restore the play list.
		if (!Radio87566_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist needs to be expanded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio87566_track_types, R.array.Radio87566_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Try to load the cached playlist (if any) if no track info is being refreshed.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// Start with resources as playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds with the same folder, source, modes and id; keep the two
				// in step.
				builder.folder = "Radio87566/radio_playlist_444400_278432_87566";
				// The files, titles, descriptions and types arrays must stay index-aligned, since
				// each index gives one track.
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Radio87566_track_files,
						R.array.Radio87566_track_titles,
						R.array.Radio87566_track_descriptions,
						R.array.Radio87566_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the expandable flag and refresh item are set up again; after
			// recreation they came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio87566_track_types, R.array.Radio87566_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets its spinner back.
			if (Radio87566_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the current display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's own colors until onToolbarSwatchReady supplies others.
		applyToolbarTheme(-1);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Codes 1, 2 and 3 are the sound types from requestStoragePermission; the row to use comes
		// from the saved permissionAction. A denial just ends the flow.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set ringtone/notification/alarm.
					setAsSound(permissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set ringtone/notification/alarm.
					setAsSound(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set ringtone/notification/alarm.
					setAsSound(permissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear saved request code.
		permissionRequestCode = -1;
		permissionAction = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only the write-settings result is handled here; if the app can now write settings,
			// the saved type and row go on to the storage step.
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionAction != -1) {
						requestStoragePermission(permissionRequestCode, permissionAction);
					}
				}
				else {
					// Clear saved request code.
					permissionRequestCode = -1;
					permissionAction = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//
	// End overrides.
	//

	//
	// Begin nested classes.
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	//
	// End nested classes.
	//

	//
	// Begin private methods.
	//

	private void expandPlaylist() {

		// Asks the manager to rebuild the playlist from the resource arrays and save it
		// afterwards; the reply is PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING.
		Intent expandIntent = new Intent("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio87566_PlaylistManager.class);

		// The seed playlist carries the same folder, source, modes and id as the resource-built
		// one in onCreate, and is handed to the manager through a static setter before the intent
		// is sent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio87566/radio_playlist_444400_278432_87566";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist staticPlaylist = builder.build();

		Radio87566_PlaylistManager.setCurrentPlaylist(staticPlaylist);

		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87566_track_files);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87566_track_titles);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87566_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87566_track_types);
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87566_playlist.json");
		expandIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Shows the spinner now, or marks it pending until the menu exists.
		updateRefreshProgress();
	}

	/**
	 * Before Android M the check does not exist, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a menu item the spinner is shown at once and the pending flag cleared; without one the
	 * flag is set so onCreateOptionsMenu shows it later.
	 */
	private void updateRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	/**
	 * Removes the spinner view and the pending flag in either case.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressStarted = false;
	}

	/**
	 * Attaches or updates the adapter, scrolls to the saved position, and applies the auto-play
	 * rule once both the playlist and the service are available.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio87566));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePlaylistState; without it the list starts at row 0.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play happens only when the service is stopped, or paused on some other
			// playlist; a pause on this playlist is kept. Example: service paused on another
			// station with autoPlayTrack 2 plays row 2.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no pending auto-play this returns before clearing anything.
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			// Reached only with both playlist and service; if either is missing,
			// onServiceConnected applies the same rule later.
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat settings under a fixed file name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Stores the first fully visible row (0 when none) and, with a playlist, its playback state
	 * name and current index; onPause calls it and refreshPlaylistView reads the row back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist counts as the same playlist as the
	 * local one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates title, time and buttons from the service, but only while it plays this playlist.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 shows "0:00"; any other value is formatted.
				int pos = audioService.getPosition();
				String timeString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setTimeText(timeString);
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a single updater chain when this runs repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to write
	 * the playlist file; the reply is a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.action.SAVE",
				null, this, Radio87566_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87566_playlist.json");
		Radio87566_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	//
	// End private methods.
	//

	//
	// Begin class ExpandPlaylistTask.
	//

	final class ExpandPlaylistTask extends AsyncTask<Object,Object,Object> {

		/**
		 * Activity whose playlist and services the task reads; every access goes through this
		 * reference.
		 */
		Radio87566 owner;

		/**
		 * For each row it brings the cache entry in line with the network and playback state. Kept
		 * entries stay kept only if needWifi is true and the cached file still exists. Downloaded
		 * entries become kept under the same test, otherwise they go back to NONE. Queued ones
		 * start downloading only when isDownloadAllowed, the item is downloadable and it is not
		 * live. The loop stops early once cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			// Update state of all audio items that are in the cache.
			if (ownerPlaylist != null && owner.audioCacheService != null) {

				// Both flags are read once before the loop, so a network change during the loop is
				// not seen.
				boolean needWifi = NetworkState.isWifi();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					// Playing a track in this playlist?
					boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService
							.getPlaylist());
					// When another playlist is playing, an empty item is used so no row matches as
					// current.
					AudioItem playingItem = playingPlaylist ?
							owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							// Item is current if it is the one playing.
							boolean current = item.isSameAs(playingItem);
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									// A kept entry stays kept only on Wi-Fi with a file name whose
									// cache file exists; otherwise its flag is cleared.
									boolean grab = needWifi &&
											owner.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(owner.audioCacheService.getCacheFilePath(
													cacheItem.fileName)).exists();
									if (!grab) {
										owner.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean keep = needWifi &&
												owner.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.audioCacheService.getCacheFilePath(
														cacheItem.fileName)).exists();
										if (keep) {
											owner.audioCacheService.setFlag(url, true);
										}
										else {
											owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// Queued entries are started only when automatic download is
								// allowed and the item can be fetched and is not live.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A row marked playing or streaming that is not the current
									// row of the playing playlist is set back to STOPPED.
									if (!playingPlaylist || !current) {
										owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row then takes its state from the service: streaming or
							// playing while it plays, paused while paused.
							if (playingPlaylist && current) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} // End "owner.audioService != null".

				else {
					// No audio service, just updating state.
					int count = owner.playlist.size();
					// Without the service the loop only checks kept and downloaded entries;
					// playback states are left as they are.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean grab = needWifi &&
											owner.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(owner.audioCacheService.getCacheFilePath(
													cacheItem.fileName)).exists();
									if (!grab) {
										owner.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean keep = needWifi &&
												owner.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.audioCacheService.getCacheFilePath(
														cacheItem.fileName)).exists();
										if (keep) {
											owner.audioCacheService.setFlag(url, true);
										}
										else {
											owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}

				} // End "owner.audioService == null".

			}

			// The flag is boxed because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only when some entry changed and the task was not cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	//
	// End class ExpandPlaylistTask.
	//

	//
	// Begin class AudioServiceReceiver.
	//

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast is dropped unless the service is playing this playlist.
			String action = intent.getAction();

			// We don't care unless we're updating our playlist.
			if (!isPlayingCurrentPlaylist()) return;

			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, since valueOf rejects a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, the pause button and a zeroed time and seek
					// bar, and stops any blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts blinking the time.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped zeroes the seek bar and time; the title is cleared unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their icons match the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeString = TimeFormatter.format(pos);
					setTimeText(timeString);
				}
				else {
					int pos = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(pos);
					setTimeText(timeString);
				}
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Example: an empty text shows no_track; a non-empty text while the service is
				// stopped gives an empty title unless the title already shows no_track.
				String title = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it as it was.
				String message = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	//
	// End class AudioServiceReceiver.
	//

	//
	// Begin class SetRingtoneReceiver.
	//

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

	//
	// End class SetRingtoneReceiver.
	//

	//
	// Begin class PlaylistManagerReceiver.
	//

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's replies; the loaded and expanded cases replace the
			// local playlist with the manager's static copy.
			String action = intent.getAction();

			if ("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or plays the old local one, so it should move to the new object.
				boolean needEndCurrentTrack =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				// The new playlist takes repeat OFF and the shuffle mode currently in effect.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio87566_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again through the manager, and the screen is
					// refreshed after the service got the new object.
					savePlaylist();
					if (needEndCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A paused service on this playlist gets the blinking time back.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needEndCurrentTrack =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio87566_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The expanded list is not saved here because the expand request asked the
					// manager to save after expanding.
					if (needEndCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (name != null) {
					// The STATUS extra must hold a PlaylistStatus name; only expansion errors
					// change the screen, by removing the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	//
	// End class PlaylistManagerReceiver.
	//

	//
	// Begin class TrackInfoHandler.
	//

	class TrackInfoHandler implements TrackInfoCallback {

		/**
		 * Gets the result of an asset or metadata lookup for one item and writes it into the
		 * owner's dialog fields.
		 */
		AudioItem item;
		Radio87566 owner;

		TrackInfoHandler(Radio87566 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// A failed read arrives as null, with no error code, and is an error response.
			if (info == null) {
				handleErrorResponse(item.uri, 0);
				return;
			}
			// Marks the lookup finished before the dialog is swapped, so cancelling no longer
			// targets this task.
			owner.currentTask = null;
			owner.pendingItem = null;
			// A file without tags gives blank fields, so the dialog shows the track_has_no_title
			// text together with the item's description.
			if (info != null) {
				owner.trackInfoTitle = info.title;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoArtist = info.artist;
				owner.trackInfoYear = info.year;
				owner.trackInfoShoutcast = "";
			}
			else {
				owner.trackInfoTitle = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoArtist = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
			}
			// The description comes from the playlist item and the scroll starts at the top.
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// The progress dialog goes before the info dialog is shown.
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			owner.showDialog(DIALOG_TRACK_INFO);
		}

		/**
		 * Both failure callbacks end the lookup and post the fallback dialog to the owner's
		 * handler.
		 */
		public void handleErrorResponse(String url, int code) {
			owner.currentTask = null;
			owner.pendingItem = null;
			if (owner.handler != null) {
				owner.handler.post(new InfoErrorRunnable(owner, item));
			}
		}

		public void handleThrowableResponse(String url, Throwable throwable) {
			owner.currentTask = null;
			owner.pendingItem = null;
			if (owner.handler != null) {
				owner.handler.post(new InfoErrorRunnable(owner, item));
			}
		}

	}

	//
	// End class TrackInfoHandler.
	//

	//
	// Begin Runnables.
	//

	// Shows the basic track info when no details could be read.
	class InfoErrorRunnable implements Runnable {

		Radio87566 owner;
		AudioItem item;

		InfoErrorRunnable(Radio87566 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void run() {
			// Falls back to the item's own title and description and leaves the tag and stream
			// sections empty, so they are hidden.
			owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			owner.trackInfoTitle = item.title;
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	//
	// End Runnables.
	//

	//
	// Begin class ServiceConnection.
	//

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; the cast requires the audio service to
			// return this binder type.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// Blink the time while paused.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A non-empty matching service playlist replaces the local one so both sides share
				// its object, index and states; an empty or missing one is replaced by the local
				// list. A different non-empty one is left alone.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Same auto-play rule as refreshPlaylistView.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					// Both auto-play requests are cleared once handled, so refreshPlaylistView
					// will not start anything later.
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	//
	// End class ServiceConnection.
	//

	//
	// Begin class ServiceConnection.
	//

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Merges the shared cache file and then switches to this screen's own cache file, in
			// that order.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87566_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops the track info task reference when the cache goes away.
			cacheBound = false;
			trackInfoTask = null;
		}

	};

	//
	// End class ServiceConnection.
	//

	//
	// Begin class BlinkTimer.
	//

	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there, where views may
	 * be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time view between visible and invisible; callers that stop the timer set
	 * the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	//
	// End class BlinkTimer.
	//

	//
	// Begin class ProgressUpdater.
	//

	private Runnable progressUpdater = new Runnable() {
		// Updates seek bar and time once and reposts itself one second later while the service
		// plays; it stops on its own when playback stops, and onStop removes it from both views.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						String timeString = TimeFormatter.format(pos);
						setTimeText(timeString);
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						String timeString = TimeFormatter.format(pos);
						setTimeText(timeString);
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, the progress updates every second.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//
	// End class ProgressUpdater.
	//

	//
	// Begin context menu handling.
	//

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id the action, which
		// onContextItemSelected reads back. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 does not belong to a playlist row and is passed to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; its onPrepareDialog starts the lookup.
		if (groupId == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			// Each sound type first checks the write-settings permission and then the storage
			// permission, using the codes 1, 2 and 3.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// With no text for the row, the share text names the app instead.
							String description = describeItem(audioItem);
							String text = description.length() == 0
									? getString(R.string.listening_to,
									AppInfo.getAppName(this, listeningTheme)) : description;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code, so two downloads do not
						// share one PendingIntent.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						// The play intent, with row, player type, playlist id and manager prefix,
						// is held in a PendingIntent to run after the download, together with a
						// playlist load intent.
						Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
								Radio87566_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
						}
						Intent loadIntent = Radio87566_PlaylistManager.createLoadIntent(this,
								"Radio87566_playlist.json");
						playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the download
							// intent is sent to start it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio87566");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case GROUP_START_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items are queued; a bound cache service is
					// called directly, otherwise a download intent without autoplay is sent.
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
				break;
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case GROUP_PLAY:
			case GROUP_PLAY_CURRENT:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87566");
				return true;
			// Pause and stop apply only to the current row of the playlist the service is playing.
			case GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case GROUP_RESUME:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Both branches reset the cache progress of the row's uri to 0. For the
						// current row of the playing playlist the player is also released.
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's cached file through the bound cache service or, when not bound,
			// through a DELETE intent.
			case GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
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
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// A known group whose conditions fail still reports the selection as handled.
		return true;
	}

	//
	// End context menu handling.
	//
	@Override
	protected void onDestroy() {
		// Cancels a running lookup so its callback does not reach a destroyed activity, stops the
		// blink and drops the service reference.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the two managed dialogs; their contents are filled each time in onPrepareDialog.
		switch (id) {
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets the item.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the current task if there is one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return dialog;
			}
			case DIALOG_TRACK_INFO: {
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Closing by OK or by cancel clears the flag, so the
										// dialog is not shown again after recreation.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						);
				return builder.create();
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The info dialog is filled from the trackInfo fields; the progress dialog starts the
		// lookup for pendingItem.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each show heading, line and
				// text only when their value is non-empty, and are hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams query the server status page unless the same uri failed before; a
				// known failure shows the basic info at once.
				if (item.type.isLiveStream()) {
					// Live streams: read the server's status page unless it failed before.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// The listener forwards the result to showTrackInfo, which posts the
						// dialog work to the handler.
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							// The failed lookup is shown by the null result that follows.
							@Override
							public void onError(String url, int code) {
								lastBadHtml = url;
							}
						});
						currentTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.emptyStreamInfo());
					return;
				}
				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoHandler(this, item);
				// Assets are opened from the app's assets: example folder "F" and uri "a.mp3" give
				// "F/a.mp3", and an empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					currentTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : "Radio87566/radio_playlist_444400_278432_87566";
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// A missing asset ends the lookup and shows the basic info.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new InfoErrorRunnable(this, item));
						}
						return;
					}
				}
				// Any other item has its tags read from its uri by a metadata task.
				TrackInfoTask trackTask = new MetadataTask(callback);
				currentTask = trackTask;
				trackTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// after the current message.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

  //
  // Begin OnClickListener implementation.
  //

	/**
	 * Called by the framework when one of the player control buttons are pressed.
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		// Play, pause and stop always go to the service; previous and next go to the service only
		// while it plays this playlist and otherwise move the local current row.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the playlist in case we're not currently playing it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Plays the local current index, or 0 without a playlist, after handing the
					// playlist to the service.
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87566");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
							.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
							.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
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
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

  //
  // End OnClickListener implementation.
  //

  //
  // Begin PlaylistAdapter.ItemClickListener implementation.
  //

	/**
	 * Called when a row in the playlist is clicked.
	 * @param index The index of the row's Track object.
	 */
	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored; others play that row and log a play event.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87566");
	}

  //
  // End PlaylistAdapter.ItemClickListener implementation.
  //

  //
  // Context menu groups.
  //

  	private static final int
			GROUP_RINGTONE = 1,
			GROUP_NOTIFICATION = 2,
			GROUP_ALARM = 3,
			GROUP_SHARE = 4,
			GROUP_DOWNLOAD = 11,
			GROUP_START_DOWNLOAD = 12,
			GROUP_CANCEL_DOWNLOAD = 13,
			GROUP_PLAY = 14,
			GROUP_PLAY_CURRENT = 15,
			GROUP_PAUSE = 16,
			GROUP_STOP = 17,
			GROUP_RESUME = 18,
			GROUP_DELETE_CACHED = 19,
			GROUP_TRACK_INFO = 6;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned as an action with its icon or removed; the refresh item is kept
		// only when needed, and a pending spinner is applied to it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				// Set icon.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				updateRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and menu to the superclass's own overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Handles the options menu; items not marked handled also reach the superclass.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87566");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items set the mode without a toast and leave handled false.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat items act only when a playlist exists.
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The service's title is used unless it is the no_track text, and the url is
				// appended when isShareable() is true. Without a track the current playlist row is
				// described. When all of that is empty, the app label is used.
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					// Get current track title from audio service.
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
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppInfo.getAppName(this, listeningTheme));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(shareIntent);
				handled = true;
				break;
		}

		// Anything not handled here goes to the superclass.
		return handled ? true : super.onOptionsItemSelected(item);
	}

  //
  // Begin lifecycle methods.
  //

	@Override
	protected void onStart() {

		// Binds both services, registers the three local receivers and refreshes the controls;
		// onStop undoes each step.
		super.onStart();

		// The player type is read from preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Create connections to services.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not bound.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the receiver for state updates.
		if (audioServiceReceiver == null) {
			// Listens for state, now-playing text, position, track change and error broadcasts
			// from the audio service.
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

		// Set up the receiver for ringtone setting result.
		if (setRingtoneReceiver == null) {
			// Listens for the ringtone service's success and error broadcasts.
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up the receiver for playlist updates.
		if (playlistManagerReceiver == null) {
			// Listens for loaded, not-loaded, saved, expanded and error broadcasts from the
			// playlist manager.
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87566.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refresh the playback controls.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		// Saves an expandable playlist, cancels the cache task, unbinds, unregisters and stops
		// timers, so no callback updates a stopped screen.
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && !Radio87566_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}

		// Destroy connections to services.
		if (serviceBound) {
			// Both bind flags are cleared so onStart can bind again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Destroy local broadcast receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Destroy local broadcast receiver.
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Destroy local broadcast receiver.
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// The cached title view and seek bar are dropped; the progress updater then updates the
		// time text only.
		trackTitleView = null;

		seekBar = null;

		stopRefreshProgress();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position every time the screen loses focus.
		savePlaylistState();
		resumedFlag = false;
	}

	@Override
	protected void onRestart() {

		// Returning to an expandable playlist checks the manager's last status: EXPANDED leads to
		// a new expansion, SAVED to loading the file if it is at most one day old.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			// Expand the playlist and save it if necessary.
			PlaylistStatus status = Radio87566_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Try to load the cached playlist (if any).
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Saves the values onCreate reads back under the same keys, so any key change must be made
		// in both places.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			// Stored only while a lookup is under way; onCreate takes its presence as a lookup to
			// resume.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					// The scroll position is read from the dialog view at save time.
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int trackColor) {
		// A background of -1 keeps the current toolbar color; otherwise it colors the control bar
		// too.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// trackColor goes to applyToolbarTheme, where -1 means the theme's own color.
		applyToolbarTheme(trackColor);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Attaches the ad banner again once the delayed ad is ready.
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

  //
  // End lifecycle methods.
  //

	int listeningTheme = -1;
	/**
	 * Background color last passed to onToolbarSwatchReady, applied to the control bar.
	 */
	private int toolbarColor;

}
