/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play/pause/stop/prev/next controls, a
 * per-track context menu and an options menu, all driving a bound AudioService and
 * AudioCacheService. Commands go to the services as startService intents, and playback changes
 * come back as local broadcasts handled by AudioServiceReceiver. The playlist is built from
 * resource arrays, or, when expandable, loaded or expanded by Radio87557_PlaylistManager through a
 * static hand-off slot, with the outcome arriving at PlaylistManagerReceiver. Services and
 * receivers are bound and registered in onStart and released in onStop. Autoplay is requested once
 * per fresh launch and consumed by whichever of service connection or playlist arrival comes last.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so row events arrive in onItemClick and
 * onCreateTrackMenu.
 */
public class Radio87557 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false on
	 * every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cancelled and cleared in onStop so a background reconcile pass does not outlive the visible
	 * activity.
	 */
	private PlaylistLoadTask playlistLoadTask;

	/**
	 * The list this screen shows; it may be replaced by the service's own instance on connect, or
	 * by the manager's result after a load or expand.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;

	/**
	 * Last text passed to setTrackTitle, saved under "StatusText" and restored into the title view
	 * in onCreate.
	 */
	private String statusText;
	/**
	 * True when the track resources need the playlist manager to expand them; it gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
	 * when false.
	 */
	private boolean needsRefresh;
	/**
	 * Records that a refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found.
	 */
	private boolean refreshSpinning;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared after the first
	 * autoplay decision.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	private Toast toast;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set while a bindService call for the audio service is in flight so onStart does not bind a
	 * second time before onServiceConnected runs.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * These flags gate both the context-menu entries and their handlers; with a flag false the
	 * entry is not added and a matching selection does nothing.
	 */
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Hold the sound action and track across the permission dialog or the write-settings screen;
	 * -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * -1 means unset; onCreate fills it from AppInfo.getAppNameResId, and it is then passed to
	 * AppInfo.getAppName when building share text.
	 */
	int accentColor = -1;

	/**
	 * Null while the options menu has not been created or when the refresh item was removed; the
	 * spinner helpers check it before touching the action view.
	 */
	private MenuItem refreshItem;

	/**
	 * True while the track info dialog is meant to be open; saved across recreation and cleared by
	 * the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied when the dialog is prepared; reset to 0 for each newly shown info.
	 */
	int trackInfoScrollY;
	/**
	 * Compared with a live stream's uri by isDifferentFromLastHtml; when equal, no stream info
	 * request is made. Volatile so reads from other threads see the latest value.
	 */
	volatile String lastHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means a fetch is in progress, and it is saved as
	 * a parcelable so a recreated activity restarts the progress dialog.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask metadataTask;
	private TrackInfoLoader pendingAction;

	private boolean blinkVisible;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so while the timer runs
	 * the time blinks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view is looked up lazily, so ticks before it is found do nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87557_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// UI references
	private ImageButton playButton, pauseButton;
	private ImageButton stopButton;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Builds the "listening to" sentence for sharing. Title comes first, then any of album, artist
	 * and year in parentheses joined by ", ", then the uri if the item is shareable. Example:
	 * title "Song", album "A", no artist, year "2000", shareable uri "u" gives "Song (A, 2000) u".
	 * With no title the uri alone is used; with a null item the description stays empty, and the
	 * text is still wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		String extra = "";
		String space = " ";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of the three parts is
				// non-empty; otherwise the title stands alone.
				if (hasAlbum || hasArtist || hasYear) {
					extra = description + " (";
					if (hasAlbum) {
						extra += album;
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasArtist) {
						extra += artist;
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasYear) {
						extra += year;
					}
					extra += ")";
					description = extra;
				}
				// Shareable items get the uri appended after a single space.
				if (item.isShareable()) {
					if (description.length() > 0) {
						extra = description + space;
						description = extra;
					}
					extra = description + item.uri;
					description = extra;
				}
			} else {
				// Without a title, a non-empty uri becomes the whole description and album, artist
				// and year are ignored.
				String location = item.uri;
				if (location != null && location.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Context-menu group ids for the sound actions equal the permission request codes, so one int
	 * travels from the menu through setSoundWithPermission into onRequestPermissionsResult.
	 */
	private static final int CONTEXT_RINGTONE = REQUEST_RINGTONE;
	private static final int CONTEXT_NOTIFICATION = REQUEST_NOTIFICATION;
	private static final int CONTEXT_ALARM = REQUEST_ALARM;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_CACHE_NOW = 11;
	private static final int CONTEXT_CACHE_LATER = 12;
	private static final int CONTEXT_CACHE_REMOVE = 13;
	private static final int CONTEXT_PLAY_NOW = 14;
	private static final int CONTEXT_PLAY_LATER = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_PRIORITY = 18;
	private static final int CONTEXT_CACHE_DELETE = 19;

	/**
	 * Ids for the legacy showDialog API, built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Returns the fixed string "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Private preferences file that stores REPEAT_MODE and PLAYLIST_MODE as enum names.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Both buttons get the same listener, which tells them apart by the button id passed to
	 * onClick; dismissing without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending action and track, then checks WRITE_EXTERNAL_STORAGE. If it is not
	 * granted, it shows a rationale dialog or asks straight away, and the answer arrives in
	 * onRequestPermissionsResult. If it is granted, it maps the request to a RingtoneManager type,
	 * sets the sound at once and clears the pending pair.
	 */
	private void setSoundWithPermission(int request, int trackIndex) {
		pendingRequestCode = request;
		pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldProvideRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Uses the pending code read at click time as the request
										// code, so the result maps back to the same sound type.
										ActivityCompat.requestPermissions(Radio87557.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
										// A refusal drops the pending action so a later permission
										// result cannot apply it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The request code is the sound action itself, which onRequestPermissionsResult
				// decodes into a RingtoneManager type.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		} else {
			switch (request) {
				case CONTEXT_RINGTONE:
					setDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_NOTIFICATION:
					setDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_ALARM:
					setDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				// Unknown requests set nothing, but the pending pair is still cleared below.
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The cases fall through on purpose: each case sets the type only if an earlier case has
		// not already set it. Request 2 becomes TYPE_NOTIFICATION, 1 becomes TYPE_RINGTONE and 3
		// becomes TYPE_ALARM, and all three share the grant check and setDeviceSound call.
		int type = RingtoneManager.TYPE_ALL;
		switch (requestCode) {
			case REQUEST_NOTIFICATION:
				type = RingtoneManager.TYPE_NOTIFICATION;
			case REQUEST_RINGTONE:
				if (type == RingtoneManager.TYPE_ALL) {
					type = RingtoneManager.TYPE_RINGTONE;
				}
			case REQUEST_ALARM:
				if (type == RingtoneManager.TYPE_ALL) {
					type = RingtoneManager.TYPE_ALARM;
				}
				// An empty results array, as when the request is interrupted, is treated as a
				// denial and nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(pendingTrackIndex, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared on every path, including request codes passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that no longer has a position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio87557");
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also requires a device with a phone radio, as reported by
			// hasPhoneService.
			if (ringtoneAllowed)
				if (hasPhoneService()) {
					menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			if (notificationAllowed)
				menu.add(CONTEXT_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(CONTEXT_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Banner goes into the same container used in onCreate.
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == (R.id.play)) {
				if (audioService != null) {
					// The service is pointed at this activity's playlist before the play intent,
					// so play starts from this list at its current index.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to index 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87557");
				}
			} else if (id == (R.id.pause)) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == (R.id.stop)) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == (R.id.prev)) {
				// When the service is playing this list, the step goes to the service. Otherwise
				// only the local cursor moves and the rows are redrawn, so no playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == (R.id.next)) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			} else if (id == (R.id.indicator_shuffle)) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the current effective mode from
				// getPlaylistShuffleMode.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == (R.id.indicator_repeat)) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode reads as
				// OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index and the group id carries the action, as set up
		// in onCreateTrackMenu.
		int id = item.getItemId();
		// -1 is passed to super, so only items created with a track position are handled here.
		if (id != -1) {
			Intent intent;
			AudioItem track;
			int contextMenuId = item.getGroupId();
			switch (contextMenuId) {
				case CONTEXT_RINGTONE:
					// If settings are writable, the flow goes straight to the storage-permission
					// step; otherwise the user is first sent to the write-settings screen and the
					// flow resumes in onActivityResult.
					if (ringtoneAllowed)
						if (canWriteSettings()) {
							setSoundWithPermission(CONTEXT_RINGTONE, id);
						} else {
							requestWriteSettings(CONTEXT_RINGTONE, id);
						}
					break;
				case CONTEXT_NOTIFICATION:
					if (notificationAllowed)
						if (canWriteSettings()) {
							setSoundWithPermission(CONTEXT_NOTIFICATION, id);
						} else {
							requestWriteSettings(CONTEXT_NOTIFICATION, id);
						}
					break;
				case CONTEXT_ALARM:
					if (alarmAllowed)
						if (canWriteSettings()) {
							setSoundWithPermission(CONTEXT_ALARM, id);
						} else {
							requestWriteSettings(CONTEXT_ALARM, id);
						}
					break;
				// Shares plain text built by describeTrack for the chosen row; a missing item or
				// playlist shows a toast instead of starting a chooser.
				case CONTEXT_SHARE: {
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							track = playlist.getItem(id);
							if (track != null) {
								String messageText = describeTrack(track);
								if (messageText.length() == 0) {
									messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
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
					break;
				}
				// Only records the track and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog for DIALOG_PROGRESS.
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						track = playlist.getItem(id);
						if (track != null) {
							track.type.isLiveStream();
							pendingTrackItem = track;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// For downloadable, non-live tracks: builds a play intent wrapped in a
				// PendingIntent, so the cache service can start playback when the download
				// finishes. A second PendingIntent, which reloads the saved playlist JSON, travels
				// inside it. Fresh IdGenerator request codes keep these PendingIntents from
				// matching earlier ones with equal intents.
				case CONTEXT_CACHE_NOW: {
					if (playlist != null) {
						track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String title = track.title;
							Intent playIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", id);
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX", Radio87557_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
							}
							Intent loadIntent = Radio87557_PlaylistManager.createLoadIntent(this, "Radio87557_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound, the download is started directly;
								// otherwise a DOWNLOAD intent carries the uri, the autoplay flag
								// and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
								} else {
									intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", track.uri);
									intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// Leaving the switch here skips the analytics event and still
								// returns true.
								break;
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio87557");
						}
					}
					break;
				}
				// Queues the download without autoplay, directly or through a DOWNLOAD intent with
				// AUTOPLAY false.
				case CONTEXT_CACHE_LATER: {
					if (playlist != null) {
						track = playlist.getItem(id);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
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
				}
				case CONTEXT_CACHE_REMOVE: {
					// Cancelling needs the cache service bound; there is no intent fallback for
					// this action.
					if (playlist != null && audioCacheService != null) {
						track = playlist.getItem(id);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case CONTEXT_PAUSE: {
					// Acts only when the service is on this playlist and the chosen row is its
					// current index; for any other row nothing happens.
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_STOP: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_PLAY_LATER:
				// Both entries start the track at once.
				case CONTEXT_PLAY_NOW: {
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87557");
					break;
				}
				case CONTEXT_PRIORITY: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						// Tracks whether a cache progress reset happened, so the rows are redrawn
						// only then.
						boolean update = false;
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// For the current track, its player is released before its cache
							// progress is reset to 0. For any other track, only the progress is
							// reset, and only with the cache service bound.
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(id), 0);
							}
							update = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(id), 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file directly when bound, otherwise through a DELETE intent
				// to the cache service.
				case CONTEXT_CACHE_DELETE: {
					if (playlist != null) {
						track = playlist.getItem(id);
						if (track != null) {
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
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Every recognised group returns true, even when its guards let nothing happen.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87557_activity_title);
		// The stub is swapped for the radio_controls layout; NO_ID lets the inflated root keep its
		// own id, so later findViewById calls on music_controls find it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only if not already cached, and each one found gets this
		// activity as its click listener.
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
		// Rows do not change the RecyclerView's own size, so the list can skip some layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only while still at the -1 sentinel.
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// This local also turns true when an info fetch was in progress. It is used only to choose
		// maxAge below, while the field keeps the saved flag.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			// Puts the last known title back before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent startedIntent = getIntent();
		if (startedIntent != null) {
			// Autoplay is read only on a fresh start: after recreation savedInstanceState is
			// non-null and autoPlayTrack becomes -1. Example: launched with AutoPlayTrack 2 gives
			// 2; after a rotation it gives -1.
			autoPlayTrack = savedInstanceState == null ? startedIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startedIntent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification, or any recreation, does not autoplay track 0.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from its JSON file with a maxAge
		// of 86400000 ms (24 hours), or 0 when track info is being shown or fetched. A
		// non-expandable list is built at once from the resource arrays.
		if (!Radio87557_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87557_track_types, R.array.Radio87557_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAge = 86400000L;
				if (showingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio87557/radio_playlist_444400_278432_87557";
				// Files, titles, descriptions and types come from parallel resource arrays.
				builder = builder.withResources(this, R.array.Radio87557_track_files, R.array.Radio87557_track_titles,R.array.Radio87557_track_descriptions, R.array.Radio87557_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				// The built playlist goes straight to the adapter; no manager round trip is
				// needed.
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so its result will arrive through
			// PlaylistManagerReceiver. Only a fresh start recomputes the flags, and the spinner is
			// shown if an expand is in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87557_track_types, R.array.Radio87557_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Radio87557_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ads banner
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Stores the display rotation, if a default display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the control colours resolve from the toolbar theme.
		applyThemeColor(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling before a task exists leaves the dialog and pending item as
						// they are.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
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
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share text prefers the service's now-playing text, skipped when it equals no_track,
			// plus the current item's uri if shareable. Without a loaded service track it uses
			// describeTrack of the playlist's current item. Example: now playing "X" with uri "u"
			// gives listening_to("X") + " u". Empty text falls back to the app name.
			case R.id.share:
				String messageText = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!audioTitle.equals(noTrack)) {
							messageText = getString(R.string.listening_to, audioTitle);
						}
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isShareable()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += track.uri;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						messageText = describeTrack(audioItem);
					}
				}
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle items do not set handled, so after changing the mode the item is also
			// passed to super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes count as handled only with a playlist loaded.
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
				// Stop is marked handled even when the service is not bound.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// List position and state are saved before the manager rebuilds the playlist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87557");
				handled = true;
				break;
		}
		// Unhandled items go to the base class, which may claim them.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows the track_has_no_title string instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting delays the scroll until after the ScrollView lays out
								// the new text; scrolling sooner would be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS:
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams get a StreamInfoTask on their uri unless that uri equals
					// lastHtml; then empty stream info is shown at once, without a request.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.ItemListener callback = new Radio87557StreamTrackInfoCallback(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						} else {
							StreamInfo info = StreamInfo.emptyStreamInfo();
							showTrackInfo(item, info);
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback callback = new Radio87557MetadataTrackInfoCallback(this, item);
						// Asset tracks are opened as file descriptors under the playlist folder;
						// other tracks are read by MetadataTask from their uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;
							try {
								String path = item.uri;
								String fileName = path;
								// Uses the same folder constant as the playlist builders when no
								// playlist is loaded.
								String folder = playlist != null ? playlist.folder : "Radio87557/radio_playlist_444400_278432_87557";
								if (folder != null && !"".equals(folder)) {
									String sep = "/";
									// Example: folder "F" and uri "a.mp3" give "F/a.mp3"; an empty
									// or null folder leaves the uri unchanged.
									fileName = folder + sep + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(afd);
							} catch (IOException e) {
								// A missing asset clears the fetch state and posts a failure
								// runnable instead of leaving the progress dialog waiting on a
								// task that never runs.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio87557AssetFailureRunnable(this, item));
								}
							}
						} else {
							MetadataTask task = new MetadataTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With nothing pending, as after an earlier cancel, a runnable is posted to
					// deal with the open progress dialog.
					handler.post(new Radio87557NoPendingTrackRunnable(this));
				}
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio87557_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before bindService so a second onStart before onServiceConnected
		// cannot bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Playback broadcasts from the service, all handled by AudioServiceReceiver.
			IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			// Manager outcomes for load, save, expand and errors, handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio87557_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Clearing the cached title view makes the next updatePlaybackUi set the title again from
		// the service; the seekBar is looked up again on the next Stopped broadcast.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Toolbar swatch colour applied as the controls background.
	 */
	private int swatchColor;
	/**
	 * Default tint for the control buttons and texts until a theme or swatch colour replaces it.
	 */
	private int textColor = 0xDFFFFFFF;
	private int dimmedColor = textColor;

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			swatchColor = primaryColor;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * -1 means resolve the colour from the toolbar theme attribute; if that attribute does not
	 * resolve, the previous textColor stays. The chosen colour tints the play, pause and stop
	 * icons and colours the title and time texts.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		dimmedColor = this.textColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			// dimmedColor takes the themed accent colour when the toolbar theme resolves, falling
			// back to textColor.
			dimmedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
		}
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.textColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(this.textColor);
		}
		ImageView stopBtn = (ImageView) findViewById(R.id.stop);
		if (stopBtn != null) {
			stopBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Installs the audio_main layout that onCreate's view lookups rely on.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON, passing maxAge as the
	 * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.LOAD", null, this, Radio87557_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87557_playlist.json");
		loadIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.SAVE", null, this, Radio87557_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87557_playlist.json");
		// The playlist is placed in the manager's static slot before the SAVE intent is sent; the
		// intent carries only the file name.
		Radio87557_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks run in order: external storage mounted, playlist loaded, valid index, not a live
	 * stream, and for ringtones a phone radio. Each failure shows a toast. Otherwise
	 * SetRingtoneService is started with the item, the folder and the type.
	 */
	private void setDeviceSound(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		String mediaMounted = Environment.MEDIA_MOUNTED;
		if (mediaMounted.equals(storageState)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String formattedStr = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, formattedStr, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String formattedStr = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, formattedStr, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the task and pending item first, so a late progress-dialog cancel has nothing to
	 * abort. The dialog work is then posted to handler, so it runs on the thread that created the
	 * activity even when called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, info);
					// A new info dialog starts at the top of its description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Non-empty stream info, compared by reference with StreamInfo.emptyStreamInfo(), appends the
	 * song title after a blank line and builds the stream status block; otherwise the item title
	 * stands alone. Example: item "Station", song "Tune" gives "Station", a blank line, then
	 * "Tune". Artist, album and year are always emptied, so those sections hide.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		if (info != null && info != StreamInfo.emptyStreamInfo()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			// Any non-zero online value shows the online string; the listener and bitrate lines
			// follow, separated by newlines.
			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Reconciles cache records for every track with files on disk and the service's playback
	 * state, off the main thread, and returns whether any record changed. The activity field must
	 * be set before execute, since doInBackground reads it without a null check.
	 */
	final class PlaylistLoadTask extends AsyncTask<Object, Object, Object> {
		Radio87557 activity;
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean mobile = NetworkState.isCellular();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								// A pinned item counts as on the device only on Wi-Fi, with a
								// non-empty file name and an existing cache file; otherwise its
								// flag is cleared.
								if (cacheItem.pinned) {
									boolean fileOnDevice = wifi &&
											activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& !"".equals(cacheItem.fileName)
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (!fileOnDevice) {
										activity.audioCacheService.setFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileOnDevice = wifi &&
											activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& !"".equals(cacheItem.fileName)
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (fileOnDevice) {
										activity.audioCacheService.setFlag(itemUri, true);
									} else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// On a cellular connection, items left QUEUED are queued again
								// with the cache service if they are downloadable and not live.
								if (mobile && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack) {
								AudioCacheService service = activity.audioCacheService;
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									service.setState(itemUri, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									service.setState(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; playback states are
					// left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.pinned) {
									boolean fileOnDevice = wifi &&
											activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& !"".equals(cacheItem.fileName)
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (!fileOnDevice) {
										activity.audioCacheService.setFlag(itemUri, false);
										changed = true;
									} else {
										// A pinned item whose file is present needs no update.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileOnDevice = wifi &&
											activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& !"".equals(cacheItem.fileName)
											&& new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (fileOnDevice) {
										activity.audioCacheService.setFlag(itemUri, true);
									} else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task finished uncancelled and reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// hook up UI & handlers
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means later index or mode changes are
						// seen by both sides.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else { // service has no playlist, point it to ours
					// A service with no playlist or an empty one is given this activity's list,
					// without autoplay.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay is allowed when the service is stopped, or paused on a different
				// playlist. Example: paused on this same list gives false, so the user's paused
				// track is left alone.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// The requested track is consumed whether or not it played, so a reconnect
					// does not start it again.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87557_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A dropped cache connection also discards the pending action.
			pendingAction = null;
		}
	};

	/**
	 * Created with the activity, so runnables posted here run on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * starts playback of the selected track in the list
	 * @param trackIndex the list index of the item to be played
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter; with no adapter or no item at that index nothing is
			// played.
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes updatePlaybackUi refresh the title for the
				// new track.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// If not yet bound, the play intent is reused to bind, and the UI refresh
					// waits for onServiceConnected.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Acts only when the service plays this playlist: sets the title if not yet shown, sets the
	 * elapsed time, and while playing schedules progressRunnable one second ahead. The callback is
	 * removed first so repeated calls keep one pending tick.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			String text;
			boolean ready = audioService.hasTrack();
			if (ready) {
				if (trackTitleView == null) { // track title is not initialized
					setTrackTitle(audioService.getNowPlayingText());
				}
				int mils = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (mils != -1) {
					text = TimeFormatter.format(mils);
				} else {
					text = "0:00";
				}
				setCurrentTimeText(text);
				if (audioService.isPlaying()) {
					TextView timeView = currentTimeView;
					if (timeView != null) {
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else { // reset UI
				text = "0:00";
				setCurrentTimeText(text);
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Finds the time view on first use; a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the title view is missing, so the text still survives
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Updates the seek bar, when known, and the time text, then reposts itself every 1000 ms while
	 * the service plays; the chain ends at the first tick after playback stops. onStop removes
	 * pending ticks from both views.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(position);
						String text = "0:00";
						setCurrentTimeText(text);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					} else {
						String text = "0:00";
						setCurrentTimeText(text);
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}

			}
		}
	};

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it; null or empty messages show nothing.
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
	 * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE
	 * with a synchronous commit, then shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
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
	 * Sets the mode on both the local list and the service's list, since after a fresh load they
	 * may be different objects, then persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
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
	 * Saves the first fully visible row, with NO_POSITION stored as 0, under listIndex;
	 * refreshList scrolls back to it. With a playlist, its playback state name and current index
	 * are saved too.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int currentTasks = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTasks == RecyclerView.NO_POSITION) {
				currentTasks = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentTasks);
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
	 * True only when the bound service holds a playlist that isSamePlaylist accepts as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrentPlaylist = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrentPlaylist;
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions are treated as writable.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager pm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return pm == null || pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * After the OK press the system write-settings screen opens for this package, and the stored
	 * action resumes in onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int request, int trackIndex) {
		pendingRequestCode = request;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			} else if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button before audio starts, resets the time to
					// "0:00" and starts the blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Pausing stops the blink timer, so the time view keeps whichever visibility
					// the last tick left.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					// Stopped is the only place the seek bar is looked up. The time resets and
					// blinks again, and a real track title is blanked while the no_track text is
					// kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Rows are redrawn after every state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				} else {
					int position = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A non-empty text arriving while the service is
				// stopped, with a real title on screen, blanks the title instead.
				String audioTitle = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				if (audioTitle == null	|| audioTitle.length() == 0) {
					audioTitle = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					audioTitle = "";
				}
				setTrackTitle(audioTitle);
			} else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message; a null message leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrentPlaylist is computed against the old playlist before it is replaced, and
			// getPlaylistShuffleMode also still reads the old list, so the loaded list inherits
			// the previous shuffle mode. Repeat is reset to OFF. The list is then synced to the
			// service, shown and saved back.
			if ("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist result = Radio87557_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that found nothing usable falls back to expanding from the resource
				// arrays.
				expandPlaylist(); // expand playlist if not available for loading
			} else if ("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, but no save follows, since the expand intent asks the
				// manager to save afterwards. The spinner stops even when no playlist was
				// produced.
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist result = Radio87557_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only an expand error stops the spinner; load and save errors change nothing
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// carries the service's current track over to the newly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds another object with the same identity, its current track is
		// carried over. The service's index is used unless it is -1 or points at a different item
		// than the one playing; then the new list is searched by item, then by uri. Example:
		// service playing X, new list has X at 5, so index 5. A different playlist identity
		// returns early without a hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied even when the service already holds this very object.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// The loaded list's mode is used first, then the service's, and SEQUENTIAL otherwise.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) { // already loaded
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
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
	 * the saved listIndex.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87557));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		// Autoplay is decided here as well as in onServiceConnected, so it fires from whichever of
		// playlist-ready or service-bound happens last; both need a playlist and a service.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				int playingTrackIndex = autoPlayTrack;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingCurrentList = playlist.isSamePlaylist(servicePlaylist);
				// Autoplay starts only if the service is stopped, or is paused on a different
				// list. The autoplay flags are consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {
					playTrack(playingTrackIndex);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				int playingTrackIndex = 0;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlayingCurrentList = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentList)) {
					playTrack(playingTrackIndex);
				}
				autoPlayOnStart = false;
			}
		}
	}
	/**
	 * Puts an empty template playlist in the manager's static slot, then sends the resource array
	 * ids and file name with SAVE_AFTER_EXPANDING set; the result comes back as a
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87557_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio87557/radio_playlist_444400_278432_87557";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio87557_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87557_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87557_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87557_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87557_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87557_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void startRefreshAnimation() {
		boolean startWhenReady;
		// With the menu item present, its action view becomes an indeterminate progress bar;
		// refreshSpinning stays true only when that had to wait.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startWhenReady = false;
		} else {
			// no menu item yet, start once the action is ready
			startWhenReady = true;
		}
		refreshSpinning = startWhenReady;
	}
	private void stopRefreshAnimation() {
		// Removing the action view restores the item's normal icon.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; otherwise play shows, so
		// exactly one of the two is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastHtml(String html) {
		// A null uri never counts as different, so it never triggers a stream info request.
		boolean isDifferent = html != null && !html.equals(lastHtml);
		return isDifferent;
	}

}
