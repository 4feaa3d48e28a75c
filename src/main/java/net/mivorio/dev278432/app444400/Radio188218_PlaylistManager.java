/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is recorded in shared preferences, so other components can poll it
 * through readStatus and the is* helpers. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or a generic error that carries the status name. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand and save requests read, so those requests
 * depend on an earlier load or setCurrentPlaylist call. A cancel intent is caught in
 * onStartCommand, before it is queued, and flags the running loader or expander.
 */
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

public class Radio188218_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, but extras use a different one without the
	 * Radio188218 segment, so extra keys must come from the constants below and not from
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app444400.PlaylistManager.extra.";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String PREFS_NAME = "net.mivorio.dev278432.app444400.Radio188218.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand and read by expand and save requests.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status passed to setStatus; volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current worker-thread jobs, kept in fields so onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never reset in this class, so any later load or expand on the
	 * same instance also reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio188218_PlaylistManager() {
		super("Radio188218_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		PlaylistStatus result = readStatus(wrapper);
		return result == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, so this stays true through both phases.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		PlaylistStatus result = readStatus(wrapper);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus result = readStatus(wrapper);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads on the calling thread and returns the playlist only when the load neither failed nor
	 * was cancelled and the data is fresh enough; otherwise it returns null. The reason is left in
	 * status (STALE, NOT_FOUND, ERROR_LOADING); on cancel or failure without an exception, status
	 * keeps the caller's LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load started, so time spent loading does not
				// count against maxAgeMillis.
				long startMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
				} else {
					long ageMillis = startMillis - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day), a stamp 90,000,000 ms old
					// is STALE, and a stamp in the future, giving a negative age, is STALE too. A
					// maxAgeMillis of zero or less skips the check, as createLoadIntent arranges.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than the volatile field, so any component holding a
	 * ContextWrapper can call it; returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and playlist id are
	 * attached only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio188218_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio188218_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio188218_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio188218_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, and the loader field is left unchanged.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		Playlist.PlaylistLoader pl = null;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			pl = new Playlist.PlaylistLoader(playlist);
			// Kept in loader so onDestroy can see it; onDestroy leaves the loader running while
			// status is SAVING.
			loader = pl;
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Radio188218_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio188218_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first, and then the name is written with commit, which is synchronous,
	 * so readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so a write can finish; a pending or running
		// load is marked cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio188218_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio188218_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(Radio188218_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60l * 60l * 1000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority, so even a non-null playlist is dropped if a
					// cancel arrived during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(Radio188218_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = result;
							bcastIntent.putExtra(Radio188218_PlaylistManager.EXTRA_FILENAME, filename);
							bcastIntent.putExtra(Radio188218_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						final Intent failIntent = new Intent();
						failIntent.setAction(Radio188218_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set by loadPlaylist, such as STALE or
						// NOT_FOUND, or LOADING if the loader failed without an exception.
						failIntent.putExtra(Radio188218_PlaylistManager.EXTRA_STATUS, status.name());
						failIntent.putExtra(Radio188218_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failIntent);
					}
				}
			} else if (Radio188218_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; when there is none, the request ends
				// with ERROR_EXPANDING and an error broadcast without an id.
				final Playlist pl = currentPlaylist;
				if (pl != null) {
					final String playlistId = pl.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(Radio188218_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio188218_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(Radio188218_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(Radio188218_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio188218_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a missing filename
					// (null) still passes this test and is then rejected in savePlaylist with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(Radio188218_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						final Resources rsrc = getResources();
						if (rsrc != null) {
							// Held in expander so a cancel from onStartCommand or onDestroy can
							// reach it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								final String[] files = rsrc.getStringArray(filesResId);
								final String[] titles = rsrc.getStringArray(titlesResId);
								final String[] descrs = rsrc.getStringArray(descrsResId);
								final String[] types = rsrc.getStringArray(typesResId);
								expander.name = pl.name;
								expander.description = pl.description;
								expander.artwork = pl.artwork;
								// The folder comes along, so the asset tracks still play from it.
								expander.folder = pl.folder;
								playlist = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}
					// A cancelled builder yields CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the optional save.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(Radio188218_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						if (save) {
							// Runs on the same worker thread after the expanded broadcast, moving
							// status from EXPANDED through SAVING to SAVED or ERROR_SAVING, with
							// its own broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio188218_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded, it
				// is null and the request ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Radio188218_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Radio188218_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Ignore. Just handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so a cancel takes
		// effect while an earlier request is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
	 * saved playlist is accepted.
	 */
	static Intent createLoadIntent(final Context ctx, final String file){
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio188218_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
}
