/*
 * Shows a playlist of audio items in a RecyclerView and controls playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloads for each row. The playlist
 * is either built straight from resource arrays or, when those arrays mark it expandable, loaded
 * or expanded by Radio87552_PlaylistManager, whose broadcasts hand the finished playlist back
 * through a static getter. onCreate builds the views and starts the load, onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them again. The "set as ringtone" path carries the chosen type and row in
 * pendingRequestCode and pendingItemIndex across a write-settings dialog, a storage permission
 * request and their callbacks. Track details use two managed dialogs: a progress dialog (id 3)
 * whose preparation starts a lookup task, then an info dialog (id 2) filled from the trackInfo
 * fields.
 */
package net.mivorio.dev278432.app444400;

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
 * Activity that also acts as click listener for the transport buttons and as the adapter's row
 * click and context menu listener, so row positions reach playTrack and onContextItemSelected
 * directly.
 */
public class Radio87552 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Starts at -1 so onCreate replaces it with AppInfo.getAppNameResId only once; the value is
	 * later passed to AppInfo.getAppName when building the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Only written when onToolbarSwatchReady gets a color other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Ringtone request in flight: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 when
	 * none. It survives the permission dialogs and the settings screen, and is reset to -1 on
	 * deny, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row that the pending ringtone request applies to, or -1; kept in step with
	 * pendingRequestCode and cleared at the same points.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Builds "radio_event" by lowercasing the word and appending a suffix; callers below evaluate
	 * it without using the result.
	 */
	private static String getAnalyticsEvent() { return "Radio".toLowerCase() + "_event"; }
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state so onCreate can restore
	 * the title, and the receiver compares it with the no_track string.
	 */
	private String statusText;

	private static boolean flagEnabled = true;

	/**
	 * One Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the
	 * visible message instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Default text and icon color is white with 0xDF alpha; applyThemeColors overwrites it from
	 * the toolbar theme or the swatch color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set before bindService so
	 * onStart does not bind again while a connection is still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context menu: each one decides whether its entry is added in
	 * onCreateTrackMenu and whether the matching group is acted on in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; it controls the load path in onCreate, the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first place that
	 * can start playback consumes it and sets it false.
	 */
	private boolean autoPlayOnStart;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Visibility phase flipped by each blinker tick while playback is paused.
	 */
	private boolean blinkState = false;

	/**
	 * Created on the thread that constructs the activity, so posted Runnables such as the track
	 * info dialog work run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Row to start playing, read from the launching intent's "AutoPlayTrack" extra only when there
	 * is no saved state; -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Refresh action item from the options menu, or null while the menu has not been created or
	 * the action was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	/**
	 * Track info dialog contents and state; all of these are written to and restored from the
	 * instance state so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and queried in onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Lookup task started when dialog 3 is prepared; cancelled when that dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose details are being fetched; saved as a parcelable so a recreated activity knows a
	 * lookup was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * Compared in isNewHtml: a live stream whose uri equals this value skips the network
	 * StreamInfoTask and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Records a spinner request made before refreshMenuItem exists; onCreateOptionsMenu replays
	 * it, and it is saved so the request survives rotation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Set true when a non-configuration instance is retained and set back to false in onPause.
	 */
	private boolean retainedForConfigChange;
	/** Member fields **/

	private Playlist playlist; //The current playlist for our audio
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Obtained from the binder in onServiceConnected and set to null in onDestroy; nearly every
	 * use is null-checked because the connection is asynchronous.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Cache service from the second binding; null until its connection arrives, in which case the
	 * menu actions fall back to starting the service with an intent.
	 */
	private AudioCacheService audioCacheService;
	private TrackInfoLoader trackListHelper;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass never outlives the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Static, so all instances of this activity share one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Radio87552_activity_title));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the share sentence for one item and formats it into the listening_to string; a null
	 * item yields that string formatted with an empty value.
	 */
	private String buildListeningText(AudioItem item) {
		String value = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				value = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// The parenthesised part joins only the non-empty fields in album, artist, year
				// order; for example title "Song", no album, artist "Band", year "1999" gives
				// "Song (Band, 1999)".
				if (showAlbum || showArtist || showYear) {
					value += " (";
					if (showAlbum) {
						value += album;
						if (showArtist) value += ", " + artist;
						if (showYear) value += ", " + year;
					} else if (showArtist) {
						value += artist;
						if (showYear) value += ", " + year;
					} else if (showYear) {
						value += year;
					}
					value += ")";
				}
				// Shareable items get their uri appended after a space, so the example becomes
				// "Song (Band, 1999) " followed by the uri.
				if (item.isShareable()) {
					if (value.length() > 0) value += " ";
					value += item.uri;
				}
			} else {
				String track = item.uri;
				if (track != null && track.length() > 0) {
					value = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, value);
	}


	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();

		Analytics.logEvent("Radio", "Play", "Radio87552");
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
			// The ringtone entry also needs a telephony radio, since hasPhoneService reports
			// whether the device has a phone type.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Both buttons share one listener that switches on the button id, and the cancel listener
	 * covers dismissal by back or outside touch.
	 */
	private void showPermissionDialog (String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with the service's playback state. The radio field must be set before execute, and the
	 * Boolean result tells onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio87552 radio;

		@Override
		protected final  void onCancelled() {
		}

		@Override
		protected final  Object doInBackground(Object[] params) {

			boolean needsNotification = false;

			// Nothing is checked unless both the playlist and the bound cache service are present;
			// otherwise the result stays false.
			if (radio.playlist != null && radio.audioCacheService != null) {

				// Network state is sampled once for the whole pass rather than per row.
				boolean validWifi = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isAvailable();

				if (radio.audioService != null) {

					// The current item is taken from the service only when it holds the same
					// playlist; otherwise AudioItem.empty() is used as the value each row is
					// compared against.
					boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {

						// Cancellation is polled once per row, so cancel(true) in onStop ends the
						// loop at the next item.
						if (isCancelled()) break;

						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (radio.audioCacheService.hasItem(url)) {

							CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
							// A pinned entry keeps its flag only when validWifi is true and the
							// cache file name is non-empty and the file exists; in every other
							// case the flag is cleared and a redraw is requested.
							if (cacheItem.pinned) {
								boolean isValidFile = validWifi && (radio.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(radio.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
								if (!isValidFile) {
									radio.audioCacheService.setFlag(url, false);
									needsNotification = true;
								}
							} else {
								// An unpinned DOWNLOADED entry gets its flag set when the file
								// checks out, or is reset to NONE when it does not; either outcome
								// requests a redraw.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValidFile = validWifi && (radio.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(radio.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
									if (isValidFile) {
										radio.audioCacheService.setFlag(url, true);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									needsNotification = true;
								}
							}
							// QUEUED entries are handed back to the download queue while the
							// network is up, but never for live streams or items that are not
							// downloadable; PLAYING or STREAMING entries on rows other than the
							// service's current track are marked STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									!(isCurrentPlaylist && isCurrentTrack)) {
								radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								needsNotification = true;
							}
						}
						// The service's current track mirrors its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused, and left unchanged when stopped.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (radio.audioService.isPlaying()) {
								radio.audioCacheService.setState(url, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								needsNotification = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								needsNotification = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; a pinned entry whose
					// file is valid is skipped by the continue.
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {

						if (isCancelled()) break;

						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						if (radio.audioCacheService.hasItem(url)) {

							CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								boolean isValidFile = validWifi && (radio.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(radio.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
								if (isValidFile) {
									continue;
								}
								radio.audioCacheService.setFlag(url, false);
								needsNotification = true;
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean isValidFile = validWifi && (radio.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(radio.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
									if (isValidFile) {
										radio.audioCacheService.setFlag(url, true);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}

									needsNotification = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cache = radio.audioCacheService;
			}
			return needsNotification;
		}

		@Override
		protected final  void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed, and a cancelled task never touches the
			// adapter.
			boolean needsNotification = (Boolean) result;
			if (isCancelled()) return;
			if (needsNotification && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Second step of setting a ringtone: it records the request, makes sure external storage may
	 * be written, then starts setAsRingtone. When permission is missing it returns early and
	 * onRequestPermissionsResult finishes the job with the stored index.
	 */
	private void setAsWithPermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the explanation dialog is shown first and
			// only its OK button issues the request, using pendingRequestCode as the request code
			// so the result lands in case 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio87552.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel or any other button abandons the request so a
										// later permission result cannot act on a stale row.
										pendingRequestCode = -1;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							/**
							 * @param dialog the dialog that was canceled will be passed into the
							 *               method
							 */
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			return;
		}

		// Request code to ringtone type: 1 ringtone, 2 notification, 3 alarm; any other code sets
		// nothing but still clears the pending pair.
		switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play hands this playlist to the service and sends the play action with the current
		// index, or 0 when there is no playlist, and player type 3.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87552");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next are sent to the service;
			// otherwise only the local cursor moves and the list is redrawn, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
			// mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// For groups 1 to 3 the ringtone path first needs the write-settings grant: with
				// it, the storage permission step runs next; without it, the settings dialog is
				// shown. A disabled feature breaks out and still returns true at the end.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String listening = buildListeningText(audioItem);
								// An empty sentence falls back to listening_to formatted with the
								// app name.
								if (listening.length() == 0) {
									listening = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}
								// start an intent with a SEND action
								intent = new Intent(Intent.ACTION_SEND);
								// set the type to text/plain
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening);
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
				// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
				// lookup that reads pendingTrack.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					return true;
				}
				// Downloads a non-live item and plays it afterwards. The play intent carries the
				// row, player type 3, playlist id, the manager's action prefix, the title when
				// present, and a nested PendingIntent that reloads the saved playlist file.
				case 11: {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							// The play intent and the nested load intent each get their own
							// IdGenerator code, so neither PendingIntent matches and replaces the
							// other.
							int requestCode = IdGenerator.next();
							Playlist playlistRef = playlist;
							String title = item1.title;
							Intent startIntent = new Intent("net.mivorio.dev278432.app444400.audio.action.PLAY", null,
									this, AudioService.class);
							startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", id);
							startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
							if (playlistRef != null) {
								startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_ID", playlistRef.id);
							}
							startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_MANAGER_PREFIX",
									Radio87552_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startIntent.putExtra("net.mivorio.dev278432.app444400.extra.TITLE", title);
							}
							Intent loadIntent = Radio87552_PlaylistManager.createLoadIntent(this, "Radio87552_playlist.json");
							startIntent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
							// With the cache service bound the download starts directly; otherwise
							// the same request goes out as a DOWNLOAD intent with the autoplay
							// flag and the PendingIntent as extras.
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item1.uri, false, true, autoplayIntent);
								} else {
									Intent serviceIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", item1.uri);
									serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", true);
									serviceIntent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(serviceIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio87552");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					return true;
				}
				// Queues a download of a non-live downloadable item without autoplay, directly or
				// through a DOWNLOAD intent when the cache service is not bound.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev278432.app444400.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					return true;
				}
				// Cancelling a download needs the bound cache service; without it the menu item is
				// still reported as handled.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				}
				case 14:
				case 15: {
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87552");
					return true;
				}
				// Pause is only sent when this row is the service's current track in the same
				// playlist; any other row falls through to the final return true.
				case 16: {
					if (audioService != null) {
						boolean needPlayPauseReset = playlist != null &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(id);
						if (needPlayPauseReset) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}
					break;
				}
				// Stop follows the same rule as pause: only the service's current track of the
				// same playlist is affected.
				case 17: {
					if (audioService != null) {
						boolean needPlayPauseReset = playlist != null &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(id);
						if (needPlayPauseReset) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(serviceIntent);
							return true;
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean needUpdate = false;
						boolean needPlayPauseReset = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(id);
						// For the service's current track, the player is released before the cache
						// entry's progress is reset. For any other row, only the progress is reset.
						if (needPlayPauseReset) {

							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							needUpdate = true;
							if (audioCacheService != null) {
								needUpdate = true;
								audioCacheService.updateProgress(playlist.getUri(id), 0);
							}
						} else {
							if (audioCacheService != null) {
								needUpdate = true;
								audioCacheService.updateProgress(playlist.getUri(id), 0);
							}
						}
						// The list is redrawn only when a reset happened and the adapter exists;
						// otherwise it breaks out to the final return true.
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Deletes the row's cached file, through the bound service or a DELETE intent
				// carrying the uri.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app444400.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Reached by every case that breaks out, so a recognised group is reported as handled even
		// when it did nothing.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handled items keep result true; anything left false is then offered to the superclass, which
	 * includes both shuffle items after they are applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			// Always shows the no-current-track message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// Refresh saves the scroll position and state, then asks the manager to rebuild
				// the playlist, which also starts the spinner.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Refresh", "Radio87552");
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.share: {
				String value = "";
				// The share text comes from the service's now-playing text unless it equals the
				// no_track string, plus the uri for a shareable item; without a service track it
				// uses the playlist's current row, and finally the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						value = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (value.length() > 0) {
							value += " ";
						}
						value += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					value = buildListeningText(playlist.getCurrentItem());
				}
				if (value.length() == 0) {
					value = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, value);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			default:
				result = false;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setAsWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the playing state
		savePlaybackState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty title falls back to the track_has_no_title string instead of hiding
					// the line.
					if (view != null) view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll restore is posted so it runs after the new
								// description text has been laid out; scrolling straight away
								// would be clamped to the old content height.
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the lookup for the item stored by the context menu. Live streams use
			// StreamInfoTask unless their uri is lastBadHtml, assets use AssetInfoTask on a file
			// descriptor, and everything else uses MetadataTask on the uri; a missing item posts
			// an error task.
			case 3: {
				AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrack = item;
							PlaylistSelectionListener selectionListener = new PlaylistSelectionListener(this, item);
							StreamInfoTask task = new StreamInfoTask(selectionListener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.emptyStreamInfo());
						}
					} else {
						pendingTrack = item;
						TrackInfoCallback trackInfoCallback = new Radio87552TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = task;
							try {
								String path = item.uri;
								// Asset paths are prefixed with the playlist folder, or the fixed
								// default folder when there is no playlist; for example folder "f"
								// and uri "a.mp3" give "f/a.mp3", while an empty folder leaves the
								// uri unchanged.
								String assetFolder = playlist != null ? playlist.folder : "Radio87552/radio_playlist_444400_278432_87552";
								if (assetFolder != null && !"".equals(assetFolder)) {
									path = assetFolder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new ShowTrackDialogTask(this, item));
								}
							}
						} else {
							MetadataTask task = new MetadataTask(trackInfoCallback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Radio87552TrackInfoErrorTask(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio87552_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long msecs = 24 * 60 * 60 * 1000;
				loadPlaylist(msecs);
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 3; the connection callback sets serviceBound and
		// does the playlist hand-off.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev278432.app444400.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("net.mivorio.dev278432.app444400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Manage the receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app444400.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app444400.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}


		// Shows the current position and buttons at once if the service is already connected from
		// an earlier binding.
		syncPlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Write the playlist to storage if it is one that we retrieved
		if (playlistExpandable && !Radio87552_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// progressUpdater may be posted on either view, so it is removed from both; the cached
		// title and seek bar views are then dropped and looked up again later.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87552_activity_title);

		// The stub is replaced by the radio controls layout; if inflation yields nothing the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View flattenedViewHierarchy = stub.inflate();
			if (flattenedViewHierarchy == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}

		// The local copy becomes true also when a lookup was in progress, so the reload below
		// skips its age limit in either case.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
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
				setTrackTitle(statusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra only counts on a fresh launch; a recreated activity ignores it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is not busy, an expandable playlist is loaded through the manager and
		// a fixed one is built here from the resource arrays; while it is busy, the restored flags
		// stand and the spinner resumes if an expansion is running.
		if (!Radio87552_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio87552_track_types, R.array.Radio87552_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; it drops to 0 while
				// track info is shown or fetched.
				long maxAge = 24 * 60 * 60 * 1000;
				// Reload immediately while track info is being shown or fetched
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio87552/radio_playlist_444400_278432_87552";
				builder = builder.withResources(this,
						R.array.Radio87552_track_files,
						R.array.Radio87552_track_titles,
						R.array.Radio87552_track_descriptions,
						R.array.Radio87552_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, the same id that expandPlaylist gives the
				// manager's playlist.
				builder.id = getClass().getName();
				playlist = builder.build();
				updateRecycler();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio87552_track_types, R.array.Radio87552_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio87552_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							/**
							 * @param dialog the dialog that was canceled will be passed into the
							 *               method
							 */
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					/**
					 * @param dialog the dialog that was canceled will be passed into the
					 *               method
					 */
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = dlg;
				break;
			}

			default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the age limit in milliseconds; the
	 * LOADED and NOT_LOADED answers are handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.action.LOAD", null, this,
				Radio87552_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87552_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Gives the manager an empty playlist with this activity's folder, modes and id through its
	 * static setter, plus the resource array ids and the file name, and asks it to save after
	 * expanding. The spinner it starts is stopped on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio87552_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio87552/radio_playlist_444400_278432_87552";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio87552_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87552_track_files);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87552_track_titles);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87552_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87552_track_types);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87552_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed over through the static setter before the SAVE intent is sent, so the
	 * manager has it when the intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.action.SAVE", null,
				this, Radio87552_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME", "Radio87552_playlist.json");
		Radio87552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Shuffle and repeat modes live in this named file, separate from the activity's own
		// preferences that hold the scroll and playback state.
		return getSharedPreferences("net.mivorio.dev278432.app444400.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaybackState() {
		// The first fully visible row is stored, with -1 (no fully visible row) stored as 0;
		// commit writes synchronously before the activity moves on.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * The mode is applied to both this playlist and the service's playlist, which may be different
	 * objects, then saved as PLAYLIST_MODE; the toast only appears for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String flagText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		AudioService service = audioService;
		Playlist playlist = null;
		if (service != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (flagText != null && flagText.length() > 0) {
			showToast(flagText);
		}
	}

	/**
	 * Priority is this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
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
	 * Same pattern as setShuffleMode, for the repeat mode, stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String flagText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (flagText != null && flagText.length() > 0) {
			showToast(flagText);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when the argument is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean updateDisplay) {
		boolean playing = updateDisplay && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!playing) playButton.setVisibility(View.VISIBLE);
			else playButton.setVisibility(View.GONE);

		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);

		}
	}

	/**
	 * True whenever the service holds this same playlist, whatever its playback state; several UI
	 * paths use it to decide whether to talk to the service or just to the local playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null url is never treated as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	private void showToast(String flagText) {

		if (flagText != null && flagText.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(flagText);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean runtimePermissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			runtimePermissionGranted = Settings.System.canWrite(this);
		}
		return runtimePermissionGranted;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having phone service; only PHONE_TYPE_NONE
		// counts as none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);

	}

	/**
	 * With -1, textColor is taken from the toolbar theme's primary color, or left unchanged when
	 * that theme attribute does not resolve; the play, pause and stop icons and both text views
	 * are then recolored.
	 */
	private void applyThemeColors(int titleTextColor) {

		if (titleTextColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = titleTextColor;
			}
		} else {
			textColor = titleTextColor;
		}
		tintColor = textColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}




	/**
	 * Refuses when external storage is not mounted, when the row is a live stream, or when a
	 * ringtone is requested on a device without phone service; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int type) {

		String externalRingtoneState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalRingtoneState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app444400.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First step of the ringtone path on API 23 and later: OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles; cancel clears
	 * the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog (
				message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageIntent.setData(Uri.parse("package:net.mivorio.dev278432.app444400"));
								startActivityForResult(manageIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					/**
					 * @param dialog the dialog that was canceled will be passed into the
					 *               method
					 */
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * @param type the ringtone type
	 * @return the display name of the ringtone type
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private void setTrackTitle(String titleText) {
		// statusText is updated even when the view is missing, so the title can still be saved and
		// restored.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Moves the playlist cursor, then plays the adapter's item at that index via the play action.
	 * It returns without playing when the item or the service is missing; clearing trackTitleView
	 * makes syncPlaybackUi refresh the title.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = ((PlaylistAdapter) adapter).getItem(index);
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("net.mivorio.dev278432.app444400.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;
		// If the service is not bound yet, the play intent is also used to bind; the connection
		// callback then syncs the UI.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the saved scroll row,
	 * and starts auto-play. Playback only starts when the service is stopped, or paused on another
	 * playlist, so ongoing playback is never interrupted.
	 */
	private void updateRecycler() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio87552));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			// A pending auto-play row is used once and then cleared; otherwise autoPlayOnStart
			// plays row 0. When neither applies it returns before clearing autoPlayOnStart.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnStart = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the current track in sync
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object for the same playlist, the service's current
		// track is carried over: its own index if that row still matches the current item, else a
		// lookup by item and then by uri in the new playlist. A different playlist returns early,
		// leaving the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new playlist's rows show the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler: the progress
	 * dialog is removed and dialog 2 is shown from freshly set fields.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					String newline = System.getProperty("line.separator");
					// Stream info adds the current song under the station title after a blank
					// line, plus a status block of online state, listeners, peak, maximum and
					// bitrate, one per line; artist, album and year are always cleared here.
					if (streamInfo != null && streamInfo != StreamInfo.emptyStreamInfo()) {
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Without a menu item yet, the request is only recorded in refreshProgressActive and replayed
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressActive = false;
	}

	/**
	 * Only acts when the service holds this playlist. The title is refreshed only when no view is
	 * cached, a -1 position shows "0:00", and while playing progressUpdater is rescheduled one
	 * second ahead after removing any earlier post.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int value = audioService.getPosition();
				setTimeText(value != -1 ? TimeFormatter.format(value) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private SeekBar seekBar;
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Adopts the service, syncs the UI, and starts the blinker if it is paused on this
			// playlist.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist receives this one; a service holding the
				// same playlist keeps its instance, which this activity and the adapter then adopt
				// so both share one cursor.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
				}

				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// isSame is computed after the hand-off, so a service that was just given this
				// playlist counts as same: if stopped it plays, if paused it does not. Either
				// auto-play flag is consumed whether or not playback starts.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is merged first, then the service switches to this activity's
			// own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestMerge("audio_cache.dat");
			audioCacheService.switchCache("Radio87552_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackListHelper = null;
		}
	};


	/**
	 * Each tick flips the time text between visible and invisible, so a paused position blinks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Shows the position every second and reschedules itself only while the service is playing, so
	 * it stops when playback stops; a -1 position shows "0:00" and sets the seek bar to -1.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				int value;
				if (seekBar != null) {
					value = audioService.getPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setTimeText(TimeFormatter.format(value));
					} else {
						seekBar.setProgress(value);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					value = audioService.getPosition();
					if (value != -1) {
						setTimeText(TimeFormatter.format(value));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The time view is looked up lazily and cached after the first successful lookup.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("net.mivorio.dev278432.app444400.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app444400.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant, since valueOf
				// throws for any other name.
				switch (AudioService.PlaybackState.valueOf(value)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// On stop the seek bar and time reset, the blinker stops with the time left
					// visible, and a real title is blanked while the no_track text is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				// Every state change redraws the list so row state indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.POSITION_CHANGED".equals(action)) {
				int value;
				if (seekBar != null) {
					value = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setTimeText(TimeFormatter.format(value));
				} else {
					value = intent.getIntExtra("net.mivorio.dev278432.app444400.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(value));
				}
			} else if ("net.mivorio.dev278432.app444400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, a non-empty text is blanked if a
				// real title is already shown.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							value = "";
						}
					}
				}
				setTrackTitle(value);
			} else if ("net.mivorio.dev278432.app444400.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev278432.app444400.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE");
				if (value != null) {
					setTrackTitle(value);
				}
			}
		}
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
			boolean mustUpdate = false;
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// mustUpdate is computed before the swap, comparing the service's playlist with
				// the old local playlist.
				mustUpdate = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode theRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the old playlist's shuffle mode carries over to the new
				// one.
				Playlist.ShuffleMode theShuffleMode = getShuffleMode();
				Playlist managerPlaylist = Radio87552_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = theRepeatMode;
					playlist.shuffleMode = theShuffleMode;
					syncServicePlaylist(playlist);

					updateRecycler();
					savePlaylist();
					if (mustUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						blinker.start();
					}
				}
			}
			else if ("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				mustUpdate = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode theRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode theShuffleMode = getShuffleMode();
				Playlist managerPlaylist = Radio87552_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = theRepeatMode;
					playlist.shuffleMode = theShuffleMode;
					syncServicePlaylist(playlist);

					updateRecycler();
					if (mustUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("net.mivorio.dev278432.app444400.Radio87552.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws for
				// any other name.
				String errorStatus = intent.getStringExtra("net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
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
}
