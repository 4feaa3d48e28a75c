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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is written to shared preferences under PREFIX, so other components can read it through
 * the static getters without binding to the service. CANCEL is acted on in onStartCommand on the
 * main thread.
 */
public class Radio87650_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static so the playlist outlives a single service instance. EXPAND and SAVE read it, and LOAD
	 * and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;

	static final String PREFIX = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	static final long MILLISECONDS_PER_DAY = 86400000L;

	static final String ACTION_LOAD = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.action.CANCEL";

	static final String ACTION_ERROR = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app444400.Radio87650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "net.mivorio.dev278432.app444400.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app444400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app444400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Radio87650_PlaylistManager() {
		super("Radio87650_PlaylistManager");
	}

	/**
	 * Generates an Intent that loads the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87650_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// By default, always load;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Generates the prefix used for PlaylistManager action Intents, Intent extras, etc.
	 */
	public static String getPrefix() {
		// Gives PREFIX followed by a single ".".
		final String PREFIX_SUFFIX = ".";
		return PREFIX + PREFIX_SUFFIX;
	}

	/**
	 * Loads the playlist from the specified file, unless the file is older
	 * than the specified number of milliseconds.
	 *
	 * @param filename The playlist local filename.
	 * @param maxAge The maximum age of the file; 0 or less accepts any age.
	 * @return The loaded playlist if loading was successful; otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when this load
				// started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancelled or failed load, the status stays as the caller set it (LOADING)
				// and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					// For example, with maxAge 86400000 a file written 90000000 ms ago is STALE
					// and nothing is read.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the last stored status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Broadcasts an error status code to notify listeners of the problem.
	 *
	 * @param filename The filename of the playlist involved in the error.
	 * @param playlistId The id of the playlist involved in the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is at call time, so callers set the error status before
		// calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets the current playlist, which the expand and save actions work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the specified filename.
	 *
	 * @param playlist The playlist.
	 * @param filename The filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify listeners that the playlist has finished saving.
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				// Returning here keeps a successful save from reaching the error path below; only
				// an IOException falls through.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores information about the status of the playlist so
	 * external components can retrieve the last action's status
	 * and act accordingly.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// or is broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates if the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If not saving, and the loader is in the process of loading, cancel it.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If the builder is running, cancel it.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the queued action intents on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, files older than one day are treated as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading, so a cancel reports CANCELLED_LOADING even if a playlist
				// was read. A cancelled builder from an earlier expand also ends the load here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// Notify listeners that the playlist didn't load.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else if (playlist != null) {
					// Notify listeners that the playlist loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before broadcasting so receivers can fetch it with getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist srcPlaylist = loadedPlaylist;
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;
					Playlist dstPlaylist = null;

					// Read the resource ids and options from the extras.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int categoriesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String localFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(localFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If the service has been cancelled, don't expand the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						// Otherwise, expand the playlist and, optionally, save it.
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(categoriesId);

								expander.description = srcPlaylist.description;
								expander.artwork = srcPlaylist.artwork;
								expander.author = srcPlaylist.author;
								expander.link = srcPlaylist.link;
								// The folder too, so asset tracks still play from it.
								expander.folder = srcPlaylist.folder;

								dstPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked before publishing, so a cancelled build never replaces
					// loadedPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (dstPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(dstPlaylist);

						if (dstPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = dstPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, dstPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save happens only after the EXPANDED broadcast, so listeners see the
						// expansion even if the save fails.
						if (saveAfterExpanding) {
							savePlaylist(dstPlaylist, localFile);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// No playlist has been loaded, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist srcPlaylist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(srcPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here. onStartCommand, which executes first, handles it.
			}
		}
	}

	/**
	 * Handle the cancel intent; then queue it to be handled in onHandleIntent,
	 * so that it will be processed after any current intent completes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel both loading and expanding.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// Queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
