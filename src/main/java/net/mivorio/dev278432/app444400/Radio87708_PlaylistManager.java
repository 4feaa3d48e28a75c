package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist loading, expanding and saving in a background task.
 * When the task finishes it broadcasts a result through the local
 * broadcast manager.
 *
 * The implemented functional operations are:
 *
 * ACTION_LOAD: a previously saved playlist is loaded from the given file,
 *   provided that it is not older than the given maximum age (24 hours
 *   when no age is given, no limit when the age is zero).  On success the
 *   PLAYLIST_LOADED broadcast is sent.
 *
 * ACTION_EXPAND: the playlist in memory is expanded with the tracks listed
 *   in the given resource arrays; if SAVE_AFTER_EXPANDING is true it is
 *   saved to the specified file.  On success the PLAYLIST_EXPANDED
 *   broadcast is sent.
 *
 * ACTION_SAVE: the playlist in memory is saved to the specified file.  On success the
 *   PLAYLIST_SAVED broadcast is sent.
 *
 * ACTION_CANCEL: an attempt is made to cancel the running operation.  An ERROR
 *   broadcast is sent to indicate cancellation as a result of this action.
 */
public class Radio87708_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with other components; load and
	 * expand replace it, and save reads it.
	 */
	private static Playlist sharedPlaylist;

	// the status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// indicates that cancellation of the current task has been requested
	private volatile boolean cancelRequested;
	// to expand the playlist
	private volatile Playlist.PlaylistBuilder expander;
	// to load/save the playlist
	private volatile Playlist.PlaylistLoader loader;
	// local broadcast manager
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio87708.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PERSISTENT_STATE_FILE = "net.mivorio.dev278432.app444400.Radio87708.PlaylistManager";

	private static final String PERSISTENT_STATUS = "STATUS";

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist version) {
		Radio87708_PlaylistManager.sharedPlaylist = version;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Start this service to perform a playlist load.
	 *
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87708_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness check in loadPlaylist. It must be a long:
		// getLongExtra ignores an int extra and uses its default of 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Return the current status of playlist loading or saving.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status rather than the field, so it works without a running service
		// and keeps the last status written after the service stops.
		SharedPreferences persistentState = context.
				getSharedPreferences(PERSISTENT_STATE_FILE, Context.MODE_PRIVATE);
		if (persistentState != null &&
				persistentState.contains(PERSISTENT_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
					persistentState.getString(PERSISTENT_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio87708_PlaylistManager() {
		super("Radio87708_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or a pending or running expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 hours when no maximum age is given
				long maxSavedAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist version = null;
				if (filename != null && !"".equals(filename)) {
                    // Returns null when stale, not found, failed or cancelled. setStatus has
                    // already recorded which case it was, except a failed or cancelled open, which
                    // leaves LOADING.
                    version = loadPlaylist(filename, maxSavedAgeMS);
					// check for cancellation
					if (!cancelRequested && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// not cancelled
					}
					else {
						// Cancellation is reported through the ERROR broadcast, with
						// CANCELLED_LOADING as its status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					// A null or empty filename is an error, not a "not loaded" result.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (version != null) {
					if (version != null)
						broadcastPlaylistLoaded(filename, version);
				}
				else {
					// broadcast playlist not loaded
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}

            }
            else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
			
				Playlist version = getSharedPlaylist();
				if (version != null) {
					// The id is taken before expanding so later error broadcasts can name the
					// playlist.
					String playlistId = version.id;

					// These must name string array resources. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// check for cancel request
					if (cancelRequested) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, version.id);
						return;
					}
					else {
						expandedPlaylist = expandPlaylist(version, filesResId, titlesResId,
								descriptionsResId, trackTypesResId);
					}

					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service is told before the shared playlist is replaced and
						// before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending so receivers calling getSharedPlaylist see the
							// expanded playlist.
							setSharedPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);


							// Saving runs after the EXPANDED broadcast, so SAVED or ERROR always
							// follows it, and the status ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								// save the expanded playlist
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}

					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
            else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without a shared playlist, or with a null or empty filename, this reports
				// ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Every path sends exactly one broadcast: PLAYLIST_SAVED on success, otherwise ERROR with
	 * status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist version, String saveFilename) {
		if (version != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(version);
			if (loader != null) {
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast that the version was saved
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, saveFilename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist version) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		setSharedPlaylist(version);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, version.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(String filename, long maxSavedAgeMS) {

		Playlist version = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Current time, taken before loading. Age is now minus the saved time; for
				// example, saved 25 h ago with a 24 h limit gives 90000000 > 86400000, so the
				// playlist is stale.
				long lastModified = System.currentTimeMillis();
				loader.load(this, filename);
				// check for failure or cancellation
				if (loader.isCancelled() || loader.hasFailed())
					version = null;
				else {
					// A negative age, a saved time in the future, also counts as stale, but only
					// when a maximum age is set.
					long ageMS = lastModified - loader.timestamp;
					// check for stale
					if (maxSavedAgeMS > 0 && (ageMS < 0 || ageMS > maxSavedAgeMS)) {
						version = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						version = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(version);
					}

				}
			}
			catch (FileNotFoundException e) {
				// This must stay ahead of the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return version;
	}

	private Playlist expandPlaylist(Playlist version,
						   int filesResId,
						   int titlesResId,
						   int descriptionsResId,
						   int trackTypesResId) {
		Playlist expandedVersion = null;
		if (version != null) {
			Resources resources = getResources();
			if (resources != null) {
				// The builder starts with the source id and name; name, author, description,
				// artwork and the folder the asset tracks play from are copied next, and tracks come
				// only from the resources.
				expander = new Playlist.PlaylistBuilder(version.id, version.name);
				if (expander != null) {
					String[] fileStrings = resources.getStringArray(filesResId);
					String[] titleStrings = resources.getStringArray(titlesResId);
					String[] descriptionStrings = resources.getStringArray(descriptionsResId);
					String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

					expander.name = version.name;
					expander.author = version.author;
					expander.description = version.description;

					expander.artwork = version.artwork;
					expander.folder = version.folder;

					// The four arrays are passed in the same track order.
					expandedVersion = expander.addTracks(fileStrings, titleStrings,
							descriptionStrings, trackTypeStrings).build();
				}
			}
		}
		return expandedVersion;
	}

	/**
	 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while this
	 * runs on the main thread. A cancel request therefore reaches a task that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handled here so that a running task can be cancelled
		// while onHandleIntent is still busy
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so every later intent handled by this instance is treated as
				// cancelled.
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf with no id stops the service even if other intents are still queued.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent; a CANCEL intent is queued too and
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is volatile for the main thread. commit writes synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// update persistent state
		SharedPreferences persistentState = getSharedPreferences(PERSISTENT_STATE_FILE, Context.MODE_PRIVATE);
		if (persistentState != null) {
			SharedPreferences.Editor persistentStateEditor = persistentState.edit();
			if (persistentStateEditor != null) {
				persistentStateEditor.putString(PERSISTENT_STATUS, status.name());
				persistentStateEditor.commit();
			}
		}
	}
	
	/**
	 * The current status is sent, so callers set it before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Return true if the persisted status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
}
